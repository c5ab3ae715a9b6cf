/**
 * Plain field holder for one traffic vehicle; every field starts at zero or false.
 */
public final class Obstacle {

    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public int speed;
    public int state;
    public int formerKind;
    public int animTick;
    public int wobble;
    public int cooldown;
    public boolean hit;
    public boolean done;
}
