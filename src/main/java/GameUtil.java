/*
 * Static support layer for a MIDP game, covering screen and soft-key status bar layout, key-code
 * translation and key-state queries over FrameTimer's bitmask fields, slot-based saves in one RMS
 * record store, a language string table, sound playback, and a packed data file read from
 * resources. All state is static and shared: the save methods open and close the record store
 * around each call, and a header record in the store maps slot numbers to record ids. Sound calls
 * pass through BoxALMidlet feature flags that pick MMAPI players, tones or alert sounds. The data
 * reader needs initData to set the resource prefix before seekData, readBuffered or readBlock are
 * used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member that does work is static; the instance methods here have empty bodies, and the
 * constructor only records the first object and sets the screen size.
 */
public class GameUtil {
    /**
     * Set only by the first GameUtil constructed; later constructions leave it and the screen size
     * untouched.
     */
    public static GameUtil instance = null;
    static int screenHeight = 0;
    static int screenWidth = 0;
    static int statusY = 0;
    static int statusWidth = 0;
    static int frameCounter = 0;
    static long startTime = 0L;
    /**
     * Played by playSound for even sound indexes when featureSixtyFive is set; alertSoundB serves
     * odd indexes.
     */
    static AlertType alertSoundA = AlertType.INFO;
    static AlertType alertSoundB = AlertType.INFO;
    static int lastSoundA = -1;
    static int lastSoundB = -1;
    static int tickCounter = 0;
    static byte[] saveHeader = null;
    static boolean headerDirty = false;
    static RecordStore recordStore = null;
    static int recordCount = 0;
    // Marks that the header record has not been located yet
    static int headerRecordId = 0x6FFFFFFF;
    static int statusBackColor = 0xC0C0C0;
    static int statusTextColor = 0xFF;
    static BitmapFont fontRenderer = null;
    /**
     * Recomputed by updateLayout as one sixteenth of the screen height, never below 8 pixels.
     */
    static int statusBarHeight = 12;
    static String leftSoftText = null;
    static String rightSoftText = null;
    static SpriteSheet statusSprite = null;
    static boolean spriteFixed = false;
    /**
     * When non-null it needs at least 9 entries, since mapKey reads indexes 1 to 8.
     */
    static int[] softKeyCodesA = null;
    /**
     * Non-null key maps need at least 12 entries: the first length-2 entries map to digit keys and
     * entries 10 and 11 map to star and pound.
     */
    static int[] keyMapA = null;
    static int[] keyMapB = null;
    static boolean[] flags;
    static byte[] languageBytes;
    static byte languageIndex = 0;
    protected static DataInputStream languageStream;
    static int sampleCounter;
    /**
     * Index of the player last started with looping set, or -1 when none is tracked.
     */
    static int loopingSoundIndex = -1;
    private static String dataPrefix;
    /**
     * Number of 8192-byte resource pieces passed so far; chunkOffset counts bytes already read
     * from the current piece.
     */
    private static int chunkIndex;
    private static int chunkOffset;
    /**
     * Suffix letter of the resource currently open; pieces are named dataPrefix followed by 'A',
     * 'B' and so on.
     */
    private static char chunkLetter = 'A';
    private static InputStream dataStream;
    private static byte[] chunkBuffer;
    /**
     * In streaming mode, the data-file offset of the first byte held in chunkBuffer, so
     * dataPosition minus bufferEnd is the read point inside the 256-byte window.
     */
    private static int bufferEnd = -1;
    private static boolean dataInitialized;
    /**
     * Whole data file in memory mode (featureOneFifteen or dataEmbedded); dataPosition is the
     * shared read cursor for both modes.
     */
    public static byte[] dataBuffer;
    public static int dataPosition;
    public static boolean dataEmbedded;
    private static byte[] shortBuffer = new byte[2];
    private static byte[] byteBuffer = new byte[1];
    static boolean dataLoadDisabled;
    private static boolean dataReady;
    /**
     * Stays -1 until readDataBuffer or initData reads the 3-byte length from the file header.
     */
    public static int dataLength = -1;
    public static int indexCount = -1;
    public static int indexFlagsValue = -1;
    /**
     * Filled by initData: per-entry 3-byte offsets and one signed type byte each, indexed alike.
     */
    public static int[] indexOffsets;
    public static byte[] indexSizes;

    /**
     * With featureTwentyOne the size comes from fixed BoxALMidlet values; otherwise it comes from
     * the FrameTimer displayable unless featureTwentyThree is set, in which case the existing
     * static values stay.
     */
    public GameUtil() {
        if (instance == null) {
            instance = this;
            Displayable displayRef = getDisplayable();
            if (BoxALMidlet.featureTwentyOne) {
                screenWidth = BoxALMidlet.featureTwentyOneA;
                screenHeight = BoxALMidlet.featureTwentyOneB;
            } else if (!BoxALMidlet.featureTwentyThree) {
                screenHeight = displayRef.getHeight();
                screenWidth = displayRef.getWidth();
            }
            updateLayout();
        }
    }

    /**
     * Example: a 320-pixel screen gives 320 >> 4 = 20; a 96-pixel screen gives 6, raised to 8.
     * Call it after any screen size change, because statusY depends on the new bar height.
     */
    static void updateLayout() {
        statusBarHeight = screenHeight >> 4;
        if (statusBarHeight < 8) {
            statusBarHeight = 8;
        }
        updateStatusPosition();
    }

    void setActive(boolean activeFlag) {
    }

    void onKey(int keyCode) {
    }

    void onKeyReleased(int keyCode) {
    }

    void onShow() {
    }

    void onHide() {
    }

    /**
     * Calls FrameTimer.createInstance on every call before returning the shared instance, which
     * also serves getGameAction.
     */
    static FrameTimer getDisplayable() {
        FrameTimer.createInstance();
        return FrameTimer.instance;
    }

