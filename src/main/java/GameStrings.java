/**
 * Holds every piece of user-visible game text in public static fields that start out null, and
 * fills them in one call to loadStrings with either the English set (id LANG_ENG) or, for any
 * other byte, the Russian set. Other code reads the fields directly, so loadStrings must run
 * before any text is drawn. Calling it again overwrites every field and builds fresh arrays, which
 * switches the language at run time. Array fields are assembled from scalar fields set earlier in
 * the same branch, so the order of assignments inside each branch matters.
 */
final public class GameStrings {
    /**
     * Zero is the only id the loader tests for; every other byte value, including any negative
     * one, falls through to the Russian branch.
     */
    final public static byte LANG_ENG = 0;

    /**
     * No static initializer gives these a value, so each field reads null until loadStrings has
     * run at least once.
     */
    public static String mainMenuTitle;
    public static String menuLabel;
    public static String okLabel;
    public static String nextLabel;
    public static String backLabel;
    public static String optionsLabel;
    public static String newGameLabel;
    public static String helpLabel;
    public static String exitLabel;
    public static String exitGameLabel;
    public static String noYesLabel;
    public static String continueLabel;
    public static String aboutLabel;
    public static String pauseMenuTitle;
    public static String upgradeBonusLabel;
    public static String youHaveText;
    public static String closeLabel;
    public static String upgradeLabel;
    public static String levelPrefix;
    public static String goLabel;
    public static String livesLeftText;
    public static String tryAgainLabel;
    public static String winMessage;
    public static String scoresLabel;

    /**
     * Both branches give these arrays the same entry order, so an index names the same menu item
     * whichever language is loaded.
     */
    public static String[] mainMenuItems;
    public static String[] pauseMenuItems;

    public static String soundOnLabel;
    public static String soundOffLabel;

    public static String portedLine1;
    public static String portedLine2;
    public static String publisherName;

    public static String graphicsCreditsLabel;
    public static String graphicsArtistName;

    public static String programmerName1;
    public static String programmerName2;
    public static String programmingCreditsLabel;

    public static String ideaLine1;
    public static String ideaLine2;
    public static String ownershipLine;

    public static String studioName;

    public static String helpTitle;
    /**
     * Help and controls text is stored already split into short lines, one element per screen
     * line. The English and Russian arrays have different lengths, so readers must use the array
     * length rather than a fixed count.
     */
    public static String[] helpTextFull;
    public static String[] controlsTextFull;
    public static String[] helpTextShort;
    public static String[] controlsTextShort;
    /**
     * Each outer element is one two-line description. Row i means the same item in the Full and
     * Short tables and in both languages, so one index serves both layouts.
     */
    public static String[][] powerUpDescriptionsFull;
    public static String[][] powerUpDescriptionsShort;

    public static String starLabel;
    public static String x2Label;
    public static String x3Label;
    public static String guideLabel;
    public static String pauseLabel;
    public static String nuclearBombLabel;
    public static String colorBombLabel;
    public static String rocketLabel;
    public static String rainbowLabel;
    public static String reverseLabel;
    public static String earthquakeLabel;
    public static String comboLabel;
    public static String comboX2Label;
    public static String comboX3Label;
    public static String comboX4Label;
    public static String comboXNLabel;
    public static String aquaBombLabel;

    public static String languagePrefix;
    public static String soundPrefix;
    public static String onLabel;
    public static String offLabel;
    /**
     * Holds one display name per supported language: the English set first and the Russian set
     * second, in both branches.
     */
    public static String[] languageCodes;

    public static String enableSoundPrompt;

    public static String gameTitleShort;
    public static String versionPrefix;

    /**
     * Built from currentGameText, willBeLostText, startNewPrompt and noYesLabel, so it only
     * reflects those fields as they were when the array was created.
     */
    public static String newGameConfirmItems[];
    public static String currentGameText;
    public static String willBeLostText;
    public static String startNewPrompt;

    public static String demoVersionPrefix;
    public static String buyFullVersionText[];
    public static String yesNoLabel;

    public static String gameName;
    public static String sendSmsToText;
    public static String smsNumberPrefix;
    public static String smsCodePrefix;
    public static String gamePricePrefix;
    public static String dollarsSuffix;
    public static String roublesSuffix;
    public static String euroSuffix;
    public static String toBuyGameText;

