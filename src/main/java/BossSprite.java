/*
 * Runs one boss of a level. It wanders over the level image, fires a volley of four pearls at
 * intervals, and moves those pearls until they leave the level or snap onto a pearl path. update
 * is the per-tick entry point: it drives a state value (0 roaming, 1 just fired, 2 every shot
 * gone) from tickCount, calls move and fireVolley, and steps shots through updateProjectiles and
 * stepProjectile. The kind picks the timing tables and the images. currentFrame and setSizeFrom
 * keep spriteWidth and spriteHeight matched to the shown image, and placement, volleys and drawing
 * all use those sizes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level boss entity with movement, attack and projectile handling.
 */
public final class BossSprite {
    public short x;
    public short y;
    public short velocityX;
    public short velocityY;
    public byte state;
    public byte frameIndex;
    public int tickCount;
    public int moveInterval;
    public int volleyInterval;
    public int idleTicks;
    public short spriteWidth;
    public short spriteHeight;
    public Image frontImage;
    public Image backImage;
    public Vector projectiles;
    public byte kind;
    /**
     * Tables indexed by kind 0..3. A move interval of 1 means the boss moves every tick. The
     * volley interval is the number of ticks between volleys (700 for kind 0), and idle ticks is
     * the pause after a volley.
     */
    public static final byte[] kindMoveIntervals = new byte[]{1, 1, 1, 1};
    public static final short[] kindVolleyIntervals = new short[]{700, 650, 500, 450};
    public static final short[] kindIdleTicks = new short[]{50, 35, 40, 28};
    
    /**
     * Creates a boss sprite for a given variant.
     */
    public BossSprite(int kindIndex) {
        // kindIndex must be 0..3, or the table lookups below throw.
        kind = (byte) kindIndex;
        moveInterval = kindMoveIntervals[kindIndex];
        volleyInterval = kindVolleyIntervals[kindIndex];
        idleTicks = kindIdleTicks[kindIndex];
        projectiles = new Vector();
        state = 0;
        tickCount = 0;
        velocityY = 0;
        velocityX = 0;
        String imageRoot = "/bosses/";
        
        try {
            if (kind == 0) {
                frontImage = Image.createImage(new StringBuffer().append(imageRoot).append("crab.png").toString());
                backImage = Image.createImage(new StringBuffer().append(imageRoot).append("crabattack.png").toString());
            } else if (kind == 1) {
                frontImage = Image.createImage(new StringBuffer().append(imageRoot).append("fisher1.png").toString());
                backImage = Image.createImage(new StringBuffer().append(imageRoot).append("fisher2.png").toString());
            } else if (kind == 2) {
                frontImage = Image.createImage(new StringBuffer().append(imageRoot).append("octopus.png").toString());
                backImage = null;
            } else if (kind == 3) {
                frontImage = Image.createImage(new StringBuffer().append(imageRoot).append("shark.png").toString());
            }
        } catch (Exception e) {}
        
        setSizeFrom(frontImage);
        // The remainder lies strictly between minus and plus the free width, so its absolute value
        // keeps the sprite inside the level. Example: a 240-wide level and a 60-wide sprite give x
        // in 0..179.
        x = (short) MainCanvas.abs(MainCanvas.random.nextInt() % (MainCanvas.levelImage.getWidth() - spriteWidth));
        y = (short) MainCanvas.abs(MainCanvas.random.nextInt() % (MainCanvas.levelImage.getHeight() - spriteHeight));
        // Both velocities are still 0, which sends randomizeVelocity into its else branches and
        // starts the boss moving by 1..3 on each axis.
        randomizeVelocity();
        frameIndex = 0;
    }
    
    /**
     * Fires a volley of random shots from boss location.
     */
    public final void fireVolley() {
        // update sets state 1 before calling this, so the crab's size comes from its attack image
        // and the shots start at that image's centre.
        setSizeFrom(currentFrame());
        
        for (int i = 0; i < 4; i++) {
            Shot shot;
            (shot = new Shot()).kind = MainCanvas.cells[0].randomPearlType();
            shot.x = (short) (x + spriteWidth / 2);
            shot.y = (short) (y + spriteHeight / 2);
            // bonus 0..11 and timer 0..2 together pick the shot's direction through
            // AimController.toDirectionIndex.
            shot.bonus = (byte) MainCanvas.abs(MainCanvas.random.nextInt() % 12);
            shot.timer = (byte) MainCanvas.abs(MainCanvas.random.nextInt() % 3);
            projectiles.addElement(shot);
        }
    }
    
