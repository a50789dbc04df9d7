package unnamed;

import IW.Ikari_Warriors;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game view: menus, settings, high score tables and their persistence.
 */
public final class GameView extends BaseCanvas implements Runnable {
    private Ikari_Warriors game;
    private long timestamp = 0L;
    private int frameCount2 = 0;
    private String version = "1.0.0";
    private int fontHeight = 12;
    private int gridRows = 8;
    private int textMargin = 10;
    private String[] menuTexts;
    private String[] helpLines;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight = 112;
    private int viewTop;
    private Graphics screenGraphics;
    private AssetLoader buffer;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private Image[] images;
    private int frameCounter;
    private int frameDelay;
    public int state;
    private int previousState;
    private int nextState = 0;
    private int stage;
    private int subStage;
    private int stageTimer;
    private int pauseTimer = 0;
    private boolean frameDrawn;
    private boolean needsRedraw;
    private boolean needsRepaint;
    private int lastKeyCode;
    private short[] tileMap;
    private int cursorX = 0;
    private int cursorY = 0;
    private int hold = 0;
    private int homeY = 0;
    private int phase = 0;
    private int insertRank;
    private short savedMode;
    private short savedDifficulty;
    private short savedSound;
    private short savedOption;
    private RecordStore recordStore = null;
    private byte[] saveBuffer;
    private int bestScore;
    /**
     * Layout: 0 difficulty, 1 sound, 2 option, 3 selected table; each table then takes 59 shorts
     * from index 4 (table 0 at 4..62, table 1 at 63..121), 122 in all.
     */
    private short[] settings;
    private short[] gameState;
    private short[] loadedState;
    private short[] playerStats;
    private boolean codeUnlocked = false;
    private short[] menuCursor;
    private int menu;
    private int previousPage;
    private int confirmYesMenu;
    private int confirmNoMenu;
    private int confirmSourceMenu;
    private int confirmItem;
    private int dialogX;
    private int dialogY;
    private int messageNextMenu;
    private int messageText;
    private int keyboardCol;
    private int keyboardRow;
    private int nameLength = 0;
    private int keyboardPage;
    private boolean dirtyLetters;
    private boolean hitFlag;
    private boolean dirtyPlayerIcon;
    private boolean dirtyAmmo;
    private boolean dirtyGrenade;
    private char[] playerName;
    private char[] nameBuffer;
    private int cursorX2;
    private int pageCount;
    private int page;
    private SoundPlayer[] sounds;
    private byte[] frameTimes;
    private String[] strings = TextTable.load();
    private final byte[] directionOffsets = {36, 8, 0, 0, -12, -24, 0, 0, -36, 8};
    /**
     * Rank 0 is the highest entry, so these must stay in descending order for findRank to keep the
     * table sorted.
     */
    private short[] defaultScores = {300, 280, 270, 260, 250, 240, 230, 220};
    public boolean ready = false;

    /** Finds the rank the score would take in the current table. */
    private boolean findRank(int score) {
        // Strict comparison, so a tie ranks below the older entry; a score that does not beat rank
        // 7 gets no place.
        for (int rank = 0; rank < 8; rank++) {
            if (score > getScore(settings[3], rank)) {
                insertRank = rank;
                return true;
            }
        }
        return false;
    }

    /** Shifts lower entries down and stores the score at the found rank. */
    private void insertScore(int score) {
        // Walking up from rank 6 moves each entry before it is overwritten; the old rank 7 entry
        // falls off. The name at insertRank is left as it was until name entry stores the new one.
        if (insertRank < 7) {
            for (int rank = 6; rank >= insertRank; rank--) {
                setScore(settings[3], rank + 1, getScore(settings[3], rank));
                setName(settings[3], rank + 1, getName(settings[3], rank));
            }
        }
        setScore(settings[3], insertRank, score);
    }

