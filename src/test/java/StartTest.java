/*
 * Checks how the game starts: splash and intro timing, FIRE skipping through the fade, and the
 * sound question with its answer saved in record byte 5. It also covers the continue point in byte
 * 0, resuming a paused MIDlet, and leaving through BACK. startOn() saves a continue point before
 * restarting, so the game reads it on start, and the sound answer then leads to scene 2 or 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the sound question, continue and exit. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void splashAndIntroMoveOnByThemselves() throws Exception {
        Phone.restart();
        assertEquals(0, Phone.scene());
        while (GameAssets.nextScene < 0)
            Phone.tick(1);
        // The splash picks its next scene by itself on tick 21.
        assertEquals(21, GameAssets.sceneTicks);
        Phone.until(1, 20);
        Phone.pressTo(Phone.FIRE, 3);
        while (GameAssets.nextScene < 0)
            Phone.tick(1);
        // Scene 3 moves on to the menu, scene 100, at tick 40 without input.
        assertEquals(40, GameAssets.sceneTicks);
        assertEquals(100, GameAssets.nextScene);
        Phone.until(100, 20);
    }

    @Test
    public void fireSkipsThroughTheFade() throws Exception {
        Phone.restart();
        Phone.press(Phone.FIRE);
        // FIRE only picks the next scene. The scene stays 0 until a fade has run.
        assertEquals(1, GameAssets.nextScene);
        assertEquals(0, Phone.scene());
        Phone.tick(1);
        assertTrue("a fade runs before the change", GameAssets.fadeCounter > 0);
        Phone.until(1, 20);
        Phone.pressTo(Phone.FIRE, 3);
        Phone.pressTo(Phone.FIRE, 100);
    }

    @Test
    public void soundOnLoadsSixPlayersAndPlaysTheIntro() throws Exception {
        startOn(0, Phone.FIRE, 3);
        // Byte 5 stores the answer: 0 after FIRE (sound on), 1 after BACK.
        assertEquals(0, GameAssets.recordData[5]);
        for (int i = 0; i < 6; i++)
            assertNotNull("player " + i, GameAssets.getPlayers()[i]);
        // Ticks on to scene tick 11, when the first player must be current and its clip running.
        Phone.tick(11 - GameAssets.sceneTicks);
        Thread.sleep(100);
        assertSame(GameAssets.getPlayers()[0], GameAssets.currentPlayer);
        assertTrue("the flash's sound plays", clip(GameAssets.currentPlayer).isRunning());
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        startOn(0, Phone.BACK, 3);
        assertEquals(1, GameAssets.recordData[5]);
        // With sound off, even at scene tick 25 no player is current and no clip runs.
        Phone.tick(25 - GameAssets.sceneTicks);
        Thread.sleep(100);
        assertNull(GameAssets.currentPlayer);
        for (int i = 0; i < 6; i++)
            assertTrue("player " + i + " silent", !clip(GameAssets.getPlayers()[i]).isRunning());
    }

    /** Starts again on a saved continue point and answers the sound question. */
    static void startOn(int continuePoint, int soundAnswer, int scene) throws Exception {
        // Only byte 0 changes. The rest of recordData is saved as it stands from earlier tests.
        GameAssets.recordData[0] = (byte) continuePoint;
        GameAssets.saveRecord();
        Phone.restart();
        Phone.until(1, 40);
        // The answer at scene 1 leads to scene 2 when a continue point is set and to scene 3 when
        // it is 0.
        Phone.pressTo(soundAnswer, scene);
    }

    @Test
    public void continueResumesTheSavedMission() throws Exception {
        // Saved inside mission 2 on the second difficulty: 1 + (2 * 3 + 1) * 2.
        startOn(15, Phone.FIRE, 2);
        Phone.pressTo(Phone.FIRE, 21);
        assertEquals(2, GameScreen.currentMission);
        assertEquals(1, GameAssets.recordData[2]);

        // Saved between missions, with mission 4 next: the map opens on it.
        startOn(2 + 2 * (3 * 4 + 0), Phone.BACK, 2);
        Phone.pressTo(Phone.FIRE, 11);
        assertEquals(4, GameScreen.currentMission);
        assertEquals(0, GameAssets.recordData[2]);

        startOn(15, Phone.FIRE, 2);
        // BACK at scene 2 declines the continue and goes to scene 3.
        Phone.pressTo(Phone.BACK, 3);

        // Saves continue point 0 again, so the record holds no saved game afterwards.
        startOn(0, Phone.FIRE, 3);
    }

    @Test
    public void theLoopRunsAgainWhenThePhoneResumesThePausedMidlet() throws Exception {
        Phone.restart();
        Application.instance.pauseApp();
        Application.instance.startApp();
        // Pausing and starting the MIDlet again must clear Application.paused.
        assertFalse(Application.paused);
        Phone.pauseLoop();
    }

    @Test
    public void backOnTheSplashEndsTheMidlet() throws Exception {
        Phone.restart();
        Application midlet = Application.instance;
        // BACK on the splash destroys the MIDlet instead of moving on.
        Phone.press(Phone.BACK);
        assertTrue(Phone.destroyed(midlet));
    }

    @Test
    public void exitFromTheMenu() throws Exception {
        Phone.restart();
        Application midlet = Application.instance;
        Phone.until(1, 40);
        Phone.pressTo(Phone.FIRE, 3);
        Phone.pressTo(Phone.FIRE, 100);
        Phone.press(Phone.BACK);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.destroyed(midlet));
    }

    /** The Java Sound clip behind one of MicroEmulator's WAV players. */
    private static Clip clip(Player player) throws Exception {
        // Reads the private field named clip. A player class without it makes getDeclaredField
        // throw NoSuchFieldException.
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return (Clip) clip.get(player);
    }
}