    /**
     * Moves the boss and updates octopus animation frame.
     */
    public final void move() {
        x = (short) (x + velocityX);
        y = (short) (y + velocityY);
        
        // Only the octopus animates: its frame advances every fourth tick and cycles 0, 1, 2.
        if (kind == 2 && tickCount % 4 == 0) {
            frameIndex = (byte) (frameIndex + 1);
            
            if (frameIndex >= 3) {
                frameIndex = (byte) 0;
            }
        }
        
        randomizeVelocity();
    }
    
    /**
     * Randomizes movement direction and speed.
     */
    public final void randomizeVelocity() {
        // An axis keeps its velocity unless a roll of about one in thirty fires. A coordinate
        // above 0 that is moving turns to -1..-3 when the sprite touches the far edge or a second
        // roll fires. At 0 or below, when stopped, or on the first roll, it becomes +1..+3, which
        // bounces the boss off the near edge. Example: x 200, width 60, level 240 gives 260 >=
        // 240, so velocityX becomes -1..-3.
        if (x > 0 && velocityX != 0 && MainCanvas.random.nextInt() % 30 != 0) {
            if (x + spriteWidth >= MainCanvas.levelImage.getWidth() || MainCanvas.random.nextInt() % 30 == 0) {
                velocityX = (short) (-MainCanvas.abs(MainCanvas.random.nextInt() % 3) - 1);
            }
        } else {
            velocityX = (short) (MainCanvas.abs(MainCanvas.random.nextInt() % 3) + 1);
        }
        
        if (y > 0 && velocityY != 0 && MainCanvas.random.nextInt() % 30 != 0) {
            if (y + spriteHeight >= MainCanvas.levelImage.getHeight() || MainCanvas.random.nextInt() % 30 == 0) {
                velocityY = (short) (-MainCanvas.abs(MainCanvas.random.nextInt() % 3) - 1);
            }
        } else {
            velocityY = (short) (MainCanvas.abs(MainCanvas.random.nextInt() % 3) + 1);
        }
    }
    
    /**
     * Returns image for current boss posture.
     */
    public final Image currentFrame() {
        // Kinds outside 0..3 get null.
        switch (kind) {
        case 0:
            if (state == 1) {
                return backImage;
            }
            
            return frontImage;
            
        case 1:
            if (velocityX > 0) {
                return frontImage;
            }
            
            return backImage;
            
        case 2:
            return frontImage;
            
        case 3:
            return frontImage;
            
        default:
            return null;
        }
    }
    
    /**
     * Updates active sprite dimensions for current image and animation mode.
     */
    public final void setSizeFrom(Image frame) {
        spriteWidth = (short) frame.getWidth();
        
        // The octopus image holds three frames side by side. Example: a 180-wide strip gives a
        // 60-wide sprite.
        if (kind == 2) {
            spriteWidth /= 3;
        }
        
        spriteHeight = (short) frame.getHeight();
    }
    
    /**
     * Updates travelling boss projectiles.
     */
    public final void updateProjectiles() {
        // The loop walks backwards, so removing the shot at idx leaves the indices still to visit
        // unchanged. Each shot takes up to three steps per tick and stops once the vector shrinks,
        // which means it left the level or landed.
        for (int idx = projectiles.size() - 1; idx >= 0; idx--) {
            Shot shot = (Shot) projectiles.elementAt(idx);
            int originalSize = projectiles.size();
            stepProjectile(shot, idx);
            
            if (originalSize == projectiles.size()) {
                stepProjectile(shot, idx);
            }
            
            if (originalSize == projectiles.size()) {
                stepProjectile(shot, idx);
            }
        }
        
        if (projectiles.size() == 0) {
            // Only state 1 selects the crab's attack image, so this ends that pose. If shots
            // outlast the idle pause, this sets state 2 again after the boss has resumed roaming.
            state = 2;
        }
    }
    
