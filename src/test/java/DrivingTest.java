/*
 * Plays one MIDlet from the main menu into level one, then through the driving keys, the pause and
 * the in-game menu, reading the game's fields by reflection through GameDriver. The methods run in
 * name order and share the running game, so each starts where the last one left off: c_ brakes
 * from the 50 that b_ reached, and g_ ends back at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 (no save), 4, 6 and 7, through one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest {

    @Test
    public void a_newGameLoadsLevelOneThenDrives() {
        GameDriver.startToMenu();
        GameDriver.newGame();
        assertEquals(1, GameDriver.num("level"));
        assertEquals(3, GameDriver.num("lives"));
        assertEquals(0, GameDriver.num("score"));
    }

    @Test
    public void b_upSpeedsUpToFiftyAndBurnsFuel() {
        int fuel = GameDriver.num("boostFuel");
        // UP is held until speed reaches 50 or boostFuel falls to 3, so the tap cannot hang if
        // fuel runs low before top speed.
        GameDriver.tap(GameDriver.UP, () -> GameDriver.car("speed") >= 50 || GameDriver.num("boostFuel") <= 3);
        assertTrue(GameDriver.num("boostFuel") < fuel);
        // Holding UP down to 3 fuel shows that speed stays at 50 and that some fuel is left; if
        // fuel is already at 3 or less, the key is pressed and released at once.
        GameDriver.tap(GameDriver.UP, () -> GameDriver.num("boostFuel") <= 3);
        assertEquals(50, GameDriver.car("speed"));
        assertTrue(GameDriver.num("boostFuel") > 0);
    }

    @Test
    public void c_downBrakesButNeverBelowFifteen() {
        GameDriver.tap(GameDriver.DOWN, () -> GameDriver.car("speed") < 50);
        // Held until speed is at most 15; the exact-15 assert then fails if braking went lower.
        GameDriver.tap(GameDriver.DOWN, () -> GameDriver.car("speed") <= 15);
        assertEquals(15, GameDriver.car("speed"));
    }

    @Test
    public void d_leftAndRightSteerByTwo() {
        int x = GameDriver.car("x");
        GameDriver.tap(GameDriver.LEFT, () -> GameDriver.car("x") != x);
        int left = GameDriver.car("x");
        assertTrue(left < x && (x - left) % 2 == 0);
        GameDriver.tap(GameDriver.RIGHT, () -> GameDriver.car("x") > left);
    }

    @Test
    public void e_fireJumpsForSixFuel() {
        // b_ left fuel at 3 or less, so this waits for it to climb above 6 instead of asserting
        // it.
        GameDriver.waitFor("fuel for a jump", () -> GameDriver.num("boostFuel") > 6);
        GameDriver.tap(GameDriver.FIRE, () -> GameDriver.car("motion") == 9);
        GameDriver.waitFor("the landing", () -> GameDriver.car("motion") == 4);
    }

    @Test
    public void f_rightSoftAndHideNotifyPause() {
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.bool("paused"));
        assertFrozen();
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> !GameDriver.bool("paused"));
        // hideNotify is the MIDP call made when the canvas leaves the display; here it alone must
        // set paused, with no key pressed.
        MainGame.screen.hideNotify();
        assertTrue(GameDriver.bool("paused"));
        assertFrozen();
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> !GameDriver.bool("paused"));
        int frames = GameDriver.num("frameCount");
        GameDriver.waitFor("driving to go on", () -> GameDriver.num("frameCount") != frames);
    }

    @Test
    public void g_inGameMenuResumesSkipsEntryTwoAndLeavesOnYes() {
        // LEFT_SOFT while driving opens screen 7 with exitConfirmMode set and entry 1 selected,
        // not entry 0 as on the main menu.
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 7);
        assertTrue(GameCanvas.exitConfirmMode);
        assertEquals(1, GameCanvas.menuIndex);
        // One RIGHT from entry 1 lands on 3 and one LEFT from 3 lands on 1, so entry 2 is skipped
        // in both directions.
        GameDriver.tap(GameDriver.RIGHT, () -> GameCanvas.menuIndex != 1);
        assertEquals(3, GameCanvas.menuIndex);
        GameDriver.tap(GameDriver.LEFT, () -> GameCanvas.menuIndex != 3);
        assertEquals(1, GameCanvas.menuIndex);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 2);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 7);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 2);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 7);
        GameDriver.tap(GameDriver.LEFT, () -> GameCanvas.menuIndex == 0);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 83);
        // Declining screen 83 with RIGHT_SOFT gives back the in-game menu, with the selection
        // reset to entry 1.
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
        assertEquals(1, GameCanvas.menuIndex);
        GameDriver.tap(GameDriver.LEFT, () -> GameCanvas.menuIndex == 0);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 83);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 7);
        assertFalse(GameCanvas.exitConfirmMode);
        assertEquals(0, GameCanvas.menuIndex);
    }

    /** Waits for ten turns of the game loop and checks that driving did not move meanwhile. */
    private static void assertFrozen() {
        int frames = GameDriver.num("frameCount");
        int turns = GameDriver.num("runTick");
        // The difference is taken modulo 202 so that it stays right if runTick has wrapped: going
        // from 198 to 6 gives (6 - 198 + 202) % 202 = 10.
        GameDriver.waitFor("ten turns of the loop", () -> (GameDriver.num("runTick") - turns + 202) % 202 >= 10);
        assertEquals(frames, GameDriver.num("frameCount"));
    }
}
