/**
 * Channels are plain ints with no range check or clamping.
 */
public final class ViewportState {

    public int red;
    public int green;
    public int blue;
}
