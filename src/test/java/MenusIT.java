/*
 * Walks through the screens outside a level by pressing keys on the running emulator, starting
 * from the first-run language question that Phone.start leaves open. Tests run in name order and
 * carry their settings forward: b ends with Russian chosen and sound off. z then exits with
 * saving, starts a fresh copy of the game, and reads that copy's fields through reflection to show
 * that the settings survived.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens outside the level, in the order a new user meets them; each test starts and ends at
 * the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_startShowsLogosThenAsksLanguageAndSound() throws Exception {
        // These are the canvas states recorded while Phone.start waited for the language question.
        assertTrue(Phone.statesSeen.containsAll(Arrays.asList((byte) 6, (byte) 7, (byte) 8)));
        // LEFT_SOFT answers English, and RIGHT_SOFT below answers Yes to sound.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.menuShows("Enable sound?"));
        assertEquals("No/Yes", MenuScreen.items[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
        assertTrue(MainCanvas.soundOn);
        // Nothing to continue yet: moving down from New game skips Continue.
        Phone.press(Phone.DOWN);
        assertEquals(2, MenuScreen.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, MenuScreen.selectedIndex);
    }

    @Test
    public void b_optionsCycleLanguageAndToggleSound() throws Exception {
        Phone.choose(2);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 3);
        // Each FIRE on the first option switches the language, so three presses end on Russian,
        // which the main menu shows at the end.
        Phone.press(Phone.FIRE);
        assertEquals(1, OptionsStore.lastSelection);
        assertEquals("Новая игра", GameStrings.newGameLabel);
        Phone.press(Phone.FIRE);
        assertEquals("New game", GameStrings.newGameLabel);
        Phone.press(Phone.FIRE);
        // DOWN moves to the sound option, and FIRE turns sound off.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(MainCanvas.soundOn);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
        assertEquals("Опции", MenuScreen.items[2]);
    }

    @Test
    public void c_scoresShowTheDefaultTable() throws Exception {
        Phone.choose(3);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 5);
        // With no game played, the table holds the defaults.
        assertArrayEquals(new String[]{"Marlin", "Coral", "Pebble", "Lagoon", "Kelp"}, OptionsStore.highScoreNames);
        assertArrayEquals(new int[]{1000, 985, 738, 539, 420}, OptionsStore.highScoreValues);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
    }

    @Test
    public void d_helpPagesForwardAndBackClosingAtEitherEnd() throws Exception {
        Phone.choose(4);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 1);
        // RIGHT_SOFT pages forward and LEFT_SOFT back. From page 2, two forward presses reach the
        // last page and then close help, and LEFT_SOFT on the first page closes it too.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(3, MainCanvas.menuIndex);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, MainCanvas.menuIndex);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
        Phone.choose(4);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
    }

    @Test
    public void e_aboutHasTwoPagesAndTheManifestVersion() throws Exception {
        Phone.choose(5);
        Phone.waitFor(() -> MainCanvas.sceneActive && MainCanvas.mode == 0);
        // The version comes from the manifest that Phone.start copied into the jad.
        assertEquals("1.0.0", MainCanvas.appVersion);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, MainCanvas.menuIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
    }

    @Test
    public void z_exitAsksThenSavesAndASecondStartRestores() throws Exception {
        Phone.choose(6);
        Phone.waitFor(() -> Phone.menuShows(GameStrings.exitGameLabel));
        // LEFT_SOFT declines the exit and returns to the main menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone::mainMenuShows);
        Phone.exitAndStartAgain();
        // The new copy asks about sound in Russian, which shows that the language choice was
        // saved.
        Phone.waitForCopy(() -> Phone.copyMenuShows("Включить звук?"));
        assertEquals((byte) 1, Phone.copyField("OptionsStore", "lastSelection"));
        assertEquals("Kelp", ((String[]) Phone.copyField("OptionsStore", "highScoreNames"))[4]);
        // The menu bubbles, on since the first run, stay on.
        assertTrue((Boolean) Phone.copyField("MainCanvas", "showBalls"));
    }
}
