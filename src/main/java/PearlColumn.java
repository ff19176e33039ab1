import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The string of pearls on one path of a level. Each path point holds at most one pearl. The
 * rearmost run of pearls rolls toward the seashell at the last point and pushes what it meets;
 * between two points it passes the sub-positions that each point's stepOffsetsX and stepOffsetsY
 * give, one step each. New pearls come in at point 0 from MainCanvas.pearlsLeft.
 */
public final class PearlColumn {
    /**
     * One path point per index of pearls; its targetX and targetY place a pearl there, and its
     * step offsets place the rearmost run between points.
     */
    public HitTarget[] cells;
    public short height;
    /**
     * Null until moveCursor first runs. Index 0 is where new pearls come in and height - 1 is the
     * seashell; a null entry is an empty point.
     */
    public Shot[] pearls;
    /**
     * 0 while the string rolls in fast at the start, 1 after.
     */
    public byte state;
    /**
     * Multiplies the points of each burst and rises by one after it, so a chain of bursts scores
     * more each time.
     */
    public byte combo;
    public short cursor;
    /**
     * Must be above 0, since randomPearlType takes a remainder by it.
     */
    public byte colorCount;
    public Vector flagged = new Vector();
    public byte dropTimer;
    /**
     * Sub-position of the rearmost run, 0 to stepOffsetsX.length; 0 is the point itself.
     */
    public byte step;
    /**
     * Counts only ticks in state 1, so it sets the pace of moves after the intro.
     */
    public int ticks;
    /**
     * Forward moves still to skip; each skipped move uses up one of the string's move slots.
     */
    public int pauseMoves;
    /**
     * Steps back still to take; these run every tick and come before any forward move.
     */
    public int backMoves;
    /**
     * In state 1 the string moves once every maxInterval ticks; a 0 here would divide by zero.
     */
    public static byte maxInterval;
    public static byte cellSize;
    /**
     * When set, the shell's frames are read down its image, otherwise across it.
     */
    public static boolean horizontal;

    /**
     * True where a pearl stands in the string.
     */
    public static final boolean holdsPearl(Shot pearl) {
        return pearl != null;
    }

    public final byte randomPearlType() {
        // The remainder lies between -(colorCount - 1) and colorCount - 1, so only the first
        // colorCount kinds ever come up.
        return Shot.pearlKinds[MainCanvas.abs(MainCanvas.random.nextInt() % colorCount)];
    }

    public final boolean hasPearls() {
        return MainCanvas.pearlsLeft > 0 || front() >= 0;
    }

    /**
     * Index of the rearmost pearl, or height when the string is empty.
     */
    public final int rear() {
        int i = 0;

        while (i < height && pearls[i] == null) {
            i++;
        }

        return i;
    }

    /**
     * Index of the foremost pearl, or -1 when the string is empty.
     */
    public final int front() {
        int i = height - 1;

        while (i >= 0 && pearls[i] == null) {
            i--;
        }

        return i;
    }

    /**
     * Last index of the run of touching pearls that starts at first.
     */
    public final int runEnd(int first) {
        // Does not check first itself; it returns first when the next point is empty or first is
        // the last point.
        while (first + 1 < height && pearls[first + 1] != null) {
            first++;
        }

        return first;
    }

    /**
     * The level intro runs a cursor along the path; at the end the column counts itself done once
     * and the shooter gets its first pearl.
     */
    public final void moveCursor() {
        if (pearls == null) {
            pearls = new Shot[height];
        }

        // The cursor stops at the last point, so the count and the refill happen only once.
        if (cursor < height - 1) {
            cursor++;

            if (cursor == height - 1) {
                MainCanvas.cellTotal--;
                AimController.refillShots();
            }
        }
    }

    public final void paintCursor(Graphics g) {
        for (int point = 0; point <= cursor; point++) {
            AimController.drawBubble(cells[point].targetX, cells[point].targetY, g, 0, 0, Shot.pearlKinds[point % colorCount], false);
        }

        if (pearls != null) {
            paintShell(g);
        }
    }

    public final boolean tick() {
        for (int i = 0; i < height; i++) {
            Shot pearl = pearls[i];

            // A pearl that has just joined the string holds before it rolls for a bonus.
            if (pearl != null) {
                // Only a pearl whose hold has run out updates; landPearl starts the hold at 60.
                if (pearl.hold < 1) {
                    pearl.updateIdle();
                }

                pearl.decayHold();
            }
        }

        // The rocket bursts what it flagged once it has left the field.
        if (flagged.size() > 0 && AimController.launchedShot.kind == -1) {
            for (int f = 0; f < flagged.size(); f++) {
                for (int i = 0; i < height; i++) {
                    // Pearls are matched by identity; a flagged pearl already popped by an earlier
                    // one's reach is gone from the array and matches nothing.
                    if (pearls[i] == flagged.elementAt(f)) {
                        popAround(i, Shot.getUpgradeValue(8));
                    }
                }
            }

            flagged.removeAllElements();
        }

        // Gaps close every tick, even while a pause or back bonus runs.
        boolean changed = closeGaps();

        if (backMoves > 0) {
            backMoves--;
            moveBack();
            changed = true;
        } else if (state == 0 || ++ticks % maxInterval == 0) {
            if (pauseMoves > 0) {
                pauseMoves--;
            } else {
                move();
                changed = true;
            }
        }

        if (AimController.currentShot.kind != -1) {
            AimController.refillShots();
        }

        return changed;
    }

