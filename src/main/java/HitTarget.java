/**
 * Single map cell target with current color index and hit state.
 */
public final class HitTarget {
    public short targetX;
    public short targetY;
    public byte[] frameData;
    public byte[] colorData;
    public boolean active;
    public static byte previousLevel;
    public static byte level;
    
    /**
     * Sets active level and cached previous level.
     */
    public static final void setLevel(byte lvl) {
        level = lvl;
        // Example: level 0 gives previousLevel -1.
        previousLevel = (byte) (level - 1);
    }
}
