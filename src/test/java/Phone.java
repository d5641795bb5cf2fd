import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in-process on MicroEmulator's Headless, with the record store in memory,
 * stops its own game loop, and plays it the way the emulator does: key presses and releases on
 * the GameView, one tick at a time, each tick also painted into an off-screen image whose text
 * is kept.
 */
final class Phone {
    /**
     * 50, 52, 54 and 56 are the character codes of '2', '4', '6' and '8' on the keypad; -6 and -7
     * are the soft keys.
     */
    static final int FIRE = -6, BACK = -7, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    static GameView screen;
    private static Graphics graphics;
    private static final StringBuilder shown = new StringBuilder();

    static void start() throws Exception {
        // The record store is kept in memory, so saves last only as long as this process.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Application"});
        attach();
    }

    /**
     * Starts the MIDlet again in the same emulator, on the same record store. A phone would start
     * a fresh VM; here the menu position and the mission kept in statics go back to their start.
     */
    static void restart() throws Exception {
        for (String name : new String[] {"currentMenu", "selectedIndex", "scrollOffset", "currentMission"}) {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            // Reflection is used to reach the four statics, and each is reset to 0.
            field.setInt(null, 0);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() throws Exception {
        screen = Application.instance.screen;
        J2SEMutableImage image = new J2SEMutableImage(screen.getWidth(), screen.getHeight());
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        // The clip covers the whole image, so every drawString reaches the override.
        awt.setClip(0, 0, image.getWidth(), image.getHeight());
        graphics = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String text, int x, int y, int anchor) {
                // Every string drawn is kept, one per line, for shown() to search.
                shown.append(text).append('\n');
                super.drawString(text, x, y, anchor);
            }
        };
        pauseLoop();
    }

    /**
     * Holds the MIDlet's own loop (it sleeps while paused) so that only the test ticks. The
     * canvas un-pauses it when it is shown, so this waits for that first.
     */
    static void pauseLoop() throws Exception {
        // Waits at most 40 times 50 ms for the canvas to be shown.
        for (int i = 0; i < 40 && !screen.isShown(); i++)
            Thread.sleep(50);
        Thread.sleep(100);
        // If set before the canvas is shown, the canvas would un-pause the loop again.
        Application.paused = true;
        Thread.sleep(300);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            screen.tick();
            // Cleared before each paint, so shown() holds only the text of the last picture.
            shown.setLength(0);
            screen.paint(graphics);
        }
    }

    /** A key held down for three ticks, as long as a player's press, then let go. */
    static void press(int key) {
        hold(key, 3);
    }

    static void hold(int key, int ticks) {
        screen.keyPressed(key);
        tick(ticks);
        screen.keyReleased(key);
    }

    /**
     * Ticks into scene 10 and waits for MicroEmulator to take the MIDlet off the display. The
     * tick that ends it waits for a repaint that never comes, so it runs on a thread of its own.
     */
    static boolean destroyed(Application midlet) throws Exception {
        Thread ticker = new Thread() {
            public void run() {
                tick(20);
            }
        };
        // A daemon thread, so the tick left waiting cannot keep the JVM alive.
        ticker.setDaemon(true);
        ticker.start();
        // Polls for up to 100 times 50 ms.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(50);
        return scene() == 10 && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The text drawn in the last tick's picture. */
    static String shown() {
        return shown.toString();
    }

    /** What the MIDlet shows: the GameView, or the name form. */
    static Displayable current() {
        return Display.getDisplay(Application.instance).getCurrent();
    }

    static int scene() {
        return GameAssets.sceneIndex;
    }

    /** Ticks at least once, until the scene is on screen (the fade has ended); fails after limit ticks. */
    static void until(int scene, int limit) {
        // Since && binds tighter, the first tick always runs; after that the loop stops at limit,
        // or once the scene is current and its fade is over.
        for (int i = 0; i == 0 || i < limit && (scene() != scene || GameAssets.fadeCounter > 0); i++)
            tick(1);
        assertTrue("scene " + scene + " not reached, at " + scene(), scene() == scene);
    }

    /** Presses the key, then waits for the scene. */
    static void pressTo(int key, int scene) {
        press(key);
        until(scene, 200);
    }
}
