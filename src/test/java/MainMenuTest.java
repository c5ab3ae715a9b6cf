/*
 * Walks the main menu of one MIDlet with sound off and no save, opening each entry's screen and
 * leaving it again. Tests run in name order and share the selection, so each begins where the last
 * left it. c_ leaves entry 3 selected, and choose only steps right, so g_ wraps from 6 through 0
 * to reach entry 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 (sound off), 2, 9 without a save, 10 No, 11, 12, 13 and 14, through one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @Test
    public void a_rightSoftAtTheSoundPromptLeavesSoundOffAndLeadsToTheMenu() {
        GameDriver.startToMenu();
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void b_leftAndRightWrapOverTheSevenEntries() {
        GameDriver.tap(GameDriver.LEFT, () -> GameCanvas.menuIndex != 0);
        assertEquals(6, GameCanvas.menuIndex);
        GameDriver.tap(GameDriver.RIGHT, () -> GameCanvas.menuIndex != 6);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void c_helpOpensWithFireAndRightSoftReturns() {
        GameDriver.tap(GameDriver.RIGHT, () -> GameCanvas.menuIndex == 1);
        GameDriver.tap(GameDriver.RIGHT, () -> GameCanvas.menuIndex == 2);
        GameDriver.tap(GameDriver.RIGHT, () -> GameCanvas.menuIndex == 3);
        // FIRE also opens the selected entry: entry 3 opens screen 8.
        GameDriver.tap(GameDriver.FIRE, () -> GameDriver.screen() == 8);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
    }

    @Test
    public void d_aboutOpensAndRightSoftReturns() {
        GameDriver.choose(4, 9);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
    }

    @Test
    public void e_soundScreenTogglesSoundOn() {
        GameDriver.choose(5, 21);
        // Each LEFT_SOFT on screen 21 flips soundOn, so two taps turn it back off.
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameCanvas.soundOn);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> !GameCanvas.soundOn);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
    }

    @Test
    public void f_exitNoReturnsToTheMenu() {
        GameDriver.choose(6, 82);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
        // Declining to exit leaves running true, so the game loop carries on.
        assertTrue(GameCanvas.running);
    }

    @Test
    public void g_continueWithoutASaveSaysSoAndRightSoftReturns() {
        GameDriver.choose(1, 20);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
    }

    @Test
    public void h_visitSiteNoReturnsToTheMenu() {
        GameDriver.choose(2, 80);
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> GameDriver.screen() == 7);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void i_exitYesShowsMoreGamesWhoseRightSoftEndsTheGame() throws InterruptedException {
        GameDriver.choose(6, 82);
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> GameDriver.screen() == 81);
        // The loop thread is read before leaving, because RIGHT_SOFT on screen 81 clears running
        // and the thread must then end within five seconds.
        Thread loop = (Thread) GameDriver.get("gameThread");
        GameDriver.tap(GameDriver.RIGHT_SOFT, () -> !GameCanvas.running);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
