/*
 * Plays missions through the Phone helpers, one tick at a time, from the mission map (scene 11)
 * through the briefing and shop (scene 17) into play (scene 21) and the in-game menu. Each test
 * begins with map or mission0, which rewrite the progress and money bytes of the record, save it
 * and restart the MIDlet into the main menu before reaching the map. All tests share the one
 * emulator and in-memory record store that start boots, so only the bytes map writes are reset
 * between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mission map and briefing, the shop, a mission being played, and the in-game menu. */
public class MissionTest {
    @BeforeClass
    public static void start() throws Exception {
        // Boots Headless once for the class; later tests restart the MIDlet inside it instead of
        // starting a new emulator.
        Phone.start();
    }

    /** Starts the MIDlet on the saved progress, with the money earned in missions 0 and 1, and opens the mission map. */
    static void map(int progress, int money) throws Exception {
        GameAssets.recordData[1261] = (byte) progress;
        // The same amount goes into both three-byte slots; the shop tests then expect the balance
        // of the mission being bought for at 1264 + 3 * mission.
        GameAssets.writeInt3(money, 1372);
        GameAssets.writeInt3(money, 1372 + 3);
        GameAssets.saveRecord();
        // menu writes the progress byte again, sets byte 0 to zero and saves before restarting, so
        // the money written here is saved with it.
        MenuTest.menu(progress, 0);
        Phone.press(Phone.FIRE);
        // From progress 3 the first FIRE opens the play menu and a second picks the campaign;
        // below 3 the first FIRE already starts it.
        if (progress >= 3)
            Phone.press(Phone.FIRE);
        Phone.until(11, 60);
        // The six extra ticks match slide, letting the map's own movement finish before a test
        // reads the screen.
        Phone.tick(6);
    }

    /** Mission 0 from a fresh menu: its briefing opens at once, back skips it. */
    static Sprite mission0() throws Exception {
        map(0, 0);
        // With progress 0 only mission 0 is open and its briefing is shown at once; BACK skips it
        // straight into play.
        Phone.pressTo(Phone.BACK, 21);
        return landed();
    }

    /** Waits out the loading screen and the player's drop onto the level. */
    static Sprite landed() {
        Phone.until(21, 60);
        // Polls until the play scene has run 32 ticks and the player is alive.
        while (GameAssets.sceneTicks < 32 || PlayScreen.player.dead)
            Phone.tick(1);
        return PlayScreen.player;
    }

    /** From the map to the shop before the given mission, whose briefing has the given pages. */
    static void shop(int mission, int pages) {
        for (int i = 0; i < mission; i++)
            slide(Phone.RIGHT);
        for (int i = 0; i < pages; i++)
            slide(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(17, 40);
        // This press is made only once the shop scene has finished fading in, so it is not lost in
        // the fade.
        Phone.press(Phone.FIRE);
    }

    static void slide(int key) {
        Phone.press(key);
        // press already holds the key for three ticks; six more let the slide it starts come to
        // rest.
        Phone.tick(6);
    }

    @Test
    public void missionPickedOnTheMapAndBriefed() throws Exception {
        map(3, 0);
        assertTrue(Phone.shown().contains("The Landing"));
        slide(Phone.LEFT);
        assertEquals("no mission before the first", 0, GameScreen.currentMission);
        // Read straight after the press, without the extra ticks, while the old mission's title is
        // still sliding off.
        Phone.press(Phone.RIGHT);
        assertTrue("the map slides on from the mission left", Phone.shown().contains("The Landing"));
        Phone.tick(6);
        slide(Phone.RIGHT);
        slide(Phone.RIGHT);
        slide(Phone.RIGHT);
        assertEquals("only the missions reached", 3, GameScreen.currentMission);
        slide(Phone.LEFT);
        assertTrue(Phone.shown().contains("Barbed Fields"));
        slide(Phone.FIRE);
        assertTrue(Phone.shown(), Phone.shown().contains("barbed wire"));
        // FIRE on the last briefing page goes to the shop scene, which passes on at once when the
        // mission's balance is zero.
        Phone.press(Phone.FIRE);
        assertEquals(17, GameAssets.nextScene);
        // No money was earned in mission 1, so the shop passes straight on.
        Phone.until(21, 40);
        assertEquals(2, GameScreen.currentMission);
    }

    @Test
    public void backLeavesTheMapAndSkipsTheBriefing() throws Exception {
        map(3, 0);
        Phone.pressTo(Phone.BACK, 100);
        Phone.pressTo(Phone.FIRE, 11);
        slide(Phone.FIRE);
        Phone.press(Phone.BACK);
        assertEquals("mission 0 has no shop", 21, GameAssets.nextScene);
    }

    @Test
    public void shopSellsWhatTheMoneyPays() throws Exception {
        map(3, 1000);
        // Traced: 1000 less 300 for eighteen grenades leaves 700, rockets at 800 are refused, body
        // armour at 500 leaves 200.
        shop(1, 2);
        assertTrue(Phone.shown(), Phone.shown().contains("Grenades x18"));
        assertTrue(Phone.shown().contains("Buy"));
        Phone.press(Phone.BACK);
        assertEquals(700, GameAssets.readInt3(1264 + 3));
        assertEquals(18, GameAssets.recordData[7]);
        assertTrue(Phone.shown().contains("Rockets x4"));
        assertFalse("800 is more than 700", Phone.shown().contains("Buy"));
        Phone.press(Phone.BACK);
        assertEquals(700, GameAssets.readInt3(1264 + 3));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shown().contains("Body armour"));
        Phone.press(Phone.BACK);
        assertEquals(200, GameAssets.readInt3(1264 + 3));
        assertEquals(1, GameAssets.recordData[9]);
        Phone.press(Phone.FIRE);
        assertTrue("mission 1's farewell", Phone.shown().contains("Use them well."));
        Phone.pressTo(Phone.FIRE, 21);
        while (PlayScreen.player == null || GameAssets.sceneTicks < 32)
            Phone.tick(1);
        assertEquals(18, PlayScreen.player.ammoCounts[1]);
        assertEquals(GameConfig.armouredHealth, PlayScreen.player.health);
    }

