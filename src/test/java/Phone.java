import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import org.microemu.MIDletBridge;

/**
 * Starts the built MIDlet in MicroEmulator's headless mode in the test's JVM, with a record store
 * of its own, and presses keys on its canvas.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static String jad;
    /**
     * Sampled every 20 ms, so a state shorter than that may be missed.
     */
    static final Set<Byte> statesSeen = new HashSet<Byte>();

    /**
     * A first start on an empty record store; returns at the language question.
     */
    static void start() throws Exception {
        // A new user.home for each run, so no saved game from an earlier run is found.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        File file = File.createTempFile("pearls", ".jad");

        // The jad carries the built jar's manifest, which the emulator gives the MIDlet.
        try (JarFile jar = new JarFile("target/pearls.jar"); Writer out = new FileWriter(file)) {
            for (Map.Entry<Object, Object> entry : jar.getManifest().getMainAttributes().entrySet()) {
                out.write(entry.getKey() + ": " + entry.getValue() + "\n");
            }
        }

        jad = file.getPath();
        launch(true);
        waitFor(() -> {
            statesSeen.add(MainCanvas.state);
            return menuShows("Eng/рус");
        });
    }

    /**
     * Without the system class loader the emulator loads a new copy of the game, with fresh static
     * fields, as a phone does on a new start.
     */
    static void launch(boolean systemClassLoader) {
        // Both launches use the same jad and file record store, so the second sees what the first
        // saved.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--propertiesjad", jad, "aquapearls"));

        if (systemClassLoader) {
            args.add(0, "--usesystemclassloader");
        }

        org.microemu.app.Headless.main(args.toArray(new String[0]));
    }

    /**
     * Answers the first-run questions: English, sound on.
     */
    static void toMainMenu() throws Exception {
        press(LEFT_SOFT);
        waitFor(() -> menuShows(GameStrings.enableSoundPrompt));
        press(RIGHT_SOFT);
        waitFor(Phone::mainMenuShows);
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Called on the test thread; the 150 ms pause lets the game react before the next key.
            MainCanvas.instance.keyPressed(key);
            MainCanvas.instance.keyReleased(key);
            Thread.sleep(150);
        }
    }

    /**
     * Moves down the open menu to the item and takes it.
     */
    static void choose(int item) throws InterruptedException {
        // Gives up after ten downs, since a skipped item is never reached.
        for (int tries = 0; MenuScreen.selectedIndex != item; tries++) {
            if (tries == 10) {
                throw new AssertionError("no item " + item);
            }

            press(DOWN);
        }

        press(FIRE);
    }

    /**
     * Fires a pearl of this kind straight down from the shooter, onto the bottom row of the path.
     */
    static void fire(int kind) throws InterruptedException {
        synchronized (MainCanvas.class) {
            AimController.angleIndex = 0;
            AimController.subFrame = 1;
            AimController.currentShot.kind = (byte) kind;
        }

        // Gives the game time to take the aim before the shot.
        Thread.sleep(300);
        press(53);
        waitFor(() -> AimController.launchedShot.kind == -1);
        settle();
    }

    /**
     * Waits for the game tick in progress, which holds the class lock, to finish.
     */
    static void settle() {
        // The empty block only waits to take the lock.
        synchronized (MainCanvas.class) {
        }
    }

    /**
     * The debug code that skips a level, then on from the upgrade screen.
     */
    static void skipLevel() throws InterruptedException {
        waitFor(() -> MainCanvas.state == 1);
        press(35, 51, 50, 49, 35);
        waitFor(() -> MainCanvas.state == 4);
        press(LEFT_SOFT);
        waitFor(() -> MainCanvas.state == 1);
    }

    static boolean mainMenuShows() {
        return MenuScreen.running && MenuScreen.items == GameStrings.mainMenuItems;
    }

    /**
     * Exit from the main menu, Yes, then a new start of the saved game.
     */
    static void exitAndStartAgain() throws Exception {
        choose(6);
        waitFor(() -> menuShows(GameStrings.exitGameLabel));
        press(RIGHT_SOFT);
        waitFor(() -> MainCanvas.exitFlag);
        // Gives the first copy time to finish before the new start.
        Thread.sleep(500);
        launch(false);
    }

    static boolean menuShows(String line) {
        return MenuScreen.running && MenuScreen.items != null && Arrays.asList(MenuScreen.items).contains(line);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 40 s.
        long end = System.currentTimeMillis() + 40000;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }

            Thread.sleep(20);
        }
    }

    /**
     * Lays pearls of these kinds on column 0 from row first on, alone on the path, kept from
     * rolling for bonuses; the string stands still and the counter is empty.
     */
    static PearlColumn lay(int first, int... kinds) {
        PearlColumn column = MainCanvas.cells[0];

        synchronized (MainCanvas.class) {
            // Clears the whole column. first + kinds.length must not pass height.
            Arrays.fill(column.pearls, null);
            MainCanvas.pearlsLeft = 0;
            MainCanvas.messages.removeAllElements();
            column.state = 1;
            column.step = 0;
            // Large enough that no forward move comes in a test.
            column.pauseMoves = 100000;
            column.backMoves = 0;
            column.combo = 1;

            for (int i = 0; i < kinds.length; i++) {
                column.pearls[first + i] = pearl(kinds[i], -1);
            }
        }

        return column;
    }

    static Shot pearl(int kind, int bonus) {
        Shot pearl = new Shot();
        pearl.kind = (byte) kind;
        pearl.bonus = (byte) bonus;
        // Keeps updateIdle from running while the test looks at the pearl.
        pearl.hold = 127;
        return pearl;
    }

    static int count(PearlColumn column) {
        int count = 0;

        for (int i = 0; i < column.height; i++) {
            count += column.pearls[i] == null ? 0 : 1;
        }

        return count;
    }

    /**
     * A static field of the copy that the emulator runs now.
     */
    static Object copyField(String className, String field) throws Exception {
        // Loads through the running MIDlet's class loader, so after launch(false) this reads the
        // new copy, not the test's own classes.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getField(field).get(null);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Waits on the copy that the emulator runs now; a check that throws, as before that copy has
     * started, counts as not yet.
     */
    static void waitForCopy(Check check) throws InterruptedException {
        waitFor(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    static boolean copyMenuShows(String line) throws Exception {
        String[] items = (String[]) copyField("MenuScreen", "items");
        return items != null && Arrays.asList(items).contains(line);
    }

    static void pressInCopy(int key) throws Exception {
        Object canvas = copyField("MainCanvas", "instance");
        // Reflection, because the copy's classes are not the ones the test compiled against.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(150);
    }
}
