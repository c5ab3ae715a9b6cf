/**
 * Position of the camera or of a background layer, in plain ints with no range check.
 */
public final class ViewportState {

    public int x;
    public int y;
    public int offsetX;
}
