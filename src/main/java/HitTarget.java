/**
 * A point of a pearl path: its position, the x and y offsets of the steps on to the next point,
 * and whether a shot can land there.
 */
public final class HitTarget {
    public short targetX;
    public short targetY;
    public byte[] stepOffsetsX;
    public byte[] stepOffsetsY;
    public boolean active;
    public static byte stepCount;
    public static byte level;
    
    /**
     * Sets the level byte of the path being read and its step count, one less.
     */
    public static final void setLevel(byte lvl) {
        level = lvl;
        // Example: level 0 gives stepCount -1.
        stepCount = (byte) (level - 1);
    }
}
