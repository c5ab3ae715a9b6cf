/**
 * Mutable holder of position, speed, motion, bonus and two status flags, with no methods or
 * checks.
 */
public final class GameState {

    public int x;
    public int state;
    public int motion;
    public int y;
    public int bonus;
    public int speed;
    public boolean crashed;
    public boolean invuln;
}
