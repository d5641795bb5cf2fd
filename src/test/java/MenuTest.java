import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;

/** The main menu and its settings, the text screens, the high-score tables and the player name. */
public class MenuTest {
    /** A key that quits the game blocks the ticking thread; the timeout makes that a failure. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * One emulator serves every test; each test restarts the MIDlet through menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Starts the MIDlet on the saved progress, no continue point, and goes to the main menu, sound off. */
    static void menu(int progress, int progressOnNormal) throws Exception {
        GameAssets.recordData[0] = 0;
        GameAssets.recordData[1261] = (byte) progress;
        GameAssets.recordData[1262] = (byte) progressOnNormal;
        // Saved before the restart so the new MIDlet loads these values.
        GameAssets.saveRecord();
        Phone.restart();
        Phone.until(1, 40);
        // Back answers the sound question off, which later checks of the sound setting rely on.
        Phone.pressTo(Phone.BACK, 3);
        Phone.pressTo(Phone.FIRE, 100);
    }

    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("a", false);
        // Assumes the newest record is the save, the one before the next id.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return record;
    }

    static void press(int... keys) {
        for (int key : keys)
            Phone.press(key);
    }

    @Test
    public void walkIntoASubmenuAndBack() throws Exception {
        menu(3, 0);
        press(Phone.DOWN, Phone.FIRE);
        assertTrue("one entry down, Scores", Phone.shown().contains("Survival"));
        press(Phone.BACK);
        assertTrue(Phone.shown().contains("Options"));
        press(Phone.DOWN, Phone.FIRE, Phone.UP);
        Phone.pressTo(Phone.FIRE, 16);
        ok((Form) Phone.current());
        Phone.pauseLoop();
        Phone.until(100, 20);

        // The menu comes back where it was; back climbs to the root, and back on the root opens
        // the exit menu, whose second entry returns to the root.
        assertTrue(Phone.shown().contains("Player name"));
        press(Phone.BACK);
        assertTrue(Phone.shown().contains("Scores"));
        press(Phone.BACK);
        assertTrue(Phone.shown().contains("Quit game"));
        press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shown().contains("Scores"));

        // Select on Exit opens its submenu and waits there.
        press(Phone.UP, Phone.FIRE);
        Phone.tick(20);
        assertEquals(100, Phone.scene());
        assertTrue(Phone.shown().contains("Quit game"));
        // Exit left the MIDlet running; quitting would have replaced or ended it.
        assertSame(Application.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void campaignWaitsForTheShakeAndSparks() throws Exception {
        menu(0, 0);
        press(Phone.FIRE);
        // Twenty ticks from the pick, the press's own three among them.
        for (int i = 3; i < 20; i++) {
            assertEquals(-1, GameAssets.nextScene);
            Phone.tick(1);
        }
        Phone.until(11, 20);
    }

    @Test
    public void choicesStepAndAreSaved() throws Exception {
        menu(3, 5);
        press(Phone.FIRE, Phone.DOWN, Phone.RIGHT);
        assertEquals(1, GameAssets.recordData[2]);
        // Both memory and the record store, so every step is written at once.
        assertEquals(1, saved()[2]);
        assertEquals(5, GameScreen.currentMission);
        assertTrue(Phone.shown().contains("Normal"));
        press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("stops at the last", 2, saved()[2]);
        press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("stops at the first", 0, saved()[2]);
        assertEquals(3, GameScreen.currentMission);
        press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("fire wraps around", 0, saved()[2]);

        // Sound was answered off at the start.
        press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(0, saved()[5]);
        assertTrue(Phone.shown().contains("Sound on"));
        press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, saved()[6]);
        press(Phone.LEFT);
        assertEquals(0, saved()[6]);
    }

    @Test
    public void menuIsTrimmedByProgress() throws Exception {
        // Below mission 3 the first entry starts the campaign; no difficulty, no survival.
        menu(0, 0);
        Phone.pressTo(Phone.FIRE, 11);

        // After the twelfth mission survival is the last entry of the play menu.
        menu(12, 0);
        press(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        // Right stopped at the second difficulty because the third is still locked.
        assertEquals("no third difficulty yet", 1, GameAssets.recordData[2]);
        press(Phone.LEFT, Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until(20, 60);

        // The third difficulty comes after the second difficulty's twelfth mission.
        menu(12, 12);
        press(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, GameAssets.recordData[2]);
        press(Phone.LEFT, Phone.LEFT);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        menu(0, 0);
        press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 4);
        assertTrue(Phone.shown(), Phone.shown().contains("Version 1.0.0"));
        Phone.pressTo(Phone.FIRE, 100);
    }

    @Test
    public void instructionsScrollAndCreditsRoll() throws Exception {
        menu(0, 0);
        press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.pressTo(Phone.FIRE, 6);
        String[] top = Phone.shown().split("\n");
        Phone.hold(Phone.DOWN, 2);
        assertEquals("a short press scrolls one line", top[2], Phone.shown().split("\n")[1]);
        Phone.hold(Phone.DOWN, 6);
        assertEquals("a held key repeats every other tick", top[5], Phone.shown().split("\n")[1]);
        Phone.pressTo(Phone.FIRE, 100);

        press(Phone.DOWN, Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 5);
        int ticks = 0;
        // Capped at 1000 ticks so credits that never end fail the assert instead of the timeout.
        while (GameAssets.nextScene < 0 && ticks < 1000) {
            Phone.tick(1);
            ticks++;
        }
        assertEquals("the credits end by themselves", 100, GameAssets.nextScene);
        Phone.until(100, 20);
    }

    @Test
    public void highScoreTablesShowStoredScores() throws Exception {
        // Scores take three bytes, five to a table, from 26; names take 16 bytes, 80 to a table,
        // from 221. Table 3, place 1 gives 74 and 477.
        GameAssets.writeInt3(4321, 26 + (3 * 5 + 1) * 3);
        GameAssets.writeString("Bo", 221 + 3 * 80 + 16);
        GameAssets.writeInt3(777, 26 + (12 * 5) * 3);
        GameAssets.writeString("Cy", 221 + 12 * 80);
        menu(0, 0);
        press(Phone.DOWN, Phone.FIRE);
        Phone.pressTo(Phone.FIRE, 7);
        assertTrue(Phone.shown().contains("The Landing"));
        press(Phone.LEFT);
        assertTrue(Phone.shown().contains("Hilltop"));
        press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertTrue(Phone.shown(), Phone.shown().contains("River Camp\n"));
        // Scores are shown six digits wide with leading zeros.
        assertTrue(Phone.shown().contains("004321\nBo\n"));
        Phone.pressTo(Phone.FIRE, 100);

        press(Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 8);
        assertTrue(Phone.shown().contains("Survival scores"));
        assertTrue(Phone.shown().contains("000777\nCy\n"));
    }

    @Test
    public void nameFormRefusesABlankName() throws Exception {
        menu(0, 0);
        press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP);
        Phone.pressTo(Phone.FIRE, 16);
        Form form = (Form) Phone.current();
        TextField name = (TextField) form.get(1);
        assertEquals("Player", name.getString());
        // A name of only spaces counts as blank, so OK keeps the form up.
        name.setString("  ");
        ok(form);
        assertSame(form, Phone.current());
        name.setString("Ann");
        ok(form);
        Phone.pauseLoop();
        // After a valid name the game screen is shown again.
        assertSame(Phone.screen, Phone.current());
        Phone.until(100, 20);
        assertEquals("Ann", GameAssets.readString(10, 16));
        // Reloaded from the store to prove the name was saved, not only kept in memory.
        GameAssets.recordData = saved();
        assertEquals("Ann", GameAssets.readString(10, 16));
    }

    /** The form's OK soft key, as the emulator delivers it. */
    static void ok(Form form) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(GameAssets.okCommand, form);
    }
}
