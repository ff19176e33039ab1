/*
 * Runs a rotating shooter for a board of pearl columns. It steps the aim through 36 directions and
 * draws the shooter with its loaded pearl, its next pearl, any flying pearl and a trail of aim
 * dots. It also moves a fired pearl until it leaves the level or snaps onto a column. All state is
 * static and shared, and a kind of -1 marks an empty slot. initSizes must run after the images are
 * assigned and before reset, because reset writes into the Shot objects that initSizes creates.
 * fireShot copies the loaded shot into launchedShot and freezes its direction, updateFlyingShot
 * moves it on each call, and refillShots moves nextType into the emptied slot and draws a new next
 * kind.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AimController {

    // scale applied to the direction vectors: near points use base, far aim dots use far
    public static byte baseScaleNum = 1;
    public static byte baseScaleDen = 1;
    public static byte farScaleNum = 9;
    public static byte farScaleDen = 8;
    public static Image shooterImage;
    public static Image shellLeftImage;
    public static Image shellRightImage;
    public static Image bubbleImage;

    /**
     * Centre of the shooter; the frame is drawn half its size around this point, and the next-kind
     * bubble is placed relative to it without the shake offset.
     */
    public static short pivotX;
    public static short pivotY;
    public static short frameWidth;
    public static short frameHeight;
    public static short halfFrameWidth;
    public static short halfFrameHeight;
    /**
     * Shooter frame from 0 to 11; with subFrame from 0 to 2 it selects one of 36 directions
     * through toDirectionIndex, but only angleIndex picks the drawn image frame.
     */
    public static byte angleIndex;
    public static byte subFrame;
    public static Shot currentShot;
    public static byte nextType;
    /**
     * Set to 1 by fireShot and back to 0 by refillShots once the slot is refilled; while it is 1
     * the shooter is drawn pushed back along the launch direction.
     */
    public static byte shotState;
    public static Shot launchedShot;
    /**
     * Aim captured at firing, so the flying shot keeps its course while the shooter is rotated.
     */
    public static byte launchAngle;
    public static byte launchSubFrame;
    /**
     * Each unit lasts 20 ticks in onTick; while above zero the aim trail keeps the length addBonus
     * set.
     */
    public static int bonusTimer;
    public static byte aimDotCount;
    public static byte rainbowShots;
    // maximum summed distance at which a flying shot snaps to a target
    public static short snapDistance = (short)196;
    public static int tick;
    // 36 direction vectors around the circle, one per aim step
    public static final byte[][] directionOffsets; 
    static
    {
        directionOffsets = new byte[][] { 
            { 0, 9 }, { -2, 9 }, { -3, 8 }, { -4, 8 }, { -6, 7 }, { -7, 6 }, { -8, 5 }, { -8, 3 }, 
            { -9, 2 }, { -9, 0 }, { -9, -2 }, { -8, -3 }, { -8, -4 }, { -7, -6 }, { -6, -7 }, { -5, -8 }, 
            { -3, -8 }, { -2, -9 }, { 0, -9 }, { 2, -9 }, { 3, -8 }, { 5, -8 }, { 6, -7 }, { 7, -6 }, 
            { 8, -4 }, { 8, -3 }, { 9, -2 }, { 9, 0 }, { 9, 2 }, { 8, 3 }, { 8, 5 }, { 7, 6 }, 
            { 6, 7 }, { 4, 8 }, { 3, 8 }, { 2, 9 }
        };
    }

    public static final void initSizes() throws IOException
    {
        frameHeight = (short)shooterImage.getHeight();
        // The shooter image is a horizontal strip of 12 equal frames, one per angleIndex; for
        // example, a 360-pixel-wide strip gives 30-pixel frames.
        frameWidth = (short)(shooterImage.getWidth() / 12);
        halfFrameWidth = (short)(frameWidth / 2);
        halfFrameHeight = (short)(frameHeight / 2);
        launchedShot = new Shot();
        currentShot = new Shot();
        // The shell image spans five cells along the column, so the cell size comes from its
        // height when PearlColumn.horizontal is set and from its width otherwise.
        if(PearlColumn.horizontal)
            PearlColumn.cellSize = (byte)(shellRightImage.getHeight() / 5);
        else
            PearlColumn.cellSize = (byte)(shellRightImage.getWidth() / 5);
    }

    
    public static final void reset()
    {
        clearShots();
        shotState = 0;
        angleIndex = 0;
        bonusTimer = 0;
        // angleIndex 0 with subFrame 1 maps to direction 0, the vector (0, 9); subFrame 0 would
        // give direction 35 instead.
        subFrame = 1;
        rainbowShots = 0;
        // A bonus of -1 means none. The bonus lives on the currentShot object and survives
        // refills, because those only change kind.
        currentShot.bonus = -1;
        aimDotCount = 3;
        tick = 0;
    }
    public static final void clearShots()
    {
        currentShot.kind = -1;
        launchedShot.kind = -1;
        nextType = -1;
    }
    public static final int offsetX(int origin, int direction, int distanceFactor)
     {
        byte num = baseScaleNum;
        byte den = baseScaleDen;
        // Factors 1 to 3 use the base ratio and factors from 4 up use the far ratio. For direction
        // 0, (0, 9), factor 3 gives a y offset of 27, while factor 4 gives 9 * 4 * 9 / 8 = 324 / 8
        // = 40 after integer division.
        if(distanceFactor > 3)
        {
            num = farScaleNum;
            den = farScaleDen;
        }
        // Multiplying before dividing means truncation only drops the final fraction; negative
        // products truncate toward zero.
        return origin + num * distanceFactor * directionOffsets[direction][0] / den;
    }

    public static final int offsetY(int origin, int direction, int distanceFactor)
    {
        byte num = baseScaleNum;
        byte den = baseScaleDen;
        if(distanceFactor > 3)
        {
            num = farScaleNum;
            den = farScaleDen;
        }
        return origin + num * distanceFactor * directionOffsets[direction][1] / den;
    }
    public static final void drawBubble(int originX, int originY, Graphics g, int direction, int distanceFactor, int type, boolean ball)
    {
        int offsetX = offsetX(originX, direction, distanceFactor);
        int offsetY = offsetY(originY, direction, distanceFactor);
        int dim = bubbleImage.getHeight();
        int halfDim = dim / 2;
        // The bubble strip is indexed horizontally by Shot.kindDotFrames. The image is shifted left
        // by dim * offset so the clip shows one cell.
        byte offset = Shot.kindDotFrames[Shot.indexOfKind(type)];
        // Dot mode clips a single cell of the shared bubble strip.
        if(!ball)
        {
            g.setClip(offsetX - halfDim, offsetY - halfDim, dim, dim);
            g.drawImage(bubbleImage, (offsetX - halfDim) - dim * offset, offsetY - halfDim, 20);
            return;
        }
        // Ball mode uses a separate image per kind, indexed by type - 1, so type must be at least
        // 1 here; that image's own height sets the clip.
        Image bubble = MainCanvas.ballFrames[type - 1];
        dim = bubble.getHeight();
        g.setClip(offsetX - dim / 2, offsetY - dim / 2, dim, dim);
        g.drawImage(bubble, offsetX - dim / 2, offsetY - dim / 2, 20);
    }

    public static final void drawShooter(Graphics g)
    {
        int drawX = pivotX + MainCanvas.shakeX;
        int drawY = pivotY + MainCanvas.shakeY;
        // While shotState is 1 the shooter is drawn two direction vectors back from the launch
        // direction; launch direction 0, (0, 9), shifts it up by 18 pixels.
        if(shotState == 1)
        {
            int launchDirection = toDirectionIndex(launchAngle, launchSubFrame);
            drawX -= 2 * directionOffsets[launchDirection][0];
            drawY -= 2 * directionOffsets[launchDirection][1];
        }
        int drawDirection = toDirectionIndex(angleIndex, subFrame);
        g.setClip(drawX - halfFrameWidth, drawY - halfFrameHeight, frameWidth, frameHeight);
        g.drawImage(shooterImage, (drawX - halfFrameWidth) - frameWidth * angleIndex, drawY - halfFrameHeight, 20);
        if(currentShot.kind != -1)
        {
            // The shake offset is removed again, so the stored position that fireShot copies as
            // the launch point follows the recoil but not the screen shake.
            currentShot.x = (short)offsetX(drawX - MainCanvas.shakeX, drawDirection, 3);
            currentShot.y = (short)offsetY(drawY - MainCanvas.shakeY, drawDirection, 3);
            PearlColumn.paintPearl(g, currentShot, true);
        }
        if(nextType != -1)
        {
            // The next kind sits at the same distance-3 offset mirrored through the pivot, behind
            // the shooter. It is passed with distance 0, so drawBubble adds no further offset.
            short nextX = (short)offsetX(0, drawDirection, 3);
            short nextY = (short)offsetY(0, drawDirection, 3);
            drawBubble(pivotX - nextX, pivotY - nextY, g, 0, 0, nextType, true);
        }
        if(launchedShot.kind != -1)
            PearlColumn.paintPearl(g, launchedShot, true);
        if(currentShot.kind != -1)
        {
            // Dots use factors 4 to aimDotCount + 3, so every dot takes the far scale: 3 dots
            // normally and 20 while the bonus timer runs.
            for(int i = 1; i <= aimDotCount; i++)
                drawBubble(drawX, drawY, g, drawDirection, i + 3, currentShot.kind, false);
        }
    }

    public static final void setShotBonus(byte bonus)
    {
        currentShot.bonus = bonus;
        // Bonus 5 lasts three shots. fireShot counts it down through useRainbowShot.
        if(bonus == 5)
            rainbowShots = 3;
    }

    public static final void addBonus()
    {
        // Repeated bonuses add up. It drops by one every 20 ticks in onTick.
        bonusTimer += 19;
        // onTick sets this back to 3 when bonusTimer reaches zero.
        aimDotCount = 20;
    }

    public static final void nextAngleFrame()
    {
        // Each call advances the combined direction by one step. Angle 0 sub 2 (direction 1)
        // becomes angle 1 sub 0 (direction 2), and angle 11 sub 2 (34) wraps to angle 0 sub 0
        // (35), then to sub 1 (0).
        subFrame++;
        if(subFrame >= 3)
        {
            subFrame = 0;
            angleIndex++;
            if(angleIndex >= 12)
                angleIndex = 0;
        }
    }

    public static final void prevAngleFrame()
    {
        // Inverse of nextAngleFrame, moving one direction step the other way through the same
        // wraparound.
        subFrame--;
        if(subFrame < 0)
        {
            subFrame = 2;
            angleIndex--;
            if(angleIndex < 0)
                angleIndex = 11;
        }
    }

    // true if a pearl of this kind is on the board, or if there are no pearls at all
    public static final boolean isTypeAvailable(byte kind)
    {
        boolean found = false;
        int c = 0;
        // Scans every column and returns early on the first pearl of the wanted kind. If the
        // board has no pearls at all, any kind counts as available.
        do
        {
            if(c >= MainCanvas.cellCount)
                break;
            for(int r = 0; r < MainCanvas.cells[c].height; r++)
            {
                if(!PearlColumn.holdsPearl(MainCanvas.cells[c].pearls[r]))
                    continue;
                found = true;
                if(MainCanvas.cells[c].pearls[r].kind == kind)
                    return true;
            }

            c++;
        } while(true);
        return !found;
    }

    public static final byte pickRandomType()
    {
        byte type;
        // Redraws until the kind is on the board; on a board with no pearls the first draw is
        // kept, because isTypeAvailable then returns true.
        do
            type = MainCanvas.cells[0].randomPearlType();
        while(!isTypeAvailable(type));
        return type;
    }

    public static final void refillShots()
    {
        // An empty slot follows a shot that was fired and then landed or left the level. The
        // queued kind moves up, or a fresh one if none is queued, a new next kind is drawn, and
        // shotState returns to 0, which ends the recoil.
        if(currentShot.kind == -1)
        {
            if(nextType == -1)
                currentShot.kind = pickRandomType();
            else
                currentShot.kind = nextType;
            nextType = pickRandomType();
            shotState = 0;
        } else
        {
            // With a shot still loaded, both kinds are checked again so neither shows a kind the
            // board no longer holds.
            if(!isTypeAvailable(currentShot.kind))
                currentShot.kind = pickRandomType();
            if(!isTypeAvailable(nextType))
                nextType = pickRandomType();
        }
    }

    public static final void fireShot()
    {
        // Fires only in canvas state 1 with a loaded shot. Bonuses 8 and 11 last a single shot, so
        // the current slot's bonus is cleared here, and bonus 8 also drops every column's
        // flagged list.
        if(MainCanvas.state != 1 || currentShot.kind == -1)
            return;
        // The aim is frozen here, so later rotation does not bend the flight.
        launchAngle = angleIndex;
        launchSubFrame = subFrame;
        launchedShot.kind = currentShot.kind;
        launchedShot.x = currentShot.x;
        launchedShot.y = currentShot.y;
        launchedShot.bonus = currentShot.bonus;
        if(launchedShot.bonus == 8)
        {
            currentShot.bonus = -1;
            for(int i = 0; i < MainCanvas.cellCount; i++)
                MainCanvas.cells[i].flagged.removeAllElements();

        }
        if(launchedShot.bonus == 11)
            currentShot.bonus = -1;
        // Emptying the slot makes refillShots promote nextType once the flight ends, while the
        // bonus stays on the slot.
        currentShot.kind = -1;
        shotState = 1;
        if(launchedShot.bonus == 5)
            useRainbowShot();
        MainCanvas.playSound("shot");
    }

    // maps the shooter frame and sub-frame to an index into directionOffsets
    public static final int toDirectionIndex(int angle, int subAngle)
    {
        // Angle 0 sub 0 would compute -1, so it maps to the last entry, 35. Otherwise angle 4 sub
        // 2 gives 3 * 4 + 2 - 1 = 13. Results run from 0 to 35.
        if(angle == 0 && subAngle == 0)
            return 35;
        return 3 * angle + subAngle - 1;
    }

    public static final void useRainbowShot()
    {
        // Example: after setShotBonus(5), three shots fire with bonus 5, counting rainbowShots
        // down 3, 2, 1, 0; the third clears the slot's bonus.
        if(rainbowShots > 0)
            rainbowShots--;
        if(rainbowShots == 0)
            currentShot.bonus = -1;
    }

    public static final boolean updateFlyingShot()
    {
        if(launchedShot.kind != -1)
        {
            int moveDirection = toDirectionIndex(launchAngle, launchSubFrame);
            // The shot moves one direction vector, at most 9 pixels per axis, per call, and leaves
            // the field once outside the level image's size.
            launchedShot.x += directionOffsets[moveDirection][0];
            launchedShot.y += directionOffsets[moveDirection][1];
            launchedShot.advanceFrame();
            if(launchedShot.x < 0 || launchedShot.y < 0 || launchedShot.x > MainCanvas.levelImage.getWidth() || launchedShot.y > MainCanvas.levelImage.getHeight())
            {
                // A shot that leaves the level is dropped and the slots are refilled, with no
                // landing.
                launchedShot.kind = -1;
                refillShots();
            } else
            {
                short hitColumn = -1;
                short hitRow = -1;
                // Starting at MAX_VALUE lets the first qualifying target win. The nearest one is
                // kept, and only the final test against snapDistance decides whether the shot
                // lands.
                int bestDistance = Integer.MAX_VALUE;
                for(short col = 0; col < MainCanvas.cellCount; col++)
                {
                    for(short row = 0; row < MainCanvas.cells[col].height; row++)
                    {
                        HitTarget target = MainCanvas.cells[col].cells[row];
                        // Squared distances are compared, so snapDistance of 196 means a radius of
                        // 14 pixels. Only active targets that hold a pearl are considered.
                        if(PearlColumn.holdsPearl(MainCanvas.cells[col].pearls[row]) && target.active && MainCanvas.square(launchedShot.x - target.targetX) + MainCanvas.square(launchedShot.y - target.targetY) < bestDistance)
                        {
                            hitColumn = col;
                            hitRow = row;
                            bestDistance = MainCanvas.square(launchedShot.x - target.targetX) + MainCanvas.square(launchedShot.y - target.targetY);
                        }
                        if(row >= MainCanvas.cells[col].height - 1)
                            continue;
                        // This also tests the target one row below a pearl, so the shot can
                        // snap to row + 1. The continue above keeps row + 1 inside the column.
                        HitTarget lowerTarget = MainCanvas.cells[col].cells[row + 1];
                        if(PearlColumn.holdsPearl(MainCanvas.cells[col].pearls[row]) && lowerTarget.active && MainCanvas.square(launchedShot.x - lowerTarget.targetX) + MainCanvas.square(launchedShot.y - lowerTarget.targetY) < bestDistance)
                        {
                            hitColumn = col;
                            hitRow = (short)(row + 1);
                            bestDistance = MainCanvas.square(launchedShot.x - lowerTarget.targetX) + MainCanvas.square(launchedShot.y - lowerTarget.targetY);
                        }
                    }

                }

                // hitRow is set only together with hitColumn, so both are valid inside this
                // branch.
                if(hitRow != -1 && bestDistance <= snapDistance)
                {
                    if(launchedShot.bonus != 8)
                    {
                        Shot landedPearl = new Shot();
                        landedPearl.kind = launchedShot.kind;
                        landedPearl.x = launchedShot.x;
                        landedPearl.y = launchedShot.y;
                        // The kind is cleared before refillShots, so the refill sees an empty
                        // flying slot. A shot with bonus 8 never lands; it only flags the target
                        // pearl and keeps flying.
                        launchedShot.kind = -1;
                        refillShots();
                        // Only bonuses 5 and 11 carry over to the landed pearl; other bonuses are
                        // not copied.
                        if(launchedShot.bonus == 5 || launchedShot.bonus == 11)
                            landedPearl.bonus = launchedShot.bonus;
                        // The column's combo is set to 1 before landPearl runs.
                        MainCanvas.cells[hitColumn].combo = 1;
                        MainCanvas.cells[hitColumn].landPearl(landedPearl, hitRow);
                    }
                    if(launchedShot.bonus == 8)
                        MainCanvas.cells[hitColumn].flagPearl(hitRow);
                }
            }
            // Returns true for every call with a shot in flight, including the one where it lands
            // or leaves; false means nothing is flying.
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean onTick()
    {
        tick++;
        // The frame advance takes precedence. On a tick that is a multiple of both maxInterval and
        // 20 it returns early, so the bonus countdown waits for the next multiple of 20.
        if(tick % PearlColumn.maxInterval == 0)
        {
            currentShot.advanceFrame();
            return true;
        }
        // One addBonus adds 19 units, which keeps the long trail for about 380 ticks, longer if
        // some of those multiples of 20 fall on frame ticks.
        if(tick % 20 == 0 && bonusTimer > 0)
        {
            bonusTimer--;
            if(bonusTimer == 0)
                aimDotCount = 3;
        }
        return false;
    }

}
