/*
 * Runs a blocking, bitmap-font menu drawn over a background image. show() fills the shared static
 * state, draws the first frame with redrawMenu(), starts a 100 ms timer task and then loops until
 * handleKey() writes a non-negative result. handleKey() moves selectedIndex, either up and down a
 * list of up to nine rows per page or left and right between the two halves of a single "A/B"
 * item, and redraws after each key. Text is drawn glyph by glyph from font strip images, using
 * per-character widths that loadResources() reads, so loadResources() must run before any drawing
 * or measuring. applyScreenSize() then sets layout fields for specific background sizes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one menu can be shown at a time; show() and handleKey() share it
 * through these fields.
 */
public final class MenuScreen {

    /**
     * Vertical step between menu rows: the menu font height plus 5, set in loadResources().
     */
    public static int lineSpacing;
    /**
     * Page number for lists longer than nine rows; redrawMenu() and selectItem() offset by
     * pageIndex * 9, and show() resets it to 0.
     */
    public static int pageIndex;
    /**
     * Stays -1 while the menu is open; show() loops while it is -1 and returns whatever
     * handleKey() stores here.
     */
    public static int result;
    /**
     * Number of items shown: the smaller of items.length and the maxItems argument of show().
     */
    public static byte itemCount;
    public static boolean running;
    /**
     * In list mode this is compared with page-relative row numbers; in split mode it is clamped to
     * 0 or 1 to pick the left or right half.
     */
    public static int selectedIndex;
    public static String[] items;
    public static String title;
    public static Image background;
    public static Image animationImage;
    public static Image menuTextFont;
    public static Image arrowImage;
    public static Image backBuffer;
    public static Image menuFont;
    public static Image helpFont;
    public static Image smallFont;
    public static Image menuImage;
    public static byte animationFrame;
    /**
     * When true, the menu offers one "A/B" item with two choices instead of a vertical list.
     */
    public static boolean splitItems;
    public static int animationY;
    public static int animationX = 120;
    public static int titleY;
    public static int helpLineHeight;
    /**
     * arrowWidth, arrowHeight and arrowGap size the clip rectangles that cut pieces out of
     * arrowImage in drawScrollArrows(); applyScreenSize() changes some of them for larger screens.
     */
    public static int arrowWidth = 10;
    public static int arrowHeight = 10;
    public static int arrowGap = 18;
    public static Timer animationTimer;
    public static Timer menuTimer;
    public static byte menuFontHeight;
    /**
     * Glyph widths indexed by the position of a character in the menu alphabet string; each of the
     * three width arrays pairs with its own alphabet and font strip in the same way.
     */
    public static byte[] menuCharWidths;
    public static byte smallFontHeight;
    public static byte[] smallCharWidths;
    public static byte helpFontHeight;
    public static byte[] helpCharWidths;

    public static final int show(String[] items, String title, boolean showAnimation, int initialIndex, int maxItems, boolean split) {
        try {
            running = true;
            MenuScreen.title = title;
            splitItems = split;
            MainCanvas.loading = true;
            // Caps the visible count, e.g. 12 items with maxItems 9 gives 9.
            itemCount = (byte) MainCanvas.min(items.length, maxItems);
            result = -1;
            // Keeps the starting selection inside the list, e.g. initialIndex 5 with 3 items gives
            // 2.
            selectedIndex = MainCanvas.min(initialIndex, itemCount - 1);
            MenuScreen.items = items;
            pageIndex = 0;
            // Bubble sprites are created only if the sprite list is still empty.
            if (MainCanvas.sprites.size() <= 0) {
                MainCanvas.createBubbles();
            }

            // The back buffer matches the background size; redrawMenu() composes each frame into
            // it.
            backBuffer = Image.createImage(background.getWidth(), background.getHeight());
            redrawMenu();
            animationFrame = 0;
            restartAnimation(false);
            // The task is scheduled with no delay and then runs every 100 ms until the timer is
            // cancelled below.
            GameTickTask task = new GameTickTask(true);
            menuTimer = new Timer();
            menuTimer.schedule(task, 0L, 100L);

            // blocks until a key handler sets the result
            while (result == -1) {
                // Waits here; handleKey() ends the wait by storing the chosen index in result.
                MainCanvas.sleep(0);
            }

            // Teardown: clears the flags, cancels both timers if they exist and releases the back
            // buffer before returning the choice.
            running = false;
            MainCanvas.loading = false;
            if (animationTimer != null) {
                animationTimer.cancel();
            }

            if (menuTimer != null) {
                menuTimer.cancel();
            }

            backBuffer = null;
            return result;
        } catch (Exception e) {
            // Any exception during setup or waiting returns -1, a value the normal path never
            // returns because the loop only ends when result is not -1.
            return -1;
        }
    }

