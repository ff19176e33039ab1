/*
 * Keeps settings, upgrade levels, per-slot progress and a five-entry high score table as static
 * fields, and stores them all as one record in the "AqpOptions" record store. loadOptions fills
 * everything from that record or from defaults. saveOptions writes everything back, and
 * insertHighScore calls it after each change to the table. The record has no field tags: its
 * layout is the per-slot blocks, then the single settings, then the scores. The read sequence in
 * loadOptions must therefore mirror saveOptions byte for byte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Reads and writes the high score table and several global fields from options record.
 */
public final class OptionsStore {
    /**
     * The per-slot arrays are created by loadOptions, and the load and save loops fill them from
     * the last index down.
     */
    public static byte[] slotPauseLevels;
    public static byte[] slotBackLevels;
    public static byte[] slotNuclearBombLevels;
    public static byte[] slotRocketLevels;
    public static byte[] slotEarthquakeLevels;
    public static byte[] slotMoney;
    public static int[] slotPoints;
    public static byte volumeLevel;
    public static byte lastSelection;
    public static String[] highScoreNames;
    public static int[] highScoreValues;
    
    /**
     * Resets in-memory options to default values.
     */
    public static final void resetOptions() {
        MainCanvas.level = (byte) 0;
        MainCanvas.money = (byte) 0;
        Shot.earthquakeLevel = (byte) 0;
        Shot.rocketLevel = (byte) 0;
        Shot.nuclearBombLevel = (byte) 0;
        Shot.backLevel = (byte) 0;
        Shot.pauseLevel = (byte) 0;
        MainCanvas.showBalls = true;
        MainCanvas.musicOn = true;
        MainCanvas.extraOn = false;
        volumeLevel = (byte) 100;
        // loadOptions passes this -1 on to GameStrings.loadStrings when no record exists.
        lastSelection = (byte) -1;
    }
    
    /**
     * Fills high score table with default values.
     */
    public static final void initHighScores() {
        // The entries are sorted from highest to lowest, which checkHighScore and insertHighScore
        // rely on.
        highScoreNames[0] = "Marlin";
        highScoreValues[0] = 1000;
        highScoreNames[1] = "Coral";
        highScoreValues[1] = 985;
        highScoreNames[2] = "Pebble";
        highScoreValues[2] = 738;
        highScoreNames[3] = "Lagoon";
        highScoreValues[3] = 539;
        highScoreNames[4] = "Kelp";
        highScoreValues[4] = 420;
    }
    
    /**
     * Checks score table to see if player score is high enough to be entered.
     */
    public static final void checkHighScore() {
        // The table is sorted highest first, so checking the bottom entry first finds whether the
        // points beat any entry at all.
        int i = 4;
        
        while (i >= 0) {
            // A tie does not qualify: 420 points fails against the default bottom entry of 420,
            // and the loop runs to -1 without inserting.
            if (highScoreValues[i] >= MainCanvas.points) {
                i--;
            } else {
                MainCanvas.runScene((byte) 6);
                insertHighScore(MainCanvas.inputText, MainCanvas.points);
                MainCanvas.runScene((byte) 5);
                MainCanvas.refreshing = false;
                break;
            }
        }
        
        // The main menu runs whether or not a score was entered.
        MainCanvas.instance.runMainMenu();
    }
    
    /**
     * Inserts the new highscore and moves lower entries down.
     */
    public static final void insertHighScore(String name, int score) {
        int i;
        // The loop stops at the first entry from the bottom that is at least score, and i++ gives
        // the insert position. Example: 600 against the defaults stops at index 2 (738), so it
        // goes in at 3. An equal score lands below the existing one.
        for (i = 4; i > -1 && score > highScoreValues[i]; i--) {}
        
        // The caller must pass a score above the bottom entry; otherwise i becomes 5, past the end
        // of the arrays.
        i++;
        
        // Copying from index 3 down to i moves each entry one place lower and drops the old bottom
        // entry.
        for (int j = 3; j > i - 1; j--) {
            highScoreValues[j + 1] = highScoreValues[j];
            highScoreNames[j + 1] = highScoreNames[j];
        }
        
        highScoreValues[i] = score;
        highScoreNames[i] = name;
        saveOptions();
    }
    
