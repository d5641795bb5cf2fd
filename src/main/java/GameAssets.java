/*
 * Holds the game's shared static state and services: a fixed-size save buffer kept in a
 * RecordStore, a string table loaded from resources, soft key commands, a 235-slot image cache,
 * frame size tables, fades, simple shape drawing, vibration and a background sound queue.
 * initialize must run first, because it sizes and loads the save buffer, builds the commands from
 * the label table and loads the frame info that getFrameWidth and getFrameHeight read. Images are
 * made in one of two ways: a packed sprite is turned into a PNG in memory, using a table-driven
 * CRC-32, or the palette chunk of a stored PNG is patched for the current level kind. playSound
 * hands a sound index to a polling thread, and that thread starts and stops the players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Shared resources, save data and sound, with empty screen hooks for subclasses
public class GameAssets {

    // Shared font for text rendering
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Line height of the shared font, read once when the class loads; viewHeight and
     * GameConfig.labelHeight are derived from it.
     */
    public static int fontHeight = font.getHeight();

    private static Random random = new Random();

    /**
     * Set by initialize; drawFade sizes its bars from screenWidth and screenHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int viewHeight;

    public static GameView view;
    public static int sceneIndex;
    public static int nextScene;

    /**
     * Fixed 1491-byte save buffer allocated by initialize. Offsets used here: sound plays only
     * while byte 5 is zero, vibration only while byte 6 is zero, and bytes 10 to 25 hold the
     * player name as written by writeString.
     */
    public static byte[] recordData; // persistent save data

    public static int sceneTicks;
    public static int heldKey;
    public static int pressedKey;

    public static Command backCommand;
    public static Command exitCommand;
    public static Command selectCommand;
    public static Command okCommand;
    public static Command menuCommand;
    public static Command nextCommand;
    public static Command fireCommand;
    public static Command buyCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command skipCommand;
    public static Command shopSkipCommand;
    // Current soft key commands
    public static Command[] softKeyCommands;

    /**
     * First of four parallel arrays indexed by cache slot; all four are allocated on the first
     * getImage call and dropped by clearImageCache.
     */
    private static Image[] imageCache;
    /**
     * -1 for an image that is the same for every level, otherwise the PlayScreen.levelKind its
     * palette was patched for.
     */
    private static int[] imageCacheFlags;
    /**
     * Image id held by each slot; the id can outlast the image when the slot is evicted, so a
     * match also needs a non-null image.
     */
    private static int[] imageCacheIds;
    /**
     * Number of getImage calls since the slot was last used, capped at 65000; the largest value is
     * evicted first.
     */
    private static int[] imageCacheAges;

    /**
     * Current string table; loadStrings and splitStrings each replace it whole, so getString
     * indexes refer to whichever table was loaded last.
     */
    public static String[] strings;
    /**
     * 0 before any fade, 1 to 6 while a fade runs, -1 once stepFade reports it finished; drawFade
     * draws only for positive values.
     */
    public static int fadeCounter;

    /**
     * Rows of two signed values: either an image id and -1, or a frame set number and a row within
     * that set.
     */
    private static int[][] frameInfo;
    /**
     * Frame set tables indexed by set number, grown and filled on demand by loadFrameSet; each row
     * has four unsigned values, with column 2 read as width and column 3 as height.
     */
    private static int[][][] frameTables;
    /**
     * Chunk type value that loadImageWithPalette searches for, compared with the big-endian int at
     * each chunk's type field.
     */
    public static int paletteChunkType;
    /**
     * Time of the last accepted playSound request, used for its 100 ms throttle.
     */
    static long lastSoundTime;
    /**
     * One player per sound index, created by loadSounds; an entry stays null if its resource fails
     * to load.
     */
    private static Player[] players;
    /**
     * One entry per player, so sound indexes run from 0 to 5.
     */
    public static byte[] soundPriorities;
    /**
     * The player the sound thread last started, or null after stopSound.
     */
    public static Player currentPlayer;
    /**
     * Index of the sound now playing, -1 for none; 0 is the looping sound, which the end-of-media
     * listener never clears.
     */
    private static int currentSoundIndex;

    /**
     * Shared by all players; it clears the playing index only when the event comes from the
     * current player.
     */
    public static PlayerListener playerEndListener;

    /**
     * Null until the first accepted playSound call creates and starts the thread that serves
     * requests.
     */
    public static Runnable soundThread;
    /**
     * Index waiting for the sound thread, -1 for none; it is written and taken under the
     * GameAssets class lock.
     */
    public static int pendingSound;
    /**
     * Time of the last playSoundUnlessPlaying(0) call; the looping sound stops once this is more
     * than 300 ms old.
     */
    public static long loopRequestTime;

    /**
     * Fixed byte sequences that encodePng writes verbatim: the file signature and the chunk type
     * tags, each tag also fed to the CRC.
     */
    final static byte[] PNG_SIGNATURE;
    static final byte[] IHDR_TYPE;
    final static byte[] PLTE_TYPE;
    final static byte[] IDAT_TYPE;
    final static byte[] IEND_TYPE;
    final static byte[] TRNS_TYPE;
    /**
     * Running CRC register shared by the crc methods; encodePng resets it by calling crcFinish
     * before its first chunk.
     */
    static int crcValue;
    static final int[] CRC_TABLE;

    static {
        paletteChunkType = 1347179589;
        soundPriorities = new byte[] { 10, 9, 9, 0, 1, 2 };
        pendingSound = -1;
        loopRequestTime = 0;
        PNG_SIGNATURE = new byte[] { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };
        IHDR_TYPE = new byte[] { 0x49, 0x48, 0x44, 0x52 };
        PLTE_TYPE = new byte[] { 0x50, 0x4c, 0x54, 0x45 };
        IDAT_TYPE = new byte[] { 0x49, 0x44, 0x41, 0x54 };
        IEND_TYPE = new byte[] { 0x49, 0x45, 0x4e, 0x44 };
        TRNS_TYPE = new byte[] { 0x74, 0x52, 0x4e, 0x53 };
        crcValue = -1;
        CRC_TABLE = new int[256];
        // Builds the CRC-32 lookup table used for PNG chunks
        final int[] exponents = {
            0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26
        };
        // Each listed exponent e sets bit 31 - e, giving the polynomial in the bit-reversed order
        // that the right-shifting loop below needs.
        int polynomial = 0;
        for (int i = 0; i < 14; ++i) {
            polynomial |= 1 << 31 - exponents[i];
        }
        // Each entry is byte k run through eight shift-and-xor steps, so crcUpdateByte can process
        // a whole byte with one lookup.
        for (int k = 0; k < 256; ++k) {
            int crc = k;
            for (int bit = 0; bit < 8; ++bit) {
                // Masking with Integer.MAX_VALUE clears the sign bit that the arithmetic shift
                // copies in, making this a logical shift.
                final int shifted = crc >> 1 & Integer.MAX_VALUE;
                crc = ((crc & 0x1) != 0x0) ? (polynomial ^ shifted) : shifted;
            }
            CRC_TABLE[k] = crc;
        }
    }
    
    // Stores screen dimensions, initialises command objects, and loads saved data
    public static final void initialize(final int width, final int height, final GameView view) {
        GameAssets.screenWidth = width;
        // With a 320-pixel screen and an 18-pixel font, viewHeight below is 160 - 18 - 2 = 140.
        GameAssets.screenHeight = height;
        // The play view's height in level units of two pixels; the HUD strip below it gets twice
        // the larger of the font height and 15, plus 4 pixels.
        GameAssets.viewHeight = GameAssets.screenHeight / 2 - Math.max(fontHeight, 15) -2;
        GameAssets.view = view;
        // The buffer is sized before loadRecord copies the saved record into it; without a store
        // it keeps its allocated contents.
        recordData = new byte[1491];
        loadRecord();
        // The commands must be built before the name check below, because the loadStrings call
        // there replaces this label table.
        loadStrings("command_labels.txt");
        GameAssets.backCommand = new Command(getString(0), Command.SCREEN, 2);
        GameAssets.exitCommand = new Command(getString(1), Command.SCREEN, 2);
        GameAssets.selectCommand = new Command(getString(2), Command.SCREEN, 1);
        GameAssets.okCommand = new Command(getString(3), Command.SCREEN, 1);
        GameAssets.menuCommand = new Command(getString(4), Command.SCREEN, 1);
        GameAssets.nextCommand = new Command(getString(5), Command.SCREEN, 1);
        GameAssets.fireCommand = new Command(getString(6), Command.SCREEN, 1);
        GameAssets.buyCommand = new Command(getString(7), Command.SCREEN, 1);
        GameAssets.yesCommand = new Command(getString(8), Command.SCREEN, 1);
        GameAssets.noCommand = new Command(getString(9), Command.SCREEN, 2);
        GameAssets.skipCommand = new Command(getString(10), Command.SCREEN, 2);
        // Uses the same label index as skipCommand.
        GameAssets.shopSkipCommand = new Command(getString(10), Command.SCREEN, 1);
        // readString gives an empty string when the stored length does not fit the 16-byte region,
        // so a missing or damaged name falls through to the default.
        GameScreen.playerName = readString(10, 16).trim();
        if (GameScreen.playerName.length() == 0 || GameScreen.playerName.length() > 7) {
            // Load default names
            loadStrings("high_scores.txt");
            // The default name is index 4 of the newly loaded table, which then stays the current
            // string table.
            GameScreen.playerName = getString(4);
        }
        // Loaded signed so that the -1 marker in the second column survives; see getFrameWidth.
        frameInfo = loadFrameTable("framesInfo.bin", 2, true);
    }
    
    // Reads a UTF string from a region of the record buffer
    public static final String readString(final int offset, final int length) {
        // readUTF first reads a two-byte big-endian length; the stream is bounded to length bytes,
        // so a stored length above length - 2 ends in an exception and the empty string is
        // returned.
        String s = "";
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(recordData, offset, length));
        try {
            s = stream.readUTF();
            stream.close();
        }
        catch (Exception ex) {}
        return s;
    }
    
    // Writes a UTF string into a region of the record buffer
    public static final void writeString(final String s, final int startIndex) {
        // The encoded form is two length bytes plus the modified UTF-8 bytes, so "ABC" takes 5
        // bytes at startIndex; the copy is not bounded by any region, so callers keep the string
        // within the region they later read back with readString.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(s);
            out.close();
        }
        catch (Exception ex) {}
        final byte[] array = bytes.toByteArray();
        System.arraycopy(array, 0, recordData, startIndex, array.length);
    }
    
    // Registers the two soft key commands, stored in reverse order
    public static final void setSoftKeys(final Command command, final Command otherCommand) {
        // The array is created once and reused, so every reader of softKeyCommands sees the latest
        // pair.
        if (GameAssets.softKeyCommands == null) {
            GameAssets.softKeyCommands = new Command[2];
        }
        GameAssets.softKeyCommands[0] = otherCommand;
        GameAssets.softKeyCommands[1] = command;
    }
    
    /**
     * Retrieves an image from the cache.
     * If the image is not in cache, it loads data and creates the image.
     * It manages memory by evicting the least recently used image when the cache is full.
     *
     * @param id The ID of the image.
     * @return The requested Image object.
     */
    public static final Image getImage(int id) {
        // Ids 115 and 116 share the image of 114, so all three use one cache slot.
        if (id == 115 || id == 116) {
            id = 114;
        }
        // A slot that is used or freshly loaded gets this age.
        int newAge = 0;
        // Free heap in bytes below which eviction continues.
        int minFreeMemory = 50000;
        if (GameAssets.imageCache == null) {
            GameAssets.imageCache = new Image[235];
            GameAssets.imageCacheFlags = new int[235];
            GameAssets.imageCacheIds = new int[235];
            GameAssets.imageCacheAges = new int[235];
        }
        // searching drops to 0 at a matching slot or at the first free slot; a match found later
        // still overrides an earlier free slot, because its branch ignores searching.
        int searching = 1;
        int i = 0;
        int slot = 0;

        // Find image in cache or a free slot
        while (i < 235) {
            if (GameAssets.imageCacheIds[i] == id && GameAssets.imageCache[i] != null) {
                GameAssets.imageCacheAges[i] = newAge; // Reset age if found
                searching = 0;
                slot = i;
            } else if (searching != 0 && GameAssets.imageCache[i] == null) {
                searching = 0;
                slot = i; // Found a free slot
            }
            // This also runs on a slot just reset, so a hit ends this call at age 1.
            if (GameAssets.imageCacheAges[i] < 65000) {
                // Increment age for all images in cache
                ++GameAssets.imageCacheAges[i];
            }
            ++i;
        }

        // Check if the image is already loaded and has the correct level
        if (GameAssets.imageCacheIds[slot] == id && GameAssets.imageCache[slot] != null) {
            // A flag of -1 marks a level-independent image; a palette-patched image is reused only
            // while PlayScreen.levelKind still matches, otherwise its slot is cleared and reloaded
            // in place.
            if (GameAssets.imageCacheFlags[slot] < 0 || GameAssets.imageCacheFlags[slot] == PlayScreen.levelKind) {
                return GameAssets.imageCache[slot];
            }
            // Invalidate if level is different
            GameAssets.imageCache[slot] = null;
        }

        // Attempt to free up memory if needed
        if (searching != 0 || Runtime.getRuntime().freeMemory() < minFreeMemory) {
            System.gc();
            Thread.yield();
            // Evicts the oldest image, and keeps evicting while memory is low and an image was
            // found to evict
            do {
                searching = 0;
                // Find the oldest image in cache
                for (int j = 0; j < 235; ++j) {
                    // The first non-null slot is taken without comparison, and after that only a
                    // strictly older one replaces it, so ties keep the lowest index.
                    if (GameAssets.imageCache[j] != null && (searching == 0 || GameAssets.imageCacheAges[slot] < GameAssets.imageCacheAges[j])) {
                        searching = 1;
                        slot = j;
                    }
                }
                if (searching != 0) {
                    // Evict the oldest image and reuse its slot
                    GameAssets.imageCache[slot] = null;
                    System.gc();
                    Thread.yield();
                }
            } while (searching != 0 && Runtime.getRuntime().freeMemory() < minFreeMemory);
        }

        // Load the image into the cache
        boolean loaded = false;
        // Loops until the slot holds an image; each failed attempt frees the oldest remaining
        // image before retrying.
        while (!loaded) {
            try {
                // Special handling for level-specific images
                if ((id >= 172 && id < 176) || id == 182 || id == 196 || id == 207) {
                    GameAssets.imageCache[slot] = loadImageWithPalette(id);
                    GameAssets.imageCacheFlags[slot] = PlayScreen.levelKind;
                } else {
                    // General case for other images
                    final byte[] png = encodeSprite(Application.loadBlock(id));
                    GameAssets.imageCache[slot] = Image.createImage(png, 0, png.length);
                    GameAssets.imageCacheFlags[slot] = -1;
                }
            }
            catch (Exception ex) {
                loaded = false;
            }
            if (GameAssets.imageCache[slot] != null) {
                loaded = true;
            } else {
                // If loading failed, evict oldest and try again
                int oldest = 0;
                int oldestAge = 0;
                for (int k = 0; k < 235; ++k) {
                    // Only an image with age above 0 is chosen; if none qualifies, slot 0 is
                    // cleared.
                    if (GameAssets.imageCache[k] != null && oldestAge < GameAssets.imageCacheAges[k]) {
                        oldestAge = GameAssets.imageCacheAges[k];
                        oldest = k;
                    }
                }
                GameAssets.imageCache[oldest] = null;
                System.gc();
            }
        }

        // Update cache metadata
        GameAssets.imageCacheIds[slot] = id;
        GameAssets.imageCacheAges[slot] = newAge;

        return GameAssets.imageCache[slot];
    }
    
    // Releases all cached images and triggers garbage collection
    public static final void clearImageCache() {
        if (GameAssets.imageCache != null) {
            for (int i = 0; i < GameAssets.imageCache.length; ++i) {
                GameAssets.imageCache[i] = null;
            }
        }
        // Dropping the arrays makes the next getImage allocate a fresh, empty cache, so every
        // image is decoded again.
        GameAssets.imageCache = null;
        GameAssets.imageCacheFlags = null;
        GameAssets.imageCacheIds = null;
        GameAssets.imageCacheAges = null;
        System.gc();
        try {
            Thread.sleep(50L);
        }
        catch (Exception ex) {}
    }
    
    // Loads a named resource; returns null on failure
    public static final byte[] loadResource(final String s) {
        // Any exception from Application.loadResource becomes null; callers here that use the
        // result directly need the resource to exist.
        try {
            return Application.loadResource(s);
        }
        catch (Exception ex) {}
        return null;
    }
    
    // Loads a resource block by index; returns null on failure
    public static final byte[] loadRawResource(final int index) {
        // Same as loadResource but by numbered block; loadImageWithPalette uses it to fetch the
        // stored PNG.
        try {
            return Application.loadBlock(index);
        }
        catch (Exception ex) {}
        return null;
    }
    
    // Loads a binary table with stride values per row; bytes are read unsigned unless signed is set
    public static final int[][] loadFrameTable(final String name, final int stride, final boolean signed) {
        // The resource must exist; there are data.length / stride rows, so trailing bytes that do
        // not fill a row are ignored, e.g. 9 bytes with stride 4 give 2 rows.
        final byte[] data = loadResource(name);
        final int[][] array = new int[data.length / stride][stride];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new int[stride];
            for (int j = 0; j < stride; ++j) {
                // Unsigned reading adds 256 to negative bytes, so byte -1 becomes 255; signed
                // reading keeps -1, as frameInfo needs.
                if (!signed && data[i * stride + j] < 0) {
                    array[i][j] = data[i * stride + j] + 256;
                } else {
                    array[i][j] = data[i * stride + j];
                }
            }
        }
        return array;
    }
    
    // Loads a string table (a count followed by UTF strings) from a resource file
    public static final void loadStrings(final String s) {
        try {
            final DataInputStream stream;
            final String[] strings;
            // The data starts with a signed two-byte count, followed by that many readUTF strings.
            strings = new String[(stream = new DataInputStream(new ByteArrayInputStream(loadResource(s)))).readShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = stream.readUTF();
            }
            // Assigned only after every string is read, so a failed load logs the error and keeps
            // the previous table.
            GameAssets.strings = strings;
        }
        catch (Exception ex) {
            logMessage(new StringBuffer().append("Error: ").append(ex).toString());
        }
    }
    
    // Splits a resource on '|' into the string table; text after the last separator is dropped
    public static final void splitStrings(final String s) {
        // Bytes are decoded with the platform's default character encoding.
        final String text = new String(loadResource(s));
        String[] strings = null;
        int n = 0;
        // Each pass takes the text up to the next separator and grows the array by one, copying
        // the earlier pieces, so "a|b|c" yields {"a", "b"}; text with no separator leaves the
        // table null.
        while (n >= 0 && n < text.length()) {
            final int index;
            if ((index = text.indexOf(124, n)) >= 0) {
                if (strings == null) {
                    strings = new String[1];
                } else {
                    final String[] previous = strings;
                    strings = new String[strings.length + 1];
                    for (int j = previous.length - 1; j >= 0; --j) {
                        strings[j] = previous[j];
                    }
                }
                strings[strings.length -1] = text.substring(n, index);
                n = index + 1;
            }
            else {
                n = -1;
            }
        }
        GameAssets.strings = strings;
    }
    
    // Returns the string at the given index, or null if out of range
    public static final String getString(final int n) {
        if (n >= 0 && n < GameAssets.strings.length) {
            return GameAssets.strings[n];
        }
        return null;
    }
    
    public void enter() {
    }
    
    public void render(final Graphics graphics) {
    }
    
    public void update() {
    }
    
    public void onKey(final int n) {
    }
    
    public void onIdle() {
    }
    
    // Begins a screen transition effect
    public static final void startFade() {
        // stepFade moves the counter from 1 to 6, and drawFade reads it each frame.
        GameAssets.fadeCounter = 1;
    }
    
    public static final void drawFade(final Graphics graphics) {
        // Two black bars grow from the left and right edges, each counter/10 of the screen width;
        // on a 240-pixel screen at counter 3 they are 72 and 73 pixels wide, and from counter 5 on
        // they meet and cover the screen.
        if (GameAssets.fadeCounter > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameAssets.screenWidth * GameAssets.fadeCounter / 10, GameAssets.screenHeight);
            graphics.fillRect(GameAssets.screenWidth - GameAssets.screenWidth * GameAssets.fadeCounter / 10, 0, GameAssets.screenWidth * GameAssets.fadeCounter / 10 + 1, GameAssets.screenHeight);
        }
    }
    
    public static final boolean stepFade() {
        // After startFade this returns false five times as the counter goes from 1 to 6, then true
        // once, leaving -1 so drawFade stops drawing.
        if (GameAssets.fadeCounter > 5) {
            GameAssets.fadeCounter = -1;
            return true;
        }
        ++GameAssets.fadeCounter;
        return false;
    }
    
    // Draws text on a white tab with slanted edges
    public static final void drawLabel(final Graphics graphics, final String s, final int x, final int y) {
        // The tab spans from x + 1 to x + stringWidth + 12: five slope columns on each side, with
        // the text starting 7 pixels in.
        final int stringWidth = GameAssets.font.stringWidth(s);
        final int labelHeight = GameConfig.labelHeight;
        graphics.setColor(16777130);
        // Column i is labelHeight * i / 6 tall and bottom-aligned; with labelHeight 18 the five
        // columns are 3, 6, 9, 12 and 15 pixels, rising toward the text.
        for (int i = 1; i < 6; ++i) {
            graphics.fillRect(x + i, y + labelHeight - labelHeight * i / 6, 1, labelHeight * i / 6);
        }
        graphics.fillRect(x + 7 - 1, y, stringWidth + 2, 1);
        for (int j = 1; j < 6; ++j) {
            // Mirror of the left slope: column j sits at x + stringWidth + 13 - j, so the tallest
            // column is nearest the text.
            graphics.fillRect(x + stringWidth + 14 - j - 1, y + labelHeight - labelHeight * j / 6, 1, labelHeight * j / 6);
        }
        graphics.setColor(16777215);
        // The body starts one row down, leaving row y in the edge colour as a one-pixel top
        // border.
        graphics.fillRect(x + 7 - 1, y + 1, stringWidth + 2, labelHeight - 1);
        graphics.setColor(16711680);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(s, x + 7, y + 2, 20);
        // Leaves the graphics in the edge colour for the caller.
        graphics.setColor(16777130);
    }
    
    // Fills a triangle with its apex at the top
    public static final void drawArrowUp(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Row i is width * i / height pixels wide and centred; width 8 and height 4 give rows of
        // 2, 4, 6 and 8 pixels, indented 3, 2, 1 and 0.
        for (int i = 1; i <= height; ++i) {
            graphics.fillRect(x + (width - width * i / height) / 2, y + i - 1, width * i / height, 1);
        }
    }
    
    // Fills a triangle with its apex at the bottom
    public static final void drawArrowDown(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Same rows as drawArrowUp, drawn from the bottom up, so the widest row is at y.
        for (int i = 1; i <= height; ++i) {
            graphics.fillRect(x + (width - width * i / height) / 2, y + height - i, width * i / height, 1);
        }
    }
    
    // Fills a triangle with its apex at the left
    public static final void drawArrowLeft(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Column i is height * i / width tall and centred vertically, so the point is at x and the
        // full height at x + width - 1.
        for (int i = 1; i <= width; ++i) {
            graphics.fillRect(x + i - 1, y + (height - height * i / width) / 2, 1, height * i / width);
        }
    }
    
    // Fills a triangle with its apex at the right
    public static final void drawArrowRight(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Columns are drawn from the right edge inward and grow leftward, so the full-height
        // column is at x.
        for (int i = 1; i <= width; ++i) {
            graphics.fillRect(x + width - i, y + (height - height * i / width) / 2, 1, height * i / width);
        }
    }
    
    public static final void loadFrameSet(final int n) {
        // A set that is already loaded is served from memory, so each set number is loaded once.
        if (GameAssets.frameTables != null && GameAssets.frameTables.length > n && GameAssets.frameTables[n] != null) {
            return;
        }
        // The table array only grows, to exactly n + 1 entries, and keeps the sets loaded before.
        if (GameAssets.frameTables == null) {
            GameAssets.frameTables = new int[n + 1][][];
        }
        else if (GameAssets.frameTables.length <= n) {
            final int[][][] frameTables = GameAssets.frameTables;
            GameAssets.frameTables = new int[n + 1][][];
            System.arraycopy(frameTables, 0, GameAssets.frameTables, 0, frameTables.length);
        }
        // Set n comes from the resource "n.bin", read as four unsigned bytes per row.
        GameAssets.frameTables[n] = loadFrameTable(new StringBuffer().append(Integer.toString(n)).append(".bin").toString(), 4, false);
    }
    
    public static final void drawSprite(final Graphics graphics, final int imageId, final int x, final int y, final int anchor) {
        int id;
        // Id 10001 is drawn with image 6.
        if ((id = imageId) == 10001) {
            id = 6;
        }
        // Exceptions from loading or drawing are swallowed, so a failing id draws nothing.
        try {
            final Image image = getImage(id);
            graphics.drawImage(image, x, y, anchor);
        }
        catch (Exception ex) {}
    }
    
    public static final int getFrameHeight(final int n) {
        // A second column of -1 means the first column is an image id and the decoded image gives
        // the size; otherwise the first column is a frame set number and the second a row in it.
        if (GameAssets.frameInfo[n][1] == -1) {
            return getImage(GameAssets.frameInfo[n][0]).getHeight();
        }
        loadFrameSet(GameAssets.frameInfo[n][0]);
        return GameAssets.frameTables[GameAssets.frameInfo[n][0]][GameAssets.frameInfo[n][1]][3];
    }
    
    public static final int getFrameWidth(final int n) {
        if (GameAssets.frameInfo[n][1] == -1) {
            return getImage(GameAssets.frameInfo[n][0]).getWidth();
        }
        // The set must be loaded before its table is indexed.
        loadFrameSet(GameAssets.frameInfo[n][0]);
        return GameAssets.frameTables[GameAssets.frameInfo[n][0]][GameAssets.frameInfo[n][1]][2];
    }
    
    public static final int randomInt(final int n) {
        // A zero or negative n returns 0, avoiding a modulo by zero.
        if (n > 0) {
            return Math.abs(GameAssets.random.nextInt()) % n;
        }
        return 0;
    }
    
    // Stores a 3-byte integer as three consecutive little-endian bytes in the record buffer
    public static final void writeInt3(final int value, final int offset) {
        // Only the low 24 bits are kept, low byte first, so 70000 is stored as 112, 17, 1.
        for (int i = 0; i < 3; ++i) {
            recordData[offset + i] = (byte)(value >> 8 * i & 0xFF);
        }
    }
    
    // Reads a 3-byte little-endian integer from the record buffer
    public static final int readInt3(final int offset) {
        int value = 0;
        for (int i = 0; i < 3; ++i) {
            // Bytes are read unsigned, so a negative value written by writeInt3 comes back masked
            // to 24 bits; -1 reads as 16777215.
            value += (recordData[offset + i] & 0xFF) << 8 * i;
        }
        return value;
    }
    
    // Persists the record buffer to a platform RecordStore
    public static final void saveRecord() {
        final byte[] recordData = GameAssets.recordData;
        RecordStore recordStore = null;
        try {
            // Only the newest record, with id nextID - 1, is overwritten, which assumes records
            // are never deleted. A new store gets one record. A failed write is logged and the
            // store closed.
            if ((recordStore = RecordStore.openRecordStore("a", true)).getNumRecords() > 0) {
                recordStore.setRecord(recordStore.getNextRecordID() - 1, recordData, 0, recordData.length);
            }
            else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            logMessage("Save failed: " + ex);
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    private static final void loadRecord() {
        try {
            final RecordStore recordStore;
            // Reads the newest record, the same id that saveRecord overwrites; if there is no
            // store, opening throws and the buffer keeps its allocated contents.
            final byte[] record = (recordStore = RecordStore.openRecordStore("a", false)).getRecord(recordStore.getNextRecordID() - 1);
            recordStore.closeRecordStore();
            // Copies the shorter of the two lengths, so a shorter saved record leaves the rest of
            // the buffer as it was, and a longer one is cut to the buffer size.
            for (int i = Math.min(GameAssets.recordData.length, record.length) - 1; i >= 0; --i) {
                GameAssets.recordData[i] = record[i];
            }
        }
        catch (Exception ex) {}
    }
    
    public static final int readInt32(final byte[] array, final int offset) {
        // Big-endian: bytes 0, 0, 0, 13 give 13, and each byte is masked so none sign-extends.
        return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF);
    }
    
    // Loads a PNG and replaces its PLTE chunk with the current level's palette before decoding
    public static final Image loadImageWithPalette(final int n) {
        final byte[] png = loadRawResource(n);
        byte[] palette;
        // For level kind 1 the stored PNG is used unchanged.
        if (PlayScreen.levelKind != 1) {
            if (n >= 172 && n < 176) {
                palette = loadResource(new StringBuffer().append("1_").append(PlayScreen.levelKind).append(".plte").
                        toString());
            }
            else if (n == 182 || n == 196) {
                palette = loadResource(new StringBuffer().append("house_").append(PlayScreen.levelKind).
                        append(".plte").toString());
            }
            else if (n == 207) {
                palette = loadResource(new StringBuffer().append("16_").append(PlayScreen.levelKind).append(".plte").toString());
            }
            else {
                palette = null;
            }
            // Chunks start after the 8-byte signature; each is a 4-byte length, a 4-byte type, the
            // data and a 4-byte CRC, so the next chunk begins 12 + length bytes on; a 13-byte
            // header chunk at 8 puts the next chunk at 33.
            int offset = 8;
            int chunkLength = readInt32(png, 8);
            // A chunk whose type equals paletteChunkType must be present, because the walk stops
            // only on a match.
            while (readInt32(png, offset + 4) != GameAssets.paletteChunkType) {
                offset += 12 + chunkLength;
                chunkLength = readInt32(png, offset);
            }
            final int dataOffset = offset + 8;
            // Copies the palette data together with its CRC
            for (int i = 0; i < chunkLength + 4; ++i) {
                // The palette resource is read from its byte 8, past a length-and-type header laid
                // out like the chunk's, and it must hold at least chunkLength + 12 bytes.
                png[dataOffset + i] = palette[i + 8];
            }
        }
        return Image.createImage(png, 0, png.length);
    }
    
    public static final void loadSounds() {
        // Players for 0.wav to 5.wav; a player whose resource fails to load stays null.
        GameAssets.players = new Player[6];
        for (int i = 0; i < GameAssets.players.length; ++i) {
            try {
                GameAssets.players[i] = Manager.createPlayer(new ByteArrayInputStream(loadResource(new StringBuffer().append(i).append(".wav").toString())), "audio/x-wav");
            }
            catch (Exception ex) {}
        }
    }
    
    // Queues a sound unless a higher-priority one is playing or pending; starts the sound thread on first use
    public final void playSound(final int n) {
        if (recordData[5] == 0) {
            // Lower values in soundPriorities mean higher priority. A request is dropped if the
            // sound playing or pending has a smaller value, and again if it comes within 100 ms of
            // the last accepted request.
            // The sound thread and the players' listener change both indexes, so each is read once.
            final int playing = GameAssets.currentSoundIndex, pending = GameAssets.pendingSound;
            // With priorities {10, 9, 9, 0, 1, 2}, a request for sound 4 is dropped while sound 3
            // plays, since 0 < 1, but sound 3 replaces sound 4; sounds of equal priority replace
            // each other.
            if (GameAssets.currentPlayer != null && playing >= 0 && GameAssets.soundPriorities[playing] < GameAssets.soundPriorities[n]) {
                return;
            }
            if (pending >= 0 && GameAssets.soundPriorities[pending] < GameAssets.soundPriorities[n]) {
                return;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            if (GameAssets.lastSoundTime + 100L > currentTimeMillis) {
                return;
            }
            GameAssets.lastSoundTime = currentTimeMillis;
            // The lock pairs with the thread's read-and-clear of pendingSound, so this write
            // cannot fall between those two steps.
            synchronized (GameAssets.class) {
                GameAssets.pendingSound = n;
            }
            // Created on the first accepted request; later calls only set pendingSound.
            if (GameAssets.soundThread == null) {
                GameAssets.playerEndListener = new PlayerListener() {
                    @Override
                    public final void playerUpdate(final Player player, final String s, final Object o) {
                        if (s == "endOfMedia" && GameAssets.getPlayingIndex() != 0 && player == GameAssets.currentPlayer) {
                            GameAssets.setPlayingIndex(-1);
                        }
                    }
                };
                GameAssets.soundThread = new Runnable() {
                    private long soundStartTime = 0L;
                    
                    @Override
                    public final void run() {
                        // Polls every 10 ms without end; each pass starts any pending sound, times
                        // out a stalled sound, and stops the loop when its requests have lapsed.
                        while (true) {
                            final int sound;
                            synchronized (GameAssets.class) {
                                sound = GameAssets.pendingSound;
                                GameAssets.pendingSound = -1;
                            }
                            if (sound >= 0) {
                                // The previous player is stopped first, so only one sound plays at
                                // a time.
                                GameAssets.stopSound();
                                GameAssets.setPlayingIndex(sound);
                                try {
                                    GameAssets.currentPlayer = GameAssets.getPlayers()[sound];
                                    if (sound == 0) {
                                        // Sound 0 repeats without limit; it ends only through the
                                        // lapse check below or stopSound.
                                        GameAssets.currentPlayer.setLoopCount(-1);
                                    }
                                    // Removing the listener before adding it keeps a reused player
                                    // from holding it twice.
                                    GameAssets.currentPlayer.removePlayerListener(GameAssets.playerEndListener);
                                    GameAssets.currentPlayer.addPlayerListener(GameAssets.playerEndListener);
                                    GameAssets.currentPlayer.start();
                                }
                                catch (Exception ex2) {}
                                this.soundStartTime = System.currentTimeMillis();
                            }
                            else if (GameAssets.getPlayingIndex() != 0 && GameAssets.getPlayingIndex() >= 0 && this.soundStartTime + 10000L < System.currentTimeMillis()) {
                                GameAssets.setPlayingIndex(-1);
                            }
                            // The looping sound needs playSoundUnlessPlaying(0) at least every 300
                            // ms; a longer gap, or a request time in the future, stops it.
                            if (GameAssets.getPlayingIndex() == 0 && (GameAssets.loopRequestTime + 300L < System.currentTimeMillis() || GameAssets.loopRequestTime > System.currentTimeMillis())) {
                                GameAssets.stopSound();
                            }
                            Thread.yield();
                            try {
                                Thread.sleep(10L);
                            }
                            catch (Exception ex) {}
                        }
                    }
                };
                new Thread(GameAssets.soundThread).start();
            }
        }
    }
    
    public final void playSoundUnlessPlaying(final int n) {
        if (recordData[5] == 0) {
            // The time is recorded before the checks below, so the looping sound stays alive even
            // when this request is dropped because sound 0 is already playing.
            if (n == 0) {
                GameAssets.loopRequestTime = System.currentTimeMillis();
            }
            final int playing = GameAssets.currentSoundIndex;
            // Unlike playSound, this also drops a request for the sound already playing, so it can
            // be called every frame without restarting that sound.
            if (GameAssets.currentPlayer != null && playing >= 0 && (GameAssets.soundPriorities[playing] < GameAssets.soundPriorities[n] || playing == n)) {
                return;
            }
            // playSound still applies the pending-request and 100 ms checks.
            playSound(n);
        }
    }
    
    public static final void stopSound() {
        // Stop failures are ignored; the player reference and index are cleared either way.
        if (GameAssets.currentPlayer != null) {
            try {
                GameAssets.currentPlayer.stop();
            }
            catch (Exception ex) {}
            GameAssets.currentPlayer = null;
            GameAssets.currentSoundIndex = -1;
        }
    }
    
    public static final void vibrate() {
        try {
            // Vibrates for 100 ms, only while byte 6 of the save data is zero.
            if (recordData[6] == 0) {
                Display.getDisplay(Application.instance).vibrate(100);
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void stopVibrate() {
        try {
            // A duration of 0 cancels any running vibration.
            Display.getDisplay(Application.instance).vibrate(0);
        }
        catch (Exception ex) {}
    }
    
    public static final void logMessage(final String s) {
        System.out.println(s);
    }
    
    // Builds an indexed-colour PNG from raw image data and a 16-bit-per-entry palette
    static final byte[] encodePng(final int width, final int height, final int bitDepth, final byte[] data, final int dataOffset, final int dataLength, final byte[] paletteData, final int paletteOffset, final int[] paletteRanges, final int transparentIndex, final int alpha) throws Exception {
        // paletteSize totals the counts in paletteRanges, which holds (start, count) pairs; {0, 4,
        // 10, 2} selects entries 0 to 3 and 10 to 11, 6 colours.
        int paletteSize = 0;

        int length;
        // A dataLength of -1 takes everything from dataOffset to the end of data.
        if (dataLength == -1) {
            length = data.length - dataOffset;
        } else {
            length = dataLength;
        }
        for (int i = 0; i != paletteRanges.length; i += 2) {
            paletteSize += paletteRanges[i + 1];
        }

        final ByteArrayOutputStream bytes;
        final DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
        // Discards any leftover CRC state so the header chunk starts fresh.
        crcFinish();
        out.write(GameAssets.PNG_SIGNATURE);
        // A chunk's length field is not part of its CRC, so it is written without updating the
        // CRC.
        out.writeInt(13);
        out.write(GameAssets.IHDR_TYPE);
        crcUpdateAll(GameAssets.IHDR_TYPE);
        out.writeInt(width);
        crcUpdateInt(width);
        out.writeInt(height);
        crcUpdateInt(height);
        out.writeByte(bitDepth);
        crcUpdateByte(bitDepth);
        // Colour type 3 is indexed colour; the three zero bytes that follow are the compression,
        // filter and interlace methods.
        out.writeByte(3);
        crcUpdateByte(3);
        out.writeByte(0);
        crcUpdateByte(0);
        out.writeByte(0);
        crcUpdateByte(0);
        out.writeByte(0);
        crcUpdateByte(0);
        out.writeInt(crcFinish());
        // Three bytes per palette entry.
        out.writeInt(paletteSize * 3);
        out.write(GameAssets.PLTE_TYPE);
        crcUpdateAll(GameAssets.PLTE_TYPE);
        for (int k = 0; k != paletteRanges.length; k += 2) {
            for (int l = paletteRanges[k]; l != paletteRanges[k] + paletteRanges[k + 1]; ++l) {
                // Each entry is two big-endian bytes whose low 12 bits hold 4-bit red, green and
                // blue; each nibble is widened by copying it into the high half, so 10 becomes
                // 170.
                final int color = 0xFF00 & paletteData[2 * l + paletteOffset] << 8 | (0xFF & paletteData[2 * l + paletteOffset + 1]);
                int red = 0xF & color >> 8;
                int green = 0xF & color >> 4;
                int blue = 0xF & color;
                red |= red << 4;
                green |= green << 4;
                blue |= blue << 4;
                out.writeByte(red);
                crcUpdateByte(red);
                out.writeByte(green);
                crcUpdateByte(green);
                out.writeByte(blue);
                crcUpdateByte(blue);
            }
        }
        out.writeInt(crcFinish());

        if (transparentIndex >= 0 && alpha == 255) {
            out.writeInt(1);
            out.write(GameAssets.TRNS_TYPE);
            crcUpdateAll(GameAssets.TRNS_TYPE);
            out.writeByte(transparentIndex);
            crcUpdateByte(transparentIndex);
            out.writeInt(crcFinish());
        } else if (transparentIndex >= 0 && alpha != 255) {
            out.writeInt(paletteSize);
            out.write(GameAssets.TRNS_TYPE);
            crcUpdateAll(GameAssets.TRNS_TYPE);
            // In this branch every entry gets alpha, except the entry at transparentIndex, which
            // gets 0.
            for (int index = 0; index != paletteSize; ++index) {
                if (index != transparentIndex) {
                    out.write(alpha);
                    crcUpdateByte(alpha);
                } else {
                    out.write(0);
                    crcUpdateByte(0);
                }
            }
            out.writeInt(crcFinish());
        } else if (transparentIndex == -2) {
            // Alpha taken from the top nibble of each palette entry
            out.writeInt(paletteSize);
            out.write(GameAssets.TRNS_TYPE);
            crcUpdateAll(GameAssets.TRNS_TYPE);
            for (int m = 0; m != paletteRanges.length; m += 2) {
                for (int entry = paletteRanges[m]; entry != paletteRanges[m] + paletteRanges[m + 1]; ++entry) {
                    // The entry's top nibble is its alpha, widened the same way, so a top nibble
                    // of 8 gives alpha 136.
                    int entryAlpha = 0xF & (0xFF00 & paletteData[2 * entry + paletteOffset] << 8 | (0xFF & paletteData[2 * entry + paletteOffset + 1])) >> 12;
                    entryAlpha |= entryAlpha << 4;
                    out.writeByte(entryAlpha);
                    crcUpdateByte(entryAlpha);
                }
            }
            out.writeInt(crcFinish());
        }

        // data is copied verbatim, so it must already be the compressed, filtered scanlines that
        // PNG expects.
        out.writeInt(length);
        out.write(GameAssets.IDAT_TYPE);
        crcUpdateAll(GameAssets.IDAT_TYPE);
        out.write(data, dataOffset, length);
        crcUpdateRange(data, dataOffset, length);
        out.writeInt(crcFinish());

        // The end chunk has no data, so its CRC covers only the type.
        out.writeInt(0);
        out.write(GameAssets.IEND_TYPE);
        crcUpdateAll(GameAssets.IEND_TYPE);
        out.writeInt(crcFinish());

        out.close();
        return bytes.toByteArray();
    }
    
    // Decodes an internal sprite format (ARGB4444 palette + indexed pixel data) to PNG
    // and returns the resulting image data as a byte array
    static final byte[] encodeSprite(final byte[] array) throws Exception {
        // Header bytes are bit depth, width, height and palette count, all read unsigned except
        // the depth; two-byte palette entries follow at byte 4, and pixel data starts after them,
        // so 16 entries put it at byte 36.
        final int bitDepth = array[0];
        final int width = 0xFF & array[1];
        final int height = 0xFF & array[2];
        final int paletteSize = 0xFF & array[3];
        // -2 takes each colour's alpha from the top nibble of its own entry.
        return encodePng(width, height, bitDepth, array, paletteSize * 2 + 4, -1, array, 4, new int[] { 0, paletteSize }, -2, 255);
    }
    
    static final int crcFinish() {
        // The register is complemented on output and reset to all ones for the next chunk.
        final int crcValue = ~GameAssets.crcValue;
        GameAssets.crcValue = -1;
        return crcValue;
    }
    
    static final void crcUpdateByte(final int n) {
        // One table step per byte: the low byte of register xor input selects the entry, and the
        // register moves right 8 with its top byte cleared; the cast and the mask keep only the
        // input's low 8 bits.
        GameAssets.crcValue = GameAssets.CRC_TABLE[(GameAssets.crcValue ^ (byte)n) & 0xFF] ^ (GameAssets.crcValue >> 8 & 0xFFFFFF);
    }
    
    static final void crcUpdateAll(final byte[] array) {
        crcUpdateRange(array, 0, array.length);
    }
    
    static final void crcUpdateRange(final byte[] array, final int offset, final int length) {
        for (int i = 0; i < length; ++i) {
            crcUpdateByte(array[i + offset]);
        }
    }
    
    static final void crcUpdateInt(final int n) {
        // Most significant byte first, matching DataOutputStream.writeInt, so the CRC covers the
        // bytes as they are written.
        crcUpdateByte(n >> 24);
        crcUpdateByte(n >> 16);
        crcUpdateByte(n >> 8);
        crcUpdateByte(n);
    }
    
    /**
     * Accessors that the sound thread and the listener use for the shared playing state.
     */
    static final int getPlayingIndex() {
        return GameAssets.currentSoundIndex;
    }
    
    static final int setPlayingIndex(final int currentSoundIndex) {
        return GameAssets.currentSoundIndex = currentSoundIndex;
    }
    
    static final Player[] getPlayers() {
        return GameAssets.players;
    }
}