    public static String pressFireToContinue;
    public static String yourNameLabel;
    /**
     * Each row is one group of characters for name entry. In both branches there are seven rows of
     * exactly six characters each, and the last row carries the space.
     */
    public static String[] nameInputKeys;
    public static String clearLabel;

    /**
     * Reassigns every field declared above for the chosen language, setting plain strings first
     * and then the arrays that reuse them. The method returns nothing and keeps no record of which
     * language is active.
     */
    final public static void loadStrings(byte languageId) {
        // Any id other than LANG_ENG selects the Russian text, so an unknown id never leaves the
        // fields null.
        if (languageId == LANG_ENG) {
            // menu
            mainMenuTitle = "Main Menu";
            menuLabel = "Menu";
            okLabel = "Ok";
            nextLabel = "Next";
            backLabel = "Back";
            optionsLabel = "Options";
            newGameLabel = "New game";
            helpLabel = "Help";
            exitLabel = "Exit";
            exitGameLabel = "Exit game";
            noYesLabel = "No/Yes";
            yesNoLabel = "Yes/No";
            continueLabel = "Continue";
            aboutLabel = "About";
            pauseMenuTitle = "Pause Menu";
            upgradeBonusLabel = "Upgrade bonus";
            youHaveText = "You have";
            closeLabel = "Close";
            upgradeLabel = "Upgrade";
            levelPrefix = "level ";
            goLabel = "Go";
            livesLeftText = "lives left";
            tryAgainLabel = "Try again";
            winMessage = "You are win!";
            scoresLabel = "Scores";

            // Must come after the label assignments above it, because the array stores the
            // references current at this moment. Moved earlier, it would hold nulls on the first
            // call, or the previous language's labels on a later call.
            mainMenuItems = new String[]{newGameLabel, continueLabel,
            optionsLabel, scoresLabel, helpLabel, aboutLabel, exitLabel};

            // The second entry is a literal with no field of its own, and the third is an empty
            // string. The array keeps five slots, so later indexes stay the same whatever the
            // middle entries hold.
            pauseMenuItems = new String[]{continueLabel,
            "Restart level", "",
            mainMenuTitle, exitLabel};

            // options
            soundOnLabel = "Sound On";
            // These two are full labels. soundPrefix with onLabel or offLabel further down is a
            // separate way to build similar text.
            soundOffLabel = "Sound Off";

            // about
            portedLine1 = "The game is ported";
            portedLine2 = "to cell phones by:";
            publisherName = "PHONEWORKS";
            graphicsCreditsLabel = "Graphics by:";
            graphicsArtistName = "Ivanov Petr";
            programmerName1 = "Petrov Nikolay";
            programmerName2 = "Sidorov Pavel";
            programmingCreditsLabel = "Programming by:";
            ideaLine1 = "Original idea, PC";
            ideaLine2 = "game, IP belong";
            ownershipLine = "to the:";
            studioName = "BLUEWAVE GAMES";
            // help
            helpTitle = "Help";

            // Nine lines in this language. An element starting with a space opens a new sentence,
            // and the elements after it continue that sentence.
            helpTextFull = new String[]{
                 " Shoot your pearl into the string",
                "of pearls. ",
                 " Combine three pearls of the",
                "same color in a row and make sure",
                "that one has a star inside of it.",
                 " The level starts again when the",
                "pearls reaches your seashell.",
                 " Collect enough stars to upgrade",
                "bonus opportunities."
            };
            // Reworded to fit a narrower line. It still has nine elements and keeps the same
            // sentence breaks as helpTextFull.
            helpTextShort = new String[]{
                 " Shoot into the string",
                "of pearls. ",
                 " Combine 3 same pearls",
                "a row and make sure",
                "that 1 has a star in it.",
                 " The level starts again if",
                "pearls reaches seashell.",
                 " Collect stars to upgrade",
                "bonus opportunities."
            };
            // Twelve lines that pair each key number with its action. The short version below
            // keeps the same twelve-line layout so either can be swapped in.
            controlsTextFull = new String[]{
               "Counter shows how many pearls",
               "remains outside the screen.",
               " Controls:",
               "Left (4) rotate the canon",
               "counter-clockwise",
               "Right (6) rotate clockwise",
               "Down (8) instant 180",
               "degrees rotate",
               "Up (2) switch between",
               "the current pearls",
               "Press FIRE (5) to shoot bubble,",
               "Right Soft Key pause."
            };
            controlsTextShort = new String[]{
               "Counter shows remains",
               "count off the screen.",
               " Controls:",
               "Left (4) rotate",
               "counter-clockwise",
               "Right (6) clockwise",
               "Down (8) instant 180",
               "degrees rotate",
               "Up (2) switch between",
               "the current pearls",
               "FIRE (5) shoot,",
               "Right Soft Key pause."
            };
            // Ten rows of exactly two strings each. powerUpDescriptionsShort repeats this row
            // order, so row i describes the same item in both tables.
            powerUpDescriptionsFull = new String[][]{
               {"Stops the string of pearls",  "from moving for a few sec."},
               {"Makes the string of pearls", "move back for a few sec."},
               {"Use this bomb to pop", "several pearls of any color."},
               {"Flies through the field and", "blows up pearls on its way."},
               {"Shake pearls. 3 pearls of the", " same color in a row burst."},
               {"Earn twice normal amount", "of points when you use it."},
               {"Earn 3 times the normal amnt", "of points when you use it."},
               {"A guide will help you aim", " your pearl."},
               {"Gives player 3 pearls that", "can be used as any color."},
               {"Pops all pearls of the same", "color on the screen."}
            };
            powerUpDescriptionsShort = new String[][]{
               {"Stops the string",  "for a few sec."},
               {"Makes the string", "move back."},
               {"This bomb can pop", "several pearls."},
               {"Rocket blows up", "pearls on its way."},
               {"3 pearls of the same", "color in a row burst."},
               {"Earn twice amount", "of points."},
               {"Earn 3 times amount", "of points."},
               {"Will help you aim", "your pearl."},
               {"Gives 3 pearls of", "any color."},
               {"Pops all same pearls", "on the screen."}
            };

            // Individual names for bonuses and combo messages. None of them is placed into an
            // array here, so callers pick each one by field.
            starLabel = "Star";
            x2Label = "X2";
            x3Label = "X3";
            guideLabel = "Guide";
            pauseLabel = "Pause";
            nuclearBombLabel = "Nuclear Bomb";
            colorBombLabel = "Color Bomb";
            rocketLabel = "Rocket";
            rainbowLabel = "Rainbow";
            reverseLabel = "Back";
            earthquakeLabel = "Eath quake";
            comboLabel = "Combo";
            comboX2Label = "Combo X2";
            comboX3Label = "Combo X3";
            comboX4Label = "Combo X4";
            comboXNLabel = "Combo XN";
            aquaBombLabel = "Aqua bomb";
            // OTHER
            languagePrefix = "Language ";
            soundPrefix = "Sound ";
            onLabel = "on";
            offLabel = "off";
            languageCodes = new String[] {"eng", "rus"};

            enableSoundPrompt = "Enable sound?";

            gameTitleShort = "Aqua pears";
            versionPrefix = "Version ";
            currentGameText = "Current game";
            willBeLostText = "will be lost";
            startNewPrompt = "Start New?";
            // Element order is the display order of the confirmation text. The last element is the
            // No/Yes label, not the Yes/No one used further down.
            newGameConfirmItems = new String[]{currentGameText, willBeLostText, startNewPrompt, noYesLabel};

            demoVersionPrefix = "Demo version ";
            // The last element is yesNoLabel, assigned earlier in this branch. That assignment
            // must stay above this line for the array to hold it.
            buyFullVersionText = new String[]{"Do you want to", "buy full version", yesNoLabel};
            toBuyGameText = "To buy game";
            gameName = "Aqua Pearls";
            sendSmsToText = "send sms to";
            smsNumberPrefix = "number ";
            smsCodePrefix = "with code ";
            // The prefix ends with a space and each currency suffix starts with one, so plain
            // concatenation spaces the number correctly: gamePricePrefix + 3 + dollarsSuffix
            // yields "price of game is 3 dollars".
            gamePricePrefix = "price of game is ";
            dollarsSuffix = " dollars";
            roublesSuffix = " roubles";
            euroSuffix = " euro";

            pressFireToContinue = "Press FIRE to continue";
            yourNameLabel = "Your name";
            // Seven six-character rows: digits first, then letters in order, and a last row of six
            // spaces.
            nameInputKeys = new String[]{"012345", "6789AB", "CDEFGH", "IJKLMN", "OPQRST", "UVWXYZ", "      "};
            clearLabel = "Clear";
        }
        else {
            // any other language id loads Russian
            // menu
            mainMenuTitle = "Главное меню";
            menuLabel = "Меню";
            okLabel = "Ok";
            nextLabel = "Далее";
            backLabel = "Назад";
            optionsLabel = "Опции";
            newGameLabel = "Новая игра";
            helpLabel = "Помощь";
            exitLabel = "Выйти";
            exitGameLabel = "Выйти из игры";
            noYesLabel = "Нет/Да";
            yesNoLabel = "Да/Нет";
            continueLabel = "Продолжить";
            aboutLabel = "Об игре";
            pauseMenuTitle = "Меню паузы";
            upgradeBonusLabel = "Апгрейд бонуса";
            youHaveText = "У вас";
            closeLabel = "Закрыть";
            upgradeLabel = "Апгрейд";
            levelPrefix = "уровень ";
            goLabel = "Вперед";
            livesLeftText = "жизней осталось";
            tryAgainLabel = "Попробуйте еще";
            winMessage = "Вы выиграли.";
            scoresLabel = "Рекорды";

            // Same seven entries in the same order as the English menu, built only after the
            // labels above it have been set for this language.
            mainMenuItems = new String[]{newGameLabel, continueLabel,
            optionsLabel, scoresLabel, helpLabel, aboutLabel, exitLabel};

            // Keeps the five-slot layout of the English pause menu, with its own literal for the
            // second entry and an empty third entry.
            pauseMenuItems = new String[]{continueLabel,
            "Уровень сначала", "",
            mainMenuTitle, exitLabel};

            // options
            soundOnLabel = "Звук вкл";
            soundOffLabel = "Звук выкл";

            // about
            portedLine1 = "Игра портирована";
            portedLine2 = "на сотовые телефоны:";
            publisherName = "PHONEWORKS";
            graphicsCreditsLabel = "Графика:";
            graphicsArtistName = "Иванов Петр";
            programmerName1 = "Петров Николай";
            programmerName2 = "Сидоров Павел";
            programmingCreditsLabel = "Программирование:";
            ideaLine1 = "Оригинальная идея, PC игра,";
            ideaLine2 = "интеллектуальная собственность";
            ownershipLine = "принадлежат";
            studioName = "BLUEWAVE GAMES";

            // help
            helpTitle = "Помощь";

            // Eight lines here against nine in English. Code drawing this text must loop to
            // helpTextFull.length and not assume a count.
            helpTextFull = new String[]{
                 " Стреляйте по жемчужинам.",
                " Сочетание трех одинаковых",
                "приводит к их взрыву.",
                 " Собирайте звездочки. Если",
                "жемчужины дойдут до ракушки",
                "уровень начинается сначала.",
                 " Соберите больше звездочек,",
                "чтобы улучшить бонусы."
            };

            // Also eight lines, matching the Russian full help in length but not the English
            // arrays.
            helpTextShort = new String[]{
                 " Стреляйте в жемчужины.",
                " Сочетание 3 одинаковых",
                "приводит к их взрыву.",
                 " Если они дойдут до",
                "ракушки, уровень",
                "начнется снова.",
                 " Собирайте звездочки",
                "для улучшения бонусов."
            };

            controlsTextFull = new String[]{
               "Счетчик показывает",
               "количество жемчужин",
               "за экраном.",
               " Управление:",
               "Поворот влево(4),",
               "поворот вправо(6),",
               "поворот на 180",
               " градусов (8)",
               "Для смены жемчужины",
               "нажмите (2).",
               "Стрельба (5)",
               "Правый софткей - пауза."
            };

            // Element for element the same as controlsTextFull in this branch, so choosing the
            // short layout changes nothing for this language.
            controlsTextShort = new String[]{
               "Счетчик показывает",
               "количество жемчужин",
               "за экраном.",
               " Управление:",
               "Поворот влево(4),",
               "поворот вправо(6),",
               "поворот на 180",
               " градусов (8)",
               "Для смены жемчужины",
               "нажмите (2).",
               "Стрельба (5)",
               "Правый софткей - пауза."
            };

            // The same ten rows in the same order as the English table. A row index therefore
            // picks the matching description whichever language was loaded.
            powerUpDescriptionsFull = new String[][]{
               {"Останавливает цепочку",  "на несколько секунд."},
               {"Двигает  цепочку", "назад."},
               {"Взрывает несколько", "жемчужин любого цвета."},
               {"Пролетающая ракета", "уничтожает все на пути."},
               {"Землетрясение. Взрывает 3ки", "одинаковых жемчужин."},
               {"Удваивает количество", "получаемых баллов."},
               {"Утраивает количество", "получаемых баллов."},
               {"Прицел помогает точнее", "стрелять."},
               {"Дает 3 жемчужины", "любого цвета."},
               {"Взрывает все одинаковые", "жемчужины."}
            };
            powerUpDescriptionsShort = new String[][]{
               {"Остановка на",  "несколько секунд."},
               {"Двигает  цепочку", "назад."},
               {"Взрывает несколько", "жемчужин."},
               {"Пролетающая ракета", "уничтожает преграды."},
               {"Взрывает тройки", "одинаковых жемчужин."},
               {"Удваивает", "получаемые баллы."},
               {"Утраивает", "получаемые баллы."},
               {"Помогает точнее", "стрелять."},
               {"Дает 3 жемчужины", "любого цвета."},
               {"Взрывает одинаковые", "жемчужины."}
            };

            starLabel = "Звезда";
            x2Label = "X2";
            x3Label = "X3";
            guideLabel = "Прицел";
            pauseLabel = "Стоп машина";
            nuclearBombLabel = "Ядерная бомба";
            colorBombLabel = "Цветная бомба";
            rocketLabel = "Ракета";
            rainbowLabel = "Атака цветом";
            reverseLabel = "Обратныи ход";
            earthquakeLabel = "Землетрясение";
            comboLabel = "Комбо";
            comboX2Label = "Комбо X2";
            comboX3Label = "Комбо X3";
            comboX4Label = "Комбо X4";
            comboXNLabel = "Комбо XN";
            aquaBombLabel = "Водяная бомба";
            // OTHER
            languagePrefix = "Язык ";
            soundPrefix = "Звук ";
            onLabel = "вкл";
            offLabel = "выкл";
            // Two entries in the same order as the English branch, so index 0 names the English
            // set and index 1 the Russian set in either language.
            languageCodes = new String[] {"англ", "рус"};

            enableSoundPrompt = "Включить звук?";

            gameTitleShort = "Приключения акватика";
            versionPrefix = "Версия ";
            currentGameText = "Текущая игра";
            willBeLostText = "будет потеряна";
            startNewPrompt = "Начать новую?";
            // Same composition and order as the English confirmation array, using the Russian
            // values assigned just above.
            newGameConfirmItems = new String[]{currentGameText, willBeLostText, startNewPrompt, noYesLabel};

            demoVersionPrefix = "Демо версия ";
            buyFullVersionText = new String[]{"Вы хотите купить", "полную версию", yesNoLabel};
            toBuyGameText = "Чтобы купить";
            gameName = "игру Aqua Pearls";
            sendSmsToText = "отправьте смс на";
            smsNumberPrefix = "номер ";
            smsCodePrefix = "с кодом ";
            gamePricePrefix = "цена игры ";
            // The currency suffixes are identical in both branches, so price text ends the same
            // way whichever language is active.
            dollarsSuffix = " dollars";
            roublesSuffix = " roubles";
            euroSuffix = " euro";

            pressFireToContinue = "Нажмите кнопку 5";
            yourNameLabel = "Ваше имя";
            // Same shape as the English key rows: seven strings of six characters, with a space
            // closing the last row so a blank can still be entered.
            nameInputKeys = new String[]{"012345", "6789АБ", "ВГДЕЖЗ", "ИКЛМНО", "ПРСТУФ", "ХЦЧШЩЪ", "ЫЬЭЮЯ "};
            clearLabel = "Удалить";
        }
    }


}
