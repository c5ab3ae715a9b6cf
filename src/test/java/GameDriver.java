import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode in this JVM and plays it through the canvas's
 * own key handlers, reading the game's state by reflection.
 */
final class GameDriver {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private GameDriver() {
    }

    /** Starts the MIDlet as its host does and waits for the sound prompt of the intro. */
    static GameCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MainGame"});
        waitFor("the sound prompt", () -> MainGame.screen != null && !bool("logoPhase") && bool("soundPromptPhase"));
        return MainGame.screen;
    }

    /** Starts the MIDlet, answers the sound prompt with sound off and waits for the main menu. */
    static GameCanvas startToMenu() {
        GameCanvas canvas = start();
        tap(RIGHT_SOFT, () -> !bool("soundPromptPhase"));
        waitFor("the main menu", () -> screen() == 7);
        return canvas;
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(MainGame.screen, name);
    }

    static int num(String name) {
        return (Integer) get(name);
    }

    static boolean bool(String name) {
        return (Boolean) get(name);
    }

    /** Reads a field of the player's car (GameState), such as x, y or speed. */
    static int car(String name) {
        return (Integer) get(get("playerCar"), name);
    }

    /** Sets a counter, only to skip driving time that a player would spend. */
    static void set(String name, int value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(MainGame.screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int screen() {
        return num("screenId");
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) {
        MainGame.screen.keyPressed(key);
    }

    static void release(int key) {
        MainGame.screen.keyReleased(key);
    }

    /** Presses a key, holds it until the game shows the expected result, then lets it go. */
    static void tap(int key, BooleanSupplier until) {
        GameCanvas canvas = MainGame.screen;
        canvas.keyPressed(key);
        waitFor("the result of key " + key, until);
        canvas.keyReleased(key);
    }

    /**
     * Skips to the level's last map loop, then drives it as a player would: speeds up, keeps to
     * the middle of the road and jumps the hazard strip. Returns the score seen last before the
     * level-complete screen.
     */
    static int driveLastLoop() {
        set("scrollLoops", 9);
        boolean[] held = new boolean[4];
        int[] keys = {UP, FIRE, LEFT, RIGHT};
        int lastScore = 0;
        long deadline = System.currentTimeMillis() + 90000;
        while (true) {
            int score = num("score");
            if (screen() != 2) {
                break;
            }
            lastScore = score;
            assertTrue("timed out driving the last loop", System.currentTimeMillis() < deadline);
            GameState car = (GameState) get("playerCar");
            int road = ((ViewportState) get("camera")).y;
            // The hazard strip passes the car while the road is scrolled between 686 and 780.
            boolean[] want = {
                car.speed < 40 || road < 480 || road >= 800,
                road >= 630 && road < 686 && car.motion != 9 && car.state != 13,
                car.x > 121,
                car.x < 105};
            for (int i = 0; i < keys.length; i++) {
                if (want[i] != held[i]) {
                    if (want[i]) {
                        press(keys[i]);
                    } else {
                        release(keys[i]);
                    }
                    held[i] = want[i];
                }
            }
            pause();
        }
        for (int i = 0; i < keys.length; i++) {
            if (held[i]) {
                release(keys[i]);
            }
        }
        return lastScore;
    }

    /** Chooses New game from the main menu and waits through the loading screen to driving. */
    static void newGame() {
        choose(0, 3);
        waitFor("driving", () -> screen() == 2);
    }

    /** Moves the main menu's selection with Right until the entry is selected, then chooses it. */
    static void choose(int entry, int nextScreen) {
        while (GameCanvas.menuIndex != entry) {
            int from = GameCanvas.menuIndex;
            tap(RIGHT, () -> GameCanvas.menuIndex != from);
        }
        tap(LEFT_SOFT, () -> screen() != 7);
        waitFor("screen " + nextScreen + " (" + screen() + ", entry " + GameCanvas.menuIndex + ")", () -> screen() == nextScreen);
    }
}