    /**
     * Moves a single boss projectile one step.
     */
    public final boolean stepProjectile(Shot shot, int idx) {
        // For these shots, bonus and timer hold the direction set in fireVolley.
        int direction = AimController.toDirectionIndex(shot.bonus, shot.timer);
        shot.x = (short) (shot.x + AimController.directionOffsets[direction][0]);
        shot.y = (short) (shot.y + AimController.directionOffsets[direction][1]);
        shot.advanceFrame();
        
        // A coordinate exactly equal to the width or height still counts as inside.
        if (shot.x < 0 || shot.y < 0 || shot.x > MainCanvas.levelImage.getWidth() || shot.y > MainCanvas.levelImage.getHeight()) {
            projectiles.removeElementAt(idx);
            return true;
        }
        
        // Looks for the nearest active target at a pearl. Each pearl also checks the
        // target in the row below it.
        short firstCol = -1;
        short firstRow = -1;
        int minDistance = Integer.MAX_VALUE;
        
        for (short col = 0; col < MainCanvas.cellCount; col++) {
            for (short row = 0; row < MainCanvas.cells[col].height; row++) {
                HitTarget target = MainCanvas.cells[col].cells[row];
                int distance;
                
                // Squared distances avoid a square root. Strict less-than keeps the earliest of
                // equally near targets in column-then-row order.
                if (PearlColumn.holdsPearl(MainCanvas.cells[col].pearls[row]) && target.active && (distance = MainCanvas.square(shot.x - target.targetX) + MainCanvas.square(shot.y - target.targetY)) < minDistance) {
                    minDistance = distance;
                    firstCol = col;
                    firstRow = row;
                }
                
                // The pearl test uses this row, while the active test and the distance use the row
                // below.
                if (row < MainCanvas.cells[col].height - 1 && PearlColumn.holdsPearl(MainCanvas.cells[col].pearls[row]) && MainCanvas.cells[col].cells[row + 1].active && (distance = MainCanvas.square(shot.x - MainCanvas.cells[col].cells[row + 1].targetX) + MainCanvas.square(shot.y - MainCanvas.cells[col].cells[row + 1].targetY)) < minDistance) {
                    minDistance = distance;
                    firstCol = col;
                    firstRow = (short) (row + 1);
                }
            }
        }
        
        // minDistance is squared and is compared with snapDistance as it is. With no candidate,
        // firstRow stays -1 and the shot flies on.
        if (firstRow != -1 && minDistance <= AimController.snapDistance) {
            Shot placed;
            (placed = new Shot()).kind = shot.kind;
            placed.x = shot.x;
            placed.y = shot.y;
            projectiles.removeElementAt(idx);
            // combo is set to 1 before landPearl so the placement is treated as the first of a
            // chain.
            MainCanvas.cells[firstCol].combo = (byte) 1;
            MainCanvas.cells[firstCol].landPearl(placed, firstRow);
        }
        
        return true;
    }
    
    /**
     * Draws the boss and active projectiles.
     */
    public final void draw(Graphics g) {
        // Projectiles are painted first, so the boss covers them where they overlap.
        for (int j = 0; j < projectiles.size(); j++) {
            PearlColumn.paintPearl(g, (Shot) projectiles.elementAt(j), false);
        }
        
        Image frame = currentFrame();
        setSizeFrom(frame);
        
        if (kind != 2) {
            // Anchor 20 is TOP | LEFT, so x and y give the top-left corner, shifted by the shake
            // offsets.
            g.setClip(x + MainCanvas.shakeX, y + MainCanvas.shakeY, spriteWidth, spriteHeight);
            g.drawImage(frame, x + MainCanvas.shakeX, y + MainCanvas.shakeY, 20);
        } else {
            g.setClip(x + MainCanvas.shakeX, y + MainCanvas.shakeY, spriteWidth, spriteHeight);
            // The clip is one frame wide, and the strip is shifted left by frameIndex frame
            // widths. Example: frame 2 of 60-wide frames draws the strip 120 pixels left of x.
            g.drawImage(frame, x - spriteWidth * frameIndex + MainCanvas.shakeX, y + MainCanvas.shakeY, 20);
        }
    }
    
    /**
     * Updates boss behavior state and projectile physics.
     */
    public final boolean update() {
        tickCount++;
        boolean changed = false;
        
        switch (state) {
        case 0:
            if (tickCount % moveInterval == 0) {
                move();
                changed = true;
            }
            
            // Example for kind 0: the volley fires when tickCount reaches 700.
            if (tickCount % volleyInterval == 0) {
                state = 1;
                fireVolley();
                // tickCount is reset so the next volley comes a full volley interval later.
                tickCount = 0;
                changed = true;
            }
            
            break;
            
        case 1:
        case 2:
            // tickCount restarted at the volley, so the boss pauses idleTicks ticks (50 for kind
            // 0) after firing.
            if (tickCount % idleTicks == 0) {
                state = 0;
                changed = true;
            }
            
            break;
        }
        
        // Returns true while shots fly; otherwise whether the boss moved or changed state.
        if (projectiles.size() > 0) {
            updateProjectiles();
            return true;
        }
        
        return changed;
    }
}
