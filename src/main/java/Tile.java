/**
 * A background bubble that rises and sways over the menu screens.
 */
public final class Tile {
    /**
     * Positions are shorts, so they range from -32768 to 32767.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    public short speed;
    public byte offsetX;
    public byte offsetY;
    public byte frame;
    public byte frameCount;
}
