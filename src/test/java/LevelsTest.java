/*
 * Clears all four levels in one MIDlet, saving after the first and later continuing from that
 * save, then replaces the save with a fresh new game. Tests run in name order and share the game.
 * savedLives and savedScore carry a_'s values to c_, which checks that continuing restores them
 * rather than the lives raised by advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9 and 3 with a save, through one MIDlet: four levels, the save and the continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    private static int savedLives;
    private static int savedScore;

    @Test
    public void a_levelCompleteAddsBonusSavesAndGoesOnWithALifeMore() throws Exception {
        GameDriver.startToMenu();
        GameDriver.newGame();
        // driveLastLoop returns the last score seen while still driving, so the gain checked below
        // is what the level-complete screen adds.
        int before = GameDriver.driveLastLoop();
        GameDriver.waitFor("level complete", () -> GameDriver.screen() == 4);
        assertTrue(GameDriver.num("score") - before >= 5000);
        savedLives = GameDriver.num("lives");
        savedScore = GameDriver.num("score");
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.bool("saved"));
        // Record 1 of "ARPG1": three big-endian ints, level, lives and score.
        RecordStore store = RecordStore.openRecordStore("ARPG1", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Twelve bytes is three 4-byte ints; the level field reads 1, the level just finished, not
        // the next one.
        assertEquals(12, record.length);
        assertEquals(1, in.readInt());
        assertEquals(savedLives, in.readInt());
        assertEquals(savedScore, in.readInt());
        advance(2);
    }

    @Test
    public void b_afterLevelFourCongratulationsThenTheMenu() {
        for (int level = 2; level <= 3; level++) {
            GameDriver.waitFor("driving", () -> GameDriver.screen() == 2);
            GameDriver.driveLastLoop();
            GameDriver.waitFor("level complete", () -> GameDriver.screen() == 4);
            // Finishing level 2 goes on to 3 and finishing 3 goes on to 4; level four ends at
            // screen 6 instead of screen 4.
            advance(level + 1);
        }
        GameDriver.waitFor("driving", () -> GameDriver.screen() == 2);
        GameDriver.driveLastLoop();
        GameDriver.waitFor("congratulations", () -> GameDriver.screen() == 6);
        // Screen 6 gives way to the main menu with no key pressed.
        GameDriver.waitFor("the main menu", () -> GameDriver.screen() == 7);
    }

    @Test
    public void c_continueResumesAfterTheSavedLevel() {
        // Entry 1 loads level 2, the one after the saved level, with the saved lives and score.
        GameDriver.choose(1, 3);
        assertEquals(2, GameDriver.num("level"));
        assertEquals(savedLives, GameDriver.num("lives"));
        assertEquals(savedScore, GameDriver.num("score"));
        GameDriver.waitFor("driving", () -> GameDriver.screen() == 2);
    }

    @Test
    public void d_newGameOverASaveAsksAndYesStartsAfresh() {
        // From driving, entry 0 of the in-game menu, confirmed with LEFT_SOFT at screen 83,
        // returns to the main menu.
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 7);
        GameDriver.tap(GameDriver.LEFT, () -> GameCanvas.menuIndex == 0);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 83);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 7);
        GameDriver.choose(0, 12);
        // With a save present, New game stops at screen 12; RIGHT_SOFT backs out, and LEFT_SOFT
        // goes on to loading with level 1, 3 lives and a score of 0.
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
        GameDriver.choose(0, 12);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 3);
        assertEquals(1, GameDriver.num("level"));
        assertEquals(3, GameDriver.num("lives"));
        assertEquals(0, GameDriver.num("score"));
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no stores, so either null or a list
        // without "ARPG1" shows the save is gone.
        assertTrue(stores == null || !Arrays.asList(stores).contains("ARPG1"));
    }

    /** Right soft on the level-complete screen: the next level, with one more life up to 5. */
    private static void advance(int next) {
        int lives = GameDriver.num("lives");
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 3);
        assertEquals(next, GameDriver.num("level"));
        assertEquals(Math.min(lives + 1, 5), GameDriver.num("lives"));
    }
}
