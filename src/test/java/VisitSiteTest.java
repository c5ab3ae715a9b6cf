/*
 * Accepting the visit-site prompt with LEFT_SOFT must end the MIDlet, leaving MainGame.screen
 * null.
 */
import org.junit.Test;

/** Job 10: the visit-site prompt's Yes. */
public class VisitSiteTest {

    @Test
    public void yesAsksForTheSiteAndEndsTheMidlet() {
        GameCanvas canvas = GameDriver.startToMenu();
        GameDriver.choose(2, 80);
        // Uses the kept canvas, because MainGame.screen is null by the release.
        canvas.keyPressed(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the MIDlet to end", () -> MainGame.screen == null);
        canvas.keyReleased(GameDriver.LEFT_SOFT);
    }
}
