/**
 * Pearl shot state and animation information.
 */
public final class Shot {
    public short x;
    public short y;
    public short cooldown;
    public byte kind;
    public byte frame;
    /**
     * bonus -1 means the pearl carries no bonus. hold -1 means no hold.
     */
    public byte bonus = -1;
    public byte timer;
    public byte hold = -1;
    public Shot next;
    public static byte pauseLevel;
    public static byte backLevel;
    public static byte nuclearBombLevel;
    public static byte rocketLevel;
    public static byte earthquakeLevel;
    public static byte frameCount = 8;
    public static byte shotScale;
    public static final byte[] pearlKinds = new byte[]{6, 2, 3, 8, 4, 5, 7, 1};
    public static final byte[] kindDotFrames = new byte[]{6, 1, 2, 0, 4, 5, 7, 8};
    public static final byte[] bonusImageIndex = new byte[]{17, 18, 19, 13, 14, 15, 9, 10, 16, 11, 12, 0};
    public static final byte[] ballFrameIds = new byte[]{5, 0, 2, 1, 3, 4, 6, 7};
    /**
     * Indexed by MainCanvas.level. Each value bounds how many of the first bonusKinds entries can
     * be picked.
     */
    public static final byte[] levelWeights = new byte[]{3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 11, 11};
    public static final byte[] bonusKinds = new byte[]{0, 3, 1, 2, 4, 5, 6, 8, 9, 7, 10};
    public static final byte[][] upgradeCosts = new byte[][]{{5, 8, 11}, {5, 9, 13}, {7, 10, 13}, {7, 12, 17}, {10, 20}};
    public static final byte[] levelColorCounts = new byte[]{5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8};
    
    /**
     * Returns the current upgrade value for a bonus kind.
     */
    public static final int getUpgradeValue(int kind) {
        // Values depend on each upgrade level. Back scales with HitTarget.level, e.g. backLevel 1
        // at level 3 gives 60.
        switch (kind) {
        case 4:
            if (pauseLevel == 0) {
                return 5;
            }
            
            if (pauseLevel == 1) {
                return 10;
            }
            
            if (pauseLevel == 2) {
                return 25;
            }
            
            if (pauseLevel == 3) {
                return 30;
            }
            
        case 6:
            if (backLevel == 0) {
                return 15 * HitTarget.level;
            }
            
            if (backLevel == 1) {
                return 20 * HitTarget.level;
            }
            
            if (backLevel == 2) {
                return 25 * HitTarget.level;
            }
            
            if (backLevel == 3) {
                return 30 * HitTarget.level;
            }
            
        case 7:
            if (nuclearBombLevel == 0) {
                return 2;
            }
            
            if (nuclearBombLevel == 1) {
                return 3;
            }
            
            if (nuclearBombLevel == 2) {
                return 4;
            }
            
            if (nuclearBombLevel == 3) {
                return 5;
            }
            
        case 8:
            return rocketLevel;
            
        case 10:
            if (earthquakeLevel == 0) {
                return 3;
            }
            
            if (earthquakeLevel == 1) {
                return 2;
            }
            
            if (earthquakeLevel == 2) {
                return 1;
            }
            
        default:
            return 0;
        }
    }
    
    /**
     * Decrements bonus timer and resets bonus when timer expires.
     */
    public final void expireTimer() {
        timer = (byte) (timer - 1);
        
        if (timer <= 0) {
            bonus = (byte) -1;
            wrapFrame();
        }
    }
    
    /**
     * Advances animation frame and wraps around visible frame count.
     */
    public final void advanceFrame() {
        frame = (byte) (frame + 1);
        wrapFrame();
    }
    
    /**
     * Steps animation frame backward and wraps around visible frame count.
     */
    public final void retreatFrame() {
        frame = (byte) (frame - 1);
        wrapFrame();
    }
    
    /**
     * Wraps animation frame to valid sprite frame range.
     */
    public final void wrapFrame() {
        // Bonus 5 uses a 13-frame cycle (0..12). All other bonuses use frameCount frames.
        if (frame < 0) {
            if (bonus != 5) {
                frame = (byte) (frameCount - 1);
            } else {
                frame = (byte) 12;
            }
        }
        
        if (bonus == 5) {
            if (frame >= 13) {
                frame = (byte) 0;
            }
        } else if (frame >= frameCount) {
            frame = (byte) 0;
        }
    }
    
    /**
     * Rolls for a new random bonus while the pearl has none.
     */
    public final void updateIdle() {
        if (bonus == -1) {
            // abs(nextInt()%400)==1 holds for remainders of 1 and -1, about 2 ticks in 400.
            if (MainCanvas.abs(MainCanvas.random.nextInt() % 400) == 1) {
                pickBonus();
            }
        } else {
            expireTimer();
        }
    }
    
    /**
     * Counts down hold ticks.
     */
    public final void decayHold() {
        // Counts down to 0 and stays there. -1 is left untouched.
        if (hold != -1 && hold > 0) {
            hold = (byte) (hold - 1);
        }
    }
    
    /**
     * Selects a random movement type from allowed range for current level.
     */
    public final void pickBonus() {
        // Example: at level 0 the weight is 3, so the index is 0..2 and the bonus is 0, 3 or 1.
        bonus = bonusKinds[MainCanvas.abs(MainCanvas.random.nextInt() % levelWeights[MainCanvas.level])];
        
        // Even a non-zero pick can be replaced by bonus 0, which happens for about one in nine
        // rolls because the remainder can be negative.
        if (bonus != 0 && MainCanvas.random.nextInt() % 5 == 0) {
            bonus = (byte) 0;
        }
        
        // The bonus lasts 60 ticks of expireTimer before resetting to -1.
        timer = (byte) 60;
    }
    
    /**
     * Looks up the index of a pearl kind in pearlKinds.
     */
    public static final int indexOfKind(int kind) {
        for (int i = 0; i < pearlKinds.length; i++) {
            if (pearlKinds[i] == kind) {
                return i;
            }
        }
        
        // An unknown kind maps to index 0, the same as kind 6.
        return 0;
    }
}
