/*
 * Runs the real game in the emulator on level 1 and checks what each bonus pearl does when its row
 * bursts. Tests run in name order because they share the game's static state, so money and
 * upgrades bought in one carry into the next. Most checks lay pearls with Phone.lay and call
 * PearlColumn directly inside the MainCanvas class lock, which keeps the game tick from moving the
 * string mid-check; the rest fire real shots with Phone.fire and wait for the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bonus pearls, combos and the upgrades, in a game on level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitFor(() -> MainCanvas.state == 1);
    }

    /**
     * Lands a pearl of kind 3 after two 3s, the second holding the bonus, so the three burst.
     */
    static PearlColumn setOff(int bonus) {
        // Rows 30 and 31 hold 3s and row 32 an 8. Landing a 3 at row 32 pushes the 8 on to row 33,
        // and checkBurst then finds rows 30 to 32 all of kind 3, so they burst and the bonus at
        // row 31 goes off.
        PearlColumn column = Phone.lay(30, 3, 3, 8);
        column.pearls[31].bonus = (byte) bonus;
        // Clears the shooter's bonus so that later asserts on currentShot.bonus see only what the
        // bonus under test gave it.
        AimController.currentShot.bonus = -1;
        column.landPearl(Phone.pearl(3, -1), 32);
        // lay left messages empty and combo at 1, so no combo label is added and elementAt(0) is
        // the bonus's own label.
        assertTrue(MainCanvas.messages.size() > 0);
        return column;
    }

    /**
     * Reads one ARGB pixel back from a mutable image.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void a_aBonusPearlShowsItsIconUntilItsTimeRunsOut() throws Exception {
        PearlColumn column = MainCanvas.cells[0];
        Shot[] found = new Shot[1];
        Phone.waitFor(() -> {
            for (int i = 0; i < column.height; i++) {
                if (column.pearls[i] != null && column.pearls[i].bonus != -1) {
                    found[0] = column.pearls[i];
                    return true;
                }
            }

            return false;
        });
        Shot pearl = found[0];

        Image image = Image.createImage(176, 220);
        // Both draws land on the same centre pixel, so the draw without the icon must change it.
        synchronized (MainCanvas.class) {
            PearlColumn.paintPearl(image.getGraphics(), pearl, true);
            int withIcon = pixel(image, pearl.x, pearl.y);
            PearlColumn.paintPearl(image.getGraphics(), pearl, false);
            assertNotEquals(withIcon, pixel(image, pearl.x, pearl.y));
        }

        // Waits until the game clears the pearl's bonus.
        Phone.waitFor(() -> pearl.bonus == -1);
    }

    @Test
    public void b_starsBuyUpgradesThatMakeBonusesStronger() throws Exception {
        int money = MainCanvas.money;
        synchronized (MainCanvas.class) {
            setOff(0);
            // A star adds one to money.
            assertEquals(money + 1, MainCanvas.money);
            assertEquals(GameStrings.starLabel, MainCanvas.messages.elementAt(0));
            // The back bonus at the base upgrade level gives 75 back moves.
            assertEquals(75, setOff(6).backMoves);
        }

        MainCanvas.money = 5;
        // The debug key code skips to the upgrade screen in state 4; DOWN and RIGHT_SOFT there buy
        // the back upgrade with the money set here.
        Phone.press(35, 51, 50, 49, 35);
        Phone.waitFor(() -> MainCanvas.state == 4);
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(1, Shot.backLevel);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> MainCanvas.state == 1);

        synchronized (MainCanvas.class) {
            // One level of the back upgrade raises the moves to 100.
            assertEquals(100, setOff(6).backMoves);
        }
    }

    @Test
    public void c_eachBonusDoesWhatItsHelpRowSays() throws Exception {
        synchronized (MainCanvas.class) {
            int points = MainCanvas.points;
            setOff(1);
            // Three pearls give 10 × 3 × combo 1 = 30 points, and X2 doubles that to 60; X3 below
            // gives 90.
            assertEquals(points + 60, MainCanvas.points);
            assertEquals(GameStrings.x2Label, MainCanvas.messages.elementAt(0));
            points = MainCanvas.points;
            setOff(2);
            assertEquals(points + 90, MainCanvas.points);

            setOff(3);
            assertEquals(20, AimController.aimDotCount);
            assertEquals(GameStrings.guideLabel, MainCanvas.messages.elementAt(0));

            assertEquals(5, setOff(4).pauseMoves);
            assertEquals(GameStrings.pauseLabel, MainCanvas.messages.elementAt(0));

            setOff(5);
            assertEquals(5, AimController.currentShot.bonus);
            assertEquals(3, AimController.rainbowShots);
            assertEquals(GameStrings.rainbowLabel, MainCanvas.messages.elementAt(0));

            setOff(7);
            assertEquals(11, AimController.currentShot.bonus);
            assertEquals(GameStrings.nuclearBombLabel, MainCanvas.messages.elementAt(0));

            setOff(8);
            assertEquals(8, AimController.currentShot.bonus);

            // The colour bomb takes every pearl of the row's colour, here or not.
            PearlColumn column = Phone.lay(10, 3, 6, 3, 6);
            column.pearls[31] = Phone.pearl(3, 9);
            column.pearls[30] = Phone.pearl(3, -1);
            column.pearls[32] = Phone.pearl(8, -1);
            column.landPearl(Phone.pearl(3, -1), 32);
            assertEquals(3, Phone.count(column));
            assertEquals(GameStrings.colorBombLabel, MainCanvas.messages.elementAt(0));

            // The earthquake bursts every row of three elsewhere too.
            column = Phone.lay(10, 6, 6, 6, 2);
            column.pearls[31] = Phone.pearl(3, 10);
            column.pearls[30] = Phone.pearl(3, -1);
            column.pearls[32] = Phone.pearl(8, -1);
            column.landPearl(Phone.pearl(3, -1), 32);
            assertEquals(2, Phone.count(column));
            // The screen shakes from here, a frame at a time.
            assertTrue(MainCanvas.shakeTicks > 10);
            assertEquals(GameStrings.earthquakeLabel, MainCanvas.messages.elementAt(0));

            // The one-shot bomb pops two pearls each side of where it lands, of any colour.
            column = Phone.lay(30, 6, 2, 6, 2, 6);
            column.landPearl(Phone.pearl(3, 11), 32);
            assertEquals(1, Phone.count(column));
            assertEquals(GameStrings.aquaBombLabel, MainCanvas.messages.elementAt(0));
        }

        // The back bonus rolls the string back, the pause bonus holds it.
        PearlColumn column;
        int front;
        synchronized (MainCanvas.class) {
            column = setOff(6);
            front = column.front();
        }

        Phone.waitFor(() -> column.front() < front);
        synchronized (MainCanvas.class) {
            setOff(4);
            column.pearls[20] = Phone.pearl(6, -1);
        }

        Thread.sleep(1000);
        // The lone pearl at row 20 is the rear run, and it holds while the pause bonus uses up its
        // moves.
        assertTrue(column.pearls[20] != null && column.pauseMoves < 5);
    }

    @Test
    public void d_rainbowTakesTheColourItMeetsAndTheRocketBurstsWhatItPasses() throws Exception {
        // The rainbow shot lands next to the two 3s and takes their kind, so three pearls burst
        // and one of its three rainbow shots is used.
        PearlColumn column = Phone.lay(26, 6, 2, 3, 3, 8);
        AimController.setShotBonus((byte) 5);
        Phone.fire(4);
        assertEquals(3, Phone.count(column));
        assertEquals(2, AimController.rainbowShots);

        PearlColumn string = Phone.lay(26, 6, 2, 6, 2, 6, 2);
        AimController.setShotBonus((byte) 8);
        Phone.fire(4);
        Phone.waitFor(() -> string.flagged.isEmpty());
        assertTrue(Phone.count(string) < 6);
        assertEquals(-1, AimController.currentShot.bonus);
    }

    @Test
    public void e_aChainReactionShowsItsComboAndEarnsMore() throws Exception {
        // The fired 3 bursts with the two 3s. The 2s either side of the gap match, so closeGaps
        // rolls the run ahead back and they burst as a second row at combo 2.
        PearlColumn column = Phone.lay(26, 6, 2, 3, 3, 2, 2, 8);
        int points = MainCanvas.points;
        Phone.fire(3);
        Phone.waitFor(() -> MainCanvas.messages.contains(GameStrings.comboLabel));
        // 30 for the first three, twice 30 for the three that the closing gap makes.
        assertEquals(points + 90, MainCanvas.points);
        assertEquals(2, Phone.count(column));
    }
}