    /**
     * Loads all option data from record ID 1.
     */
    public static final void loadOptions() {
        // The arrays are sized by levelIds.length, while both loops run over levelMap.length, so
        // levelMap must not be the longer of the two.
        slotPauseLevels = new byte[MainCanvas.levelIds.length];
        slotBackLevels = new byte[MainCanvas.levelIds.length];
        slotNuclearBombLevels = new byte[MainCanvas.levelIds.length];
        slotRocketLevels = new byte[MainCanvas.levelIds.length];
        slotEarthquakeLevels = new byte[MainCanvas.levelIds.length];
        slotMoney = new byte[MainCanvas.levelIds.length];
        slotPoints = new int[MainCanvas.levelIds.length];
        highScoreNames = new String[5];
        highScoreValues = new int[5];
        // Defaults are filled first, so they stay when the store is empty or a read fails before
        // the scores.
        initHighScores();
        RecordStore recordStore = null;
        
        try {
            // Passing true creates the store if it is absent. An empty store leads to
            // resetOptions.
            if ((recordStore = RecordStore.openRecordStore("AqpOptions", true)).getNumRecords() > 0) {
                byte[] recordBytes = recordStore.getRecord(1);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(recordBytes);
                DataInputStream dataInput = new DataInputStream(byteInput);
                // Slots are read from the highest index down, each as six bytes and one int,
                // matching saveOptions.
                int i = MainCanvas.levelMap.length - 1;
                
                while (i >= 0) {
                    slotPauseLevels[i] = dataInput.readByte();
                    slotBackLevels[i] = dataInput.readByte();
                    slotNuclearBombLevels[i] = dataInput.readByte();
                    slotRocketLevels[i] = dataInput.readByte();
                    slotEarthquakeLevels[i] = dataInput.readByte();
                    slotMoney[i] = dataInput.readByte();
                    slotPoints[i] = dataInput.readInt();
                    i--;
                }
                
                volumeLevel = dataInput.readByte();
                // MainCanvas.level is read here and again below, because the record holds it
                // twice; the second value is the one kept. Every byte read is clamped to at least
                // 0.
                MainCanvas.level = (byte) MainCanvas.max(dataInput.readByte(), 0);
                Shot.pauseLevel = (byte) MainCanvas.max(dataInput.readByte(), 0);
                Shot.backLevel = (byte) MainCanvas.max(dataInput.readByte(), 0);
                Shot.nuclearBombLevel = (byte) MainCanvas.max(dataInput.readByte(), 0);
                Shot.rocketLevel = (byte) MainCanvas.max(dataInput.readByte(), 0);
                Shot.earthquakeLevel = (byte) MainCanvas.max(dataInput.readByte(), 0);
                MainCanvas.money = (byte) MainCanvas.max(dataInput.readByte(), 0);
                // writeBoolean stores one byte, 1 or 0, so a non-zero test restores the flag.
                MainCanvas.soundOn = dataInput.readByte() != 0;
                MainCanvas.level = (byte) MainCanvas.max(dataInput.readByte(), 0);
                // Lives are also clamped to at most 1.
                MainCanvas.lives = (byte) MainCanvas.min(MainCanvas.max(dataInput.readByte(), 0), 1);
                lastSelection = (byte) MainCanvas.max(dataInput.readByte(), 0);
                MainCanvas.showBalls = dataInput.readByte() != 0;
                MainCanvas.musicOn = dataInput.readByte() != 0;
                MainCanvas.extraOn = dataInput.readByte() != 0;
                
                // After a load, music and extra are never both on; music wins.
                if (MainCanvas.musicOn) {
                    MainCanvas.extraOn = false;
                }
                
                for (i = 0; i < 5; i++) {
                    highScoreNames[i] = readString(dataInput);
                    highScoreValues[i] = dataInput.readInt();
                }
            } else {
                resetOptions();
            }
            
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Fields read before the failure keep their loaded values, and lastSelection becomes 0
            // for loadStrings.
            lastSelection = (byte) 0;
            // A read that failed partway skipped the close above.
            try {
                // If openRecordStore itself threw, recordStore is null here; the inner catch
                // absorbs that failure too.
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
        
        // This runs on every path, with the saved selection, with -1 from resetOptions, or with 0
        // after a failure.
        GameStrings.loadStrings(lastSelection);
    }
    
    /**
     * Reads a length-prefixed string from a DataInputStream.
     * Each character is read as a 16-bit char (writeChar/readChar).
     */
    public static final String readString(DataInputStream in) throws Exception {
        String s = "";
        // The length is a signed byte, so a negative value reads back as an empty string.
        byte length = in.readByte();
        
        for (int i = 0; i < length; i++) {
            s = new StringBuffer().append(s).append(in.readChar()).toString();
        }
        
        return s;
    }
    
    /**
     * Writes a length-prefixed string to a DataOutputStream as 16-bit chars
     * (see readString). The length is stored in a single byte.
     */
    public static final void writeString(DataOutputStream out, String s) throws Exception {
        // A name's length wraps when cast. Example: 200 characters becomes -56, so no characters
        // are written and the name reads back empty.
        byte length = (byte) s.length();
        out.writeByte(length);
        
        for (int i = 0; i < length; i++) {
            out.writeChar(s.charAt(i));
        }
    }
    
    /**
     * Saves all option data to record ID 1.
     */
    public static final void saveOptions() {
        // The whole record is built in memory and then stored in a single call.
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        
        try {
            RecordStore recordStore = RecordStore.openRecordStore("AqpOptions", true);
            // Slots are written from the last index down, the order loadOptions reads them in.
            int i = MainCanvas.levelMap.length - 1;
            
            while (i >= 0) {
                dataOutput.writeByte(slotPauseLevels[i]);
                dataOutput.writeByte(slotBackLevels[i]);
                dataOutput.writeByte(slotNuclearBombLevels[i]);
                dataOutput.writeByte(slotRocketLevels[i]);
                dataOutput.writeByte(slotEarthquakeLevels[i]);
                dataOutput.writeByte(slotMoney[i]);
                dataOutput.writeInt(slotPoints[i]);
                i--;
            }
            
            dataOutput.writeByte(volumeLevel);
            dataOutput.writeByte(MainCanvas.level);
            dataOutput.writeByte(Shot.pauseLevel);
            dataOutput.writeByte(Shot.backLevel);
            dataOutput.writeByte(Shot.nuclearBombLevel);
            dataOutput.writeByte(Shot.rocketLevel);
            dataOutput.writeByte(Shot.earthquakeLevel);
            dataOutput.writeByte(MainCanvas.money);
            dataOutput.writeBoolean(MainCanvas.soundOn);
            // The level is written a second time; loadOptions reads both copies at the matching
            // positions.
            dataOutput.writeByte(MainCanvas.level);
            dataOutput.writeByte(MainCanvas.lives);
            dataOutput.writeByte(lastSelection);
            dataOutput.writeBoolean(MainCanvas.showBalls);
            dataOutput.writeBoolean(MainCanvas.musicOn);
            dataOutput.writeBoolean(MainCanvas.extraOn);
            
            for (i = 0; i < 5; i++) {
                writeString(dataOutput, highScoreNames[i]);
                dataOutput.writeInt(highScoreValues[i]);
            }
            
            byte[] recordBytes = byteOutput.toByteArray();
            dataOutput.close();
            
            // Record IDs start at 1, so the first addRecord in an empty store creates record 1,
            // which later saves overwrite through setRecord.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            } else {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }
}