    /**
     * Upper-cases the text first, so the small font only needs capitals and digits. For each
     * character, sourceX is the sum of the widths of all glyphs before it in the alphabet;
     * clipping to the glyph's box and drawing the strip shifted left by sourceX makes only that
     * glyph visible. For example, if the first two glyph widths are 5 and 4, the third glyph is
     * taken from sourceX 9.
     */
    public static final void drawSmallText(String text, int x, int y, Graphics g) {
        String normalized = normalizeText(text);
        int len = normalized.length();
        // Glyph order in this string must match both the font strip image and smallCharWidths.
        short charCount = (short) "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length();
        byte charWidth = 0;

        for (short i = 0; i < len; ++i) {
            char ch = normalized.charAt(i);
            int sourceX = 0;
            // A space (code 32) draws nothing and advances 3 px, the same width the measuring
            // methods use for characters not in the table.
            if (ch != 32) {
                for (short j = 0; j < charCount; ++j) {
                    if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(j) == ch) {
                        charWidth = smallCharWidths[j];
                        break;
                    }

                    // A character not found in the table leaves sourceX at the full strip width
                    // and charWidth at its previous value.
                    sourceX += smallCharWidths[j];
                }

                g.setClip(x, y, charWidth, smallFontHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(smallFont, x - sourceX, y, 20);
                x += charWidth;
            } else {
                x += 3;
            }
        }

    }