    private void initSettings() {
        settings[3] = 1;
        settings[0] = 0;
        try {
            String appProperty;
            // Without this property sound defaults to on here.
            if ((appProperty = game.getAppProperty("Default-SFX-Mode")) != null) {
                if (appProperty.equals("on")) {
                    settings[1] = 1;
                } else {
                    settings[1] = 0;
                }
            } else {
                settings[1] = 1;
            }
        } catch (Exception e) {}
        try {
            String appProperty;
            // Only the exact value "ON" turns it on.
            if ((appProperty = game.getAppProperty("JumpCheat")) != null && appProperty.equals("ON")) {
                ready = true;
            }
        } catch (NullPointerException e) {}
        System.out.println(new StringBuffer().append("HighScoreCheat is ").append(ready ? "enabled" : "disabled").toString());
        // Must run before resetHighScores, which copies defaultScores into the tables.
        if (ready) {
            defaultScores[0] = 20;
            defaultScores[1] = 18;
            defaultScores[2] = 17;
            defaultScores[3] = 16;
            defaultScores[4] = 14;
            defaultScores[5] = 12;
            defaultScores[6] = 10;
            defaultScores[7] = 5;
        }
        settings[2] = 1;
        // Both buffers must exist before resetHighScores, which writes into them.
        playerName = new char[6];
        nameBuffer = new char[6];
        resetHighScores(0);
        resetHighScores(1);
    }

    private void resetHighScores(int table) {
        // Clears current slot and slot count and seeds the top score with the best default.
        settings[4 + 59 * table] = 0;
        settings[5 + 59 * table] = 0;
        settings[6 + 59 * table] = defaultScores[0];
        for (int i = 0; i < 6; i++) {
            playerName[i] = ' ';
            // texts[3] must hold at least 6 characters; it becomes the name of every default
            // entry.
            nameBuffer[i] = strings[3].charAt(i);
        }
        for (int rank = 0; rank < 8; rank++) {
            setScore(table, rank, defaultScores[rank]);
            // setName copies the characters at once, so every rank can share nameBuffer.
            setName(table, rank, nameBuffer);
        }
    }

    private void initDefaultState() {
        loadedState[0] = 2;
        loadedState[1] = 99;
        loadedState[2] = 0;
        loadedState[3] = 99;
        loadedState[4] = 0;
        loadedState[5] = 0;
        loadedState[6] = 162;
        loadedState[7] = 0;
        // Index 8 is what loadCurrentSlot copies into bestScore and what game over compares and
        // ranks.
        loadedState[8] = 0;
        for (int i = 0; i < 5; i++) {
            loadedState[9 + i] = 0;
        }
        dirtyLetters = true;
        hitFlag = true;
        dirtyPlayerIcon = true;
        dirtyAmmo = true;
        dirtyGrenade = true;
    }

    private void resetGameState() {
        initDefaultState();
        // A game state is 14 shorts, the same size as one saved slot.
        for (int i = 0; i < 14; i++) {
            gameState[i] = loadedState[i];
        }
    }

    private void nextDifficulty() {
        // Difficulty wraps within 0..1.
        settings[0]++;
        if (settings[0] >= 2) {
            settings[0] = 0;
        }
    }

    private void previousDifficulty() {
        settings[0]--;
        if (settings[0] < 0) {
            settings[0] = 1;
        }
    }

    private void toggleMode() {
        if (settings[3] == 0) {
            settings[3] = 1;
            return;
        }
        settings[3] = 0;
    }

    /**
     * Snapshot taken on entering settings menus 7 and 8 so that Back can undo changes there.
     */
    private void backupSettings() {
        savedMode = settings[3];
        savedDifficulty = settings[0];
        savedSound = settings[1];
        savedOption = settings[2];
    }

    private void restoreSettings() {
        settings[3] = savedMode;
        settings[0] = savedDifficulty;
        settings[1] = savedSound;
        settings[2] = savedOption;
    }

    // Each table occupies 59 shorts of the settings array, starting at index 4.
    private void setCurrentSlot(int table, int slot) {
        settings[4 + table * 59] = (short) slot;
    }

    private short getCurrentSlot(int table) {
        return settings[4 + table * 59];
    }

    private void setSlotCount(int table, int count) {
        settings[5 + table * 59] = (short) count;
    }

    private short getSlotCount(int table) {
        return settings[5 + table * 59];
    }

    private void setHealth(int table, int score) {
        settings[6 + table * 59] = (short) score;
    }

    private short getHealth(int table) {
        return settings[6 + table * 59];
    }

