/*
 * Drives the game through the test phone to check what a finished game leaves behind: survival
 * waves, the continue point and progress byte saved after a win or a loss, and the five-entry
 * score tables. Helpers reach a state the way a player would. survival() goes in from the menu,
 * and winMission0() flies to the top of mission 0. The tests then compare record bytes read from
 * MenuTest.saved() or GameAssets.recordData. Scores sit in tables 0 to 12, five 3-byte values each
 * from offset 26, and names sit in 16-byte slots from 221.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Survival, the results after a game and the progress they save, new high scores, saved data. */
public class ProgressTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Survival from the menu, once the twelfth mission is done. */
    static Sprite survival() throws Exception {
        MenuTest.menu(12, 0);
        MenuTest.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.until(20, 60);
        // PlayScreen.player can still be null when scene 20 is reached, so the loop also waits for
        // 32 scene ticks before handing back the live player.
        while (PlayScreen.player == null || GameAssets.sceneTicks < 32)
            Phone.tick(1);
        return PlayScreen.player;
    }

    /** Plays mission 0 to its end at the top with the given score, through the results. */
    static void winMission0(int score) throws Exception {
        Sprite player = MissionTest.mission0();
        // The score is set before the run ends, so it is the score the results and tables receive.
        PlayScreen.score = score;
        // posY 60 is near the top, since y shrinks upward (levels list rows from the bottom up),
        // so holding UP reaches the mission's end and scene 14.
        player.posY = 60;
        Phone.screen.keyPressed(Phone.UP);
        Phone.until(14, 100);
        Phone.screen.keyReleased(Phone.UP);
        Phone.pressTo(Phone.FIRE, 12);
    }

    /**
     * Entry i of table t is read at 26 + (t * 5 + i) * 3, so table 0 spans offsets 26 to 40 and
     * table 12 (survival) starts at 206.
     */
    static int[] table(int table) {
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++)
            scores[i] = GameAssets.readInt3(26 + (table * 5 + i) * 3);
        return scores;
    }

    @Test
    public void survivalSendsWavesUntilThePlayerDies() throws Exception {
        Sprite player = survival();
        assertEquals(1, PlayScreen.gameMode);
        int enemies = 0;
        for (int i = 0; i < 100 && enemies == 0; i++) {
            Phone.tick(1);
            for (Sprite s : PlayScreen.actorLists[4])
                if (s != null && s != player && (s.kind == 5 || s.kind == 6))
                    enemies++;
        }
        assertTrue("the first wave comes in", enemies > 0);
        // Two come in at a time; as they fall the rest of the five follow, then the next wave.
        for (int i = 0; i < 300 && PlayScreen.waveNumber == 0; i++) {
            // Each tick every other sprite on layer 4 gets 100 pending damage, so each arrival
            // dies at once, until waveNumber leaves 0 or 300 ticks pass.
            for (Sprite s : PlayScreen.actorLists[4])
                if (s != null && s != player)
                    s.pendingDamage = 100;
            Phone.tick(1);
        }
        assertEquals(1, PlayScreen.waveNumber);
        assertEquals("five a wave number", 5, PlayScreen.spawnTimer);
        assertEquals(100, PlayScreen.waveDelay);
        // Killing the player ends survival, which must then reach scene 14 within 100 ticks.
        player.pendingDamage = 100;
        Phone.until(14, 100);
    }

    @Test
    public void wonMissionSavesProgressAndTheContinuePoint() throws Exception {
        winMission0(0);
        while (GameAssets.nextScene < 0)
            Phone.press(Phone.FIRE);
        assertEquals(11, GameAssets.nextScene);
        assertEquals(1, MenuTest.saved()[1261]);
        // Between missions the value is 2 + 2 * (3 * mission + difficulty), so mission 1 on
        // difficulty 0 gives 8. Inside a mission the base is 1 instead of 2.
        assertEquals("continue at the map, mission 1", 2 + 2 * 3, MenuTest.saved()[0]);
        Phone.until(11, 20);
        assertEquals(1, GameScreen.currentMission);
        assertTrue(Phone.shown().contains("Old Road"));
    }

    @Test
    public void lostMissionSavesNoProgress() throws Exception {
        Sprite player = MissionTest.mission0();
        // Starting mission 0 has already saved 1, the inside-mission value for mission 0 and
        // difficulty 0.
        assertEquals("continue inside mission 0", 1, MenuTest.saved()[0]);
        player.pendingDamage = 100;
        Phone.tick(60);
        // DOWN then FIRE leaves the mission after the death for the menu, scene 100.
        MenuTest.press(Phone.DOWN, Phone.FIRE);
        Phone.until(100, 20);
        assertEquals(0, MenuTest.saved()[1261]);
    }

    @Test
    public void firstClearOfMissionTwoTellsOfTheDifficulty() throws Exception {
        // Saved inside mission 2 on the first difficulty, which has not been cleared yet.
        GameAssets.recordData[1261] = 2;
        // 1 + 2 * 6 = 13 means inside mission 2, difficulty 0.
        GameAssets.recordData[0] = 1 + 2 * (3 * 2 + 0);
        GameAssets.saveRecord();
        Phone.restart();
        Phone.until(1, 40);
        // BACK answers the sound question with no sound and leads to scene 2 because a continue
        // point is set. FIRE there resumes the mission in scene 21.
        Phone.pressTo(Phone.BACK, 2);
        Phone.pressTo(Phone.FIRE, 21);
        MissionTest.landed().posY = 60;
        Phone.screen.keyPressed(Phone.UP);
        Phone.until(14, 100);
        Phone.screen.keyReleased(Phone.UP);
        Phone.pressTo(Phone.FIRE, 12);
        for (int i = 0; i < 10 && !Phone.shown().contains("You can now choose"); i++)
            Phone.press(Phone.FIRE);
        assertTrue(Phone.shown(), Phone.shown().contains("You can now choose"));
        // While the message shows, no next scene is chosen. One more FIRE moves on to the map and
        // raises byte 1261 from 2 to 3.
        assertEquals(-1, GameAssets.nextScene);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameAssets.nextScene);
        assertEquals(3, GameAssets.recordData[1261]);
    }

    @Test
    public void missionScoreGoesIntoItsTableAtItsRank() throws Exception {
        // Table 0 is seeded so that 200 must land third and push 100 down, and Ann in the second
        // name slot must stay put.
        int[] scores = {500, 300, 100, 0, 0};
        for (int i = 0; i < 5; i++)
            GameAssets.writeInt3(scores[i], 26 + 3 * i);
        GameAssets.writeString("Ann", 221 + 16);
        winMission0(200);
        while (GameAssets.nextScene < 0)
            Phone.press(Phone.FIRE);
        // The record is replaced by the stored one, so the checks see what was written rather than
        // what is in memory.
        GameAssets.recordData = MenuTest.saved();
        assertArrayEquals(new int[] {500, 300, 200, 100, 0}, table(0));
        assertEquals("Ann", GameAssets.readString(221 + 16, 16));
        // The new name takes the third slot, 221 + 32, matching the score's rank index 2.
        assertEquals(GameScreen.playerName, GameAssets.readString(221 + 32, 16));
    }

    @Test
    public void survivalScoreAsksForTheNameAndShowsTheTable() throws Exception {
        // Table 12 gets 2000 on top and zeros below, so 1500 ranks second.
        for (int i = 0; i < 5; i++)
            GameAssets.writeInt3(i == 0 ? 2000 : 0, 26 + (12 * 5 + i) * 3);
        Sprite player = survival();
        PlayScreen.score = 1500;
        player.pendingDamage = 100;
        Phone.until(14, 100);
        Phone.pressTo(Phone.FIRE, 12);
        while (GameAssets.nextScene < 0)
            Phone.press(Phone.FIRE);
        Phone.until(15, 20);
        Form form = (Form) Phone.current();
        String text = ((StringItem) form.get(0)).getText();
        assertTrue(text, text.contains("Rank 2 with 1500"));
        ((TextField) form.get(1)).setString("Zed");
        MenuTest.ok(form);
        Phone.pauseLoop();
        Phone.until(8, 20);
        // The table screen shows the score padded to six digits, then the name.
        assertTrue(Phone.shown(), Phone.shown().contains("001500\nZed\n"));
        assertArrayEquals(new int[] {2000, 1500, 0, 0, 0}, table(12));
    }

    @Test
    public void savedDataSurvivesARestart() throws Exception {
        winMission0(50);
        while (GameAssets.nextScene < 0)
            Phone.press(Phone.FIRE);
        Phone.until(11, 20);
        // A copy is compared because restart reloads recordData from storage.
        byte[] before = GameAssets.recordData.clone();
        Phone.restart();
        assertArrayEquals(before, GameAssets.recordData);
        assertEquals(1, GameAssets.recordData[1261]);
    }
}