    /**
     * Works like drawSmallText() but without normalizing, because the help alphabet contains both
     * lower- and upper-case letters and punctuation.
     */
    public static final void drawHelpText(String text, int x, int y, Graphics g) {
        int len = text.length();
        int charCount = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\";:/.,()@?АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".length();
        byte charWidth = 0;

        for (short i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            int sourceX = 0;
            if (ch != 32) {
                for (short j = 0; j < charCount; ++j) {
                    if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\";:/.,()@?АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".charAt(j) == ch) {
                        charWidth = helpCharWidths[j];
                        break;
                    }

                    sourceX += helpCharWidths[j];
                }

                g.setClip(x, y, charWidth, helpFontHeight);
                g.drawImage(helpFont, x - sourceX, y, 20);
                x += charWidth;
            } else {
                x += 3;
            }
        }

    }

    /**
     * Centres using the measured width, e.g. width 60 at centerX 88 starts drawing at x 58.
     */
    public static final void drawHelpTextCentered(String text, int centerX, int y, Graphics g) {
        drawHelpText(text, centerX - helpTextWidth(text) / 2, y, g);
    }

    /**
     * Upper-cases the text like drawSmallText() and picks the glyph strip by highlighted: menuFont
     * when true, menuTextFont otherwise.
     */
    public static final void drawMenuText(String text, int x, int y, Graphics g, boolean highlighted, boolean selected) {
        String normalized = normalizeText(text);
        int len = normalized.length();
        int charCount = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\":/.,()@АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length();
        byte charWidth = 0;

        for (short i = 0; i < len; ++i) {
            char ch = normalized.charAt(i);
            int sourceX = 0;
            if (ch != 32) {
                for (short j = 0; j < charCount; ++j) {
                    if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\":/.,()@АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(j) == ch) {
                        charWidth = menuCharWidths[j];
                        break;
                    }

                    sourceX += menuCharWidths[j];
                }

                g.setClip(x, y, charWidth, menuFontHeight);
                g.drawImage(highlighted ? menuFont : menuTextFont, x - sourceX, y, 20);
                x += charWidth;
            } else {
                x += 3;
            }
        }

    }

    /**
     * Synchronized with handleKey() so that a key press cannot change the selection in the middle
     * of composing a frame.
     */
    public static final synchronized void redrawMenu() {
        try {
            int y = titleY;
            int centerX = background.getWidth() / 2;
            Graphics g;
            (g = backBuffer.getGraphics()).drawImage(background, 0, 0, 20);
            g.drawImage(menuImage, background.getWidth() / 2 - menuImage.getWidth() / 2, 10, 20);
            // A title takes one row and is followed by a blank row, so the items start two line
            // spacings lower.
            if (title != null) {
                int titleX = centerX - menuTextWidth(title) / 2;
                drawMenuText(title, titleX, y, g, false, false);
                y += lineSpacing * 2;
            }

            // nine items per page
            int pageEnd;
            // Clamps the page end to the item count, e.g. page 1 of 12 items covers indices 9 to
            // 11.
            if ((pageEnd = (pageIndex + 1) * 9) > itemCount) {
                pageEnd = itemCount;
            }

            int pageStart;
            for (int index = pageStart = pageIndex * 9; index < pageEnd; ++index) {
                String item = items[index];
                int itemX = centerX - menuTextWidth(item) / 2;
                if (splitItems) {
                    // With a single item on the page this test is false, so that item is drawn as
                    // two halves split at its "/".
                    if (index - pageStart < pageEnd - 1) {
                        drawMenuText(item, itemX, y, g, false, false);
                    } else {
                        // The item must contain "/"; otherwise substring() throws and the catch
                        // below abandons the frame.
                        int slashIndex = item.indexOf("/");
                        int partX = itemX;
                        String part;
                        // The left half is highlighted when selectedIndex is 0, and the right half
                        // when it is 1.
                        drawMenuText(part = item.substring(0, slashIndex), itemX, y, g, selectedIndex == pageStart, selectedIndex == pageStart);
                        itemX = partX + menuTextWidth(part);
                        part = "/";
                        drawMenuText("/", itemX, y, g, false, false);
                        itemX += menuTextWidth(part);
                        part = item.substring(slashIndex + 1);
                        drawMenuText(part, itemX, y, g, selectedIndex == pageStart + 1, selectedIndex == pageStart + 1);
                    }
                } else {
                    // On the main menu, the second entry is hidden when there is no game to
                    // continue (level <= 0 with no cells, or no lives left). Because continue also
                    // skips the y step, the rows after it move up one line.
                    if (items == GameStrings.mainMenuItems && ((MainCanvas.level <= 0 && MainCanvas.cells == null) || MainCanvas.lives <= 0) && index - pageStart == 1) {
                        continue;
                    }

                    if (selectedIndex == index - pageStart) {
                        // Frames only the selected row, using its measured width.
                        drawScrollArrows(g, itemX, y, menuTextWidth(item));
                    }

                    drawMenuText(item, itemX, y, g, selectedIndex == index - pageStart, selectedIndex == index - pageStart);
                }

                y += lineSpacing;
            }

            if (!splitItems) {
                // Only the list mode draws the OK soft key.
                MainCanvas.drawSoftKey(g, GameStrings.okLabel, false);
            }
            MainCanvas.drawBubblesOverlay(g);
            MainCanvas.instance.requestRepaint();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the background size into the canvas screen size, then tunes layout values for exact
     * width and height pairs only. Other sizes keep whatever values these fields already hold.
     */
    public static final void applyScreenSize() {
        int width = background.getWidth();
        int height = background.getHeight();
        MainCanvas.screenWidth = width;
        MainCanvas.screenHeight = height;
        // Default level table; some sizes switch to fiveFileLevelIds below.
        MainCanvas.levelMap = MainCanvas.levelIds;
        // Default help line height, overridden by most of the size cases below.
        helpLineHeight = 3 * helpFontHeight / 2;
        Shot.shotScale = 1;
        // The three smallest screens use short help text, a narrower arrow gap and a 2/3 aim scale
        // for both scale pairs.
        if (width == 120 && height == 160) {
            Shot.shotScale = 1;
            titleY = 38;
            arrowGap = 16;
            MainCanvas.shortHelp = true;
            MainCanvas.pearlsLeftX = 3;
            helpLineHeight = helpFontHeight - 1;
            AimController.baseScaleNum = 2;
            AimController.baseScaleDen = 3;
            AimController.farScaleNum = 2;
            AimController.farScaleDen = 3;
        } else if (width == 128 && height == 160) {
            MainCanvas.levelMap = MainCanvas.fiveFileLevelIds;
            Shot.shotScale = 1;
            titleY = 38;
            arrowGap = 16;
            MainCanvas.shortHelp = true;
            MainCanvas.pearlsLeftX = 3;
            helpLineHeight = helpFontHeight - 1;
            AimController.baseScaleNum = 2;
            AimController.baseScaleDen = 3;
            AimController.farScaleNum = 2;
            AimController.farScaleDen = 3;
        } else if (width == 132 && height == 176) {
            Shot.shotScale = 1;
            titleY = 38;
            arrowGap = 16;
            MainCanvas.shortHelp = true;
            MainCanvas.pearlsLeftX = 5;
            helpLineHeight = helpFontHeight - 1;
            AimController.baseScaleNum = 2;
            AimController.baseScaleDen = 3;
            AimController.farScaleNum = 2;
            AimController.farScaleDen = 3;
        } else if (width == 176 && height == 197) {
            MainCanvas.levelMap = MainCanvas.fiveFileLevelIds;
            animationY = 114;
            titleY = 54;
        } else if (width == 176 && height == 204) {
            MainCanvas.levelMap = MainCanvas.fiveFileLevelIds;
            animationY = 114;
            titleY = 54;
        } else if (width == 176 && height == 205) {
            animationY = 116;
            titleY = 54;
        } else if (width == 176 && height == 208) {
            animationY = 117;
            titleY = 54;
        } else if (width == 176 && height == 220) {
            animationY = 127;
            titleY = 54;
        } else if (width == 208 && height == 208) {
            animationY = 120;
            animationX = 145;
            titleY = 54;
            MainCanvas.rightLimit = 192;
            MainCanvas.hudOffset = 3;
            PearlColumn.horizontal = true;
            helpLineHeight = helpFontHeight;
        } else if (width == 208 && height == 253) {
            animationY = 145;
            animationX = 140;
            titleY = 50;
            MainCanvas.rightLimit = 236;
            MainCanvas.hudOffset = 5;
            arrowHeight = 14;
            arrowGap = 24;
            helpLineHeight = helpFontHeight - 3;
        } else if (width == 208 && height == 320) {
            animationY = 210;
            animationX = 140;
            titleY = 58;
            MainCanvas.rightLimit = 302;
            MainCanvas.hudOffset = 5;
            arrowHeight = 14;
            arrowGap = 24;
            helpLineHeight = helpFontHeight;
        } else if (width == 240 && height == 320) {
            animationY = 210;
            animationX = 165;
            titleY = 58;
            MainCanvas.rightLimit = 302;
            MainCanvas.hudOffset = 5;
            arrowHeight = 14;
            arrowGap = 24;
            helpLineHeight = helpFontHeight;
        }

    }

    /**
     * Draws only when there is no title and directLevels is set, which is also the only case in
     * which loadResources() loads the animation image.
     */
    public static final void drawAnimation(Graphics g) {
        if ((title != null || !MainCanvas.directLevels)) {
            return;
        }
        // the animation strip holds five frames side by side
        int frameWidth = animationImage.getWidth() / 5;
        g.setClip(animationX, animationY, frameWidth, animationImage.getHeight());
        // Shifting the strip left by frame * frameWidth shows one frame, e.g. a 200 px strip gives
        // 40 px frames, and frame 4 is taken from x offset 160.
        g.drawImage(animationImage, animationX - animationFrame * frameWidth, animationY, 20);
    }

    /**
     * Builds a frame from pieces of arrowImage. Cap pieces sit one "M" width to the left of the
     * text, 5 px segments run along the top and at y + arrowGap until they reach the text end, and
     * a right cap is placed where the segments stop. The frame starts 4 px above the text row.
     */
    public static final void drawScrollArrows(Graphics g, int x, int y, int width) {
        int endX = x + width;
        int startX = x - menuTextWidth("M");
        y -= 4;
        g.setClip(startX, y, arrowWidth, arrowHeight);
        g.drawImage(arrowImage, startX, y, 20);
        g.setClip(startX, y + arrowHeight, arrowWidth, arrowHeight);
        g.drawImage(arrowImage, startX, y, 20);
        int segX;
        // Each segment copies a 5x2 slice taken 5 px into the image, e.g. with arrowWidth 10 and
        // width 23 the segments start at startX+10 and repeat every 5 px until they reach x+23.
        for (segX = startX + arrowWidth; segX < endX; segX += 5) {
            g.setClip(segX, y, 5, 2);
            g.drawImage(arrowImage, segX - 5, y, 20);
            g.setClip(segX, y + arrowGap, 5, 2);
            g.drawImage(arrowImage, segX - 5, y + arrowGap, 20);
        }

        g.setClip(segX, y, arrowWidth + 5, arrowHeight);
        g.drawImage(arrowImage, segX - arrowWidth - 2, y, 20);
        g.setClip(segX, y + arrowHeight, arrowWidth + 5, arrowHeight);
        g.drawImage(arrowImage, segX - arrowWidth - 2, y, 20);
    }

    /**
     * Linear search in the menu alphabet; returns the glyph position used to index menuCharWidths,
     * or -1.
     */
    public static final short indexOfMenuChar(char ch) {
        int count = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\":/.,()@АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length();

        for (short i = 0; i < count; ++i) {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\":/.,()@АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(i) == ch) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search over the help alphabet, which is case-sensitive.
     */
    public static final short indexOfHelpChar(char ch) {
        int count = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\";:/.,()@?АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".length();

        for (short i = 0; i < count; ++i) {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\";:/.,()@?АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".charAt(i) == ch) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search over the small-font alphabet of digits and capitals.
     */
    public static final short indexOfSmallChar(char ch) {
        int count = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length();

        for (short i = 0; i < count; ++i) {
            if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(i) == ch) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sums the help glyph widths, counting 3 px for a space or any character that has no glyph,
     * which matches how drawHelpText() advances.
     */
    public static final int helpTextWidth(String text) {
        int len = text.length();
        int width = 0;

        for (int i = 0; i < len; ++i) {
            short charIndex;
            if ((charIndex = indexOfHelpChar(text.charAt(i))) >= 0) {
                width += helpCharWidths[charIndex];
            } else {
                width += 3;
            }
        }

        return width;
    }

    /**
     * Measures in the same way after normalizing, so lower-case input gets the widths of its
     * capitals.
     */
    public static final int smallTextWidth(String text) {
        int len = text.length();
        String normalized = normalizeText(text);
        int width = 0;

        for (int i = 0; i < len; ++i) {
            short charIndex;
            if ((charIndex = indexOfSmallChar(normalized.charAt(i))) >= 0) {
                width += smallCharWidths[charIndex];
            } else {
                width += 3;
            }
        }

        return width;
    }

    /**
     * Calls toUpperCase() and then maps each lower-case Cyrillic letter to the upper-case letter
     * at the same position in the second string, so both strings must list the letters in the same
     * order.
     */
    public static final String normalizeText(String text) {
        String upper = text.toUpperCase();

        // upper-cases Cyrillic letters as well
        for (int i = "абвгдежзийклмнопрстуфхцчшщъыьэюя".length() - 1; i >= 0; --i) {
            upper = upper.replace("абвгдежзийклмнопрстуфхцчшщъыьэюя".charAt(i), "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(i));
        }

        return upper;
    }

    /**
     * Used for centring and for the scroll-arrow frame; the result equals the total advance that
     * drawMenuText() gives the same text.
     */
    public static final int menuTextWidth(String text) {
        int len = text.length();
        String normalized = normalizeText(text);
        int width = 0;

        for (int i = 0; i < len; ++i) {
            short charIndex;
            if ((charIndex = indexOfMenuChar(normalized.charAt(i))) >= 0) {
                width += menuCharWidths[charIndex];
            } else {
                width += 3;
            }
        }

        return width;
    }

    /**
     * Must run before show() or any text drawing: it loads the font, arrow and menu images from
     * /menu/ and reuses the canvas background. It then reads the glyph width tables and finally
     * calls applyScreenSize().
     */
    public static final void loadResources() throws IOException {
        String basePath = "/menu/";
        if (MainCanvas.directLevels) {
            animationImage = Image.createImage((new StringBuffer()).append(basePath).append("anim_gg.png").toString());
        }

        menuFont = Image.createImage((new StringBuffer()).append(basePath).append("font_2.png").toString());
        helpFont = Image.createImage((new StringBuffer()).append(basePath).append("fonts_for_help.png").toString());
        background = MainCanvas.background;
        menuImage = Image.createImage((new StringBuffer()).append(basePath).append("menu.png").toString());
        smallFont = Image.createImage((new StringBuffer()).append(basePath).append("small_font.png").toString());
        arrowImage = Image.createImage((new StringBuffer()).append(basePath).append("strelki.png").toString());
        menuTextFont = Image.createImage((new StringBuffer()).append(basePath).append("text_for_menu.png").toString());
        // Requests a collection after the image loads.
        System.gc();
        menuFontHeight = (byte) menuTextFont.getHeight();
        helpFontHeight = (byte) helpFont.getHeight();
        smallFontHeight = (byte) smallFont.getHeight();
        // For example, a 12 px menu font gives 17 px between rows.
        lineSpacing = menuFontHeight + 5;

        // per-character glyph widths, one byte each
        try {
            // Each width file holds one byte per glyph, read in the same order as its alphabet
            // string.
            InputStream in = MainCanvas.instance.getClass().getResourceAsStream("/f1");
            menuCharWidths = new byte["ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\":/.,()@АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length()];

            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\":/.,()@АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length(); ++i) {
                menuCharWidths[i] = (byte) in.read();
            }

            in.close();
            InputStream smallIn = MainCanvas.instance.getClass().getResourceAsStream("/f2");
            smallCharWidths = new byte["0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length()];

            for (int i = 0; i < "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".length(); ++i) {
                smallCharWidths[i] = (byte) smallIn.read();
            }

            smallIn.close();
            InputStream helpIn = MainCanvas.instance.getClass().getResourceAsStream("/f3");
            helpCharWidths = new byte["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\";:/.,()@?АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".length()];

            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\";:/.,()@?АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя".length(); ++i) {
                helpCharWidths[i] = (byte) helpIn.read();
            }

            helpIn.close();
        } catch (Exception e) {
        }

        // Runs after the font heights are known, because the help line heights depend on
        // helpFontHeight.
        applyScreenSize();
    }

    /**
     * Converts a row on the current page to an absolute index, e.g. row 2 on page 1 gives 11. It
     * stores the index and returns true only if the index falls within items.length.
     */
    public static final boolean selectItem(int displayIndex) {
        int actualIndex;
        if ((actualIndex = displayIndex + pageIndex * 9) < items.length && actualIndex >= 0) {
            selectedIndex = actualIndex;
            return true;
        } else {
            return false;
        }
    }

    /**
     * In split mode, keys 4/LEFT and 6/RIGHT move between the halves and 5/FIRE stores the current
     * half as the result. The back key chooses 0 and the fire key chooses 1 at once. In list mode,
     * keys 2/8 and UP/DOWN move the selection, and 5 or fire chooses the current row.
     */
    public static final synchronized void handleKey(int key) {
        if (splitItems) {
            splitKeys:
            switch (key) {
                case Canvas.KEY_NUM4:
                    selectedIndex--;
                    break;
                case Canvas.KEY_NUM5:
                    result = selectedIndex;
                    break;
                case Canvas.KEY_NUM6:
                    ++selectedIndex;
                    break;
                default:
                    if (MainCanvas.isBackKey(key)) {
                        selectedIndex = 0;
                        result = 0;
                        return;
                    }

                    if (MainCanvas.isFireKey(key)) {
                        selectedIndex = 1;
                        result = 1;
                        return;
                    }

                    switch (MainCanvas.instance.getGameAction(key)) {
                        case Canvas.LEFT:
                            selectedIndex--;
                            break splitKeys;
                        case Canvas.RIGHT:
                            selectedIndex++;
                            break splitKeys;
                        case Canvas.FIRE:
                            result = selectedIndex;
                    }
            }

            // Keeps the split selection at 0 or 1 and redraws.
            selectedIndex = MainCanvas.max(MainCanvas.min(selectedIndex, 1), 0);
            redrawMenu();
        } else {
            boolean selected = false;
            listKeys:
            switch (key) {
                case Canvas.KEY_NUM2:
                    moveSelection(-1);
                    break;
                case Canvas.KEY_NUM5:
                    selected = selectItem(selectedIndex);
                    break;
                case Canvas.KEY_NUM8:
                    moveSelection(1);
                    break;
                default:
                    if (MainCanvas.isFireKey(key)) {
                        selected = selectItem(selectedIndex);
                        break;
                    }

                    switch (MainCanvas.instance.getGameAction(key)) {
                        case Canvas.UP:
                            moveSelection(-1);
                            break listKeys;
                        case Canvas.DOWN:
                            moveSelection(1);
                            break listKeys;
                        case Canvas.FIRE:
                            selected = selectItem(selectedIndex);
                    }
            }

            // Clamps to the current page and the item count, e.g. page 0 with 5 items allows 0 to
            // 4.
            selectedIndex = MainCanvas.max(MainCanvas.min(selectedIndex, MainCanvas.min(pageIndex + 8, itemCount - 1)), 0);
            if (!selected) {
                redrawMenu();
            }

            // Setting result last means show() returns the index after clamping.
            if (selected) {
                result = selectedIndex;
            }
        }

    }

    /**
     * Moves by delta and wraps around, e.g. with 4 items, moving up from 0 gives 3.
     */
    public static final void moveSelection(int delta) {
        selectedIndex += delta;
        // skip the second main menu entry when there is no game to continue
        if (items == GameStrings.mainMenuItems && (MainCanvas.level <= 0 && MainCanvas.cells == null || MainCanvas.lives <= 0) && selectedIndex == 1) {
            // Steps over the hidden main-menu entry in the same direction, e.g. moving down from 0
            // lands on 2, and moving up from 2 lands on 0.
            selectedIndex += delta;
        }

        if (selectedIndex < 0) {
            selectedIndex = itemCount - 1;
        }

        if (selectedIndex > itemCount - 1) {
            selectedIndex = 0;
        }

    }

    /**
     * Does nothing unless directLevels is set. It advances the shared random generator once and
     * sets the animation to frame 4, the last of the five frames; with useClock it also calls
     * seedRandom().
     */
    public static final void restartAnimation(boolean useClock) {
        if (!MainCanvas.directLevels) {
            return;
        }
        MainCanvas.random.nextInt();
        animationFrame = 4;
        if (useClock) {
            seedRandom();
        }
    }

    /**
     * Only advances the shared random generator once, and only when directLevels is set.
     */
    public static final void seedRandom() {
        if (!MainCanvas.directLevels) {
            return;
        }
        MainCanvas.random.nextInt();
    }

}