    private void setScore(int table, int rank, int score) {
        // Ranks 0..7 use indices 7..14 of the table.
        settings[7 + rank + table * 59] = (short) score;
    }

    private short getScore(int table, int rank) {
        return settings[7 + rank + table * 59];
    }

    private void setName(int table, int rank, char[] name) {
        for (int i = 0; i < 6; i++) {
            // Rank r uses 6 shorts from 15 + 6r; rank 7 of table 0 ends at index 62, the last of
            // that table.
            settings[59 * table + 15 + 6 * rank + i] = (short) name[i];
        }
    }

    /**
     * Returns the shared nameBuffer, which the next call overwrites; copy it before keeping it.
     */
    private char[] getName(int table, int rank) {
        for (int i = 0; i < 6; i++) {
            nameBuffer[i] = (char) settings[59 * table + 15 + 6 * rank + i];
        }
        return nameBuffer;
    }

    private void loadRecord() {
        try {
            // A short read only sets storageError 2; the settings are still unpacked from whatever
            // the buffer holds.
            if (recordStore.getRecord(1, saveBuffer, 0) != saveBuffer.length) {
                frameCount2 = 2;
            }
            // Only the 122 settings shorts are unpacked; slot data stays in saveBuffer and is read
            // on demand.
            unpackSettings();
            return;
        } catch (RecordStoreException e) {
            frameCount2 = 1;
            return;
        }
    }

    private void saveRecord() {
        try {
            // Demo mode never writes the record.
            if (!codeUnlocked) {
                packSettings();
                // 524 bytes = (122 settings shorts + 2 tables x 70 slot shorts) x 2 bytes.
                recordStore.setRecord(1, saveBuffer, 0, 524);
            }
            return;
        } catch (RecordStoreException e) {
            frameCount2 = 1;
            return;
        }
    }

    private void createRecord() {
        String appProperty;
        // Here a missing property means sound off.
        if ((appProperty = game.getAppProperty("Default-SFX-Mode")) != null && appProperty.equals("on")) {
            settings[1] = 1;
        } else {
            settings[1] = 0;
        }
        try {
            packSettings();
            // addRecord appends a new record, while loadRecord and saveRecord address record id 1.
            recordStore.addRecord(saveBuffer, 0, 524);
            return;
        } catch (RecordStoreException e) {
            frameCount2 = 1;
            return;
        }
    }

    private void unpackSettings() {
        readShorts(saveBuffer, 0, settings, 122);
    }

    private void packSettings() {
        writeShorts(saveBuffer, 0, settings, 122);
    }

    private void backupGameState() {
        for (int i = 0; i < 14; i++) {
            playerStats[i] = gameState[i];
        }
    }

    private void restoreGameState() {
        for (int i = 0; i < 14; i++) {
            gameState[i] = playerStats[i];
        }
    }

    // Saved games follow the settings: 5 slots of 14 shorts per table.
    private void loadSlot(int slot) {
        // Byte offset example: table 1, slot 2 gives (122 + 70 + 28) x 2 = 440.
        readShorts(saveBuffer, (122 + 70 * settings[3] + 14 * slot) * 2, gameState, 14);
    }

    private void saveCurrentSlot() {
        // Writes the backed-up copy and also overwrites gameState with it.
        restoreGameState();
        writeShorts(saveBuffer, (122 + 70 * settings[3] + 14 * getCurrentSlot(settings[3])) * 2, gameState, 14);
    }

    private void clearSlots(int table) {
        // Also resets loadedState. Only saveBuffer changes; a later saveRecord must persist it.
        resetGameState();
        for (int slot = 0; slot < 5; slot++) {
            writeShorts(saveBuffer, (122 + 70 * table + 14 * slot) * 2, gameState, 14);
        }
    }

    private void loadCurrentSlot() {
        readShorts(saveBuffer, (122 + 70 * settings[3] + 14 * getCurrentSlot(settings[3])) * 2, loadedState, 14);
        // bestScore follows the loaded slot; game over saves the slot only when the new score
        // beats it.
        bestScore = loadedState[8];
    }

