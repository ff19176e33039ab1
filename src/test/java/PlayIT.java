/*
 * Plays one game on the emulated phone from New game through to the win and a saved Continue,
 * driving it with key presses and reading the game's static fields. The methods run in name order
 * (a_ to h_), and each one picks up the board, level, lives, money and sound setting that the
 * previous one left behind, so they cannot run alone or be reordered. The only setup is the
 * class-level start() that reaches the main menu. The last test restarts the program as a separate
 * copy and checks that Continue restores the saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the levels, one game carried through from New game to the win.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void a_newGameLoadsLevelOneAndTheStringRollsIn() throws Exception {
        Phone.choose(0);
        Phone.waitFor(() -> MainCanvas.state == 0);
        assertEquals("level 1", MainCanvas.message);
        Phone.waitFor(() -> MainCanvas.state == 1);
        assertEquals("Go", MainCanvas.message);
        PearlColumn column = MainCanvas.cells[0];
        Phone.waitFor(() -> column.state == 1);
        assertEquals("", MainCanvas.message);
        // Once the first column has reached state 1, fewer than 80 pearls may remain left to
        // enter.
        assertTrue(MainCanvas.pearlsLeft < 80);
        int front = column.front();
        assertTrue(front >= column.height / 3);
        // The string must keep advancing: the front has to pass the value read just before.
        Phone.waitFor(() -> column.front() > front);
    }

    @Test
    public void b_keysTurnSwapAndFireAShotThatBurstsThreeOfAKind() throws Exception {
        // Key codes follow the MIDP numeric keys: 52 is '4', 54 is '6', 56 is '8' and 50 is '2'.
        Phone.press(52);
        int direction = AimController.toDirectionIndex(AimController.angleIndex, AimController.subFrame);
        Phone.press(54, 54);
        // Directions wrap at 36, so two presses of '6' add 2. For example, a start of 35 gives (35
        // + 2) % 36 = 1.
        assertEquals((direction + 2) % 36, AimController.toDirectionIndex(AimController.angleIndex, AimController.subFrame));
        Phone.press(56);
        // Pressing '8' adds another 18, half of 36, for a total of 20 from the start. From 30 this
        // gives (30 + 20) % 36 = 14.
        assertEquals((direction + 20) % 36, AimController.toDirectionIndex(AimController.angleIndex, AimController.subFrame));
        byte current = AimController.currentShot.kind;
        byte next = AimController.nextType;
        Phone.press(50);
        assertEquals(next, AimController.currentShot.kind);
        // Pressing '2' swaps the current shot with the next one, so the two kinds trade places.
        assertEquals(current, AimController.nextType);

        // Row 30 lies under the shooter: the shot pushes the pearls from there on and makes three.
        PearlColumn column = Phone.lay(26, 6, 2, 3, 3, 2, 8);
        int points = MainCanvas.points;
        Phone.fire(3);
        // Bursting this three-of-a-kind is expected to add exactly 30 points.
        assertEquals(points + 30, MainCanvas.points);
        // The run ahead rolls back to close the gap; two 2s make no row.
        Phone.waitFor(() -> column.pearls[30] == null && column.pearls[29] != null);
        assertEquals(2, column.pearls[27].kind);
        assertEquals(2, column.pearls[28].kind);
        assertEquals(4, Phone.count(column));
    }

    @Test
    public void c_soundPlaysWhileOnNotWhileOffAndStopsWhenHidden() throws Exception {
        // Clearing lastSound first means the assertion sees only what this shot played.
        MainCanvas.lastSound = "";
        Phone.lay(26, 6, 2, 8);
        Phone.fire(4);
        assertEquals("shot", MainCanvas.lastSound);

        // A lost life plays its tune; hiding the MIDlet stops it.
        PearlColumn column = Phone.lay(62, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2);
        column.pauseMoves = 0;
        // Once pauseMoves is zeroed, the long string reaches the end and the lost-life tune starts
        // a player.
        Phone.waitFor(() -> SoundPlayer.player != null);
        // Showing a different Displayable hides the canvas, and the test then expects the player
        // to be released.
        MainCanvas.display.setCurrent(new Form(""));
        Phone.waitFor(() -> SoundPlayer.player == null);

        // Back on screen the in-game menu opens; sound off there, and a shot plays nothing.
        MainCanvas.display.setCurrent(MainCanvas.instance);
        Phone.waitFor(() -> Phone.menuShows(GameStrings.pauseMenuItems[1]));
        Phone.choose(2);
        Phone.waitFor(() -> !MainCanvas.soundOn);
        Phone.choose(0);
        Phone.waitFor(() -> MainCanvas.state == 1);
        MainCanvas.lastSound = "";
        Phone.lay(26, 6, 2, 8);
        Phone.fire(4);
        assertEquals("", MainCanvas.lastSound);
        assertNull(SoundPlayer.player);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menuShows(GameStrings.pauseMenuItems[1]));
        Phone.choose(2);
        Phone.waitFor(() -> MainCanvas.soundOn);
        Phone.choose(0);
        Phone.waitFor(() -> !MenuScreen.running);
    }

    @Test
    public void d_theStringReachingTheShellLosesTheLifeAndFireRestarts() throws Exception {
        PearlColumn column = Phone.lay(62, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2);
        column.pauseMoves = 0;
        // Uses reference equality, so the message must be the very tryAgainLabel object.
        Phone.waitFor(() -> MainCanvas.message == GameStrings.tryAgainLabel);
        assertEquals(2, MainCanvas.state);
        assertEquals(0, MainCanvas.lives);
        // Key 53 is '5'. After it, a life is restored and the board is rebuilt as a new column
        // object.
        Phone.press(53);
        Phone.waitFor(() -> MainCanvas.state == 0);
        assertEquals(1, MainCanvas.lives);
        assertNotSame(column, MainCanvas.cells[0]);
    }

    @Test
    public void e_aClearedLevelOpensTheUpgradeScreen() throws Exception {
        Phone.waitFor(() -> MainCanvas.state == 1);
        // Six stars buy the first upgrade. The checks below show that it costs 5, leaving 6 - 5 =
        // 1.
        MainCanvas.money = 6;
        // Stopping the player first makes the wait below see a tune started by the level clear.
        SoundPlayer.stopPlayer();
        Phone.lay(0);
        Phone.waitFor(() -> MainCanvas.state == 4);
        Phone.settle();
        Phone.waitFor(() -> SoundPlayer.player != null);
        assertEquals(1, MainCanvas.level);
        // The score is saved in slot 1, matching the level index that the clear advances to.
        assertEquals(MainCanvas.points, OptionsStore.slotPoints[1]);
        assertEquals(0, MainCanvas.selectedItem);
        Phone.press(Phone.DOWN);
        assertEquals(1, MainCanvas.selectedItem);
        Phone.press(Phone.UP, Phone.RIGHT_SOFT);
        assertEquals(1, Shot.pauseLevel);
        assertEquals(1, MainCanvas.money);
        // The next star costs 8; one is left, so nothing more can be bought.
        assertEquals(-1, MainCanvas.selectedItem);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> MainCanvas.state == 0);
        assertEquals("level 2", MainCanvas.message);
        assertEquals(1, OptionsStore.slotPauseLevels[1]);
    }

    @Test
    public void f_theBossRoamsAndItsVolleyJoinsTheString() throws Exception {
        while (MainCanvas.level < 4) {
            Phone.skipLevel();
        }

        BossSprite boss = MainCanvas.boss;
        assertNotNull(boss);
        int x = boss.x;
        int y = boss.y;
        Phone.waitFor(() -> boss.x != x || boss.y != y);

        PearlColumn column = Phone.lay(20, 6, 2, 6);
        int points = MainCanvas.points;
        // Holding the MainCanvas class lock keeps any code synchronized on it from seeing the
        // volley before it is moved beside cell 23.
        synchronized (MainCanvas.class) {
            boss.fireVolley();

            // Each pearl starts beside the front of the string.
            for (int i = 0; i < boss.projectiles.size(); i++) {
                Shot shot = (Shot) boss.projectiles.elementAt(i);
                shot.x = column.cells[23].targetX;
                shot.y = column.cells[23].targetY;
            }
        }

        Phone.waitFor(() -> boss.projectiles.isEmpty());
        // Either condition passes: the volley pearls joined the string, or they made a burst that
        // scored.
        assertTrue(Phone.count(column) > 3 || MainCanvas.points > points);
    }

    @Test
    public void g_clearingTheLastLevelWinsAndEntersTheName() throws Exception {
        synchronized (MainCanvas.class) {
            // Jumps straight to level index 19, the one this test clears to reach the win.
            MainCanvas.loadLevelData((byte) 19, false);
        }

        Phone.waitFor(() -> MainCanvas.state == 1);
        MainCanvas.points = 5000;
        Phone.lay(0);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 6);
        assertEquals(GameStrings.winMessage, MainCanvas.message);
        // FIRE and then the right soft key accept the win scene and lead on to name entry.
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 5);
        // The first high-score entry takes the name "0" and the preset 5000 points.
        assertEquals("0", OptionsStore.highScoreNames[0]);
        assertEquals(5000, OptionsStore.highScoreValues[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
    }

    @Test
    public void h_inGameMenuAndContinueAlsoAfterARestart() throws Exception {
        Phone.choose(0);
        // Because a game is already in progress, New game asks for confirmation, and the right
        // soft key confirms it.
        Phone.waitFor(() -> Phone.menuShows(GameStrings.startNewPrompt));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MainCanvas.state == 1 && MainCanvas.level == 0);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menuShows(GameStrings.pauseMenuItems[1]));
        assertEquals(GameStrings.pauseMenuTitle, MenuScreen.title);
        PearlColumn[] board = MainCanvas.cells;
        Phone.choose(0);
        Phone.waitFor(() -> !MenuScreen.running);
        // Choosing Resume must keep the same board array instead of rebuilding it.
        assertSame(board, MainCanvas.cells);

        // Stars for the upgrade, then the next level.
        for (int star = 0; star < 5; star++) {
            // The key sequence #,1,2,3,# is entered five times and must leave exactly 5 stars.
            Phone.press(35, 49, 50, 51, 35);
        }

        assertEquals(5, MainCanvas.money);
        // The reversed sequence #,3,2,1,# clears the level and opens the upgrade screen (state 4).
        Phone.press(35, 51, 50, 49, 35);
        Phone.waitFor(() -> MainCanvas.state == 4);
        // Buys the upgrade with the 5 stars and moves on, which the later check for pauseLevel 1
        // in the copy bears out.
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor(() -> MainCanvas.state == 1 && MainCanvas.level == 1);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menuShows(GameStrings.pauseMenuItems[1]));
        Phone.choose(3);
        Phone.waitFor(Phone::mainMenuShows);
        // Leaving to the main menu puts the selection on index 1, Continue.
        assertEquals(1, MenuScreen.selectedIndex);
        Phone.exitAndStartAgain();
        Phone.waitForCopy(() -> Phone.copyMenuShows("Enable sound?"));
        // Answering the sound prompt with the left soft key leaves sound off, as the final
        // assertion checks.
        Phone.pressInCopy(Phone.LEFT_SOFT);
        // The main menu opens on Continue.
        Phone.waitForCopy(() -> Phone.copyMenuShows("Continue") && (Integer) Phone.copyField("MenuScreen", "selectedIndex") == 1);
        Phone.pressInCopy(Phone.FIRE);
        Phone.waitForCopy(() -> Phone.copyField("MainCanvas", "cells") != null);
        // Values are read from the restarted copy, where Continue must restore level 1 and upgrade
        // level 1.
        assertEquals((byte) 1, Phone.copyField("MainCanvas", "level"));
        assertEquals((byte) 1, Phone.copyField("Shot", "pauseLevel"));
        assertFalse((Boolean) Phone.copyField("MainCanvas", "soundOn"));
    }
}
