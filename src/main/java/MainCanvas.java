/*
 * Runs a pearl-shooting game on a MIDP canvas whose phases live in the static byte state: 5 to 8
 * show logos, 0 starts a level, 1 plays, 2 follows a lost life, 3 animates the map, 4 sells
 * upgrades and 9 idles at the menus. A worker thread started by loadLogos loads the images and
 * then calls tick about every 50 ms. keyPressed, on the UI thread, stores direction codes for that
 * tick or sends keys to the shop, menus and scenes. runScene blocks its caller until closeOverlay
 * clears sceneActive. Nearly all state is static and shared by these threads; level geometry comes
 * from resource files and per-level progress from OptionsStore slots.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener {
    /**
     * The one canvas, set by the constructor. Static methods use it to reach instance members such
     * as requestRepaint, getGameAction and pendingKeyCode, so none of them can run before
     * construction.
     */
    public static MainCanvas instance;
    public static Display display;
    public static MIDlet midlet;
    /**
     * True while runScene is blocking. keyPressed then sends keys to handleScene and drawGame
     * draws the scene selected by mode; closeOverlay clears it.
     */
    public static boolean sceneActive;
    public static Image background;
    public static Image publisherLogo;
    public static Image studioLogo;
    public static Image logo;
    /**
     * Asks the worker to open a menu on its next step: the pause menu during a game, the main menu
     * in state 9. The fire key, showLanguageMenu, resumeFromPause and the purchase scene set it.
     */
    boolean pendingUpdate = false;
    /**
     * Set only at the end of showLanguageMenu, so menu requests made before the first language and
     * sound prompts finish are held back.
     */
    boolean initDone = false;
    public static boolean loading;
    /**
     * False while paint runs or while a repaint queued by requestRepaint has not painted yet;
     * requestRepaint defers its request while this is false.
     */
    public static boolean canPaint = true;
    /**
     * One-shot direction code for the next tick, as keyPressed sets it: 1 down, 2 up, 3 left, 4
     * right, 5 fire, 0 none. handlePendingKey clears it after use.
     */
    public static byte pendingKey;
    /**
     * Worker ticks since the last key press. keyPressed resets it, and the worker repeats a held
     * key only once it passes 5.
     */
    public static int heldTicks;
    public static Image levelImage;
    /**
     * Current phase. tick, drawGame and keyPressed all branch on it, and those branches give each
     * value its meaning.
     */
    public static byte state;
    /**
     * Scene shown by runScene, as drawGame and handleScene dispatch it: 0 about, 1 help, 2 level
     * map, 3 settings, 4 purchase text, 5 high scores, 6 name entry.
     */
    public static byte mode;
    /**
     * Page within a scene. runScene resets it to 0; the about pages use 0 and 1, the help pages 0
     * to 3.
     */
    public static byte menuIndex;
    public static Random random;
    /**
     * Columns read from the level file by loadLevelData. cellCount holds their number, and every
     * loop over them stops at cellCount.
     */
    public static PearlColumn[] cells;
    public static BossSprite boss;
    public static byte cellCount;
    /**
     * Set to cellCount when a level loads; updateLevel moves from the intro to play once it reads
     * 0.
     */
    public static byte cellTotal;
    /**
     * Starts at levelPearlCounts for the level; drawHud prints it at pearlsLeftX.
     */
    public static short pearlsLeft;
    public static byte lives;
    public static int points;
    /**
     * Held in a byte, so buySelected narrows the result back to byte after subtracting a cost.
     */
    public static byte money;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean extraOn = true;
    /**
     * Tiles created by createBubbles and moved by updateBubbles; drawBubblesOverlay draws them
     * over the menu scenes.
     */
    public static Vector sprites;
    /**
     * Result of detectPlatform, 0 to 4. Only the value 2 changes behaviour in this class, by
     * adding soft key codes in isSelectKey and isCancelKey.
     */
    public static byte platformType;
    /**
     * Upgrade slot highlighted in the shop, 0 to 4, or -1 when no slot can be bought.
     */
    public static byte selectedItem;
    /**
     * Remaining painted frames of screen shake; drawFrame counts it down once per paint.
     */
    public static byte shakeTicks;
    /**
     * Banner text drawn over heroImage by drawLevelName; an empty string hides the banner.
     */
    public static String message = "";
    /**
     * Floating texts, paired by index with messageTargets, whose HitTarget gives the draw
     * position. Only the head pair is drawn.
     */
    public static Vector messages;
    public static Vector messageTargets;
    /**
     * Ticks since the head message appeared; updatePlaying drops the head whenever the count
     * reaches a multiple of 50.
     */
    public static int messageTick;
    public static boolean messageCentered;
    /**
     * Map scroll in pixels, set by centerMap from pathPoints and subtracted from every map
     * coordinate in drawMap.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Index into pathPoints. Level n owns points 2n and 2n+1, so pathIndex / 2 turns a map
     * position back into a level.
     */
    public static int pathIndex;
    /**
     * Number of blinks done on the reached map dot; odd values hide that dot in drawMap.
     */
    public static byte blink;
    /**
     * Tick counter. updateTransition steps the map every 25 ticks, tick repaints the shop every 5,
     * and drawFrame redraws the menu buffer only when the value changes.
     */
    public static int frame;
    public static byte level;
    /**
     * Baseline for HUD text and soft keys, computed once in loadAllImages from the screen height
     * and the small font.
     */
    public static int hudY;
    /**
     * The 21 ball images loaded in loadAllImages; drawUpgrades uses the last one as the coin icon.
     */
    public static Image[] ballImages;
    public static Image[] ballFrames;
    public static Image[] bubbleImages;
    public static Image mapImage;
    public static Image mapImageLower;
    public static Image dotImage;
    public static Image markerA;
    public static Image markerB;
    public static Image markerC;
    public static Image activeDot;
    public static Image markerD;
    public static Image topBar;
    public static Image bottomBar;
    public static Image bonusSheet;
    public static Image heroImage;
    public static Image starBlue;
    public static Image starGold;
    public static boolean hasAudio;
    /**
     * Set by exitGame; the worker loop ends after its current step.
     */
    public static boolean exitFlag = false;
    /**
     * When true, drawFrame paints the menu back buffer instead of the game. The menu runners set
     * it while a blocking menu is up, and closeOverlay sets it when a scene ends.
     */
    public static boolean refreshing = false;
    public static boolean showBalls;
    public static String priceText;
    public static String currencyCode;
    public static String versionText;
    public static String titleText;
    /**
     * Set by SplashTask after the last logo. The worker then runs showLanguageMenu, which clears
     * it first.
     */
    public static boolean pendingInit = false;
    /**
     * When set, the worker clears it and shows the start menu on its next step.
     */
    public static boolean pendingReset = false;
    Thread worker;
    /**
     * Direction of the key still held. keyPressed sets it together with pendingKey, keyReleased
     * and pauseAudio clear it, and the worker copies it into pendingKey to repeat the key.
     */
    public byte pendingKeyCode;
    public Timer timer;
    /**
     * Records a repaint that requestRepaint had to defer; the worker asks again after its tick.
     */
    public boolean repaintPending;
    /**
     * Time and name of the last playSound request, used to drop repeats of the same sound within a
     * second.
     */
    public static long lastSoundTime = 0;
    public static String lastSound = "";
    public static int screenWidth;
    public static int screenHeight;
    public static int rightLimit;
    /**
     * Stays true until loadLogos runs, so showNotify does not resume a game before anything has
     * loaded.
     */
    public static boolean firstRun = true;
    /**
     * Settings row, clamped to 0..2 by handleScene and read by drawSettings and applyOption.
     */
    public static byte menuSelection = 0;
    /**
     * Name typed in the entry scene, at most 8 characters.
     */
    public static String inputText = "";
    /**
     * Cursor in the name-entry grid of 7 rows and 6 columns; handleKey clamps it.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * Value of frame when the menu back buffer was last redrawn.
     */
    public static int lastFrame = 0;
    /**
     * Random shake offset applied to the level image while shakeTicks is positive, and zero
     * otherwise.
     */
    public static int shakeX;
    public static int shakeY;
    public static byte hudOffset = 0;
    /**
     * X position of the pearl count in the HUD.
     */
    public static byte pearlsLeftX = 20;
    /**
     * Keys typed since the last '#', checked when '#' is pressed again.
     */
    public static String cheatCode = "";

    /**
     * Probes optional handset classes in a fixed order and keeps the first match, so a device that
     * has several of them gets the earliest value; when none is found the result is 0. classExists
     * already swallows lookup failures.
     */
    protected static final void detectPlatform() {
        try {
            if (classExists("com.siemens.mp.ui.Image")) {
                platformType = 2;
            } else if (classExists("com.samsung.util.SMS")) {
                platformType = 4;
            } else if (classExists("com.nokia.mid.messaging.TextMessage")) {
                platformType = 3;
            } else if (classExists("javax.wireless.messaging.MessageConnection")) {
                platformType = 1;
            } else {
                platformType = 0;
            }
        } catch (Exception e) {
        }
    }

    // Steps through the splash screens, then asks the worker thread for the language menu.
    public final class SplashTask extends TimerTask implements Runnable {
        /**
         * Enclosing canvas, used for its timer and requestRepaint.
         */
        private final MainCanvas owner;

        SplashTask() {
            this.owner = MainCanvas.this;
        }

        public final synchronized void run() {
            // Each timer firing advances one splash step. States 5 and 6 both draw logo, so it
            // stays for two periods, and each image is dropped once its screen has passed to free
            // memory.
            if (MainCanvas.state == 5) {
                MainCanvas.state = 6;
            } else if (MainCanvas.state == 6) {
                MainCanvas.state = 7;
                MainCanvas.logo = null;
            } else if (MainCanvas.state == 7) {
                MainCanvas.state = 8;
                MainCanvas.publisherLogo = null;
            } else if (MainCanvas.state == 8) {
                MainCanvas.state = 9;
                MainCanvas.studioLogo = null;
                // After the last logo the repeating timer is cancelled and the worker is
                // signalled. Returning here skips the repaint because the worker's language menu
                // draws next.
                this.owner.timer.cancel();
                MainCanvas.pendingInit = true;
                return;
            }

            this.owner.requestRepaint();
        }
    }

   /**
    * Starting pearl count for each level index, 20 entries matching levelIds.
    */
   public static final short[] levelPearlCounts = new short[]{80, 100, 120, 100, 90, 120, 140, 160, 120, 80, 80, 100, 120, 100, 90, 120, 140, 160, 120, 80};
    /**
     * Maps a level index to the resource number used for both its image il<n>.png and its data
     * file l<n>. The constructor points it at levelIds.
     */
    public static byte[] levelMap;
    /**
     * Resource numbers for levels 0 to 19. Numbers repeat, so some files serve more than one
     * level.
     */
    public static final byte[] levelIds = new byte[]{1, 9, 10, 1, 9, 7, 8, 7, 8, 7, 2, 3, 4, 2, 3, 5, 6, 5, 6, 5};
    public static final byte[] fiveFileLevelIds = new byte[]{1, 4, 6, 7, 10, 1, 4, 6, 7, 10, 1, 4, 6, 7, 10, 1, 4, 6, 7, 10};
    /**
     * Forty map coordinates. Level n uses points 2n and 2n+1, and drawMap draws dots from 0 up to
     * pathIndex+1.
     */
    public static final short[][] pathPoints = new short[][]{{91, 186}, {95, 170}, {91, 156}, {82, 149}, {67, 150}, {53, 154}, {42, 150}, {32, 142}, {31, 131}, {41, 125}, {58, 96}, {63, 82}, {66, 68}, {75, 54}, {86, 42}, {99, 31}, {116, 26}, {133, 23}, {150, 23}, {166, 25}, {221, 20}, {235, 9}, {250, 7}, {257, 17}, {251, 28}, {241, 40}, {239, 58}, {240, 75}, {244, 91}, {251, 106}, {263, 145}, {271, 158}, {274, 173}, {266, 184}, {251, 180}, {241, 170}, {226, 164}, {210, 168}, {195, 172}, {179, 171}};
    /**
     * Eighteen sideways offsets that make one swing of the bubble wobble, indexed by a bubble's
     * offsetY.
     */
    public static final byte[] bounceOffsets = new byte[]{0, 3, 6, 9, 10, 10, 9, 6, 3, 0, -3, -6, -9, -10, -10, -9, -6, -3};
    public static String appVersion;
    /**
     * True when the logo screen image is 208 by 208; drawBottomBar then also draws topBar.
     */
    public static boolean smallScreen = false;
    /**
     * True until loadLogos sets it false. It decides whether continueGame opens the map and
     * whether leaving the shop plays the map animation.
     */
    public static boolean directLevels = true;
    /**
     * Selects the short help texts in drawHelpScreen.
     */
    public static boolean shortHelp = false;

    /**
     * Runs on the worker thread. Clearing pendingInit first stops the worker from reopening these
     * prompts on its next step.
     */
    public final void showLanguageMenu() {
        pendingInit = false;
        // The language prompt appears only while no language is stored. Picking item 1, for
        // example, stores 1 and reloads the strings before the sound prompt is built from them.
        if (OptionsStore.lastSelection == -1) {
            String[] languageItems;
            int selected = MenuScreen.show(languageItems = new String[]{"Select language", "Выберите язык", "Eng/рус"}, (String) null, false, 0, languageItems.length, true);
            if (OptionsStore.lastSelection != selected) {
                OptionsStore.lastSelection = (byte) selected;
                GameStrings.loadStrings(OptionsStore.lastSelection);
            }
        }

        String[] soundItems = new String[]{GameStrings.enableSoundPrompt, GameStrings.noYesLabel};
        // Item 1 of the sound prompt means yes. musicOn copies the choice, and syncSound then
        // turns music on whenever audio exists.
        soundOn = MenuScreen.show(soundItems, (String) null, false, 0, soundItems.length, true) == 1;
        musicOn = soundOn;
        syncSound();
        // initDone lets the worker act on pendingUpdate, which opens the main menu because state
        // is still 9.
        this.pendingUpdate = true;
        this.initDone = true;
    }

    public MainCanvas(Display currentDisplay, MIDlet owner) {
        // The platform must be known before any key arrives, since the soft key tests read
        // platformType.
        detectPlatform();
        String spriteClass = "javax.microedition.lcdui.game.Sprite";
        // Audio is enabled only when the MIDP game Sprite class is present, and
        // SoundPlayer.setFullScreen is called with this canvas in that case.
        if (classExists(spriteClass)) {
            hasAudio = true;
            SoundPlayer.setFullScreen(this);
        } else {
            hasAudio = false;
        }

        random = new Random();
        levelMap = levelIds;
        points = 0;
        messages = new Vector();
        messageTargets = new Vector();
        // The vectors are created here because addMessage, updateBubbles and updatePlaying use
        // them without null checks.
        sprites = new Vector();
        display = currentDisplay;
        sceneActive = false;
        OptionsStore.loadOptions();
        midlet = owner;
        setCommandListener(this);
        pendingKeyCode = 0;
        frame = 0;
        instance = this;
        // Starting in state 9 makes the worker treat any fire request as a main-menu request until
        // a level loads.
        state = 9;
        // Read from the application descriptor through the MIDlet instance and drawn on the about
        // and purchase screens.
        appVersion = aquapearls.instance.getAppProperty("MIDlet-Version");
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public static final void log(String text) {
        System.out.println(text);
    }

    public static final void showAlert(String text) {
        Alert alert;
        (alert = new Alert("Инфо", text, null, null)).setTimeout(Alert.FOREVER);
        // The alert stays until dismissed and then returns to the screen that was current.
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * Reuses context as the full text, joining it with the exception's toString and message, then
     * prints it and shows it as an alert.
     */
    public static final void logError(Exception error, String context) {
        log(context = context + ": " + error.toString() + " " + error.getMessage());
        showAlert(context);
    }

    /**
     * Called once per tick in states 0 and 1. It returns true when the screen changed, which
     * updatePlaying uses to decide on a repaint.
     */
    public static final boolean handlePendingKey() {
        boolean moved;
        // When the flying shot moved, it is advanced two more steps, so a shot in flight moves
        // three steps per tick. The results of the extra calls are ignored.
        if (moved = AimController.updateFlyingShot()) {
            AimController.updateFlyingShot();
            AimController.updateFlyingShot();
        }

        if (AimController.onTick()) {
            moved = true;
        }

        boolean handled = true;
        switch (pendingKey) {
            case 0:
                handled = false;
                break;
            // Down turns the aim back 18 frames at once, while left and right each step a single
            // frame.
            case 1:
                for (int step = 0; step < 18; ++step) {
                    AimController.prevAngleFrame();
                }
                break;
            // Up swaps the current shot's kind with the next type. A kind of -1 is left alone, so
            // an empty shot never receives a type.
            case 2: {
                byte kind;
                if ((kind = AimController.currentShot.kind) != -1) {
                    AimController.currentShot.kind = AimController.nextType;
                    AimController.nextType = kind;
                }
                break;
            }
            case 3:
                AimController.prevAngleFrame();
                break;
            case 4:
                AimController.nextAngleFrame();
                break;
            case 5:
                AimController.fireShot();
                break;
            default:
                handled = false;
        }

        // Cleared after every call, so one press acts on exactly one tick. Repeats come from the
        // worker copying pendingKeyCode back in.
        pendingKey = 0;
        if (moved || handled) {
            return true;
        }
        return false;
    }

    /**
     * Intro step of state 0. Keys still work, each column's cursor moves, and once cellTotal is 0
     * the game switches to state 1 with the go banner. Unlike updatePlaying, it repaints on every
     * tick.
     */
    public static final void updateLevel() {
        handlePendingKey();

        for (int index = 0; index < cellCount; ++index) {
            cells[index].moveCursor();
        }

        if (cellTotal == 0) {
            state = 1;
            message = GameStrings.goLabel;
        }

        instance.requestRepaint();
    }

    /**
     * Merges repaints. While a paint is running or queued, the request is only recorded in
     * repaintPending, and the worker re-issues it after its next tick. Clearing canPaint here
     * stops a second request from queueing another repaint before paint resets the flag.
     */
    public final void requestRepaint() {
        if (!canPaint) {
            this.repaintPending = true;
        } else {
            canPaint = false;
            this.repaintPending = false;
            repaint();
        }
    }

    public static final int min(int first, int second) {
        return first < second ? first : second;
    }

    public static final int max(int first, int second) {
        return first < second ? second : first;
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int square(int value) {
        return value * value;
    }

    /**
     * Tile fields are used as follows: y is the current height and offsetX the rise per tick;
     * height is the line where a bubble becomes visible and width its home x; speed is the top
     * limit; offsetY indexes bounceOffsets; frame is a leftward drift per tick.
     */
    public static final void updateBubbles() {
        for (int index = sprites.size() - 1; index >= 0; --index) {
            Tile bubble;
            short previousY = (bubble = (Tile) sprites.elementAt(index)).y;
            bubble.y -= bubble.offsetX;
            if (previousY >= bubble.height && bubble.y <= bubble.height) {
                bubble.x = bubble.width;
                bubble.offsetY = -1;
            } else {
                // Otherwise the previous wobble offset is undone before the next one is added
                // below, so x moves by the difference between consecutive offsets minus frame.
                bubble.x -= bounceOffsets[bubble.offsetY];
            }

            // Past the top limit the bubble goes back to its start below the line and rises again.
            if (bubble.y < bubble.speed) {
                bubble.x = bubble.width;
                bubble.y = bubble.height;
                bubble.offsetY = 0;
            }

            ++bubble.offsetY;
            if (bubble.offsetY >= bounceOffsets.length) {
                bubble.offsetY = 0;
            }

            bubble.x += bounceOffsets[bubble.offsetY] - bubble.frame;
        }
    }

    /**
     * Builds thirteen bubbles for the menu screens. The first starts on its visibility line; the
     * rest start below theirs, so they appear one after another. It reads MenuScreen.background
     * and animationX, so MenuScreen.loadResources must run first, as it does in loadAllImages.
     * frameCount picks one of the three bubbleImages.
     */
    public static final void createBubbles() {
        Tile bubble;
        (bubble = new Tile()).height = (short) MenuScreen.background.getHeight();
        bubble.y = bubble.height;
        bubble.x = 42;
        bubble.width = 42;
        bubble.offsetY = 0;
        bubble.frame = 0;
        bubble.offsetX = 5;
        bubble.speed = 0;
        bubble.frameCount = 0;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 197;
        bubble.y = 250;
        bubble.width = 46;
        bubble.frame = 1;
        bubble.offsetX = 3;
        bubble.speed = 100;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 197;
        bubble.y = 200;
        bubble.width = 40;
        bubble.frame = 1;
        bubble.offsetX = 3;
        bubble.speed = 100;
        bubble.frameCount = 2;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 170;
        bubble.y = 285;
        bubble.width = 55;
        bubble.frame = 1;
        bubble.offsetX = 3;
        bubble.speed = 100;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 200;
        bubble.y = 295;
        bubble.width = 50;
        bubble.frame = 1;
        bubble.offsetX = 3;
        bubble.speed = 100;
        bubble.frameCount = 2;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 165;
        bubble.y = 345;
        bubble.width = 37;
        bubble.frame = 2;
        bubble.offsetX = 3;
        bubble.speed = 100;
        bubble.frameCount = 2;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 159;
        bubble.y = 245;
        bubble.width = 58;
        bubble.frame = 2;
        bubble.offsetX = 3;
        bubble.speed = 100;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 163;
        bubble.y = 245;
        bubble.width = (short) (40 + MenuScreen.animationX);
        bubble.frame = 0;
        bubble.offsetX = 3;
        bubble.speed = 80;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 160;
        bubble.y = 173;
        bubble.width = (short) (35 + MenuScreen.animationX);
        bubble.frame = 0;
        bubble.offsetX = 3;
        bubble.speed = 80;
        bubble.frameCount = 2;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 158;
        bubble.y = 198;
        bubble.width = (short) (43 + MenuScreen.animationX);
        bubble.frame = 0;
        bubble.offsetX = 3;
        bubble.speed = 80;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 155;
        bubble.y = 211;
        bubble.width = (short) (28 + MenuScreen.animationX);
        bubble.frame = 0;
        bubble.offsetX = 3;
        bubble.speed = 80;
        bubble.frameCount = 2;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 145;
        bubble.y = 222;
        bubble.width = (short) (25 + MenuScreen.animationX);
        bubble.frame = 0;
        bubble.offsetX = 3;
        bubble.speed = 80;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
        (bubble = new Tile()).height = 159;
        bubble.y = 234;
        bubble.width = (short) (20 + MenuScreen.animationX);
        bubble.frame = 0;
        bubble.offsetX = 3;
        bubble.speed = 80;
        bubble.frameCount = 1;
        sprites.addElement(bubble);
    }

    /**
     * Adds the text and its target at the same index. When the list was empty the tick count
     * restarts, so the new head is shown for a full 50 ticks.
     */
    public static final void addMessage(String text, HitTarget target) {
        messageTargets.addElement(target);
        messages.addElement(text);
        if (messages.size() == 1) {
            messageTick = 0;
        }

    }

    /**
     * Shows each floating message for 50 ticks; messages and messageTargets stay index-aligned, so
     * both are removed together.
     */
    public static final synchronized void updatePlaying() {
        ++messageTick;
        if (messages.size() > 0 && messageTick % 50 == 0) {
            messages.removeElementAt(0);
            messageTargets.removeElementAt(0);
        }

        // The key result is kept so that a handled key alone still causes a repaint at the end.
        boolean keyHandled = handlePendingKey();
        int changed = 0;
        int remaining = 0;

        // Each column ticks once. A column still in its state 0 afterwards gets up to two more
        // ticks, so it advances up to three times as fast.
        for (int index = 0; index < cellCount; ++index) {
            if (cells[index].tick()) {
                changed = 1;
            }

            if (cells[index].state == 0) {
                if (cells[index].tick()) {
                    changed = 1;
                }

                if (cells[index].state == 0 && cells[index].tick()) {
                    changed = 1;
                }
            }

            // remaining counts the columns that still hold pearls; when none do, the level is won.
            if (cells[index].hasPearls()) {
                ++remaining;
            }
        }

        if (remaining == 0) {
            changed = 1;
            advanceLevel();
        }

        if (boss != null && boss.update()) {
            changed = 1;
        }

        // Repaints only when keys, columns, the level or the boss reported a change, so idle ticks
        // cost no drawing.
        if (keyHandled || changed != 0) {
            instance.requestRepaint();
        }

    }

    /**
     * Shows the purchase text as a menu and opens the purchase scene when its first item is
     * chosen.
     */
    public static final void showStartMenu() {
        if (MenuScreen.show(GameStrings.buyFullVersionText, (String) null, false, 0, GameStrings.buyFullVersionText.length, true) == 0) {
            runScene((byte) 4);
        }

    }

    /**
     * Map step of state 3. Fire drops the map images and loads the level; any other key is ignored
     * and cleared.
     */
    public static final void updateTransition() {
        switch (pendingKey) {
            case 5:
                releaseImages();
                loadLevelData(level, false);
                break;
            default:
                pendingKey = 0;
                // Every 25 ticks the path advances one point until it reaches level*2, then that
                // dot blinks four times. Example: level 2 after restartLevel starts at point 2,
                // reaches 4 on the second step, then blinks. Level 0 never blinks.
                if (pathIndex <= (level + 1) * 2 && frame % 25 == 0) {
                    if (pathIndex == level * 2 && blink < 4 && pathIndex != 0) {
                        ++blink;
                    } else if (pathIndex < level * 2) {
                        ++pathIndex;
                        blink = 0;
                    }

                    centerMap();
                    instance.requestRepaint();
                }
        }

    }

    /**
     * State 2 after a lost life. The aim spins three frames per tick until fire, which clears the
     * banner, sets lives to 1 and reloads the level's board.
     */
    public static final void updateLevelEnd() {
        for (int step = 0; step < 3; ++step) {
            AimController.nextAngleFrame();
        }

        instance.requestRepaint();
        if (pendingKey == 5) {
            message = "";
            lives = 1;
            loadLevelData(level, false);
        }

    }

    /**
     * After level index 19 the game ends in state 9 with the win banner and a high score check.
     */
    public static final void advanceLevel() {
        playEvent("Good");
        messages.removeAllElements();
        if (level == levelMap.length - 1) {
            message = GameStrings.winMessage;
            state = 9;
            OptionsStore.checkHighScore();
        } else {
            // The index rises first, so saveLevel stores the current upgrades, money and points in
            // the slot of the level about to start; then the shop opens.
            ++level;
            saveLevel();
            startUpgrades();
        }

    }

    /**
     * Starts the map animation one level back: level 3 starts at point 4 and walks to 6.
     */
    public static final void restartLevel() {
        pathIndex = max((level - 1) * 2, 0);
        blink = 0;
        // The level image is dropped to free memory; drawGame still draws the map in state 3
        // without it.
        levelImage = null;
        System.gc();
        centerMap();
        state = 3;
        // frame -24 makes the first map step happen after 24 ticks, when frame reaches 0.
        frame = -24;
        instance.requestRepaint();
    }

    /**
     * Opens the shop with the first affordable slot highlighted, or none.
     */
    public static final void startUpgrades() {
        state = 4;
        selectFirstAvailable();
    }

    /**
     * One game step, called by the worker thread and dispatched on state.
     */
    public static final void tick() {
        ++frame;
        // The generator is stepped on every tick, so later random values depend on how many ticks
        // have passed.
        random.nextInt();
        switch (state) {
            case 0:
                updateLevel();
                break;
            case 1:
                updatePlaying();
                break;
            case 2:
                updateLevelEnd();
                break;
            case 3:
                updateTransition();
                break;
            // The shop only needs a periodic repaint, every fifth tick. States 5 to 9 do nothing
            // here.
            case 4:
                if (frame % 5 == 0) {
                    instance.requestRepaint();
                }
        }

    }

    /**
     * New game: one life, no points, money or upgrades, then level 0 loads. The saved slots are
     * left untouched.
     */
    public static final void resetProgress() {
        lives = 1;
        points = 0;
        money = 0;
        Shot.earthquakeLevel = 0;
        Shot.rocketLevel = 0;
        Shot.nuclearBombLevel = 0;
        Shot.backLevel = 0;
        Shot.pauseLevel = 0;
        loadLevelData((byte) 0, false);
    }

    /**
     * With no lives left this starts a new game. Otherwise, when directLevels is set, the blocking
     * map scene lets the player pick any reached level, and the choice is pathIndex / 2.
     */
    public static final void continueGame() {
        if (lives == 0) {
            resetProgress();
        } else {
            levelImage = null;
            System.gc();
            pathIndex = level * 2;
            if (directLevels) {
                centerMap();
                runScene((byte) 2);
                releaseImages();
            }

            byte chosenLevel;
            // A different level, or no board yet, restores that level's saved upgrades, money and
            // points. Example: at level 5, moving left twice gives pathIndex 6, which is level 3
            // and slot 3.
            if ((chosenLevel = (byte) (pathIndex / 2)) != level || cells == null) {
                loadLevel(chosenLevel);
            }

            // The same level with a board only reloads its image and keeps the board as it was.
            loadLevelData(chosenLevel, chosenLevel == level && cells != null);
            instance.requestRepaint();
        }
    }

    /**
     * Saves the options before notifying destruction, since nothing runs afterwards; exitFlag ends
     * the worker loop.
     */
    public final void exitGame() {
        OptionsStore.saveOptions();
        exitFlag = true;
        midlet.notifyDestroyed();
    }

    /**
     * Drops a request only when it repeats the last sound within 1000 ms. lastSoundTime is updated
     * even for dropped requests, so a sound requested more often than once a second keeps being
     * dropped.
     */
    public static final void playSound(String sound) {
        long now = System.currentTimeMillis();
        if (hasAudio && soundOn && musicOn && (lastSoundTime == 0L || now - lastSoundTime > 1000L || lastSound.compareTo(sound) != 0)) {
            SoundPlayer.playTrack(sound);
            lastSound = sound;
        }

        lastSoundTime = System.currentTimeMillis();
    }

    /**
     * refreshing makes drawFrame show the menu back buffer while the blocking menu runs. syncSound
     * is applied on entry and again on exit.
     */
    public final void runMainMenu() {
        refreshing = true;
        syncSound();
        showMainMenu();
        refreshing = false;
        syncSound();
    }

    /**
     * Plays a MIDI event sound without the repeat filter of playSound.
     */
    public static final void playEvent(String sound) {
        if (hasAudio && soundOn && musicOn) {
            SoundPlayer.playMidi(sound, false);
        }

    }

    /**
     * Blocks the worker until an item starts a game, continues one or exits. Items that open
     * scenes come back to this loop with the last choice highlighted. Any exception ends the menu
     * silently.
     */
    public final void showMainMenu() {
        try {
            int selected = 0;
            // Continue is preselected when a game is in progress with lives left.
            if ((level > 0 || cells != null) && lives > 0) {
                selected = 1;
            }

            while (true) {
                switch (selected = MenuScreen.show(GameStrings.mainMenuItems, (String) null, false, selected, GameStrings.mainMenuItems.length, false)) {
                    case 0:
                        // With a game in progress, New Game asks for confirmation. Answer 1
                        // resets; anything else returns to the menu.
                        if ((level > 0 || cells != null) && lives > 0) {
                            if (MenuScreen.show(GameStrings.newGameConfirmItems, (String) null, false, 0, GameStrings.newGameConfirmItems.length, true) == 1) {
                                resetProgress();
                                return;
                            }
                            break;
                        }

                        resetProgress();
                        return;
                    case 1:
                        continueGame();
                        return;
                    case 2:
                        runScene((byte) 3);
                        break;
                    case 3:
                        runScene((byte) 5);
                        break;
                    case 4:
                        runScene((byte) 1);
                        break;
                    case 5:
                        runScene((byte) 0);
                        break;
                    case 6:
                        String[] confirmItems;
                        if (MenuScreen.show(confirmItems = new String[]{GameStrings.exitGameLabel, GameStrings.noYesLabel}, (String) null, false, 0, confirmItems.length, true) == 1) {
                            exitGame();
                            return;
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }

    }

    public final void runPauseMenu() {
        refreshing = true;
        syncSound();
        showPauseMenu();
        refreshing = false;
        syncSound();
    }

    public final void showPauseMenu() {
        try {
            int selected = 0;

            while (true) {
                String[] items;
                (items = GameStrings.pauseMenuItems)[2] = !soundOn ? GameStrings.soundOffLabel : GameStrings.soundOnLabel;
                switch (selected = MenuScreen.show(items, GameStrings.pauseMenuTitle, false, selected, GameStrings.pauseMenuItems.length, false)) {
                    case 0:
                        refreshing = false;
                        continueGame();
                        requestRepaint();
                        return;
                    // Restart restores the level's saved progress and rebuilds the board.
                    case 1:
                        refreshing = false;
                        loadLevel(level);
                        loadLevelData(level, false);
                        return;
                    // A sound toggle is saved at once, and the menu stays open.
                    case 2:
                        soundOn = !soundOn;
                        syncSound();
                        OptionsStore.saveOptions();
                        break;
                    case 3:
                        refreshing = false;
                        runMainMenu();
                        return;
                    case 4:
                        String[] confirmItems;
                        if (MenuScreen.show(confirmItems = new String[]{GameStrings.exitGameLabel, GameStrings.noYesLabel}, (String) null, false, 0, GameStrings.mainMenuItems.length, true) == 1) {
                            exitGame();
                            return;
                        }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Forces music on whenever audio exists; the player is paused when sound is off.
     */
    public static final void syncSound() {
        if (hasAudio) {
            musicOn = true;
            SoundPlayer.paused = !(soundOn && musicOn);
            SoundPlayer.refreshMusic();
        }

    }

    /**
     * Shows a modal scene and blocks the caller until closeOverlay, while a GameTickTask runs
     * every 100 ms. refreshing is cleared so drawFrame renders the scene, and set again afterwards
     * so the menu back buffer is drawn when the caller returns to a menu.
     */
    public static final void runScene(byte sceneMode) {
        sceneActive = true;
        refreshing = false;
        menuIndex = 0;
        mode = sceneMode;
        instance.requestRepaint();
        GameTickTask tickTask = new GameTickTask(true);
        Timer sceneTimer;
        (sceneTimer = new Timer()).schedule(tickTask, 0L, 100L);

        // sleep(0) yields in a busy loop; nothing else wakes this thread.
        while (sceneActive) {
            sleep(0);
        }

        refreshing = true;
        sceneTimer.cancel();
    }

    /**
     * Draws the purchase text of scene 4. Lines step down by the help font height plus one. The
     * price line gets a suffix for USD, RUB or EUR and none for any other code. Anchor 20 is
     * TOP|LEFT.
     */
    public static final void drawMainMenu(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX;
        int titleX = (centerX = screenWidth / 2) - MenuScreen.menuTextWidth(GameStrings.demoVersionPrefix) / 2;
        byte menuHeight = MenuScreen.menuFontHeight;
        int y = 7 + menuHeight / 2;
        MenuScreen.drawMenuText(GameStrings.demoVersionPrefix, titleX, y, g, true, true);
        int lineHeight = MenuScreen.helpFontHeight + 1;
        MenuScreen.drawHelpText(GameStrings.gameTitleShort, centerX - MenuScreen.helpTextWidth(GameStrings.gameTitleShort) / 2, y += 3 * lineHeight / 2, g);
        MenuScreen.drawHelpTextCentered(GameStrings.versionPrefix + appVersion, centerX, y += lineHeight, g);
        y += 2 * menuHeight - 3 * lineHeight / 2;
        MenuScreen.drawHelpTextCentered(GameStrings.toBuyGameText, centerX, y += lineHeight, g);
        MenuScreen.drawHelpTextCentered(GameStrings.gameName, centerX, y += lineHeight, g);
        MenuScreen.drawHelpTextCentered(GameStrings.sendSmsToText, centerX, y += lineHeight, g);
        MenuScreen.drawHelpTextCentered(GameStrings.smsNumberPrefix + versionText, centerX, y += lineHeight, g);
        MenuScreen.drawHelpTextCentered(GameStrings.smsCodePrefix + priceText, centerX, y += lineHeight, g);
        String priceLine = GameStrings.gamePricePrefix + titleText;
        if (currencyCode.compareTo("USD") == 0) {
            priceLine = priceLine + GameStrings.dollarsSuffix;
        } else if (currencyCode.compareTo("RUB") == 0) {
            priceLine = priceLine + GameStrings.roublesSuffix;
        } else if (currencyCode.compareTo("EUR") == 0) {
            priceLine = priceLine + GameStrings.euroSuffix;
        }

        MenuScreen.drawHelpTextCentered(priceLine, centerX, y + lineHeight, g);
        int menuWidth = MenuScreen.smallTextWidth(GameStrings.menuLabel);
        MenuScreen.drawSmallText(GameStrings.menuLabel, bottomBar.getWidth() - menuWidth - 2, hudY, g);
    }

    public final void hideNotify() {
        pauseAudio();
    }

    /**
     * Before loadLogos has run there is no game to resume.
     */
    public final void showNotify() {
        if (!firstRun) {
            resumeFromPause();
        }
    }

    /**
     * Clears both key fields so that a key held when the canvas was hidden does not keep
     * repeating.
     */
    public static final void pauseAudio() {
        if (hasAudio && soundOn && musicOn) {
            SoundPlayer.stopPlayer();
        }

        pendingKey = 0;
        instance.pendingKeyCode = 0;
    }

    /**
     * Returning during a game sets pendingUpdate, so the worker opens the pause menu. In scenes or
     * state 9 nothing is requested.
     */
    public static final void resumeFromPause() {
        pendingKey = 0;
        instance.pendingKeyCode = 0;
        if (!sceneActive && state != 9) {
            instance.pendingUpdate = true;
        }
    }

    /**
     * Two pages: page 0 has the idea and studio lines with Next and Close, page 1 the credits with
     * Close and Back, matching the keys handleScene accepts in mode 0.
     */
    public static final void drawAboutScreen(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX;
        int titleX = (centerX = screenWidth / 2) - MenuScreen.menuTextWidth(GameStrings.aboutLabel) / 2;
        byte menuHeight = MenuScreen.menuFontHeight;
        int y = 7 + menuHeight / 2;
        MenuScreen.drawMenuText(GameStrings.aboutLabel, titleX, y, g, true, true);
        int lineHeight = MenuScreen.helpLineHeight;
        MenuScreen.drawHelpText(GameStrings.gameTitleShort, centerX - MenuScreen.helpTextWidth(GameStrings.gameTitleShort) / 2, y += 3 * lineHeight / 2, g);
        String versionLine;
        MenuScreen.drawHelpText(versionLine = GameStrings.versionPrefix + appVersion, centerX - MenuScreen.helpTextWidth(versionLine) / 2, y += lineHeight, g);
        y += 2 * menuHeight - 3 * lineHeight / 2;
        if (menuIndex == 1) {
            MenuScreen.drawHelpText(GameStrings.portedLine1, centerX - MenuScreen.helpTextWidth(GameStrings.portedLine1) / 2, y, g);
            MenuScreen.drawHelpText(GameStrings.portedLine2, centerX - MenuScreen.helpTextWidth(GameStrings.portedLine2) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText(GameStrings.publisherName, centerX - MenuScreen.helpTextWidth(GameStrings.publisherName) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText("www.publisher.example", centerX - MenuScreen.helpTextWidth("www.publisher.example") / 2, y += lineHeight, g);
            MenuScreen.drawHelpText(GameStrings.graphicsCreditsLabel, centerX - MenuScreen.helpTextWidth(GameStrings.graphicsCreditsLabel) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText(GameStrings.graphicsArtistName, centerX - MenuScreen.helpTextWidth(GameStrings.graphicsArtistName) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText(GameStrings.programmerName1, centerX - MenuScreen.helpTextWidth(GameStrings.programmerName1) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText(GameStrings.programmingCreditsLabel, centerX - MenuScreen.helpTextWidth(GameStrings.programmingCreditsLabel) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText(GameStrings.programmerName2, centerX - MenuScreen.helpTextWidth(GameStrings.programmerName2) / 2, y + lineHeight, g);
            drawSoftKey(g, GameStrings.closeLabel, false);
            drawSoftKey(g, GameStrings.backLabel, true);
        } else if (menuIndex == 0) {
            MenuScreen.drawHelpText(GameStrings.ideaLine1, centerX - MenuScreen.helpTextWidth(GameStrings.ideaLine1) / 2, y, g);
            MenuScreen.drawHelpText(GameStrings.ideaLine2, centerX - MenuScreen.helpTextWidth(GameStrings.ideaLine2) / 2, y += MenuScreen.helpFontHeight, g);
            MenuScreen.drawHelpText(GameStrings.ownershipLine, centerX - MenuScreen.helpTextWidth(GameStrings.ownershipLine) / 2, y += MenuScreen.helpFontHeight, g);
            MenuScreen.drawHelpText(GameStrings.studioName, centerX - MenuScreen.helpTextWidth(GameStrings.studioName) / 2, y += lineHeight, g);
            MenuScreen.drawHelpText("www.studio.example", centerX - MenuScreen.helpTextWidth("www.studio.example") / 2, y + lineHeight, g);
            drawSoftKey(g, GameStrings.nextLabel, false);
            drawSoftKey(g, GameStrings.closeLabel, true);
        }

    }

    /**
     * Four pages: 0 rules, 1 controls, 2 the five shop power-ups from the bonus sheet, 3 five ball
     * bonuses. When shortHelp is set, the short texts are drawn through drawHelpPage.
     */
    public static final void drawHelpScreen(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX;
        int titleX = (centerX = screenWidth / 2) - MenuScreen.menuTextWidth(GameStrings.helpTitle) / 2;
        MenuScreen.drawMenuText(GameStrings.helpTitle, titleX, 7, g, true, true);
        if (shortHelp) {
            drawHelpPage(g);
        } else {
            byte menuHeight = MenuScreen.menuFontHeight;
            int lineHeight = MenuScreen.helpLineHeight;
            int y = 7 + (2 * menuHeight - lineHeight);
            if (menuIndex == 0) {
                int lineY = y - lineHeight;

                for (int line = 0; line < GameStrings.helpTextFull.length; ++line) {
                    MenuScreen.drawHelpTextCentered(GameStrings.helpTextFull[line], centerX, lineY += lineHeight, g);
                }
            } else if (menuIndex == 1) {
                int lineY = y - lineHeight;

                for (int line = 0; line < GameStrings.controlsTextFull.length; ++line) {
                    MenuScreen.drawHelpTextCentered(GameStrings.controlsTextFull[line], centerX, lineY += lineHeight, g);
                }
            } else if (menuIndex == 2) {
                // Each row is 12/10 of the icon height, 36 pixels for a 30-pixel sheet for
                // example. The text is shifted 10 pixels right of centre to clear the icon.
                byte rowHeight = (byte) (12 * bonusSheet.getHeight() / 10);
                centerX += 10;

                for (int item = 0; item < 5; ++item) {
                    drawPowerUpIcon(g, 0, y, item);
                    MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsFull[item][0], centerX, y + 5, g);
                    MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsFull[item][1], centerX, y + 5 + lineHeight, g);
                    y += rowHeight;
                }
            } else if (menuIndex == 3) {
                byte rowHeight = (byte) (12 * bonusSheet.getHeight() / 10);
                centerX += 10;

                for (int item = 0; item < 5; ++item) {
                    drawPowerUpIcon(g, 0, y, item + 5);
                    MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsFull[item + 5][0], centerX, y + 5, g);
                    MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsFull[item + 5][1], centerX, y + 5 + lineHeight, g);
                    y += rowHeight;
                }
            }

            // The left soft key reads Close on the first page and Back after it; the right one
            // reads Close on the last page and Next before it, as handleScene steps in mode 1.
            String leftKey = menuIndex == 0 ? GameStrings.closeLabel : GameStrings.backLabel;
            String rightKey = menuIndex == 3 ? GameStrings.closeLabel : GameStrings.nextLabel;
            drawSoftKey(g, rightKey, false);
            drawSoftKey(g, leftKey, true);
        }

    }

    /**
     * Left labels sit 5 pixels from the left edge and right labels end 5 pixels from the right
     * edge, both on hudRow.
     */
    public static final void drawSoftKey(Graphics g, String label, boolean leftSide) {
        if (leftSide) {
            MenuScreen.drawMenuText(label, 5, hudRow(), g, false, false);
        } else if (!leftSide) {
            MenuScreen.drawMenuText(label, screenWidth - MenuScreen.menuTextWidth(label) - 5, hudRow(), g, false, false);
        }

    }

    /**
     * Same layout as the long help pages but with the short texts and without background or title,
     * which drawHelpScreen has already drawn.
     */
    public static final void drawHelpPage(Graphics g) {
        int centerX = screenWidth / 2;
        byte menuHeight = MenuScreen.menuFontHeight;
        int lineHeight = MenuScreen.helpLineHeight;
        int y = 7 + (2 * menuHeight - lineHeight);
        if (menuIndex == 0) {
            int lineY = y - lineHeight;

            for (int line = 0; line < GameStrings.helpTextShort.length; ++line) {
                MenuScreen.drawHelpTextCentered(GameStrings.helpTextShort[line], centerX, lineY += lineHeight, g);
            }
        } else if (menuIndex == 1) {
            int lineY = y - lineHeight;

            for (int line = 0; line < GameStrings.controlsTextShort.length; ++line) {
                MenuScreen.drawHelpTextCentered(GameStrings.controlsTextShort[line], centerX, lineY += lineHeight, g);
            }
        } else if (menuIndex == 2) {
            byte rowHeight = (byte) (12 * bonusSheet.getHeight() / 10);
            centerX += 10;

            for (int item = 0; item < 5; ++item) {
                drawPowerUpIcon(g, 0, y, item);
                MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsShort[item][0], centerX, y + 5, g);
                MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsShort[item][1], centerX, y + 5 + lineHeight, g);
                y += rowHeight;
            }
        } else if (menuIndex == 3) {
            byte rowHeight = (byte) (12 * bonusSheet.getHeight() / 10);
            centerX += 10;

            for (int item = 0; item < 5; ++item) {
                drawPowerUpIcon(g, 0, y, item + 5);
                MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsShort[item + 5][0], centerX, y + 5, g);
                MenuScreen.drawHelpTextCentered(GameStrings.powerUpDescriptionsShort[item + 5][1], centerX, y + 5 + lineHeight, g);
                y += rowHeight;
            }
        }

        String leftKey = menuIndex == 0 ? GameStrings.closeLabel : GameStrings.backLabel;
        String rightKey = menuIndex == 3 ? GameStrings.closeLabel : GameStrings.nextLabel;
        drawSoftKey(g, rightKey, false);
        drawSoftKey(g, leftKey, true);
    }

    public static final String getStringFor(boolean enabled) {
        return enabled ? GameStrings.onLabel : GameStrings.offLabel;
    }

    /**
     * Two rows, language and sound, with arrows on the row in menuSelection. Sound reads on only
     * when both soundOn and musicOn are set.
     */
    public static final void drawSettings(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX = screenWidth / 2;
        int titleX = centerX - MenuScreen.menuTextWidth(GameStrings.optionsLabel) / 2;
        MenuScreen.drawMenuText(GameStrings.optionsLabel, titleX, 7, g, true, true);
        int y = 7 + (4 * MenuScreen.menuFontHeight - 3 * MenuScreen.helpFontHeight / 2);
        int lineHeight = MenuScreen.menuFontHeight + 1;
        String languageLine = GameStrings.languagePrefix + GameStrings.languageCodes[OptionsStore.lastSelection];
        int languageX = centerX - MenuScreen.helpTextWidth(languageLine) / 2;
        MenuScreen.drawHelpText(languageLine, languageX, y += lineHeight, g);
        if (menuSelection == 0) {
            MenuScreen.drawScrollArrows(g, languageX, y - 2, MenuScreen.helpTextWidth(languageLine));
        }

        String soundLine = GameStrings.soundPrefix + getStringFor(soundOn && musicOn);
        int soundX = centerX - MenuScreen.helpTextWidth(soundLine) / 2;
        MenuScreen.drawHelpText(soundLine, soundX, y += lineHeight, g);
        if (menuSelection == 1) {
            MenuScreen.drawScrollArrows(g, soundX, y - 2, MenuScreen.helpTextWidth(soundLine));
        }

        drawSoftKey(g, GameStrings.okLabel, false);
        drawSoftKey(g, GameStrings.menuLabel, true);
    }

    /**
     * Five rows of names and scores. The value column starts where a six-digit number would end at
     * the right edge.
     */
    public static final void drawScores(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX = screenWidth / 2;
        int titleX = centerX - MenuScreen.menuTextWidth(GameStrings.scoresLabel) / 2;
        MenuScreen.drawMenuText(GameStrings.scoresLabel, titleX, 7, g, true, true);
        int y = 7 + (4 * MenuScreen.menuFontHeight - 3 * MenuScreen.helpFontHeight / 2);
        int valueX = screenWidth - MenuScreen.helpTextWidth("999999");
        int lineHeight = MenuScreen.menuFontHeight + 1;

        for (int row = 0; row < 5; ++row) {
            MenuScreen.drawHelpText(OptionsStore.highScoreNames[row], 10, y, g);
            MenuScreen.drawHelpText(Integer.toString(OptionsStore.highScoreValues[row]), valueX, y, g);
            y += lineHeight;
        }

        drawSoftKey(g, GameStrings.okLabel, false);
    }

    /**
     * Draws four lines that box the selected cell 2 to 4 pixels inside its edges. The clip is
     * reset to the whole screen first because earlier image draws leave it narrowed.
     */
    public static final void drawCursor(Graphics g, int left, int top, int cellWidth, int cellHeight) {
        g.setColor(16205600);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(left + cursorCol * cellWidth + 2, top + cursorRow * cellHeight + 3, left + cursorCol * cellWidth + 2, top + cellHeight * (cursorRow + 1) - 4);
        g.drawLine(left + (cursorCol + 1) * cellWidth - 2, top + cursorRow * cellHeight + 3, left + (cursorCol + 1) * cellWidth - 2, top + cellHeight * (cursorRow + 1) - 4);
        g.drawLine(left + cursorCol * cellWidth + 3, top + cursorRow * cellHeight + 2, left + (cursorCol + 1) * cellWidth - 3, top + cursorRow * cellHeight + 2);
        g.drawLine(left + cursorCol * cellWidth + 3, top + cellHeight * (cursorRow + 1) - 3, left + (cursorCol + 1) * cellWidth - 3, top + cellHeight * (cursorRow + 1) - 3);
    }

    /**
     * Adds the character under the cursor from its key row, and ignores input once 8 characters
     * are typed.
     */
    public final void appendChar() {
        if (inputText.length() < 8) {
            inputText = inputText + GameStrings.nameInputKeys[cursorRow].substring(cursorCol, cursorCol + 1);
        }

    }

    /**
     * Key handling of the name-entry scene. The fire soft key closes the scene only when a name
     * has been typed; the back soft key deletes the last character.
     */
    public final void handleKey(int keyCode) {
        if (isFireKey(keyCode) && inputText.length() > 0) {
            closeOverlay();
        }

        if (isBackKey(keyCode)) {
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
            }
            instance.requestRepaint();
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    --cursorRow;
                    break;
                case LEFT:
                    --cursorCol;
                    break;
                case RIGHT:
                    ++cursorCol;
                    break;
                case DOWN:
                    ++cursorRow;
                    break;
                case FIRE:
                    appendChar();
                    instance.requestRepaint();
                    return;
                default:
                    break;
            }

            // The clamp keeps the cursor on the 7 by 6 grid, and the last row allows only column 0
            // while language 0 is selected. Example: row 6, column 4 with language 0 becomes
            // column 0.
            cursorRow = min(max(cursorRow, 0), 6);
            cursorCol = min(max(cursorCol, 0), 5);
            if (cursorRow == 6) {
                cursorCol = min(cursorCol, OptionsStore.lastSelection == 0 ? 0 : 5);
            }

        }
    }

    /**
     * Grid cells are one ninth of the screen width wide, 19 pixels on a 176-pixel screen for
     * example, and one tenth of the height below the name line tall. The cursor is drawn before
     * the characters so they stay on top.
     */
    public static final void drawInput(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX = screenWidth / 2;
        int titleX = centerX - MenuScreen.menuTextWidth(GameStrings.yourNameLabel) / 2;
        MenuScreen.drawMenuText(GameStrings.yourNameLabel, titleX, 7, g, true, true);
        int textY = 7 + (4 * MenuScreen.menuFontHeight - 3 * MenuScreen.helpFontHeight / 2);
        MenuScreen.drawSmallText(inputText, centerX - MenuScreen.smallTextWidth(inputText) / 2, textY, g);
        int gap = 2 * (MenuScreen.menuFontHeight + 1);
        int cellWidth = screenWidth / 9;
        int cellHeight = (screenHeight - textY) / 10;
        int rowY = textY + gap / 2;
        int charX = 10;
        drawCursor(g, 10, rowY, cellWidth, cellHeight);

        for (int row = 0; row < 7; ++row) {
            String keys = GameStrings.nameInputKeys[row];

            for (int column = 0; column < 6; ++column) {
                MenuScreen.drawSmallText(keys.substring(column, column + 1), charX + 5, rowY + 2, g);
                charX += cellWidth;
            }

            charX = 10;
            rowY += cellHeight;
        }

        if (inputText.length() > 0) {
            drawSoftKey(g, GameStrings.okLabel, false);
        }

        drawSoftKey(g, GameStrings.clearLabel, true);
    }

    /**
     * Replaces any running splash timer. With once set the task runs a single time after delay;
     * otherwise it starts now and repeats every delay milliseconds.
     */
    public final void scheduleTimer(int delay, boolean once) {
        if (this.timer != null) {
            this.timer.cancel();
        }

        SplashTask task = new SplashTask();
        this.timer = new Timer();
        if (once) {
            this.timer.schedule(task, delay);
        } else {
            this.timer.schedule(task, 0L, delay);
        }

    }

    /**
     * States 5 and 6 clear to white and show logo, 7 shows the publisher logo, any other state the
     * studio logo, each centred on the background's size.
     */
    public static final void drawSplash(Graphics g) {
        g.setClip(0, 0, background.getWidth(), background.getHeight());
        g.drawImage(background, 0, 0, 20);
        Image splash;
        if (state == 5 || state == 6) {
            g.setColor(16777215);
            g.fillRect(0, 0, background.getWidth(), background.getHeight());
            splash = logo;
        } else if (state == 7) {
            splash = publisherLogo;
        } else {
            splash = studioLogo;
        }

        g.drawImage(splash, background.getWidth() / 2 - splash.getWidth() / 2, background.getHeight() / 2 - splash.getHeight() / 2, 20);
    }

    /**
     * Loads the splash images and the background, enters state 5 and starts a 2000 ms timer that
     * walks through the logos, about 8 seconds in all. Any load failure ends the method before the
     * worker starts.
     */
    public final void loadLogos() {
        try {
            String folder = "/logo/";
            publisherLogo = Image.createImage(folder + "MA_logo.png");
            studioLogo = Image.createImage(folder + "Realore_logo.png");
            logo = Image.createImage(folder + "logo.png");
            background = Image.createImage(folder + "screen.png");
            int width = background.getWidth();
            int height = background.getHeight();
            directLevels = false;
            if (width == 208 && height == 208) {
                smallScreen = true;
            }

            state = 5;
            firstRun = false;
            this.scheduleTimer(2000, false);
            // The worker loads all game images while the logos show, then loops on step until
            // exitFlag is set.
            this.worker = new Thread() {
                long lastTick;
                private final MainCanvas owner;

                {
                    this.owner = MainCanvas.this;
                }

                public final void run() {
                    this.lastTick = -1L;
                    MainCanvas.loadAllImages();

                    while (!MainCanvas.exitFlag) {
                        try {
                            this.step();
                        } catch (Exception e) {
                        }
                    }

                }

                // Handles one request per call, in priority order: first-run prompts, start menu,
                // menu request, then a game tick.
                public final void step() {
                    if (MainCanvas.pendingInit) {
                        this.owner.showLanguageMenu();
                    } else if (MainCanvas.pendingReset) {
                        MainCanvas.pendingReset = false;
                        MainCanvas.showStartMenu();
                    } else {
                        // Fire during play sets pendingUpdate; the pause menu opens in game, the
                        // main menu in state 9.
                        if (this.owner.pendingUpdate && this.owner.initDone) {
                            this.owner.pendingUpdate = false;
                            if (MainCanvas.state != 9) {
                                this.owner.runPauseMenu();
                            } else {
                                this.owner.runMainMenu();
                            }

                        } else {
                            // Game ticks pause while a menu or scene is running, and step then
                            // returns at once without waiting.
                            if (!MenuScreen.running && !MainCanvas.sceneActive) {
                                try {
                                    long wait;
                                    // Keeps the game loop at roughly one tick per 50 ms.
                                    if (this.lastTick != -1L && (wait = 50L - (System.currentTimeMillis() - this.lastTick)) > 0L) {
                                        sleep(wait);
                                    }

                                    this.lastTick = System.currentTimeMillis();
                                    if (this.owner.pendingKeyCode != 0) {
                                        ++MainCanvas.heldTicks;
                                        // A held key repeats only after more than 5 worker ticks,
                                        // about 250 ms at the 50 ms pace.
                                        if (MainCanvas.heldTicks > 5) {
                                            MainCanvas.pendingKey = this.owner.pendingKeyCode;
                                        }
                                    }

                                    MainCanvas.tick();
                                    if (MainCanvas.instance.repaintPending) {
                                        MainCanvas.instance.requestRepaint();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            };
            this.worker.start();
        } catch (Exception e) {
        }

    }

    /**
     * Drops the map images to free memory before a level loads; drawMap and centerMap read these
     * images.
     */
    public static final void releaseImages() {
        dotImage = null;
        markerA = null;
        markerB = null;
        mapImage = null;
        mapImageLower = null;
        markerC = null;
        activeDot = null;
        markerD = null;
        System.gc();
    }

    /**
     * Loads the HUD, shop and shooter images. A missing file throws out to the caller and skips
     * the images after it.
     */
    public static final void loadGameImages() throws Exception {
        String folder = "/game/";
        bonusSheet = Image.createImage(folder + "bonuses.png");
        heroImage = Image.createImage(folder + "hero.png");
        bottomBar = Image.createImage(folder + "nashlepka.png");
        AimController.shooterImage = Image.createImage(folder + "pushka.png");
        AimController.shellLeftImage = Image.createImage(folder + "shell_left.png");
        AimController.shellRightImage = Image.createImage(folder + "shell_right.png");
        starBlue = Image.createImage(folder + "star_blue.png");
        starGold = Image.createImage(folder + "star_gold.png");
        System.gc();
    }

    /**
     * Ball files are numbered in sequence: 1.png is the aim bubble, then one file per ballFrameIds
     * entry, then three bubble images, then 21 ball images. Example: with 10 frame ids, the frames
     * are 2 to 11, the bubbles 12 to 14 and the balls 15 to 35.
     */
    public static final void loadAllImages() {
        try {
            hudY = 0;
            MenuScreen.loadResources();
            loadGameImages();
            System.gc();
            AimController.initSizes();
            System.gc();
            ballImages = new Image[21];
            ballFrames = new Image[Shot.ballFrameIds.length];
            bubbleImages = new Image[3];
            String folder = "/balls/";
            AimController.bubbleImage = Image.createImage(folder + "1.png");
            int fileIndex = 2;
            System.gc();

            for (int index = 0; index < Shot.ballFrameIds.length; ++index) {
                // A missing image is logged and left null. The counter still advances, so later
                // files keep their numbers.
                try {
                    ballFrames[index] = Image.createImage(folder + Integer.toString(fileIndex) + ".png");
                } catch (Exception e) {
                    logError(e, "loadImage " + folder + Integer.toString(fileIndex) + ".png");
                }
                ++fileIndex;
            }

            System.gc();

            for (int index = 0; index < 3; ++index) {
                try {
                    bubbleImages[index] = Image.createImage(folder + Integer.toString(fileIndex) + ".png");
                } catch (Exception e) {
                    logError(e, "loadImage " + folder + Integer.toString(fileIndex) + ".png");
                }
                ++fileIndex;
            }

            System.gc();

            for (int index = 0; index < 21; ++index) {
                try {
                    ballImages[index] = Image.createImage(folder + Integer.toString(fileIndex) + ".png");
                } catch (Exception e) {
                    logError(e, "loadImage " + folder + Integer.toString(fileIndex) + ".png");
                }
                ++fileIndex;
            }

            System.gc();
            // The squared ball height lets distance tests skip a square root; a 12-pixel ball
            // gives 144.
            AimController.snapDistance = (short) square(ballImages[0].getHeight());
            if (hudY == 0) {
                // The HUD baseline sits the small font's height plus one pixel above the bottom of
                // whichever is smaller, background or canvas.
                hudY = min(background.getHeight(), instance.getHeight()) - MenuScreen.smallFontHeight - 1;
            }

            createBubbles();
        } catch (Exception e) {
        }

    }

    /**
     * canPaint is false while drawing, so requestRepaint defers instead of queueing; it becomes
     * true again afterwards.
     */
    public final synchronized void paint(Graphics g) {
        canPaint = false;
        drawFrame(g);
        canPaint = true;
    }

    public final synchronized void drawFrame(Graphics g) {
        try {
            if (loading || refreshing) {
                // The menu back buffer is redrawn at most once per tick value, then copied and
                // animated over.
                if (MenuScreen.running || refreshing) {
                    if (frame != lastFrame) {
                        MenuScreen.redrawMenu();
                        lastFrame = frame;
                    }

                    g.drawImage(MenuScreen.backBuffer, 0, 0, 0);
                    MenuScreen.drawAnimation(g);
                } else {
                    g.drawImage(background, this.getWidth() / 2 - background.getWidth() / 2, this.getHeight() / 2 - background.getHeight() / 2, 0);
                }
            } else {
                if (shakeTicks > 0) {
                    --shakeTicks;
                    // nextInt can be negative, so the offsets range from -19 to 19. The white fill
                    // covers the edges uncovered by the shifted level image.
                    shakeX = random.nextInt() % 20;
                    shakeY = random.nextInt() % 20;
                    g.setColor(16777215);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    shakeY = 0;
                    shakeX = 0;
                }

                drawGame(g);
            }

        } catch (Exception e) {
        }
    }

    public static final void drawBalls(Graphics g) {
        // Takes the class lock that the static synchronized updatePlaying holds, so the game tick
        // does not change the cells mid-draw.
        synchronized (MainCanvas.class) {
            for (int index = 0; index < cellCount; ++index) {
                cells[index].paint(g);
            }

        }
    }

    /**
     * Intro layer of state 0: each column paints its cursor.
     */
    public static final void drawBubbleLayer(Graphics g) {
        for (int index = 0; index < cellCount; ++index) {
            cells[index].paintCursor(g);
        }

    }

    /**
     * Scrolls so that the current path point sits near the view. A point in the first half-screen
     * gives offset 0; any other gives half its coordinate, clamped so the view stays on the map,
     * whose height counts twice because two halves are stacked. Example: point (221, 20) on a 176
     * by 208 view gives x 110 and y 0 before clamping.
     */
    public static final void centerMap() {
        int visibleWidth = min(screenWidth, instance.getWidth());
        int visibleHeight = min(screenHeight, instance.getHeight());
        offsetX = pathPoints[pathIndex][0];
        offsetY = pathPoints[pathIndex][1];
        if (offsetX < visibleWidth / 2) {
            offsetX = 0;
        } else {
            offsetX /= 2;
        }

        if (offsetY < visibleHeight / 2) {
            offsetY = 0;
        } else {
            offsetY /= 2;
        }

        offsetX = min(offsetX, mapImage.getWidth() - visibleWidth);
        offsetY = min(offsetY, 2 * mapImage.getHeight() - visibleHeight);
    }

    /**
     * While a scene is up only the first bubble is drawn; otherwise all are drawn, from last to
     * first. Bubbles below their visibility line are skipped.
     */
    public static final void drawBubblesOverlay(Graphics g) {
        if (showBalls) {
            int first;
            if (sceneActive) {
                first = 0;
            } else {
                first = sprites.size() - 1;
            }

            for (int index = first; index >= 0; --index) {
                Tile bubble;
                if ((bubble = (Tile) sprites.elementAt(index)).y < bubble.height) {
                    Image image;
                    int size = (image = bubbleImages[bubble.frameCount]).getWidth();
                    g.setClip(bubble.x, bubble.y, size, size);
                    g.drawImage(image, bubble.x, bubble.y, 20);
                }
            }

        }
    }

    /**
     * Draws the upper and lower map halves and adds marker images as the path passes points 8, 18,
     * 28 and 39. It then draws the dots up to pathIndex+1.
     */
    public static final void drawMap(Graphics g) {
        int lastPoint = pathIndex + 1;
        g.setColor(0);
        g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        g.drawImage(mapImage, -offsetX, -offsetY, 20);
        g.drawImage(mapImageLower, -offsetX, -offsetY + mapImage.getHeight(), 20);
        if (lastPoint > 8) {
            g.drawImage(markerA, 17 - offsetX, 102 - offsetY, 20);
        }

        if (lastPoint > 18) {
            g.drawImage(markerB, 163 - offsetX, 2 - offsetY, 20);
        }

        if (lastPoint > 28) {
            g.drawImage(markerC, 227 - offsetX, 110 - offsetY, 20);
        }

        if (lastPoint >= 39) {
            g.drawImage(markerD, 150 - offsetX, 123 - offsetY, 20);
        }

        int halfWidth = dotImage.getWidth() / 2;
        int halfHeight = dotImage.getHeight() / 2;

        for (int point = 0; point <= lastPoint; ++point) {
            int x = -offsetX + pathPoints[point][0] - halfWidth;
            int y = -offsetY + pathPoints[point][1] - halfHeight;
            // Highlighted dots are the transition target, the fixed points 9, 19, 29 and 39, and,
            // outside the transition, the point after pathIndex. The last dot hides on odd blink
            // counts.
            if (point == level * 2 + 1 && state == 3 || point == 9 || point == 19 || point == 29 || point == 39 || state != 3 && point == pathIndex + 1) {
                if (blink % 2 == 0 || point != lastPoint) {
                    g.drawImage(activeDot, x, y, 20);
                }
            } else {
                g.drawImage(dotImage, x, y, 20);
            }
        }

        int centerX = screenWidth / 2;
        MenuScreen.drawSmallText(GameStrings.pressFireToContinue, centerX - MenuScreen.smallTextWidth(GameStrings.pressFireToContinue) / 2, 5, g);
    }

    /**
     * The pearl count goes at pearlsLeftX; points are centred on the level image width and lowered
     * by hudOffset.
     */
    public static final void drawHud(Graphics g) {
        MenuScreen.drawSmallText(Integer.toString(pearlsLeft), pearlsLeftX, hudY, g);
        String pointsText = Integer.toString(points);
        MenuScreen.drawSmallText(pointsText, levelImage.getWidth() / 2 - MenuScreen.smallTextWidth(pointsText) / 2, hudY + hudOffset, g);
    }

    /**
     * Slot order: 0 pause, 1 back, 2 nuclear bomb, 3 rocket, any other value earthquake.
     */
    public static final int getUpgradeLevel(int slot) {
        if (slot == 0) {
            return Shot.pauseLevel;
        } else if (slot == 1) {
            return Shot.backLevel;
        } else if (slot == 2) {
            return Shot.nuclearBombLevel;
        } else {
            return slot == 3 ? Shot.rocketLevel : Shot.earthquakeLevel;
        }
    }

    /**
     * Soft keys sit 4 pixels above hudY.
     */
    public static final int hudRow() {
        return hudY - 4;
    }

    /**
     * Shop screen. The balance line centres the label, the coin and the amount as one group.
     */
    public static final void drawUpgrades(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int centerX;
        int titleX = (centerX = levelImage.getWidth() / 2) - MenuScreen.menuTextWidth(GameStrings.upgradeBonusLabel) / 2;
        MenuScreen.drawMenuText(GameStrings.upgradeBonusLabel, titleX, 7, g, true, true);
        byte lineHeight = (byte) (MenuScreen.menuFontHeight + MenuScreen.smallFontHeight / 2);
        int y = 7 + lineHeight;
        String moneyText = Integer.toString(money);
        int labelWidth = MenuScreen.smallTextWidth(GameStrings.youHaveText);
        int x = centerX - (labelWidth + MenuScreen.smallTextWidth("st" + moneyText)) / 2;
        MenuScreen.drawSmallText(GameStrings.youHaveText, x, y, g);
        Image coinImage;
        int coinWidth = (coinImage = ballImages[20]).getWidth();
        int coinHeight = coinImage.getHeight();
        int coinX = x + (labelWidth + 3);
        g.setClip(coinX, y - MenuScreen.smallFontHeight / 3, coinWidth, coinHeight);
        g.drawImage(coinImage, coinX, y - MenuScreen.smallFontHeight / 3, 20);
        MenuScreen.drawSmallText(moneyText, coinX + (coinWidth + 3), y, g);
        int rowY = y + lineHeight;
        byte rowHeight = (byte) (10 * bonusSheet.getHeight() / 10);
        int starWidth = starGold.getWidth();
        int starHeight = starGold.getHeight();

        // Each row shows the icon and one star per available level: gold if bought, otherwise blue
        // with that level's cost. Example: pauseLevel 1 gives one gold star and blue stars showing
        // upgradeCosts[0][1] and upgradeCosts[0][2].
        for (int slot = 0; slot < 5; ++slot) {
            drawPowerUpIcon(g, 8, rowY, slot);
            int slots = maxUpgradeLevel(slot);
            int starX = 40;
            int bought = getUpgradeLevel(slot);

            for (int star = 0; star < slots; ++star) {
                g.setClip(starX, rowY, starWidth, starHeight);
                if (bought > star) {
                    g.drawImage(starGold, starX, rowY, 20);
                } else {
                    g.drawImage(starBlue, starX, rowY, 20);
                    String cost;
                    MenuScreen.drawSmallText(cost = Integer.toString(Shot.upgradeCosts[slot][star]), starX + (starWidth - MenuScreen.smallTextWidth(cost)) / 2, rowY + (starHeight - MenuScreen.smallFontHeight) / 2, g);
                }

                starX += starWidth;
            }

            // The fifth star position marks the selected row in gold.
            int markerX = 40 + starWidth * 4;
            g.setClip(markerX, rowY, starWidth, starHeight);
            if (slot == selectedItem) {
                g.drawImage(starGold, markerX, rowY, 20);
            } else {
                g.drawImage(starBlue, markerX, rowY, 20);
            }

            rowY += rowHeight;
        }

        drawSoftKey(g, GameStrings.closeLabel, true);
        // The Upgrade key is shown only when some slot is affordable.
        if (selectedItem >= 0) {
            drawSoftKey(g, GameStrings.upgradeLabel, false);
        }

    }

    /**
     * Slots 0 to 3 allow three purchases, slot 4 two.
     */
    public static final int maxUpgradeLevel(int slot) {
        return slot < 4 ? 3 : 2;
    }

    /**
     * Fire buys, back saves progress and leaves the shop, and up and down move among affordable
     * slots. Every key repaints.
     */
    public static final void handleUpgradeKey(int keyCode) {
        if (isFireKey(keyCode)) {
            buySelected();
        } else if (isBackKey(keyCode)) {
            saveLevel();
            // With directLevels the map animation plays before the level; otherwise the level
            // loads at once.
            if (directLevels) {
                restartLevel();
            } else {
                loadLevelData(level, false);
            }
        } else {
            switch (instance.getGameAction(keyCode)) {
                case UP:
                    moveSelection(-1);
                    break;
                case DOWN:
                    moveSelection(1);
            }
        }

        instance.requestRepaint();
    }

    /**
     * False for -1 or for a full slot; otherwise money is compared with the next level's cost.
     * Example: with money 5 and backLevel 1, a cost upgradeCosts[1][1] of 4 gives true.
     */
    public static final boolean canBuy(int slot) {
        if (slot < 0) {
            return false;
        } else {
            int slots = maxUpgradeLevel(slot);
            int bought;
            if ((bought = getUpgradeLevel(slot)) >= slots) {
                return false;
            } else {
                return money >= Shot.upgradeCosts[slot][bought];
            }
        }
    }

    /**
     * Pays the cost of the next level and raises it. Once this slot is full or unaffordable, the
     * highlight moves to the first affordable slot.
     */
    public static final void buySelected() {
        if (canBuy(selectedItem)) {
            money = (byte) (money - Shot.upgradeCosts[selectedItem][getUpgradeLevel(selectedItem)]);
            if (selectedItem == 0) {
                ++Shot.pauseLevel;
            } else if (selectedItem == 1) {
                ++Shot.backLevel;
            } else if (selectedItem == 2) {
                ++Shot.nuclearBombLevel;
            } else if (selectedItem == 3) {
                ++Shot.rocketLevel;
            } else if (selectedItem == 4) {
                ++Shot.earthquakeLevel;
            }

            if (!canBuy(selectedItem)) {
                selectFirstAvailable();
            }

        }
    }

    /**
     * Leaves -1 when nothing is affordable.
     */
    public static final void selectFirstAvailable() {
        selectedItem = -1;

        for (byte slot = 0; slot < 5; ++slot) {
            if (canBuy(slot)) {
                selectedItem = slot;
                return;
            }
        }

    }

    /**
     * Skips unaffordable slots; when none lies in that direction, the highlight stays.
     */
    public static final void moveSelection(int direction) {
        if (direction > 0) {
            for (byte slot = (byte) (selectedItem + 1); slot < 5; ++slot) {
                if (canBuy(slot)) {
                    selectedItem = slot;
                    return;
                }
            }
        } else {
            for (byte slot = (byte) (selectedItem - 1); slot >= 0; --slot) {
                if (canBuy(slot)) {
                    selectedItem = slot;
                    return;
                }
            }
        }

    }

    /**
     * Indexes 0 to 4 clip one cell from the bonus sheet, which holds five icons in a row, and a
     * computed width of 28 is drawn as 29. Indexes 5 and up draw a ball image chosen through
     * bonusImageIndex, offset by half its size. Returns the cell width.
     */
    public static final int drawPowerUpIcon(Graphics g, int x, int y, int index) {
        int cellWidth;
        if ((cellWidth = bonusSheet.getWidth() / 5) == 28) {
            cellWidth = 29;
        }

        if (index < 5) {
            g.setClip(x, y, cellWidth, bonusSheet.getHeight());
            g.drawImage(bonusSheet, x - cellWidth * index, y, 20);
        } else {
            index -= 5;
            int frameIndex;
            switch (index) {
                case 0:
                    frameIndex = 1;
                    break;
                case 1:
                    frameIndex = 2;
                    break;
                case 2:
                    frameIndex = 3;
                    break;
                case 3:
                    frameIndex = 5;
                    break;
                default:
                    frameIndex = 9;
            }

            Image ball;
            int size = (ball = ballImages[Shot.bonusImageIndex[frameIndex]]).getHeight();
            g.setClip(x + size / 2, y + size / 2, size, size);
            g.drawImage(ball, x + size / 2, y + size / 2, 20);
        }

        return cellWidth;
    }

    /**
     * Scenes are drawn by mode, and states 6 to 8 draw the splash. Otherwise the level image, a
     * layer for the state and the HUD are drawn.
     */
    public static final void drawGame(Graphics g) {
        if (sceneActive) {
            switch (mode) {
                case 0:
                    drawAboutScreen(g);
                    drawBubblesOverlay(g);
                    return;
                case 1:
                    drawHelpScreen(g);
                    drawBubblesOverlay(g);
                    return;
                case 2:
                    drawMap(g);
                    return;
                case 3:
                    drawSettings(g);
                    drawBubblesOverlay(g);
                    return;
                case 4:
                    drawMainMenu(g);
                    return;
                case 5:
                    drawScores(g);
                    drawBubblesOverlay(g);
                    return;
                case 6:
                    drawInput(g);
                    drawBubblesOverlay(g);
                    return;
                default:
                    return;
            }
        } else if (state != 6 && state != 7 && state != 8) {
            if (levelImage != null) {
                g.drawImage(levelImage, shakeX, shakeY, 20);
                // Map and shop states return early because they cover the screen. States 0, 1 and
                // 9 go on to the HUD.
                switch (state) {
                    case 0:
                        drawBubbleLayer(g);
                        break;
                    case 1:
                    case 9:
                        drawBalls(g);
                        break;
                    case 3:
                        drawMap(g);
                        return;
                    case 4:
                        drawUpgrades(g);
                        return;
                }

                drawBottomBar(g);
                drawHud(g);
                AimController.drawShooter(g);
                if (state == 1 && boss != null) {
                    boss.draw(g);
                }

                drawLevelName(g);
                if (messages.size() > 0) {
                    String text = (String) messages.elementAt(0);
                    HitTarget target = (HitTarget) messageTargets.elementAt(0);
                    short targetX = target.targetX;
                    short targetY = target.targetY;
                    // The head message is drawn at its target, pulled left so that it ends at
                    // least 10 pixels inside the level image.
                    MenuScreen.drawSmallText(text, min(targetX, levelImage.getWidth() - 10 - MenuScreen.smallTextWidth(text)), targetY, g);
                }
            }

            // Also reached when levelImage is null, as after restartLevel, so the map still shows.
            if (state == 3) {
                drawMap(g);
            }

        } else {
            drawSplash(g);
        }
    }

    /**
     * The banner is centred on the screen over heroImage and clipped to that image.
     */
    public static final void drawLevelName(Graphics g) {
        if (message != "") {
            int height = heroImage.getHeight();
            int width = heroImage.getWidth();
            int x = screenWidth / 2 - width / 2;
            int y = screenHeight / 2 - height / 2;
            g.setClip(x, y, width, height);
            g.drawImage(heroImage, x, y, 20);
            MenuScreen.drawMenuText(message, screenWidth / 2 - MenuScreen.menuTextWidth(message) / 2, screenHeight / 2 - MenuScreen.menuFontHeight / 2, g, messageCentered, false);
        }

    }

    /**
     * The bar sits at the bottom of the level image. On small screens topBar is also drawn,
     * clipped to the bottom bar's height.
     */
    public static final void drawBottomBar(Graphics g) {
        int barHeight = bottomBar.getHeight();
        int barY = levelImage.getHeight() - barHeight;
        if (smallScreen) {
            g.setClip(0, 0, topBar.getWidth(), barHeight);
            g.drawImage(topBar, 0, 0, 20);
        }

        g.setClip(0, barY, bottomBar.getWidth(), barHeight);
        g.drawImage(bottomBar, 0, barY, 20);
        int menuWidth = MenuScreen.smallTextWidth(GameStrings.menuLabel);
        MenuScreen.drawSmallText(GameStrings.menuLabel, bottomBar.getWidth() - menuWidth - 2, hudY, g);
    }

    /**
     * Interruptions are ignored.
     */
    public static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Ends the scene loop in runScene and returns drawing to the menu back buffer.
     */
    public static final void closeOverlay() {
        refreshing = true;
        sceneActive = false;
    }

    /**
     * Key handling for modal scenes; the page changes follow the soft key labels drawn for each
     * page.
     */
    public static final void handleScene(int keyCode) {
        switch (mode) {
            case 0:
                if (menuIndex == 0) {
                    if (isBackKey(keyCode)) {
                        closeOverlay();
                        return;
                    }

                    if (isFireKey(keyCode)) {
                        menuIndex = 1;
                        instance.requestRepaint();
                        return;
                    }
                } else if (menuIndex == 1) {
                    if (isFireKey(keyCode)) {
                        closeOverlay();
                        return;
                    }

                    if (isBackKey(keyCode)) {
                        menuIndex = 0;
                        instance.requestRepaint();
                        return;
                    }
                }
                break;
            case 1:
                if (isBackKey(keyCode)) {
                    if (menuIndex > 0) {
                        --menuIndex;
                        instance.requestRepaint();
                        return;
                    }

                    closeOverlay();
                    return;
                }

                if (isFireKey(keyCode)) {
                    if (menuIndex < 3) {
                        ++menuIndex;
                        instance.requestRepaint();
                        return;
                    }

                    closeOverlay();
                    return;
                }
                break;
            // Map: left and right move by whole levels, two path points each, clamped between 0
            // and level*2. Fire or 5 closes the map, and continueGame then loads pathIndex / 2.
            case 2: {
                int action = instance.getGameAction(keyCode);
                if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || action == LEFT || action == RIGHT) {
                    if (keyCode == KEY_NUM6 || action == RIGHT) {
                        pathIndex += 2;
                    } else {
                        pathIndex -= 2;
                    }

                    pathIndex = max(min(pathIndex, level * 2), 0);
                    // On the final level the index moves to the odd point of its pair.
                    if (pathIndex / 2 == levelMap.length - 1) {
                        ++pathIndex;
                    }

                    centerMap();
                    instance.requestRepaint();
                }

                if (keyCode == KEY_NUM5 || action == FIRE) {
                    closeOverlay();
                    return;
                }
                break;
            }
            case 3:
                if (isBackKey(keyCode)) {
                    closeOverlay();
                    return;
                }

                if (isFireKey(keyCode)) {
                    applyOption();
                    return;
                }

                // Settings: 2 or up and 8 or down move between rows; 4, 5, 6, left, right and fire
                // apply the option. Other keys return without a repaint.
                switch (keyCode) {
                    case KEY_NUM2:
                        --menuSelection;
                        break;
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                        applyOption();
                        return;
                    case KEY_NUM8:
                        ++menuSelection;
                        break;
                    default:
                        switch (instance.getGameAction(keyCode)) {
                            case UP:
                                --menuSelection;
                                break;
                            case LEFT:
                            case RIGHT:
                            case FIRE:
                                applyOption();
                                return;
                            case DOWN:
                                ++menuSelection;
                                break;
                            default:
                                return;
                        }
                        break;
                }

                menuSelection = (byte) max(min(menuSelection, 2), 0);
                instance.requestRepaint();
                break;
            // Any key leaves the purchase screen and asks the worker for the menu.
            case 4:
                closeOverlay();
                instance.pendingUpdate = true;
                return;
            case 5:
                if (isFireKey(keyCode)) {
                    closeOverlay();
                    return;
                }
                break;
            case 6:
                instance.handleKey(keyCode);
        }

    }

    /**
     * Row 0 cycles through languageCodes, wrapping to 0, and reloads the strings. Row 1 toggles
     * soundOn and musicOn together, and switching on also clears extraOn. Row 2 toggles extraOn
     * with sound on. syncSound then sets musicOn to true whenever audio exists.
     */
    public static final void applyOption() {
        switch (menuSelection) {
            case 0:
                ++OptionsStore.lastSelection;
                if (OptionsStore.lastSelection >= GameStrings.languageCodes.length) {
                    OptionsStore.lastSelection = 0;
                }

                GameStrings.loadStrings(OptionsStore.lastSelection);
                break;
            case 1:
                if (soundOn && musicOn) {
                    musicOn = soundOn = false;
                } else {
                    musicOn = soundOn = true;
                    extraOn = false;
                }

                syncSound();
                break;
            case 2:
                if (soundOn && extraOn) {
                    extraOn = false;
                } else {
                    soundOn = true;
                    extraOn = true;
                    musicOn = false;
                }

                syncSound();
        }

        instance.requestRepaint();
    }

    // Right soft key codes of the supported handsets; -4 only counts on Siemens.
    public static final boolean isSelectKey(int keyCode) {
        return keyCode == 22 || keyCode == -22 || keyCode == -4 && platformType == 2 || keyCode == -7 || keyCode == -8;
    }

    /**
     * Fire and select share one key test, so both are changed in isSelectKey.
     */
    public static final boolean isFireKey(int keyCode) {
        return isSelectKey(keyCode);
    }

    /**
     * Back and cancel share one key test, so both are changed in isCancelKey.
     */
    public static final boolean isBackKey(int keyCode) {
        return isCancelKey(keyCode);
    }

    // Left soft key codes of the supported handsets; -1 only counts on Siemens.
    public static final boolean isCancelKey(int keyCode) {
        return keyCode == 21 || keyCode == -21 || keyCode == -1 && platformType == 2 || keyCode == -6 || keyCode == -50;
    }

    /**
     * Routes keys by priority: the shop first, then a scene, a menu, and finally the game.
     */
    public final void keyPressed(int keyCode) {
        if (state == 4) {
            handleUpgradeKey(keyCode);
        } else if (sceneActive) {
            handleScene(keyCode);
        } else if (MenuScreen.running) {
            MenuScreen.handleKey(keyCode);
        } else {
            int direction = 0;
            if (isFireKey(keyCode)) {
                // Fire opens the pause menu through pendingUpdate, except during the map
                // animation, where updateTransition acts on the fire direction instead.
                if (state != 3) {
                    this.pendingUpdate = true;
                }
            } else if (!isBackKey(keyCode)) {
                // Numeric keys both extend cheatCode and set a direction: 2 up, 4 left, 6 right, 8
                // down, 5 fire. Other keys fall back to game actions.
                switch (keyCode) {
                    case KEY_POUND:
                        // '#' ends a typed debug code: #123 adds money, #321 skips the level.
                        if (cheatCode.compareTo("#123") == 0) {
                            ++money;
                            addMessage(GameStrings.starLabel, cells[0].cells[0]);
                            cheatCode = "";
                        } else if (cheatCode.compareTo("#321") == 0) {
                            advanceLevel();
                            cheatCode = "";
                            if (cheatCode.compareTo("#555") == 0) {
                                repaint();
                            }
                        } else {
                            // Any other text when '#' is pressed starts a new code with '#'.
                            // Example: the keys # 1 2 3 # add money at the second '#'.
                            cheatCode = "#";
                        }
                        break;
                    case KEY_STAR:
                        cheatCode = cheatCode + "*";
                        break;
                    case KEY_NUM0:
                        cheatCode = cheatCode + "0";
                        break;
                    case KEY_NUM1:
                        cheatCode = cheatCode + "1";
                        break;
                    case KEY_NUM2:
                        cheatCode = cheatCode + "2";
                        direction = 2;
                        break;
                    case KEY_NUM3:
                        cheatCode = cheatCode + "3";
                        break;
                    case KEY_NUM4:
                        cheatCode = cheatCode + "4";
                        direction = 3;
                        break;
                    case KEY_NUM5:
                        cheatCode = cheatCode + "5";
                        direction = 5;
                        break;
                    case KEY_NUM6:
                        cheatCode = cheatCode + "6";
                        direction = 4;
                        break;
                    case KEY_NUM7:
                        cheatCode = cheatCode + "7";
                        break;
                    case KEY_NUM8:
                        cheatCode = cheatCode + "8";
                        direction = 1;
                        break;
                    case KEY_NUM9:
                        cheatCode = cheatCode + "9";
                        break;
                    default:
                        switch (this.getGameAction(keyCode)) {
                            case UP:
                                direction = 2;
                                break;
                            case LEFT:
                                direction = 3;
                                break;
                            case RIGHT:
                                direction = 4;
                                break;
                            case DOWN:
                                direction = 1;
                                break;
                            case FIRE:
                                direction = 5;
                                break;
                            default:
                                break;
                        }
                }
            }

            // The direction becomes both the one-shot key for the next tick and the held key the
            // worker may repeat. The back key leaves both at 0.
            pendingKey = (byte) direction;
            pendingKeyCode = (byte) direction;
            heldTicks = 0;
        }
    }

    /**
     * Stops the repeat only; a pendingKey already set is still used on the next tick.
     */
    public final void keyReleased(int keyCode) {
        pendingKeyCode = 0;
    }

    /**
     * Turns a sign-extended byte back into 0..255; for example, -56 becomes 200.
     */
    public static final int unsigned(int value) {
        return value >= 0 ? value : value + 256;
    }

    /**
     * Joins two file bytes little-endian: low 44 and high 1 give 1*256 + 44 = 300.
     */
    public static final short toShort(byte low, byte high) {
        return (short) (unsigned(high) * 256 + unsigned(low));
    }

    /**
     * Each level slot stores the upgrades, money and points held on entering it, so restarting or
     * choosing that level restores them.
     */
    public static final void saveLevel() {
        OptionsStore.slotPauseLevels[level] = Shot.pauseLevel;
        OptionsStore.slotBackLevels[level] = Shot.backLevel;
        OptionsStore.slotNuclearBombLevels[level] = Shot.nuclearBombLevel;
        OptionsStore.slotRocketLevels[level] = Shot.rocketLevel;
        OptionsStore.slotEarthquakeLevels[level] = Shot.earthquakeLevel;
        OptionsStore.slotMoney[level] = money;
        OptionsStore.slotPoints[level] = points;
        OptionsStore.saveOptions();
    }

    /**
     * Slot 0 clears all progress. Any other slot restores what saveLevel stored on entering that
     * level.
     */
    public static final void loadLevel(int slot) {
        if (slot == 0) {
            money = 0;
            Shot.earthquakeLevel = 0;
            Shot.rocketLevel = 0;
            Shot.nuclearBombLevel = 0;
            Shot.backLevel = 0;
            Shot.pauseLevel = 0;
            points = 0;
        } else {
            Shot.pauseLevel = OptionsStore.slotPauseLevels[slot];
            Shot.backLevel = OptionsStore.slotBackLevels[slot];
            Shot.nuclearBombLevel = OptionsStore.slotNuclearBombLevels[slot];
            Shot.rocketLevel = OptionsStore.slotRocketLevels[slot];
            Shot.earthquakeLevel = OptionsStore.slotEarthquakeLevels[slot];
            money = OptionsStore.slotMoney[slot];
            points = OptionsStore.slotPoints[slot];
        }

    }

    /**
     * Losing a life also restores the upgrades saved for the current level, undoing purchases and
     * points gained since.
     */
    public static final void loseLife() {
        state = 2;
        messages.removeAllElements();
        --lives;
        playEvent("end");
        loadLevel(level);
        if (lives > 0) {
            message = Integer.toString(lives) + " " + GameStrings.livesLeftText;
        } else {
            message = GameStrings.tryAgainLabel;
        }

        // Shots in flight are removed and the aim dot count goes back to 3.
        AimController.clearShots();
        AimController.aimDotCount = 3;
    }

    /**
     * Reads the level file: cell count byte, then per column a level byte, a two-byte
     * little-endian point count, and per point the coordinates, an active flag and
     * HitTarget.stepCount pairs of x and y step offsets; two pivot bytes close the file. Any
     * read or image failure returns false and leaves earlier fields half-set.
     */
    public static final boolean loadLevelData(byte levelIndex, boolean imageOnly) {
        boolean loaded = true;

        try {
            System.gc();
            String folder = "/levels/";
            levelImage = Image.createImage(folder + "il" + Integer.toString(levelMap[levelIndex]) + ".png");
            // With imageOnly the method stops after the picture and leaves the board, level and
            // state unchanged.
            if (imageOnly) {
                return true;
            }

            messages.removeAllElements();
            level = levelIndex;
            InputStream input = instance.getClass().getResourceAsStream(folder + "l" + Integer.toString(levelMap[levelIndex]));
            cellCount = (byte) input.read();
            cells = new PearlColumn[cellCount];
            cellTotal = cellCount;
            // The pearl count is read only after level is set, so it matches the new level.
            pearlsLeft = levelPearlCounts[level];
            AimController.reset();
            // Coordinates take one byte each when the level image fits in 255x255.
            boolean singleByteCoords = levelImage.getWidth() <= 255 && levelImage.getHeight() <= 255;

            for (int column = 0; column < cellCount; ++column) {
                cells[column] = new PearlColumn();
                cells[column].colorCount = Shot.levelColorCounts[level];
                // Each column starts with a byte passed to HitTarget.setLevel before its points
                // are read.
                HitTarget.setLevel((byte) input.read());
                short count;
                // The count doubles as the column's height. Example: bytes 44 and 1 give 300
                // points.
                cells[column].height = count = toShort((byte) input.read(), (byte) input.read());
                cells[column].cells = new HitTarget[count];
                cells[column].cursor = 0;

                for (int point = 0; point < count; ++point) {
                    cells[column].cells[point] = new HitTarget();
                    if (singleByteCoords) {
                        cells[column].cells[point].targetX = toShort((byte) input.read(), (byte) 0);
                        cells[column].cells[point].targetY = toShort((byte) input.read(), (byte) 0);
                    } else {
                        cells[column].cells[point].targetX = toShort((byte) input.read(), (byte) input.read());
                        cells[column].cells[point].targetY = toShort((byte) input.read(), (byte) input.read());
                    }

                    cells[column].cells[point].active = (byte) input.read() == 1;
                    cells[column].cells[point].stepOffsetsX = new byte[HitTarget.stepCount];
                    cells[column].cells[point].stepOffsetsY = new byte[HitTarget.stepCount];
                    // The drop timer is reset to 2 as each point is read.
                    cells[column].dropTimer = 2;

                    for (int step = 0; step < HitTarget.stepCount; ++step) {
                        cells[column].cells[point].stepOffsetsX[step] = (byte) input.read();
                        cells[column].cells[point].stepOffsetsY[step] = (byte) input.read();
                    }
                }
            }

            AimController.pivotX = toShort((byte) input.read(), (byte) 0);
            AimController.pivotY = toShort((byte) input.read(), (byte) 0);
            input.close();
            int bossIndex;
            // A boss appears on every fifth level: index 4 gets boss 0, 9 boss 1, 14 boss 2 and 19
            // boss 3.
            if ((bossIndex = (level + 1) / 5) > 0 && (level + 1) % 5 == 0) {
                boss = new BossSprite(bossIndex - 1);
            } else {
                boss = null;
            }

            // State 0 starts the intro, and the banner numbers the level from 1.
            state = 0;
            // Integer division; a step count of 3 gives 32/3 = 10. A step count of 0 would throw
            // and abort the load.
            PearlColumn.maxInterval = (byte) (32 / HitTarget.stepCount);
            message = GameStrings.levelPrefix + Integer.toString(level + 1);
            syncSound();
            instance.requestRepaint();
        } catch (Exception e) {
            loaded = false;
        }

        return loaded;
    }

    /**
     * Class.forName throws when the class is missing; the exception is caught, so the result is
     * false.
     */
    public static final boolean classExists(String className) {
        boolean found = false;

        try {
            found = Class.forName(className) != null;
        } catch (Exception e) {
        }

        return found;
    }
}