    /** Writes shorts as little-endian byte pairs. */
    private void writeShorts(byte[] bytes, int offset, short[] values, int count) {
        for (int i = 0; i < count; i++) {
            // Example: 300 = 0x012C is stored as 0x2C then 0x01.
            bytes[offset++] = (byte) (values[i] & 0xff);
            bytes[offset++] = (byte) (values[i] >> 8 & 0xff);
        }
    }

    /** Reads shorts from little-endian byte pairs. */
    private void readShorts(byte[] bytes, int offset, short[] values, int count) {
        for (int i = 0; i < count; i++) {
            // Masks undo sign extension; without them a byte such as 0xC8 would fill the high bits
            // with ones.
            values[i] = (short) ((short) bytes[offset++] & 0xff);
            values[i] |= (short) ((short) (bytes[offset++] << 8) & 0xff00);
        }
    }

    private void toggleSound() {
        if (settings[1] == 0) {
            settings[1] = 1;
            return;
        }
        settings[1] = 0;
    }

    private void loadSounds() {
        sounds = new SoundPlayer[2];
        try {
            // A NullPointerException here leaves the remaining entries null.
            sounds[0] = new SoundPlayer(readResource("/beep0.ott"), 1);
            sounds[1] = new SoundPlayer(readResource("/beep1.ott"), 1);
            return;
        } catch (NullPointerException e) {
            System.out.println(e);
            return;
        }
    }

    private void playSound(int index) {
        // Sound plays only while settings[1] is 1.
        if (settings[1] == 1) {
            sounds[index].restart(1);
        }
    }

