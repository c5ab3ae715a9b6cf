/*
 * Starts a new game and holds LEFT until the car leaves the road, keeping it held through every
 * life. It checks that the first exit costs nothing, that a later crash costs one life, and the
 * respawn values, then that the game over screen leads back to the main menu by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5, and the crash, respawn and invulnerability rules it rests on. */
public class GameOverTest {

    @Test
    public void leavingTheRoadPastTheLastLifeEndsTheGame() {
        GameDriver.startToMenu();
        GameDriver.newGame();
        GameDriver.press(GameDriver.LEFT);
        // Off the road while the new car is invulnerable: no life is lost.
        GameDriver.waitFor("the car off the road", () -> GameDriver.car("x") < 66);
        assertTrue(((GameState) GameDriver.get("playerCar")).invuln);
        assertEquals(3, GameDriver.num("lives"));
        GameDriver.waitFor("the first crash", () -> GameDriver.num("lives") == 2);
        GameDriver.waitFor("the respawn", () -> GameDriver.car("state") != 13);
        GameState car = (GameState) GameDriver.get("playerCar");
        assertTrue(car.invuln);
        assertEquals(113, car.x);
        assertEquals(140, car.y);
        assertEquals(0, car.speed);
        assertEquals(128, GameDriver.num("boostFuel"));
        // Three more crashes take lives from 2 down to -1, hence the 60-second limit.
        GameDriver.waitFor("the game over screen", () -> GameDriver.screen() == 5, 60000);
        assertEquals(-1, GameDriver.num("lives"));
        GameDriver.release(GameDriver.LEFT);
        GameDriver.waitFor("the main menu", () -> GameDriver.screen() == 7);
        assertFalse(GameCanvas.exitConfirmMode);
    }
}