    /**
     * One step forward for the rearmost run; at the end of the steps it moves on a point and a new
     * pearl comes in behind it.
     */
    public final void move() {
        // A skipped step also lets no new pearl in.
        if (dropTimer > 0) {
            dropTimer--;
            return;
        }

        int first = rear();

        if (first < height) {
            int last = runEnd(first);

            for (int i = first; i <= last; i++) {
                pearls[i].advanceFrame();
            }

            // With n step offsets it takes n + 1 calls to move one point: n sub-positions, then
            // the push. The length at point 0 serves every point.
            if (++step <= cells[0].stepOffsetsX.length) {
                return;
            }

            step = 0;

            // At the seashell no new pearl comes in.
            if (!push(first)) {
                return;
            }
        }

        if (pearls[0] == null && MainCanvas.pearlsLeft > 0) {
            MainCanvas.pearlsLeft--;
            pearls[0] = new Shot();
            pearls[0].kind = randomPearlType();
        }

        // The intro ends once the front pearl reaches a third of the path, e.g. point 10 of 30.
        if (state == 0 && front() >= height / 3) {
            state = 1;
            MainCanvas.message = "";
        }
    }

    /**
     * The back bonus: one step back for the rearmost run; a pearl rolled back off point 0 returns
     * to the counter.
     */
    public final void moveBack() {
        int first = rear();

        if (first == height) {
            return;
        }

        int last = runEnd(first);

        for (int i = first; i <= last; i++) {
            pearls[i].retreatFrame();
        }

        // The mirror of move: step counts down from the full length to 0, then the run shifts back
        // one point.
        if (--step >= 0) {
            return;
        }

        step = (byte) cells[0].stepOffsetsX.length;

        // When the run starts at point 0, that pearl goes back to the counter and only the rest
        // shift.
        if (first == 0) {
            MainCanvas.pearlsLeft++;
            pearls[0] = null;
            first = 1;
        }

        for (int i = first; i <= last; i++) {
            pearls[i - 1] = pearls[i];
        }

        // Nothing lies behind the rearmost run, so point first - 1 is free; the run's old front
        // point is emptied.
        pearls[last] = null;
    }

    /**
     * Moves the run that starts at first on by one point; false when it reaches the seashell.
     */
    public final boolean push(int first) {
        int last = runEnd(first);

        // The front may never reach the last point. With height 40, a run ending at 38 cannot
        // move. A life is lost only in MainCanvas state 1.
        if (last + 1 >= height - 1) {
            if (MainCanvas.state == 1) {
                MainCanvas.loseLife();
            }

            return false;
        }

        // Copying from the front end leaves no pearl overwritten.
        for (int i = last; i >= first; i--) {
            pearls[i + 1] = pearls[i];
        }

        pearls[first] = null;

        // Meeting the run ahead can make a row.
        if (last + 2 < height && pearls[last + 2] != null) {
            checkBurst(last + 1, 3);
        }

        return true;
    }

    /**
     * After a burst, the run ahead of the gap rolls back one point a tick while its rear pearl
     * matches the pearl behind the gap, and bursts with it where they meet.
     */
    public final boolean closeGaps() {
        boolean moved = false;

        // Each run directly ahead of a gap rolls back at most one point per tick; a run whose rear
        // kind differs from the pearl behind the gap stays.
        for (int i = 1; i < height; i++) {
            if (pearls[i] != null && pearls[i - 1] == null) {
                int behind = i - 1;

                while (behind >= 0 && pearls[behind] == null) {
                    behind--;
                }

                int last = runEnd(i);

                if (behind >= 0 && pearls[behind].kind == pearls[i].kind) {
                    for (int k = i; k <= last; k++) {
                        pearls[k - 1] = pearls[k];
                        pearls[k - 1].retreatFrame();
                    }

                    pearls[last] = null;
                    moved = true;

                    // After the shift the run's rear is at i - 1, touching the pearl at i - 2.
                    if (behind == i - 2) {
                        checkBurst(behind, 3);
                    }
                }

                // The scan resumes after the run, so a run is never moved twice in one tick.
                i = last;
            }
        }

        return moved;
    }

