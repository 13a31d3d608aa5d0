/*
 * Drives stage 6's boss through its phases by writing actor 0's health directly. It checks that
 * the attack kind moves from 10 to 11 to 12, that a volley bullet appears in the second phase, and
 * that play continues throughout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {

    static int attack() throws Exception {
        return ((byte[]) Phone.get("actorAttackKind"))[0];
    }

    /** A live enemy bullet of spawnBossVolley: its 4-unit pellets (image 2) or its large shots (image 16). */
    static boolean volleyBullet() throws Exception {
        int[] flags = (int[]) Phone.get("enemyBulletFlags");
        int[] image = (int[]) Phone.get("enemyBulletImage");
        byte[] width = (byte[]) Phone.get("enemyBulletW");
        for (int idx = flags.length - 1; idx >= 0; idx--) {
            // A clear bit 2048 marks a live slot; PlayTest treats the same bit, when set, as
            // destroyed.
            if ((flags[idx] & 2048) == 0 && (image[idx] == 2 && width[idx] == 4 || image[idx] == 16)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void finalBossAddsAttacksAsItsHealthFalls() throws Exception {
        Phone.startToTitle();
        Phone.set("maxLevel", 6);
        Phone.playFromLevelSelect(6);
        Phone.hold(Phone.RIGHT);
        assertTrue("boss active", Phone.waitFor(() -> (((int[]) Phone.get("actorFl"))[0] & 8) != 0, 20));
        Phone.release(Phone.RIGHT);
        assertEquals(10, attack());
        int[] health = (int[]) Phone.get("actorHealth");
        // The array from Phone.get is the game's own, so this write changes the boss's health in
        // place; 790 sits just under the 800 named in the message.
        health[0] = 790;
        assertTrue("second phase below 800", Phone.waitFor(() -> attack() == 11, 10));
        assertTrue("spawnBossVolley fires", Phone.waitFor(BossTest::volleyBullet, 40));
        health[0] = 600;
        assertTrue("third phase at 600", Phone.waitFor(() -> attack() == 12, 10));
        assertEquals(8, Phone.num("gameState"));
    }
}
