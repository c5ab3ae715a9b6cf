/*
 * Starts the MIDlet. The constructor saves itself in static fields, makes a GameCanvas and shows
 * it at once, so other code reaches the display and canvas through these statics. On shutdown it
 * clears the display, reports destruction and drops the canvas reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainGame extends MIDlet {

    public static Display display;
    public static MIDlet instance;
    public static GameCanvas screen;
    public static MainGame runtime;

    public MainGame() {
        instance = this;
        runtime = this;
        display = Display.getDisplay(this);
        screen = new GameCanvas();
        display.setCurrent(screen);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        screen = null;
        System.gc();
    }

    // Opens the publisher's site in the platform browser, then shuts the MIDlet down.
    public final void exitToWebsite() {
        try {
            // If the browser request fails, the error is ignored, so shutdown below still runs.
            instance.platformRequest("http://portal.example");
        } catch (Exception e) {
        }
        destroyApp(true);
        instance = null;
    }
}