    /**
     * A pearl joins the string at row, pushing on the pearls from there. A rainbow pearl takes the
     * colour it meets; an aqua bomb pops the pearls around it.
     */
    public final void landPearl(Shot pearl, int row) {
        // A pearl landing on a taken point pushes on the pearls from there; if they would reach
        // the seashell, the shot pearl is dropped.
        if (pearls[row] != null && !push(row)) {
            return;
        }

        pearl.hold = 60;
        pearls[row] = pearl;

        // The reach covers row itself, so the bomb pops itself too.
        if (pearl.bonus == 11) {
            MainCanvas.addMessage(GameStrings.aquaBombLabel, cells[row]);
            popAround(row, Shot.getUpgradeValue(7));
            return;
        }

        if (pearl.bonus == 5) {
            // Takes the kind behind first, then the kind ahead; with neither, the pearl keeps its
            // own.
            Shot touching = row > 0 && pearls[row - 1] != null ? pearls[row - 1] : row + 1 < height ? pearls[row + 1] : null;

            if (touching != null) {
                pearl.kind = touching.kind;
            }
        }

        // The shot's bonus is cleared before checking, so a shot pearl never sets off a bonus when
        // its row bursts.
        pearl.bonus = -1;
        checkBurst(row, 3);
    }

    /**
     * Bursts the run of one kind around i when it holds at least min pearls; returns its last
     * index.
     */
    public final int checkBurst(int i, int min) {
        // pearls[i] must not be null. The returned last lets callers skip the rest of the run,
        // even after it has burst.
        byte kind = pearls[i].kind;
        int first = i;
        int last = i;

        while (first > 0 && pearls[first - 1] != null && pearls[first - 1].kind == kind) {
            first--;
        }

        while (last + 1 < height && pearls[last + 1] != null && pearls[last + 1].kind == kind) {
            last++;
        }

        if (last - first + 1 >= min) {
            burst(first, last);
        }

        return last;
    }

    /**
     * Points for each pearl, times the combo and any X2 or X3 in the row; then the row's bonuses
     * go off.
     */
    public final void burst(int first, int last) {
        HitTarget at = cells[(first + last) / 2];
        byte kind = pearls[first].kind;
        byte[] bonuses = new byte[last - first + 1];
        // Each X2 doubles and each X3 triples, one on top of the other. Three pearls at combo 1
        // with one X2 give 30 * 2 = 60.
        int points = 10 * bonuses.length * combo;

        for (int i = first; i <= last; i++) {
            // Bonuses are saved before the pearls are cleared and go off only after combo has
            // risen.
            bonuses[i - first] = pearls[i].bonus;
            pearls[i] = null;

            if (bonuses[i - first] == 1) {
                points *= 2;
            } else if (bonuses[i - first] == 2) {
                points *= 3;
            }
        }

        MainCanvas.points += points;

        if (combo > 1) {
            String[] labels = {GameStrings.comboLabel, GameStrings.comboX2Label, GameStrings.comboX3Label, GameStrings.comboX4Label, GameStrings.comboXNLabel};
            // Combo 2 shows comboLabel, 3 to 5 the X2 to X4 labels, and 6 or more comboXNLabel.
            MainCanvas.addMessage(labels[MainCanvas.min(combo - 2, 4)], at);
        }

        combo++;

        for (int i = 0; i < bonuses.length; i++) {
            // -1 means no bonus; bonuses go off in row order.
            if (bonuses[i] >= 0) {
                setOff(bonuses[i], kind, at);
            }
        }
    }

    /**
     * What a bonus pearl does when its row bursts, in the order of Shot.bonusKinds' kinds.
     */
    public final void setOff(int bonus, byte kind, HitTarget at) {
        String[] labels = {GameStrings.starLabel, GameStrings.x2Label, GameStrings.x3Label, GameStrings.guideLabel, GameStrings.pauseLabel, GameStrings.rainbowLabel, GameStrings.reverseLabel, GameStrings.nuclearBombLabel, GameStrings.rocketLabel, GameStrings.colorBombLabel, GameStrings.earthquakeLabel};
        // A bonus outside 0 to 10 throws here. Bonuses 1 and 2 act only through burst's
        // multiplier.
        MainCanvas.addMessage(labels[bonus], at);

        switch (bonus) {
        case 0:
            MainCanvas.money++;
            break;
        case 3:
            AimController.addBonus();
            break;
        case 4:
            pauseMoves = Shot.getUpgradeValue(4);
            break;
        case 5:
        case 8:
            AimController.setShotBonus((byte) bonus);
            break;
        case 6:
            backMoves = Shot.getUpgradeValue(6);
            break;
        case 7:
            // The nuclear bomb gives the shooter the aqua bomb, which landPearl handles as bonus
            // 11.
            AimController.setShotBonus((byte) 11);
            break;
        case 9:
            // Every column loses its pearls of this kind at 10 points each, with no combo and no
            // bonuses.
            for (int c = 0; c < MainCanvas.cellCount; c++) {
                PearlColumn column = MainCanvas.cells[c];

                for (int i = 0; i < column.height; i++) {
                    if (column.pearls[i] != null && column.pearls[i].kind == kind) {
                        column.pop(i);
                    }
                }
            }
            break;
        case 10:
            MainCanvas.shakeTicks = 20;

            for (int c = 0; c < MainCanvas.cellCount; c++) {
                PearlColumn column = MainCanvas.cells[c];

                for (int i = 0; i < column.height; i++) {
                    if (column.pearls[i] != null) {
                        // Each run is checked once; i jumps to its end. A run that bursts raises
                        // that column's combo.
                        i = column.checkBurst(i, Shot.getUpgradeValue(10));
                    }
                }
            }
        }
    }