    void onUpdate() {
    }

    void paint(Graphics g) {
    }

    /**
     * A fixed 33 ms per frame, roughly 30 frames per second.
     */
    static int getFrameDelay() {
        return 33;
    }

    void pause() {
    }

    void resume() {
    }

    /**
     * With featureOneOhThree the URL is only stored in FrameTimer.pendingUrl and true is returned.
     * Otherwise the platformRequest result is returned. On success, either path clears
     * FrameTimer.running; an exception returns false and leaves running as it was.
     */
    static boolean openUrl(String url) {
        boolean result;
        if (BoxALMidlet.featureOneOhThree) {
            FrameTimer.pendingUrl = url;
            result = true;
            FrameTimer.running = false;
        } else {
            try {
                result = BoxALMidlet.instance.platformRequest(url);
            } catch (Exception e) {
                return false;
            }
            FrameTimer.running = false;
        }
        return result;
    }

    static void exitApp() {
        BoxALMidlet.instance.notifyDestroyed();
    }

    static void vibrate(int duration) {
        // Vibration is skipped entirely when featureOneOhTwo is set.
        if (!BoxALMidlet.featureOneOhTwo) {
            Display d = FrameTimer.getDisplay();
            d.vibrate(duration);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Header layout: six marker bytes, a little-endian 2-byte slot count, then four little-endian
     * bytes per slot holding a record id. Slot 2 reads bytes 16 to 19. Returns 0 when there is no
     * header and -1 when slotIndex is past the count; an empty slot reads as -1 because
     * allocateSlots fills it with 0xFF bytes.
     */
    static int getSlotValue(int slotIndex) {
        int id = 0;
        if (saveHeader == null) {
            readSaveHeader();
        }
        if (saveHeader == null) {
            return 0;
        }
        if (slotIndex >= getSlotCount()) {
            return -1;
        }
        // Slot record ids are stored little-endian after the 8-byte header
        int pos = slotIndex << 2;
        pos += 8;
        for (int i = 0; i < 4; i++) {
            // unsignedByte stops sign extension, so bytes FF FF FF FF combine to 0xFFFFFFFF, which
            // is -1.
            id |= unsignedByte(saveHeader[pos + i]) << (i << 3);
        }
        return id;
    }

    /**
     * Changes only the in-memory header and sets headerDirty; nothing reaches the store until
     * storeHeader runs, which saveData does when headerDirty is set.
     */
    static boolean setSlotValue(int slotIndex, int id) {
        if (saveHeader == null) {
            readSaveHeader();
        }
        if (saveHeader == null) {
            return false;
        }
        if (slotIndex >= getSlotCount()) {
            return false;
        }
        int pos = slotIndex << 2;
        pos += 8;
        for (int i = 0; i < 4; i++) {
            saveHeader[pos + i] = toByte((id >> (i << 3)) & 0xFF);
        }
        headerDirty = true;
        return true;
    }

    /**
     * Reads bytes 6 and 7 little-endian, so 0x03, 0x00 gives 3 slots. Loading the header opens the
     * record store and leaves it open.
     */
    static int getSlotCount() {
        if (saveHeader == null) {
            readSaveHeader();
        }
        if (saveHeader == null) {
            return 0;
        }
        return unsignedByte(saveHeader[6]) + (unsignedByte(saveHeader[7]) << 8);
    }

    /**
     * Returns at once when enough slots exist. Otherwise it builds a new header in which every
     * slot entry starts as -1 and writes it over the known header record, or adds a new record
     * when none was found.
     */
    static boolean allocateSlots(int count) {
        if (getSlotCount() >= count) {
            return true;
        }
        openRecordStore();
        if (recordStore == null) {
            return false;
        }
        // Eight header bytes plus four per slot: 5 slots need 28 bytes.
        saveHeader = new byte[8 + (count << 2)];
        // Header magic bytes identifying the slot table record
        saveHeader[0] = 0x48;
        saveHeader[1] = 0x6f;
        saveHeader[2] = 0x61;
        saveHeader[3] = 0x6c;
        saveHeader[4] = 0x48;
        saveHeader[5] = 0x64;
        saveHeader[6] = toByte(count & 0xFF);
        saveHeader[7] = toByte((count >> 8) & 0xFF);
        // 0xFF bytes make each slot read back through getSlotValue as id -1, meaning empty.
        for (int i = 8; i < saveHeader.length; i++) {
            saveHeader[i] = -1;
        }
        storeHeader();
        closeRecordStore();
        return true;
    }

    /**
     * Empty slot with data adds a record and stores its id; empty slot with null data changes
     * nothing; a used slot with null data deletes the record and marks the slot -1; otherwise the
     * record is overwritten. Returns true only when no store call threw.
     */
    static boolean saveData(int slot, byte[] data) {
        int bytesWritten = 0;
        openRecordStore();
        if (slot >= getSlotCount()) {
            return false;
        }
        if (recordStore == null) {
            return false;
        }
        int id = getSlotValue(slot);
        try {
            if (id == -1) {
                if (data != null) {
                    id = recordStore.addRecord(data, 0, data.length);
                    setSlotValue(slot, id);
                }
            } else if (data == null) {
                recordStore.deleteRecord(id);
                setSlotValue(slot, -1);
            } else {
                recordStore.setRecord(id, data, 0, data.length);
            }
            // The header is rewritten only when setSlotValue changed a slot id, which happens on
            // add and delete but not on overwrite.
            if (headerDirty) {
                storeHeader();
            }
            bytesWritten = 1;
        } catch (Exception e) {
        }
        closeRecordStore();
        return bytesWritten != 0;
    }

    /**
     * Returns null for an empty slot, an out-of-range slot, a missing store or a failed read.
     */
    static byte[] loadData(int slot) {
        byte[] data = null;
        openRecordStore();
        if (slot >= getSlotCount()) {
            return null;
        }
        if (recordStore == null) {
            return null;
        }
        int id = getSlotValue(slot);
        if (id != -1) {
            try {
                data = recordStore.getRecord(id);
            } catch (Exception e) {
            }
        }
        closeRecordStore();
        return data;
    }

    /**
     * Nulling the field makes the next openRecordStore reopen the store; if closing throws, the
     * field keeps its old value.
     */
    static void closeRecordStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * The true argument creates the store when it does not exist. recordCount is a snapshot taken
     * at open time, which readSaveHeader uses to skip the search on an empty store.
     */
    static void openRecordStore() {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("Solitaire365save", true);
                if (recordStore != null) {
                    recordCount = recordStore.getNumRecords();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Clears saveHeader first, so any failure leaves it null. The first successful call scans the
     * records for the marker and caches the record id in headerRecordId, so later calls fetch that
     * record directly. Returns false when the store is empty or holds no marker record.
     */
    static boolean readSaveHeader() {
        openRecordStore();
        saveHeader = null;
        try {
            if (recordStore == null) {
                return false;
            }
            if (recordCount <= 0) {
                return false;
            }
            if (headerRecordId == 0x6FFFFFFF) {
                // Search all records for the one starting with the header magic
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    byte[] data = recordStore.getRecord(recordId);
                    // Compares the same six marker bytes that allocateSlots writes at the start of
                    // a new header.
                    if (data.length > 4 && data[0] == 0x48 && data[1] == 0x6f && data[2] == 0x61 && data[3] == 0x6c && data[4] == 0x48 && data[5] == 0x64) {
                        headerRecordId = recordId;
                        saveHeader = data;
                    }
                    if (saveHeader != null) {
                        break;
                    }
                }
                // The enumeration is released before the result is decided.
                enumeration.destroy();
                if (saveHeader == null) {
                    return false;
                }
            } else {
                saveHeader = recordStore.getRecord(headerRecordId);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first store adds a record and keeps its id in headerRecordId; later stores overwrite
     * that record. A null saveHeader throws inside the try, so the method returns false.
     */
    static boolean storeHeader() {
        openRecordStore();
        try {
            if (recordStore == null) {
                return false;
            }
            if (headerRecordId == 0x6FFFFFFF) {
                headerRecordId = recordStore.addRecord(saveHeader, 0, saveHeader.length);
            } else {
                recordStore.setRecord(headerRecordId, saveHeader, 0, saveHeader.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * statusY is the top of the status bar, or the screen bottom when neither soft-key label is
     * set. Call it after changing the labels or the screen size.
     */
    static void updateStatusPosition() {
        if (leftSoftText == null && rightSoftText == null) {
            statusY = screenHeight;
        } else {
            statusY = screenHeight - statusBarHeight;
        }
        statusWidth = screenWidth;
    }

    /**
     * Draws nothing when both labels are null. The clip set here is not restored, so a caller that
     * draws afterwards must set its own clip.
     */
    static void paintStatus(Graphics g) {
        String leftText = leftSoftText;
        String rightText = rightSoftText;
        if (leftText == null && rightText == null) {
            return;
        }
        g.setClip(0, screenHeight - statusBarHeight, screenWidth, statusBarHeight);
        if (statusSprite != null) {
            int step = 0;
            int xPos = 0;
            int width = statusSprite.getDisplayWidth();
            if (!spriteFixed) {
                while ((xPos -= width) > 0) {
                }
            }
            do {
                // Anchor 33 is Graphics.HCENTER | BOTTOM, placing the sprite's bottom centre at
                // the middle of the screen's bottom edge. With spriteFixed set the loop body runs
                // once.
                statusSprite.draw(g, screenWidth >> 1, screenHeight, 33);
            } while ((xPos += width) < screenWidth && !spriteFixed);
        } else {
            g.setColor(statusBackColor);
            g.fillRect(0, screenHeight - statusBarHeight, screenWidth, statusBarHeight);
        }
        // Side margin is one thirty-second of the width: on a 240-pixel screen the left label
        // starts at 7 and the right label ends at 233.
        int leftX = screenWidth >> 5;
        int rightX = screenWidth - leftX;
        if (fontRenderer == null) {
            g.setColor(statusTextColor);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (leftText != null) {
                // The baseline offset is statusBarHeight / 16, which is 0 for bars under 16
                // pixels, so text then sits on the screen's bottom edge.
                g.drawString(leftText, leftX, screenHeight - (statusBarHeight >> 4), Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightText != null) {
                g.drawString(rightText, rightX, screenHeight - (statusBarHeight >> 4), Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            if (leftText != null) {
                // The bitmap font is drawn at the vertical middle of the bar; a 20-pixel bar puts
                // both labels at screenHeight - 10.
                fontRenderer.drawText(g, leftText, leftX, screenHeight - (statusBarHeight >> 1), 6);
            }
            if (rightText != null) {
                fontRenderer.drawText(g, rightText, rightX, screenHeight - (statusBarHeight >> 1), 10);
            }
        }
    }

    /**
     * With no soft-key table, codes pass through unchanged. Soft-key entries at indexes 1, 6, 2,
     * 5, 8, 3 and 4 become -1 to -7 in that order. Then keyMapA and keyMapB are searched, keyMapA
     * first, so it wins when both hold a code: position i becomes KEY_NUM0 + i, and keyMapA[7]
     * matching gives KEY_NUM7. Codes matched nowhere are returned unchanged.
     */
    static int mapKey(int keyCode) {
        if (softKeyCodesA == null) {
            return keyCode;
        }
        if (keyCode == softKeyCodesA[1]) {
            return -1;
        }
        if (keyCode == softKeyCodesA[6]) {
            return -2;
        }
        if (keyCode == softKeyCodesA[2]) {
            return -3;
        }
        if (keyCode == softKeyCodesA[5]) {
            return -4;
        }
        if (keyCode == softKeyCodesA[8]) {
            return -5;
        }
        if (keyCode == softKeyCodesA[3]) {
            return -6;
        }
        if (keyCode == softKeyCodesA[4]) {
            return -7;
        }
        if (keyMapA != null) {
            for (int i = 0; i < keyMapA.length - 2; i++) {
                if (keyMapA[i] == keyCode) {
                    return Canvas.KEY_NUM0 + i;
                }
            }
            if (keyMapA[10] == keyCode) {
                return Canvas.KEY_STAR;
            }
            if (keyMapA[11] == keyCode) {
                return Canvas.KEY_POUND;
            }
        }
        if (keyMapB != null) {
            for (int i = 0; i < keyMapB.length - 2; i++) {
                if (keyMapB[i] == keyCode) {
                    return Canvas.KEY_NUM0 + i;
                }
            }
            if (keyMapB[10] == keyCode) {
                return Canvas.KEY_STAR;
            }
            if (keyMapB[11] == keyCode) {
                return Canvas.KEY_POUND;
            }
        }
        return keyCode;
    }

    /**
     * Codes -6 and -7 are checked before keyMode, so they give 3 and 4 in every mode. Unless
     * FrameTimer.keyMode is 4567, a fixed table maps codes -1 to -5 and digits 2, 4, 5, 6 and 8 to
     * directions and fire, star to 11, pound to 12, and anything else to 0. With keyMode 4567 the
     * canvas's own mapping decides.
     */
    static final int getGameAction(int keyCode) {
        if (keyCode == -6) {
            return 3;
        }
        if (keyCode == -7) {
            return 4;
        }
        if (FrameTimer.keyMode != 4567) {
            switch (keyCode) {
                case -4:
                case Canvas.KEY_NUM6:
                    return Canvas.RIGHT;
                case -3:
                case Canvas.KEY_NUM4:
                    return Canvas.LEFT;
                case -2:
                case Canvas.KEY_NUM8:
                    return Canvas.DOWN;
                case -1:
                case Canvas.KEY_NUM2:
                    return Canvas.UP;
                case Canvas.KEY_STAR:
                    return 11;
                case Canvas.KEY_POUND:
                    return 12;
                case -5:
                case Canvas.KEY_NUM5:
                    return Canvas.FIRE;
            }
            return 0;
        }
        return getDisplayable().getGameAction(keyCode);
    }

    /**
     * Each key-state accessor returns a FrameTimer bitmask in which bit i stands for key index i.
     */
    static int getKeysDown() {
        return FrameTimer.pressedKeys;
    }

    static int getKeysHeld() {
        return FrameTimer.heldKeys | FrameTimer.repeatKeys;
    }

    static int getKeysLatched() {
        return FrameTimer.latchedKeys;
    }

    static int getKeysReleased() {
        return FrameTimer.releasedKeys;
    }

    static void setKeysReleased(int value) {
        FrameTimer.releasedKeys = value;
    }

    /**
     * Bit 31 would make the masked value negative and test false, so key indexes 0 to 30 are the
     * ones reported. With featureOneEleven, a hit clears every latched key, not only this one.
     */
    static boolean consumeKeyPressed(int keyIndex) {
        if (BoxALMidlet.featureOneEleven) {
            boolean pressed = (1 << keyIndex & getKeysDown()) > 0;
            if (pressed) {
                clearLatchedKeys();
            }
            return pressed;
        }
        return (1 << keyIndex & getKeysDown()) > 0;
    }

    /**
     * With featureOneEleven it reads the latch and clears this key's bit whether or not it was
     * set, so each latch reports true once. Otherwise it reports the held or repeat bit without
     * clearing anything.
     */
    static boolean consumeKeyHeld(int keyIndex) {
        if (BoxALMidlet.featureOneEleven) {
            boolean held = (1 << keyIndex & getKeysLatched()) > 0;
            clearKeyLatch(keyIndex);
            return held;
        }
        return (1 << keyIndex & getKeysHeld()) > 0;
    }

    static boolean isKeyLatched(int keyIndex) {
        return (1 << keyIndex & getKeysLatched()) > 0;
    }

    static void clearKeyLatch(int keyIndex) {
        // MAX_VALUE minus the bit gives a mask without that bit or bit 31: for key 3 it is
        // 0x7FFFFFF7, so a set bit 31 is cleared as well.
        FrameTimer.latchedKeys &= Integer.MAX_VALUE - (1 << keyIndex);
    }

    static void clearLatchedKeys() {
        FrameTimer.latchedKeys = 0;
    }

    public static String getWord(int index) {
        return lookupWord(index);
    }

    /**
     * One entry, and loadLanguage sets languageIndex to 0, so the resource name always ends in
     * ".en-GB"; wordTable has one column to match.
     */
    public static final String[] languageCodes = new String[]{"en-GB"};

    /**
     * Reads a resource named fileName plus "." plus the language code, laid out as a 4-byte
     * big-endian length followed by that many bytes, all kept in languageBytes. languageMask is
     * not read. Read failures are swallowed.
     */
    public static void loadLanguage(String fileName, int languageMask) {
        try {
            languageIndex = 0;
            InputStream stream = openResource(fileName + "." + languageCodes[languageIndex]);
            DataInputStream dis = new DataInputStream(stream);
            int length = dis.readInt();
            languageBytes = new byte[length];
            int offset = 0;
            while ((offset += dis.read(languageBytes, offset, length - offset)) < length) {
            }
            dis.close();
        } catch (Throwable t) {
        }
        // Wrapping the in-memory bytes lets lookupWord call reset, which returns a
        // ByteArrayInputStream to offset 0 because no mark has been set.
        languageStream = new DataInputStream(new ByteArrayInputStream(languageBytes));
        runGc();
    }

    static final String[][] wordTable = new String[][]{{"ENGLISH"}, {"Select"}, {"Exit"}};

    /**
     * Indexes 0 to 2 come from wordTable. For larger indexes, k = index - 3 selects a 4-byte
     * big-endian offset at byte 4k. After that read the stream sits at 4k + 4, so the offset
     * counts from there; two more bytes are skipped before readUTF, which reads a 2-byte length
     * and modified UTF-8. Index 5 reads the offset at bytes 8 to 11. Any failure returns null.
     */
    public static String lookupWord(int index) {
        try {
            int pairIndex;
            int value;
            // The first words are built in, the rest come from the language file
            if (index <= 2) {
                value = 0;
                pairIndex = index - value;
                return wordTable[pairIndex][languageIndex];
            }
            index -= 3;
            languageStream.reset();
            languageStream.skip(index << 2);
            int offset = languageStream.readInt();
            languageStream.skip(offset);
            languageStream.skip(2);
            String result = languageStream.readUTF();
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns an empty string instead of null when the JAD or manifest has no such attribute.
     */
    static String getAppProperty2(String key) {
        String prop = ((MIDlet) BoxALMidlet.instance).getAppProperty(key);
        if (prop == null) {
            return "";
        }
        return prop;
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static boolean soundEnabled = false;
    /**
     * Players sit at the same indexes as soundFileNames; a null entry means that sound is not
     * loaded.
     */
    static Player[] players = null;
    /**
     * The non-looping sound started last, or -1; stopSoundIndex resets it to -1 whichever index it
     * stops.
     */
    public static int currentSoundIndex = -1;
    static String[] soundFileNames = null;

    /**
     * Without featureEighty, each named sound gets a player up front, and all are stopped before
     * returning. With featureEighty the array stays empty, and playSoundInternal creates players
     * on demand while stopSoundIndex closes them.
     */
    static void loadSounds(String[] soundFiles) {
        soundFileNames = soundFiles;
        players = new Player[soundFileNames.length];
        if (!BoxALMidlet.featureEighty) {
            for (int i = 0; i < soundFiles.length; i++) {
                if (soundFiles[i] != null) {
                    System.out.println((new StringBuffer()).append("LoadSound ").append(i).toString());
                    loadSound(i);
                }
            }
            stopAllSounds();
        }
    }

    /**
     * Type 1 gives the MIDI MIME type, type 9 an empty string, and any other type null;
     * loadSoundData assigns 1 to ".mid" names and 9 to ".ott" names.
     */
    private static String mimeType(int type) {
        switch (type) {
            case 1:
                return "audio/midi";
            case 9:
                return "";
        }
        return null;
    }

    static void loadSound(int index) {
        loadSoundData(index, null, 0);
    }

    /**
     * With null data, the player is built from the resource "/" plus the file name, and names with
     * other extensions return without touching the slot. With data, the bytes and the given type
     * are used. Any exception leaves players[index] as it was.
     */
    static void loadSoundData(int index, byte[] data, int type) {
        try {
            if (data == null) {
                String soundFile = "/" + soundFileNames[index];
                int fileType = -1;
                if (soundFile.endsWith(".mid")) {
                    fileType = 1;
                }
                if (soundFile.endsWith(".ott")) {
                    fileType = 9;
                }
                if (fileType == -1) {
                    return;
                }
                String mime = mimeType(fileType);
                InputStream stream = BoxALMidlet.class.getResourceAsStream(soundFile);
                players[index] = Manager.createPlayer(stream, mime);
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(bais, mimeType(type));
            }
            if (BoxALMidlet.featureSeventyEight) {
                // Realizing ahead of playback happens only with featureSeventyEight; otherwise the
                // player is realized later, when it is prefetched or started.
                players[index].realize();
            }
        } catch (Exception exc) {
            return;
        }
    }

    /**
     * All sounds stop whether sound is being turned on or off.
     */
    static void setSoundEnabled(boolean enabled) {
        stopAllSounds();
        soundEnabled = enabled;
    }

    /**
     * Looping requests need featureSixtyOne and one-shot requests need featureSixtyThree. The
     * backend is then the first of tone (featureSixtyEight), alert (featureSixtyFive), a new
     * thread (featureSeventyThree), or a direct call. Tone and alert backends drop looping
     * requests and use only the index's parity: index 3 is odd, so it plays note 50 for 120 ms at
     * volume 70.
     */
    static void playSound(int soundIndex, int loopCount, boolean looping) {
        if (!soundEnabled) {
            return;
        }
        if (!BoxALMidlet.featureSixtyOne && looping) {
            return;
        }
        if (!BoxALMidlet.featureSixtyThree && !looping) {
            return;
        }
        if (BoxALMidlet.featureSixtyEight) {
            if (looping) {
                return;
            }
            if (soundIndex % 2 == 0) {
                playTone(40, 200, 80);
            } else {
                playTone(50, 120, 70);
            }
        } else if (BoxALMidlet.featureSixtyFive) {
            if (looping) {
                return;
            }
            if (soundIndex % 2 == 0) {
                alertSoundA.playSound(Display.getDisplay(BoxALMidlet.instance));
            } else {
                alertSoundB.playSound(Display.getDisplay(BoxALMidlet.instance));
            }
        } else if (BoxALMidlet.featureSeventyThree) {
            // Start playback on a separate thread
            CallTask task = new CallTask();
            task.firstArg = soundIndex;
            task.secondArg = loopCount;
            task.flagArg = looping;
            new Thread(task).start();
        } else {
            playSoundInternal(soundIndex, loopCount, looping);
        }
    }

    /**
     * With featureEighty the player is rebuilt for every call when featureEightyOne is set, and
     * otherwise only when the index differs from currentSoundIndex; featureEightyTwo stops the
     * previous sound first. A loop count of -1 means play indefinitely in MMAPI, and
     * featureEightyThree replaces it with 500 loops.
     */
    static void playSoundInternal(int soundIndex, int loopCount, boolean looping) {
        if (!soundEnabled || soundIndex == -1) {
            return;
        }
        try {
            if (BoxALMidlet.featureEighty) {
                if (BoxALMidlet.featureEightyOne) {
                    if (BoxALMidlet.featureEightyTwo && currentSoundIndex >= 0) {
                        stopSoundIndex(currentSoundIndex);
                    }
                    loadSound(soundIndex);
                } else if (currentSoundIndex != soundIndex) {
                    if (BoxALMidlet.featureEightyTwo && currentSoundIndex >= 0) {
                        stopSoundIndex(currentSoundIndex);
                    }
                    loadSound(soundIndex);
                }
            }
            // Volume is set before the null check, so when setVolume is active a missing player
            // raises an exception that setVolume catches and prints.
            setVolume(soundIndex, 100);
            if (players[soundIndex] == null) {
                return;
            }
            if (BoxALMidlet.featureSeventySeven) {
                players[soundIndex].prefetch();
            }
            int loops = loopCount;
            if (BoxALMidlet.featureEightyThree && loopCount == -1) {
                loops = 500;
            }
            players[soundIndex].setLoopCount(loops);
            players[soundIndex].start();
            if (!looping) {
                currentSoundIndex = soundIndex;
            }
            if (looping) {
                loopingSoundIndex = soundIndex;
            }
        } catch (Exception exc) {
            return;
        }
    }

    /**
     * With featureSeventyFour the player is muted before stopping; featureSeventyNine also
     * deallocates it; featureEighty closes it and clears the slot, so it must be loaded again
     * before the next play.
     */
    static void stopSoundIndex(int soundIndex) {
        if (players[soundIndex] == null) {
            return;
        }
        try {
            currentSoundIndex = -1;
            if (BoxALMidlet.featureSeventyFour) {
                setVolume(soundIndex, 0);
            }
            players[soundIndex].stop();
            if (BoxALMidlet.featureSeventyNine) {
                players[soundIndex].deallocate();
            }
            if (BoxALMidlet.featureEighty) {
                releasePlayer(soundIndex);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * A closed player cannot be restarted, so the slot is cleared for loadSound to refill.
     */
    static void releasePlayer(int soundIndex) {
        if (players[soundIndex] != null) {
            players[soundIndex].close();
            players[soundIndex] = null;
        }
    }

    /**
     * Does nothing before loadSounds has created the array. The looping sound is stopped first so
     * its index is reset to -1.
     */
    static void stopAllSounds() {
        if (players == null) {
            return;
        }
        stopLoopingSound();
        for (int i = 0; i < players.length; i++) {
            stopSoundIndex(i);
        }
    }

    /**
     * Acts only with featureSeventyFour. The level is capped at BoxALMidlet.seventyFourLevel: a
     * request of 100 with a cap of 60 sets 60. Errors are printed and ignored.
     */
    static void setVolume(int soundIndex, int level) {
        if (BoxALMidlet.featureSeventyFour) {
            try {
                VolumeControl volumeControl = (VolumeControl) players[soundIndex].getControl("javax.microedition.media.control.VolumeControl");
                if (volumeControl != null) {
                    if (level < BoxALMidlet.seventyFourLevel) {
                        volumeControl.setLevel(level);
                    } else {
                        volumeControl.setLevel(BoxALMidlet.seventyFourLevel);
                    }
                }
            } catch (Exception exc) {
                System.out.println(exc.toString());
                return;
            }
        }
    }

    /**
     * Passes looping as true, so the sound is gated by featureSixtyOne and tracked as
     * loopingSoundIndex even though it plays once.
     */
    static void playOnce(int soundIndex) {
        playSound(soundIndex, 1, true);
    }

    /**
     * A loop count of -1 requests endless repetition; the flag argument is not used.
     */
    static void playBackground(int soundIndex, boolean flag) {
        playSound(soundIndex, -1, true);
    }

    static void stopLoopingSound() {
        try {
            if (loopingSoundIndex != -1) {
                stopSoundIndex(loopingSoundIndex);
            }
            loopingSoundIndex = -1;
        } catch (Exception exc) {
            return;
        }
    }

    /**
     * loopingSoundIndex is kept, so resumeSound can start the same player again, and MMAPI resumes
     * from the media time where it stopped.
     */
    public static void pauseSound() {
        if (loopingSoundIndex != -1) {
            try {
                players[loopingSoundIndex].stop();
            } catch (Exception exc) {
            }
        }
    }

    public static void resumeSound() {
        if (loopingSoundIndex != -1) {
            try {
                players[loopingSoundIndex].start();
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Pitch is a MIDI note number for Manager.playTone. It is clamped to at least sixtyEightA and,
     * when sixtyEightB is 0 or more, at most sixtyEightB. Duration is raised to sixtyEightC, and
     * volume is capped by sixtyEightD when that is 0 or more. Pitch 40 with sixtyEightA at 50
     * plays note 50.
     */
    static void playTone(int pitch, int duration, int volume) {
        if (BoxALMidlet.sixtyEightB >= 0 && pitch > BoxALMidlet.sixtyEightB) {
            pitch = BoxALMidlet.sixtyEightB;
        }
        if (pitch < BoxALMidlet.sixtyEightA) {
            pitch = BoxALMidlet.sixtyEightA;
        }
        if (duration < BoxALMidlet.sixtyEightC) {
            duration = BoxALMidlet.sixtyEightC;
        }
        if (BoxALMidlet.sixtyEightD >= 0 && volume > BoxALMidlet.sixtyEightD) {
            volume = BoxALMidlet.sixtyEightD;
        }
        try {
            Manager.playTone(pitch, duration, volume);
        } catch (Exception exc) {
            return;
        }
    }

    /**
     * An absolute seek: readDataBuffer rewinds the cursor to 0 and the offset is then added.
     */
    public static void seekData(int offset) {
        readDataBuffer();
        skipBytes(offset);
    }

    /**
     * In streaming mode, a stream already set up only rewinds the cursor. A fresh setup starts at
     * bufferEnd -256, chunkOffset 8192 and the letter before 'A', so the first readBuffered call
     * crosses a piece boundary and opens piece 'A'. In memory mode the whole file is loaded once;
     * later calls only rewind.
     */
    public static void readDataBuffer() {
        if (!dataEmbedded && dataInitialized) {
            dataPosition = 0;
            return;
        }
        if (!BoxALMidlet.featureOneFifteen && !dataEmbedded && dataInitialized) {
            dataPosition = 0;
            return;
        }
        if (!BoxALMidlet.featureOneFifteen && !dataEmbedded) {
            // Streaming mode: chunks are read on demand by readBuffered
            bufferEnd = -256;
            chunkIndex = -1;
            chunkOffset = 8192;
            chunkLetter = 64;
            dataInitialized = true;
            if (chunkBuffer == null) {
                chunkBuffer = new byte[256];
            }
            try {
                dataStream.read(chunkBuffer);
            } catch (Exception e1) {
            }
        } else if (dataBuffer == null) {
            // Load the whole data file, split into 8 KB resources suffixed A, B, C...
            int headerRead = 0;
            if (chunkBuffer == null) {
                chunkBuffer = new byte[256];
            }
            chunkIndex = 0;
            chunkOffset = 0;
            chunkLetter = 65;
            InputStream stream = openResource(dataPrefix + chunkLetter);
            // A temporary length of 6 makes the loop run once, so the real length can be read from
            // the first window.
            dataLength = 6;
            try {
                for (int position = 0; position < dataLength; position += 256) {
                    // Each piece holds 8192 bytes, which is 32 windows of 256, before the next
                    // letter is opened.
                    if (chunkOffset == 8192) {
                        ++chunkIndex;
                        chunkOffset = 0;
                        chunkLetter = (char) (chunkLetter + 1);
                        stream.close();
                        stream = openResource(dataPrefix + chunkLetter);
                    }
                    stream.read(chunkBuffer);
                    if (headerRead == 0) {
                        // The 3-byte little-endian length counts the header too, since the first
                        // window is copied to offset 0. Bytes 00 30 01 give 0x013000 = 77824
                        // bytes, which needs 304 windows across pieces 'A' to 'J'.
                        dataLength = unsignedByte(chunkBuffer[0]) + (unsignedByte(chunkBuffer[1]) << 8) + (unsignedByte(chunkBuffer[2]) << 16);
                        headerRead = 1;
                        dataBuffer = new byte[dataLength];
                    }
                    int copyLength = Math.min(256, dataLength - position);
                    System.arraycopy(chunkBuffer, 0, dataBuffer, position, copyLength);
                    chunkOffset += 256;
                }
                stream.close();
                dataPosition = 0;
            } catch (Exception ex) {
            }
        }
        dataPosition = 0;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static int readUShort() {
        readBuffered(shortBuffer);
        return shortBuffer[0] & 255 | (shortBuffer[1] & 255) << 8;
    }

    /**
     * Consumes one byte per element and widens it to 0..255; it does not read 2-byte values.
     */
    public static short[] readShorts(short[] target) {
        if (target != null) {
            byte[] buffer = new byte[target.length];
            readBuffered(buffer);
            for (int i = 0; i < target.length; ++i) {
                target[i] = toShort(buffer[i] & 255);
            }
        }
        return target;
    }

    public static byte[] readBytes(byte[] target) {
        if (target != null) {
            readBuffered(target);
        }
        return target;
    }

    public static short[] readShortArray(int length) {
        short[] shorts = new short[length];
        return readShorts(shorts);
    }

    public static int readUByte() {
        readBuffered(byteBuffer);
        return byteBuffer[0] & 255;
    }

    /**
     * Streaming mode keeps a 256-byte window: available is the cursor's offset inside it, and
     * values of 256 or more mean further windows must be read first. Memory mode copies straight
     * from dataBuffer and leaves target unchanged once the cursor reaches dataLength.
     */
    public static void readBuffered(byte[] target) {
        if (!(dataEmbedded || BoxALMidlet.featureOneFifteen)) {
            int offset = 0;
            int length = target.length;
            int available = dataPosition - bufferEnd;
            // Seeking backwards requires reopening the data from the start
            if (available < 0) {
                int savePos = dataPosition;
                closeDataStream();
                readDataBuffer();
                dataPosition = savePos;
                available = dataPosition - bufferEnd;
            }
            int readAmount;
            do {
                if (available >= 256) {
                    int nextPos;
                    // nextPos is where the cursor falls within the current piece. Example:
                    // bufferEnd 7936, chunkOffset 8192, dataPosition 8500 gives available 564 and
                    // nextPos 8500, so one crossing opens piece 'B' with bufferEnd 7936. Two reads
                    // then leave bufferEnd 8448 and available 52, which is offset 8500.
                    if ((nextPos = available + chunkOffset - 256) >= 8192) {
                        int adjustedEnd = bufferEnd - chunkOffset + 256;
                        do {
                            nextPos -= 8192;
                            adjustedEnd += 8192;
                            ++chunkIndex;
                            chunkLetter = (char) (chunkLetter + 1);
                        } while (nextPos >= 8192);
                        // Setting bufferEnd one window back means the next read moves it to the
                        // first offset of the newly opened piece.
                        bufferEnd = adjustedEnd - 256;
                        available = dataPosition - bufferEnd;
                        chunkOffset = 0;
                        try {
                            if (dataStream != null) {
                                dataStream.close();
                            }
                        } catch (Exception ex) {
                        }
                        String resourceName = dataPrefix + chunkLetter;
                        dataStream = openResource(resourceName);
                    }
                    do {
                        try {
                            dataStream.read(chunkBuffer);
                            bufferEnd += 256;
                            chunkOffset += 256;
                            available -= 256;
                        } catch (Exception ex) {
                        }
                    } while (available >= 256);
                }
                // Copies whichever is smaller, the rest of the window or the rest of the request:
                // available 52 with 300 bytes wanted copies 204, then the loop reads the next
                // window.
                readAmount = Math.min(length, 256 - available);
                System.arraycopy(chunkBuffer, available, target, offset, readAmount);
                available += readAmount;
                offset += readAmount;
                dataPosition += readAmount;
            } while ((length -= readAmount) > 0);
            return;
        }
        if (dataPosition >= dataLength) {
            return;
        }
        System.arraycopy(dataBuffer, dataPosition, target, 0, target.length);
        dataPosition += target.length;
    }

    /**
     * Only moves the cursor; in streaming mode the skipped windows are read or reopened on the
     * next readBuffered call.
     */
    public static void skipBytes(int amount) {
        dataPosition += amount;
    }

    /**
     * Streaming resources are released unless dataLoadDisabled is set; dataBuffer itself is not
     * touched.
     */
    public static void ensureDataLoaded() {
        if (!dataLoadDisabled) {
            closeDataStream();
        }
    }

    /**
     * Clearing dataInitialized makes the next readDataBuffer set up streaming again, and
     * chunkBuffer is reallocated then.
     */
    public static void closeDataStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
        }
        dataStream = null;
        chunkBuffer = null;
        dataInitialized = false;
        runGc();
    }

    static int unsignedShort(short value) {
        return value & 0xFFFF;
    }

    static short toShort(int value) {
        return (short) value;
    }

    /**
     * Gives 0..255 for any byte, so -1 becomes 255.
     */
    static short unsignedByte(byte value) {
        return (short) (value & 0xFF);
    }

    static byte toByte(int value) {
        return (byte) value;
    }

    /**
     * Class.getResourceAsStream resolves names without a leading slash relative to BoxALMidlet's
     * package.
     */
    static InputStream openResource(String name) {
        return BoxALMidlet.class.getResourceAsStream(name);
    }

    static final void runGc() {
        System.gc();
    }

    /**
     * Runs once. Reads a 6-byte header (3-byte length, 2-byte entry count, one flags byte), then 4
     * bytes per entry: a 3-byte offset and a signed type byte. Entry bytes 10 02 00 FD give offset
     * 528 and type -3. Streaming resources are closed at the end.
     */
    static void initData(String prefix) {
        if (dataReady) {
            return;
        }
        dataReady = true;
        dataPrefix = prefix;
        readDataBuffer();
        short[] header = readShortArray(6);
        dataLength = header[0] + (header[1] << 8) + (header[2] << 16);
        indexCount = header[3] + (header[4] << 8);
        indexFlagsValue = header[5];
        indexOffsets = new int[indexCount];
        indexSizes = new byte[indexCount];
        for (int i = 0; i < indexCount; ++i) {
            short[] indexRec = new short[4];
            readShorts(indexRec);
            // readShorts yields 0..255 per element, so the shifts build the offset without sign
            // problems.
            indexOffsets[i] = indexRec[0] + (indexRec[1] << 8) + (indexRec[2] << 16);
            indexSizes[i] = toByte(indexRec[3]);
        }
        dataReady = true;
        ensureDataLoaded();
    }

    /**
     * Type bytes from -4 to -1 are returned as they are; any other value gives 1, and 0 is
     * returned when no index is loaded.
     */
    static int getIndexFlag(int index) {
        if (indexSizes == null) {
            return 0;
        }
        if (indexSizes[index] < 0 && indexSizes[index] >= -4) {
            return indexSizes[index];
        }
        return 1;
    }

    static int seekPosition;
    static int blockLength;

    /**
     * Only types -3 and -4 produce data. The block's 4-byte header is read and its last three
     * bytes give a little-endian length; seekPosition then points at the block's first data byte.
     * Memory mode returns the whole dataBuffer, so callers find the block at seekPosition.
     * Streaming mode returns a new array holding only the block, with seekPosition set to 0.
     */
    static byte[] readBlock(int index) {
        switch (getIndexFlag(index)) {
            case -4:
            case -3:
                seekPosition = indexOffsets[index];
                seekData(seekPosition);
                short[] blockHeader = readShortArray(4);
                seekPosition += 4;
                // The length bytes come back as 0..255 each, so xx 00 04 00 gives 1024.
                blockLength = blockHeader[1] + (blockHeader[2] << 8) + (blockHeader[3] << 16);
                if (BoxALMidlet.featureOneFifteen || dataEmbedded) {
                    ensureDataLoaded();
                    return dataBuffer;
                }
                byte[] buffer = readBytes(new byte[blockLength]);
                seekPosition = 0;
                ensureDataLoaded();
                return buffer;
            case -2:
            case -1:
            default:
                return null;
        }
    }

    static {
        // Requests the small plain system font during class initialisation; the returned Font is
        // not kept.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static final AlertType[] alertTypes = new AlertType[]{AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM, AlertType.CONFIRMATION};
}
