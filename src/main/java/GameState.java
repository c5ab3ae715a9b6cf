/**
 * Plain mutable holder; every field starts at zero or false.
 */
public final class GameState {

    public int lives;
    public int score;
    public int paused;
    public int timer;
    public int bonus;
    public int level;
    public boolean dirty;
    public boolean invuln;
}