    /**
     * A flat 10 points; a popped pearl's bonus never goes off.
     */
    public final void pop(int i) {
        pearls[i] = null;
        MainCanvas.points += 10;
    }

    public final void popAround(int i, int reach) {
        // Clamped to the path. Reach 2 at point 32 pops 30 to 34.
        for (int j = MainCanvas.max(i - reach, 0); j <= MainCanvas.min(i + reach, height - 1); j++) {
            if (pearls[j] != null) {
                pop(j);
            }
        }
    }

    /**
     * Each pearl the rocket passes bursts when the rocket has gone.
     */
    public final void flagPearl(int row) {
        // Each pearl is flagged only once.
        if (pearls[row] != null && !flagged.contains(pearls[row])) {
            flagged.addElement(pearls[row]);
        }
    }

    public final void paint(Graphics g) {
        // Only the rearmost run is drawn between points; the others sit on their points.
        int first = rear();
        int last = first < height ? runEnd(first) : -1;

        for (int i = 0; i < height; i++) {
            Shot pearl = pearls[i];

            if (pearl != null) {
                // Positions are written on every paint, and paintPearl reads them from the pearl.
                pearl.x = (short) (cells[i].targetX + MainCanvas.shakeX);
                pearl.y = (short) (cells[i].targetY + MainCanvas.shakeY);

                if (step > 0 && i >= first && i <= last) {
                    // step - 1 because step 0 is the point itself.
                    pearl.x += cells[i].stepOffsetsX[step - 1];
                    pearl.y += cells[i].stepOffsetsY[step - 1];
                }

                paintPearl(g, pearl, true);
            }
        }

        paintShell(g);
    }

    /**
     * The seashell at the last point opens wider, over its five frames, as the string comes near.
     */
    public final void paintShell(Graphics g) {
        // Needs height of at least 2. The left image is used when the end lies left of the point
        // before it.
        HitTarget end = cells[height - 1];
        Image shell = end.targetX < cells[height - 2].targetX ? AimController.shellLeftImage : AimController.shellRightImage;
        // The frame comes from the free points before the shell: 0 to 3 give frame 4, 8 gives 2,
        // and 16 or more give 0. An empty string counts as height free points.
        int frame = 4 - MainCanvas.min(4, (height - 1 - front()) / 4);
        int x = end.targetX - cellSize / 2 + MainCanvas.shakeX;
        int y = end.targetY - cellSize / 2 + MainCanvas.shakeY;
        // The clip shows one cellSize frame of the shell strip, which is drawn shifted by frame *
        // cellSize.
        g.setClip(x, y, cellSize, cellSize);

        if (horizontal) {
            // Anchor 20 is Graphics.TOP | LEFT.
            g.drawImage(shell, x, y - frame * cellSize, 20);
        } else {
            g.drawImage(shell, x - frame * cellSize, y, 20);
        }
    }

    /**
     * Draws a pearl centred on its x, y at its frame; with showBonus set, a pearl holding a bonus
     * gets the bonus icon over it.
     */
    public static final void paintPearl(Graphics g, Shot pearl, boolean showBonus) {
        // Kinds start at 1. Each image is a row of square frames, size wide each.
        Image image = MainCanvas.ballFrames[pearl.kind - 1];
        int size = image.getHeight();
        int x = pearl.x - size / 2;
        int y = pearl.y - size / 2;
        g.setClip(x, y, size, size);
        g.drawImage(image, x - size * (pearl.frame % Shot.frameCount), y, 20);

        if (showBonus && pearl.bonus != -1) {
            g.drawImage(MainCanvas.ballImages[Shot.bonusImageIndex[pearl.bonus]], x - size * pearl.frame, y, 20);
        }
    }
}
