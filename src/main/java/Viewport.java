/**
 * Mutable holder of offsets, size, visibility, activity and a blink counter, with no logic.
 */
public final class Viewport {

    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public boolean visible;
    public boolean active;
    public int blinkTick;
}
