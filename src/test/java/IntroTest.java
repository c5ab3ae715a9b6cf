/*
 * Answers the intro's sound prompt with LEFT_SOFT and checks that sound is on, that "sound1"
 * starts and that the intro script runs to its end.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 with sound on: the sound prompt's left soft key. */
public class IntroTest {

    @Test
    public void leftSoftAtTheSoundPromptTurnsSoundOnAndRunsTheRoadIntro() {
        GameDriver.start();
        GameDriver.tap(GameDriver.LEFT_SOFT, () -> !GameDriver.bool("soundPromptPhase"));
        assertTrue(GameCanvas.soundOn);
        assertTrue(GameDriver.bool("soundAsked"));
        GameDriver.waitFor("the jingle to start", () -> "sound1".equals(GameCanvas.currentTrack));
        // Both must hold together: scriptIndex at 33 and introPhase cleared.
        GameDriver.waitFor("the road intro to run through its script",
                () -> GameCanvas.scriptIndex == 33 && !GameDriver.bool("introPhase"));
    }
}