    private void handleMenuKey(int key) {
        // Menus 0..10 are cursor lists. Keys: -1 or '2' up, -2 or '8' down, -3 or '4' left, -4 or
        // '6' right, -5, -6 or '5' select, -7 back.
        if (menu < 11) {
            if (key != -1 && key != 50) {
                if (key != -2 && key != 56) {
                    short item = menuCursor[menu];
                    if (isSelectKey(key)) {
                        if (menu == 0) {
                            if (item == 0) {
                                nextState = 7;
                                state = 2;
                            } else if (item == 1) {
                                loadCurrentSlot();
                                menu = 11;
                            } else if (item == 2) {
                                insertRank = 0;
                                menu = 15;
                            } else if (item == 3) {
                                menu = 1;
                                menuCursor[menu] = 0;
                            } else if (item == 5) {
                                menu = 10;
                                menuCursor[menu] = 0;
                            } else if (item == 4) {
                                // Credits start near the bottom: a 208 pixel screen gives creditsY
                                // = 190.
                                cursorX2 = 5 + (screenHeight - 10 - 13);
                                menu = 23;
                            } else if (item == 6) {
                                showConfirm(0, 0, item, 55, 255);
                            }
                        } else if (menu == 1) {
                            if (item == 0) {
                                backupSettings();
                                menu = 8;
                                menuCursor[menu] = 0;
                            } else if (item == 1) {
                                menu = 4;
                                menuCursor[menu] = 0;
                                // Demo mode uses menu 5 in place of 4.
                                if (codeUnlocked) {
                                    menu = 5;
                                    menuCursor[menu] = 0;
                                }
                            }
                        } else if (menu == 2) {
                            if (item == 1) {
                                nextState = 7;
                                state = 2;
                            } else if (item == 0) {
                                // Continuing moves to the next slot before loading.
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                nextState = 7;
                                state = 2;
                            } else if (item == 2) {
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                menu = 0;
                            }
                        } else if (menu == 3) {
                            if (item == 2) {
                                nextState = 7;
                                state = 2;
                            } else if (item == 0) {
                                // The record is written with current slot + 1, so a later start
                                // resumes at the next slot, while in memory the slot goes back to
                                // its old value.
                                saveCurrentSlot();
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                saveRecord();
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) - 1);
                                menu = 17;
                                messageNextMenu = 2;
                                menuCursor[messageNextMenu] = 0;
                                messageText = 44;
                            } else if (item == 1) {
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                nextState = 7;
                                state = 2;
                            } else if (item == 3) {
                                menu = 0;
                            }
                        } else if (menu == 4) {
                            if (item == 0) {
                                showConfirm(4, 4, item, 60, 62);
                            } else if (item == 1) {
                                showConfirm(4, 4, item, 61, 62);
                            }
                        } else if (menu == 5) {
                            if (item == 0) {
                                showConfirm(5, 5, item, 60, 62);
                            } else if (item == 1) {
                                showConfirm(5, 5, item, 61, 62);
                            } else if (item == 2) {
                                resetProgress();
                                menu = 4;
                                menuCursor[menu] = 0;
                            }
                        } else if (menu == 6) {
                            if (item == 0) {
                                showConfirm(0, 6, item, 55, 255);
                            } else if (item == 1) {
                                backupSettings();
                                menu = 7;
                                menuCursor[menu] = 0;
                            }
                        } else if (menu == 7) {
                            saveRecord();
                            menu = 17;
                            messageNextMenu = 6;
                            messageText = 44;
                        } else if (menu == 8) {
                            saveRecord();
                            menu = 17;
                            messageNextMenu = 1;
                            messageText = 44;
                        } else if (menu == 9) {
                            if (item == 0) {
                                menu = confirmYesMenu;
                                // confirmItem picks the table to clear: item 0 is table 0, item 1
                                // is table 1.
                                if (confirmSourceMenu == 4 && confirmItem == 0 || confirmSourceMenu == 5 && confirmItem == 0) {
                                    resetHighScores(0);
                                    clearSlots(0);
                                    saveRecord();
                                    menu = 17;
                                    messageNextMenu = confirmYesMenu;
                                    messageText = 45;
                                } else if (confirmSourceMenu == 4 && confirmItem == 1 || confirmSourceMenu == 5 && confirmItem == 1) {
                                    resetHighScores(1);
                                    clearSlots(1);
                                    saveRecord();
                                    menu = 17;
                                    messageNextMenu = confirmYesMenu;
                                    messageText = 45;
                                } else if (confirmSourceMenu == 0) {
                                    // Only the quit confirmation is opened from menu 0.
                                    game.quit();
                                }
                            } else if (item == 1) {
                                menu = confirmNoMenu;
                            }
                        } else if (menu == 10) {
                            page = 0;
                            if (item == 0) {
                                // The array caps the kept lines at 80.
                                String[] lines = new String[80];
                                int count = splitText(strings[99], lines, 80);
                                helpLines = new String[count];
                                for (int i = 0; i < count; i++) {
                                    helpLines[i] = lines[i];
                                }
                                // With 8 lines per page, 10 lines give 2 pages and 0 lines give 1
                                // page.
                                pageCount = (helpLines.length + gridRows) / gridRows;
                                menu = 20;
                            } else if (item == 1) {
                                String[] lines = new String[80];
                                int count = splitText(strings[104], lines, 80);
                                helpLines = new String[count];
                                for (int i = 0; i < count; i++) {
                                    helpLines[i] = lines[i];
                                }
                                pageCount = (helpLines.length + gridRows) / gridRows;
                                menu = 21;
                            } else if (item == 2) {
                                String[] lines = new String[100];
                                int count = splitText(strings[107], lines, 100);
                                helpLines = new String[count];
                                for (int i = 0; i < count; i++) {
                                    helpLines[i] = lines[i];
                                }
                                pageCount = (helpLines.length + gridRows) / gridRows;
                                menu = 22;
                            }
                        }
                    } else if (key == -7) {
                        playSound(0);
                        if (menu != 1 && menu != 10) {
                            if (menu != 4 && menu != 5) {
                                if (menu == 6) {
                                    // continueFlag is 1 only while continueCount is still 0.
                                    if (phase == 0) {
                                        cursorY = 1;
                                    } else {
                                        cursorY = 0;
                                    }
                                    cursorX = 0;
                                    hold = 0;
                                    homeY = 0;
                                    state = 3;
                                    frameDrawn = false;
                                    needsRedraw = true;
                                } else if (menu == 7) {
                                    // Back discards changes made since backupSettings.
                                    restoreSettings();
                                    menu = 6;
                                } else if (menu == 8) {
                                    restoreSettings();
                                    menu = 1;
                                } else if (menu == 9) {
                                    menu = confirmNoMenu;
                                }
                            } else {
                                menu = 1;
                            }
                        } else {
                            menu = 0;
                        }
                    } else if (key == -4 || key == -3 || key == 52 || key == 54) {
                        if (menu == 8) {
                            if (item == 1) {
                                playSound(0);
                                // Left steps difficulty down, right steps it up.
                                if (key != -4 && key != 54) {
                                    previousDifficulty();
                                } else {
                                    nextDifficulty();
                                }
                            } else if (item == 2) {
                                playSound(0);
                                toggleMode();
                            } else if (item == 0) {
                                playSound(0);
                                toggleSound();
                            }
                        } else if (menu == 7) {
                            if (item == 1) {
                                playSound(0);
                                if (key != -4 && key != 54) {
                                    previousDifficulty();
                                } else {
                                    nextDifficulty();
                                }
                            } else if (item == 0) {
                                playSound(0);
                                toggleSound();
                            }
                        }
                    }
                } else {
                    // Move the cursor down, wrapping to the first item.
                    playSound(0);
                    int next;
                    // menuData holds 5 bytes per menu with the item count at byte 3; with 7 items,
                    // cursor 6 wraps to 0.
                    if ((next = menuCursor[menu] + 1) > (frameTimes[menu * 5 + 3] & 0xff) - 1) {
                        next = 0;
                    }
                    menuCursor[menu] = (short) next;
                }
            } else {
                // Move the cursor up, wrapping to the last item.
                playSound(0);
                int next;
                if ((next = menuCursor[menu] - 1) < 0) {
                    next = (frameTimes[menu * 5 + 3] & 0xff) - 1;
                }
                menuCursor[menu] = (short) next;
            }
            return;
        }
        if (menu == 11) {
            if (key == -7 || isSelectKey(key)) {
                playSound(0);
                menu = 0;
                menuCursor[menu] = 0;
                return;
            }
            if (key != -4 && key != 54) {
                // The current slot stays within 0..slot count; left stops at 0, right at the
                // count.
                if ((key == -3 || key == 52) && getCurrentSlot(settings[3]) > 0) {
                    playSound(0);
                    setCurrentSlot(settings[3], getCurrentSlot(settings[3]) - 1);
                    loadCurrentSlot();
                    return;
                }
            } else if (getCurrentSlot(settings[3]) < getSlotCount(settings[3])) {
                playSound(0);
                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                loadCurrentSlot();
                return;
            }
        } else if (menu == 12) {
            if (isSelectKey(key)) {
                // On the first unused slot the count grows before saving, so the new slot is
                // included in the stored record.
                if (getCurrentSlot(settings[3]) == getSlotCount(settings[3])) {
                    setSlotCount(settings[3], getSlotCount(settings[3]) + 1);
                    saveCurrentSlot();
                    setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                    saveRecord();
                    setCurrentSlot(settings[3], getCurrentSlot(settings[3]) - 1);
                    menu = 2;
                    menuCursor[menu] = 0;
                    return;
                }
                // Overwriting an existing slot goes through menu 3, except in demo mode.
                if (!codeUnlocked) {
                    menu = 3;
                    menuCursor[menu] = 0;
                    return;
                }
                menu = 2;
                menuCursor[menu] = 0;
                return;
            }
        } else if (menu != 13 && menu != 14) {
            if (menu != 15 && menu != 23) {
                if (menu == 19) {
                    if (isSelectKey(key)) {
                        menu = 0;
                        return;
                    }
                } else if (menu == 16) {
                    if (key == -7) {
                        playSound(0);
                        menu = previousPage;
                        // Returning to menu 4 lands on menu 5.
                        if (menu == 4) {
                            menu = 5;
                            return;
                        }
                    }
                } else if (menu == 17) {
                    if (isSelectKey(key)) {
                        menu = messageNextMenu;
                        return;
                    }
                } else if (menu == 18) {
                    if (!isSelectKey(key)) {
                        if (key == -7) {
                            playSound(0);
                            // Positions past nameLength are stored as spaces.
                            for (int i = 0; i < 6; i++) {
                                playerName[i] = nameBuffer[i];
                                if (i >= nameLength) {
                                    playerName[i] = ' ';
                                }
                            }
                            setName(settings[3], insertRank, playerName);
                            saveRecord();
                            menu = 19;
                            return;
                        }
                        moveKeyboardCursor(key);
                        return;
                    }
                    // Keyboard cell (6, 4) deletes, (7, 4) switches the character page.
                    if (keyboardCol == 6 && keyboardRow == 4) {
                        if (nameLength > 0) {
                            nameLength--;
                            nameBuffer[nameLength] = '_';
                            return;
                        }
                    } else {
                        if (!(keyboardCol == 7 && keyboardRow == 4)) {
                            if (nameLength < 6) {
                                // texts[97] and texts[98] each need 40 characters, one per cell at
                                // row x 8 + col (row 2, col 3 is index 19). Names stop at 6
                                // characters.
                                nameBuffer[nameLength++] = strings[97 + keyboardPage].charAt(keyboardRow * 8 + keyboardCol);
                            }
                            return;
                        }
                        keyboardPage++;
                        // Character page toggles between 0 and 1.
                        if (keyboardPage > 1) {
                            keyboardPage = 0;
                            return;
                        }
                    }
                } else if (menu != 20 && menu != 21 && menu != 22) {
                    if (menu == 24) {
                        if (isSelectKey(key)) {
                            menu = 14;
                            return;
                        }
                    } else if (menu == 25 && isSelectKey(key)) {
                        game.quit();
                    }
                } else {
                    if (key == -7) {
                        playSound(0);
                        menu = 10;
                        return;
                    }
                    if (key != -4 && key != 54) {
                        if ((key == -3 || key == 52) && page > 0) {
                            playSound(0);
                            page--;
                            return;
                        }
                    } else if (page < pageCount - 1) {
                        playSound(0);
                        page++;
                        return;
                    }
                }
            } else if (key == -7) {
                playSound(0);
                menu = 0;
                return;
            }
        } else if (isSelectKey(key)) {
            // Demo mode skips both saving and ranking.
            if (codeUnlocked) {
                menu = 0;
                return;
            }
            menu = 0;
            // A score above the slot's best saves the slot before ranking.
            if (playerStats[8] > bestScore) {
                saveCurrentSlot();
                saveRecord();
            }
            // Name entry opens only when the score places; insertScore has already stored it under
            // the old name at that rank.
            if (findRank(playerStats[8])) {
                insertScore(playerStats[8]);
                initNameEntry();
                menu = 18;
                return;
            }
        }
    }

    private boolean isSelectKey(int key) {
        if (key != -6 && key != -5 && key != 53) {
            return false;
        }
        return true;
    }

    private void handleMenuRepeat(int key) {
        // Only name entry acts on repeated keys.
        if (menu == 18) {
            moveKeyboardCursor(key);
        }
    }

    private void initNameEntry() {
        // The cursor starts on the page-switch cell. nameLength is kept, so the earlier name
        // reappears for editing.
        keyboardCol = 7;
        keyboardRow = 4;
        keyboardPage = 0;
        for (int i = 0; i < 6; i++) {
            nameBuffer[i] = playerName[i];
            if (i >= nameLength) {
                nameBuffer[i] = '_';
            }
        }
    }

    /** Moves the name entry cursor on the 8 x 5 keyboard grid, wrapping at the edges. */
    private void moveKeyboardCursor(int key) {
        if (key != -4 && key != 54) {
            if (key != -3 && key != 52) {
                if (key != -1 && key != 50) {
                    if (key == -2 || key == 56) {
                        keyboardRow++;
                        if (keyboardRow > 4) {
                            keyboardRow = 0;
                        }
                    }
                } else {
                    keyboardRow--;
                    if (keyboardRow < 0) {
                        keyboardRow = 4;
                        return;
                    }
                }
            } else {
                keyboardCol--;
                if (keyboardCol < 0) {
                    keyboardCol = 7;
                    return;
                }
            }
        } else {
            keyboardCol++;
            if (keyboardCol > 7) {
                keyboardCol = 0;
                return;
            }
        }
    }

    private void showConfirm(int yesMenu, int noMenu, int item, int dialogX, int dialogY) {
        // Source menu and item tell the yes branch of menu 9 what to act on.
        confirmSourceMenu = menu;
        confirmItem = (short) item;
        confirmYesMenu = (short) yesMenu;
        confirmNoMenu = (short) noMenu;
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        menu = 9;
        menuCursor[menu] = 0;
    }
}
