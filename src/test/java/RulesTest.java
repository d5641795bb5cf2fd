/*
 * Checks mission rules on mission 0 at the second difficulty. Each test places sprites beside the
 * player with put(), then presses keys or ticks, and asserts health, ammo, weapon, score, coins,
 * deaths and kill tallies. Each test enters the mission anew through mission().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a mission rests on: pickups and weapons, objects that break, combos. */
public class RulesTest {
    /**
     * ARROW_LEFT is the key code -3 given to keyPressed. NEXT_WEAPON is the '0' key's character
     * code, 48.
     */
    private static final int ARROW_LEFT = -3, NEXT_WEAPON = '0';

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Mission 0 on the second difficulty, where no tips interrupt and every kill scores double. */
    static Sprite mission() throws Exception {
        // Byte 2 holds the difficulty and is set before the mission starts, so it applies to this
        // run.
        GameAssets.recordData[2] = 1;
        return MissionTest.mission0();
    }

    /**
     * Mode 0 sets up a character and any other mode an object. The sprite then joins actor layer
     * layer.
     */
    static Sprite put(int mode, int kind, int x, int y, int layer) {
        Sprite sprite = new Sprite();
        if (mode == 0)
            sprite.setupCharacter(x, y, kind);
        else
            sprite.setupObject(x, y, kind);
        PlayScreen.addActor(sprite, layer);
        return sprite;
    }

    static void fire(int presses) {
        for (int i = 0; i < presses; i++) {
            Phone.press(Phone.FIRE);
            Phone.tick(1);
        }
    }

    @Test
    public void pickupsHealArmAndPayAndZeroSwitchesAmongArmedWeapons() throws Exception {
        Sprite player = mission();
        player.health = 25;
        for (int kind : new int[] {10, 11, 12, 29, 32})
            put(1, kind, player.posX, player.posY, 1);
        // Walking left for three ticks lets the player touch the five pickups placed on its spot.
        Phone.screen.keyPressed(ARROW_LEFT);
        Phone.tick(3);
        Phone.screen.keyReleased(ARROW_LEFT);
        assertEquals("healed up to the full 30", 30, player.health);
        assertEquals(8, player.ammoCounts[1]);
        assertEquals(4, player.ammoCounts[2]);
        assertEquals("the best new weapon is taken", 2, player.currentWeapon);
        assertEquals(1000, PlayScreen.score);
        assertEquals(50, PlayScreen.coins);

        // From rockets (2), '0' goes to weapon 0. With grenades (1) at zero ammo, the next press
        // skips them back to 2.
        Phone.press(NEXT_WEAPON);
        assertEquals(0, player.currentWeapon);
        player.ammoCounts[1] = 0;
        Phone.press(NEXT_WEAPON);
        assertEquals("no grenades left, so rockets", 2, player.currentWeapon);
    }

    @Test
    public void shotObjectsBreakAndSpawnersAreTallied() throws Exception {
        Sprite player = mission();
        Sprite barrel = put(1, 28, player.posX + 2, player.posY - 20, 3);
        Sprite bunker = put(1, 5, player.posX - 20, player.posY - 50, 3);
        bunker.health = 1;
        fire(6);
        assertTrue(barrel.dead);
        boolean crater = false;
        for (Sprite ground : PlayScreen.actorLists[0])
            crater |= ground != null && ground.kind == 7;
        assertTrue("a barrel leaves a crater", crater);
        fire(20);
        assertTrue(bunker.dead);
        assertEquals("a bunker is tallied", 1, PlayScreen.killCounts[Sprite.typeFlags.length - 5 + 1]);
    }

    @Test
    public void quickKillsMakeACombo() throws Exception {
        Sprite player = mission();
        for (int i = 1; i <= 3; i++)
            put(0, 5, player.posX, player.posY - 15 * i - 10, 4).health = 1;
        for (int i = 0; i < 20 && PlayScreen.killCounts[0] < 3; i++)
            Phone.press(Phone.FIRE);
        assertEquals(3, PlayScreen.killCounts[0]);
        // Three 10-point kills with the third worth 20 make 40, doubled on this difficulty to 80.
        assertEquals("10, 10, then 20 for the third, all doubled", 80, PlayScreen.score);
        assertTrue(Sprite.comboTimer > 0);
        assertTrue(Phone.shown().contains("COMBO"));
    }
}