    @Test
    public void buyingEverythingEndsWithTheMissionsFarewell() throws Exception {
        map(3, 1600);
        // With 1600 every offer before mission 2 is bought and the balance ends at exactly zero.
        shop(2, 1);
        Phone.press(Phone.BACK);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        assertEquals(0, GameAssets.readInt3(1264 + 3 * 2));
        assertTrue(Phone.shown(), Phone.shown().contains("Mind the wire."));
    }

    @Test
    public void playerMovesWhileAKeyIsHeld() throws Exception {
        Sprite player = mission0();
        int x = player.posX, y = player.posY, arrowLeft = -3;
        // Key code -3 is pressed with no release, so movement continues on every tick until
        // keyReleased.
        Phone.screen.keyPressed(arrowLeft);
        Phone.tick(5);
        assertTrue(player.posX < x);
        Phone.screen.keyReleased(arrowLeft);
        // One tick after the release lets it take effect before the resting position is sampled.
        Phone.tick(1);
        x = player.posX;
        Phone.tick(5);
        assertEquals("stops on release", x, player.posX);
        assertEquals(y, player.posY);
    }

    @Test
    public void firingKillsAnEnemyAndScores() throws Exception {
        Sprite player = mission0();
        // The first soldier of the level waits up the road: walk until it is in range, then shoot.
        Sprite soldier = null;
        // Walks up for at most 200 ticks, dismissing any popup with FIRE, until a kind 5 actor in
        // list 4 is less than 70 pixels above.
        for (int i = 0; i < 200 && soldier == null; i++) {
            Phone.screen.keyPressed(Phone.UP);
            Phone.tick(1);
            if (PlayScreen.popupLines != null)
                Phone.press(Phone.FIRE);
            for (Sprite s : PlayScreen.actorLists[4])
                if (s != null && s.kind == 5 && player.posY - s.posY < 70)
                    soldier = s;
        }
        Phone.screen.keyReleased(Phone.UP);
        // Fires for at most 60 presses, stopping as soon as the first kill is counted.
        for (int i = 0; i < 60 && PlayScreen.killCounts[0] == 0; i++)
            Phone.press(Phone.FIRE);
        assertTrue(soldier.dead);
        assertEquals("one soldier down", 1, PlayScreen.killCounts[0]);
        assertEquals(10, PlayScreen.score);
        assertTrue(player.health > 0);
    }

    @Test
    public void reachingTheTopEndsTheMissionDone() throws Exception {
        Sprite player = mission0();
        // Moving the player near the top lets twenty ticks of walking reach the level's end.
        player.posY = 70;
        Phone.screen.keyPressed(Phone.UP);
        Phone.tick(20);
        Phone.screen.keyReleased(Phone.UP);
        assertTrue(PlayScreen.canContinue);
        Phone.tick(20);
        assertTrue(Phone.shown().contains("Battle over"));
        Phone.until(14, 60);
    }

    @Test
    public void dyingFailsTheMissionAndRetryStartsItAgain() throws Exception {
        Sprite player = mission0();
        // Damage of 100 is applied by the game's own tick, which then fails the mission.
        player.pendingDamage = 100;
        Phone.tick(30);
        assertFalse(PlayScreen.canContinue);
        assertTrue(Phone.shown().contains("Mission failed"));
        Phone.tick(30);
        assertTrue(Phone.shown().contains("Retry"));
        Phone.press(Phone.FIRE);
        assertEquals(21, GameAssets.nextScene);
        Phone.until(21, 20);
        while (GameAssets.sceneTicks < 32)
            Phone.tick(1);
        assertTrue(PlayScreen.player.health > 0);
        assertEquals(0, PlayScreen.score);
    }

    @Test
    public void gameMenuOpensWithBackAndQuitsToTheMenu() throws Exception {
        mission0();
        // The '#' key shows the sound setting but leaves saved byte 5 at 0.
        Phone.press('#');
        assertTrue(Phone.shown().contains("Sound on"));
        assertEquals(0, GameAssets.recordData[5]);
        Phone.press(Phone.BACK);
        assertTrue(Phone.shown().contains("Resume"));
        Phone.press(Phone.FIRE);
        assertFalse("resumed", Phone.shown().contains("Resume"));
        Phone.press(Phone.BACK);
        // UP and FIRE choose quitting, and the following Yes confirms it and returns to the main
        // menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shown().contains("Yes"));
        Phone.press(Phone.FIRE);
        Phone.until(100, 20);
    }
}
