/*
 * Checks the game's two resource packs with the game's own loaders. Each named resource must load
 * and parse as its prefix or suffix says. The sprite and effect tables must hold the rows the code
 * reads, and every level file must be well formed and ordered. Every image must decode at the size
 * its frame table gives, under each of the five level kinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every entry of the two resource packs, read by the game's own readers. */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void everyEntryOfBReadsAsWhatItIs() throws Exception {
        // Names matching none of the cases below only need to load as non-null data.
        for (String name : Application.resourceNames) {
            byte[] data = Application.loadResource(name);
            assertNotNull(name, data);
            if (name.startsWith("ADJUSTMENTS_")) {
                // ADJUSTMENTS_ files split into at least 44 strings, and the listed pieces must be
                // plain integers or parseInt throws.
                GameAssets.splitStrings(name);
                assertTrue(name, GameAssets.strings.length >= 44);
                for (int piece : new int[] {1, 3, 4, 5, 12, 14, 19, 21, 26, 28, 33, 35, 37, 39, 41, 43})
                    Integer.parseInt(GameAssets.getString(piece));
            } else if (name.endsWith(".txt")) {
                // Cleared first so an array left by an earlier entry cannot pass the length check.
                GameAssets.strings = null;
                GameAssets.loadStrings(name);
                assertTrue(name, GameAssets.strings.length > 0);
            } else if (name.endsWith(".wav")) {
                // A WAV must open through Java Sound and report at least one frame.
                assertTrue(name, AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)).getFrameLength() > 0);
            } else if (name.endsWith(".plte") && !name.startsWith("dune_")) {
                // A palette must hold this constant at offset 4, while dune_ palettes are left
                // out.
                assertEquals(name, 0x504c5445, GameAssets.readInt32(data, 4));
            }
        }
        // These pin the sizes of four string lists: 12 mission choices, 31 game messages, 11
        // game-over lines and 11 command labels.
        assertEquals(12, count("choose_mission.txt"));
        assertEquals(31, count("game_messages.txt"));
        assertEquals(11, count("game_over.txt"));
        assertEquals(11, count("command_labels.txt"));
        for (int m = 0; m < 12; m++) {
            GameAssets.loadStrings("mission" + m + ".txt");
            // Each mission page starts with a one-character tag, then '|'.
            for (String page : GameAssets.strings)
                assertEquals("a tag and a separator", '|', page.charAt(1));
        }
    }

    private static int count(String strings) {
        GameAssets.loadStrings(strings);
        return GameAssets.strings.length;
    }

    @Test
    public void tablesHoldEveryRowTheCodeReads() throws Exception {
        Sprite.loadFrames();
        Sprite.loadMoves();
        Sprite.loadEffects();
        Sprite.loadObjectInfo();
        // Each type flag must have a frames row and a moves row, and move rows hold 17 entries.
        assertEquals(Sprite.typeFlags.length, Sprite.frameData.length);
        assertEquals(Sprite.typeFlags.length, Sprite.moveData.length);
        assertEquals(17, Sprite.moveData[0].length);
        assertNotNull("the last effect", Sprite.effectData[43]);
        for (int effect = 0; effect < 8; effect++)
            assertEquals("flying shots chain to themselves", effect, Sprite.effectData[effect][0]);
        assertEquals("a chain's last effect ends it", -1, Sprite.effectData[37][0]);
        assertEquals("and keeps its own duration", 20, Sprite.effectData[37][3]);
        for (int kind : new int[] {0, 2, 4, 5, 6, 9, 10, 11, 12, 14, 15, 20, 28, 29, 30, 32})
            assertNotNull("object kind " + kind, Sprite.objectInfo[kind]);
        assertEquals(12, GameAssets.loadFrameTable("map.bin", 2, false).length);
    }

    @Test
    public void everyLevelReadsFromBottomToTopWithItsFightersArmedAndClear() throws Exception {
        Sprite.loadFrames();
        Sprite.loadObjectInfo();
        boolean[] levelKinds = new boolean[5];
        for (int m = 0; m < 12; m++) {
            // A level file is a kind byte, then width and height shorts, then the first row short,
            // then sprite records each followed by the next row short until the file ends. The
            // kind byte indexes a five-slot array, so a value outside 0 to 4 throws.
            DataInputStream level = new DataInputStream(new ByteArrayInputStream(Application.loadResource("level" + m + ".bin")));
            levelKinds[level.readByte()] = true;
            int width = level.readShort(), height = level.readShort();
            assertTrue(width <= 176 && height > 1000);
            List<Sprite> placed = new ArrayList<Sprite>();
            boolean boss = false;
            for (PlayScreen.nextSpawnRow = level.readShort(); ; ) {
                Sprite sprite = new Sprite();
                sprite.load(level);
                String at = "level " + m + " row " + sprite.posY + " x " + sprite.posX;
                assertTrue(at, sprite.posX + sprite.width <= width && sprite.posY < height);
                // The boss is a character (mode 0) of kind 12, and only mission 11 may place one.
                boss |= sprite.mode == 0 && sprite.kind == 12;
                // Characters need nonzero type flags, and objects (any other mode) are exempt.
                assertTrue(at + ": a kind with its own weapon frames", sprite.mode != 0 || Sprite.typeFlags[sprite.kind] != 0);
                // Boxes overlap as Sprite.moveTo tests them: x from posX on, y up from posY.
                for (Sprite other : placed)
                    assertTrue(at + " starts clear of row " + other.posY + " x " + other.posX, sprite.mode != 0 && other.mode != 0
                            || sprite.posX + sprite.width <= other.posX || other.posX + other.width <= sprite.posX
                            || sprite.posY - sprite.height >= other.posY || other.posY - other.height >= sprite.posY);
                placed.add(sprite);
                // The previous row is kept to check that rows never increase, so placement runs
                // from the level's bottom up. An EOF on the row read is the only exit from the
                // loop.
                int row = PlayScreen.nextSpawnRow;
                try {
                    PlayScreen.nextSpawnRow = level.readShort();
                } catch (EOFException end) {
                    break;
                }
                assertTrue("rows fall", PlayScreen.nextSpawnRow <= row);
            }
            assertTrue(placed.size() > 20);
            assertEquals("the fortress guards the last mission", m == 11, boss);
        }
        // Each kind byte from 0 to 4 must be used by some level.
        for (boolean used : levelKinds)
            assertTrue("all five level kinds", used);
    }

    @Test(timeout = 60000)
    public void everyImageDecodesAtTheSizeTheFramesTablesGive() {
        // The 60-second timeout covers 5 kinds times 235 ids, so 1175 decodes.
        for (int kind = 0; kind < 5; kind++) {
            PlayScreen.levelKind = kind;
            for (int id = 0; id < 235; id++) {
                Image image = GameAssets.getImage(id);
                assertEquals("width of " + id, image.getWidth(), GameAssets.getFrameWidth(id));
                assertEquals("height of " + id, image.getHeight(), GameAssets.getFrameHeight(id));
            }
        }
    }
}
