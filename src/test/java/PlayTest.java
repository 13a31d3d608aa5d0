/*
 * Plays stages with simulated keys and checks movement rules. Helpers read the player's position
 * and standing bit by reflection, walk with a held direction, climb by repeated jumps and fire
 * until an actor's destroyed bit is set. The tests clear stages 1 and 3, reach game over both by
 * health and by the countdown, and try the double jump, dash, drop-through and the # fire mode.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    static int flags() throws Exception {
        return Phone.num("playerStateFlags");
    }

    static int x() throws Exception {
        // Position is fixed point with 16 fraction bits, so a raw 0x680000 gives 104.
        return Phone.num("playerX") >> 16;
    }

    static int y() throws Exception {
        return Phone.num("playerY") >> 16;
    }

    static boolean standing() throws Exception {
        // Bit 0x20 of the flags is set while the player stands on ground.
        return (flags() & 0x20) != 0;
    }

    static void walkTo(int target) throws Exception {
        int key = x() < target ? Phone.RIGHT : Phone.LEFT;
        Phone.hold(key);
        // The check passes on reaching or passing the target, so overshooting is allowed; the wait
        // lasts at most 8 seconds.
        assertTrue("walked to " + target, Phone.waitFor(() -> key == Phone.RIGHT ? x() >= target : x() <= target, 80));
        Phone.release(key);
    }

    /** Jumps from platform to platform until standing at the height. */
    static void climbTo(int height) throws Exception {
        // Up to 30 jumps are made, and each must leave the ground and land with a smaller y. The
        // loop stops once y is at or above the height, and the assert below then requires the
        // exact height.
        for (int jump = 0; jump < 30 && y() > height; jump++) {
            assertTrue(Phone.waitFor(PlayTest::standing, 30));
            int from = y();
            Phone.press(Phone.UP);
            assertTrue("jumped", Phone.waitFor(() -> !standing(), 10));
            assertTrue("landed higher", Phone.waitFor(() -> standing() && y() < from, 30));
        }
        assertEquals(height, y());
    }

    /** Holds the direction and fire until the actor is destroyed. */
    static void fireAt(int actor, int key) throws Exception {
        Phone.hold(key);
        Phone.hold(Phone.FIRE);
        // A set bit 2048 of actorFl marks the actor destroyed; both keys stay held for up to 20
        // seconds.
        assertTrue("actor " + actor + " destroyed", Phone.waitFor(() -> (((int[]) Phone.get("actorFl"))[actor] & 2048) != 0, 200));
        Phone.release(Phone.FIRE);
        Phone.release(key);
    }

    /** Stage 1 from its start to its clear by keys alone: walk to the ladder, climb, run and shoot the wall. */
    @Test
    public void stageOneIsClearedByPlay() throws Exception {
        Phone.startToTitle();
        Phone.playFromTitle();
        assertEquals(0, Phone.num("currentLevel"));
        walkTo(104);
        climbTo(144);
        fireAt(0, Phone.RIGHT);
        assertTrue("stage cleared", Phone.waitState(10, 40));
        assertEquals(1, Phone.num("currentLevel"));
    }

    /** Stage 3's four switches by keys alone: two up the ladder, then down to the two ledges. */
    @Test
    public void stageThreeIsClearedByPlay() throws Exception {
        Phone.startToTitle();
        Phone.set("maxLevel", 3);
        Phone.playFromLevelSelect(3);
        walkTo(168);
        climbTo(96);
        fireAt(0, Phone.LEFT);
        walkTo(168);
        climbTo(64);
        fireAt(1, Phone.RIGHT);
        // Past x 700, DOWN drops the player to the ledge at y 864.
        walkTo(700);
        Phone.press(Phone.DOWN);
        assertTrue("down on the ledge of switch 3", Phone.waitFor(() -> standing() && y() == 864, 150));
        walkTo(600);
        fireAt(3, Phone.RIGHT);
        walkTo(560);
        assertTrue("down on the ledge of switch 2", Phone.waitFor(() -> standing() && y() == 896, 30));
        walkTo(520);
        fireAt(2, Phone.LEFT);
        assertTrue("stage cleared", Phone.waitState(10, 40));
    }

    /** Health at 0 ends in the game-over banner, where 5 retries the stage; a spent countdown too, where 0 leaves. */
    @Test
    public void gameOverRetriesOrLeaves() throws Exception {
        Phone.startToTitle();
        Phone.playFromTitle();
        // Zeroing healthGauge leads to game over; '5' is sent as its character code, 53.
        Phone.set("healthGauge", 0);
        assertTrue("game over", Phone.waitState(12, 30));
        Phone.press('5');
        assertTrue("briefing again", Phone.waitState(6, 30));
        assertEquals(0, Phone.num("currentLevel"));
        Phone.press('5');
        assertTrue(Phone.waitState(8, 30));
        // The retry refills healthGauge to 128.
        assertEquals("full health again", 128, Phone.num("healthGauge"));
        // A stateTimer of 1 lets the countdown reach 0 almost at once.
        Phone.set("stateTimer", 1);
        assertTrue("game over at time 0", Phone.waitState(12, 30));
        Phone.press('0');
        assertTrue("title", Phone.waitState(2, 30));
    }

    /** Double jump rises past a jump, 8 drops through a platform, 9 dashes, # doubles the shots' damage. */
    @Test
    public void movesAndFireMode() throws Exception {
        Phone.startToTitle();
        Phone.playFromTitle();
        assertTrue(Phone.waitFor(PlayTest::standing, 10));
        int floor = y();
        Phone.press(Phone.UP);
        assertTrue(Phone.waitFor(() -> !standing(), 10));
        assertTrue("apex", Phone.waitFor(() -> Phone.num("velY") >= 0, 20));
        // Height of the single jump: y shrinks upward, so at the apex it is floor - y, and the
        // double jump must beat it by more than 20.
        int single = floor - y();
        Phone.press(Phone.UP);
        assertTrue(Phone.waitFor(() -> Phone.num("velY") < 0, 10));
        assertTrue(Phone.waitFor(() -> Phone.num("velY") >= 0, 20));
        assertTrue("double jump rises higher: " + single + " then " + (floor - y()), floor - y() > single + 20);
        assertTrue(Phone.waitFor(() -> standing() && y() == floor, 40));

        int x0 = x();
        Phone.press('9');
        // Pressing '9' dashes: the player must move at least 30 to the right within a second.
        assertTrue("dash", Phone.waitFor(() -> x() >= x0 + 30, 10));
        Phone.hold(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> x() >= 104, 40));
        Phone.release(Phone.RIGHT);
        assertTrue(Phone.waitFor(PlayTest::standing, 10));
        Phone.press(Phone.UP);
        // The first platform stands 16 above the floor; DOWN then drops through it back to floor
        // height.
        assertTrue("on the first platform", Phone.waitFor(() -> standing() && y() == floor - 16, 30));
        Phone.press(Phone.DOWN);
        assertTrue("dropped through it", Phone.waitFor(() -> standing() && y() == floor, 30));

        // Samples a HUD pixel so the change of fire mode can be seen on screen.
        int hud = Phone.pixel(150, 5);
        Phone.press('#');
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("bombFlag"), 10));
        assertTrue("HUD icon changes", Phone.waitFor(() -> Phone.pixel(150, 5) != hud, 10));
        Phone.hold(Phone.FIRE);
        assertTrue("bomb-mode shot", Phone.waitFor(() -> {
            int[][] state = (int[][]) Phone.get("playerShotState");
            int[] flags = (int[]) Phone.get("shotFlags");
            // Checks slots 7 to 0 of the 8 player shots; a live slot whose state starts with 2 is
            // a shot in the # mode.
            for (int slot = 7; slot >= 0; slot--) {
                if ((flags[slot] & 2048) == 0 && state[slot][0] == 2) {
                    return true;
                }
            }
            return false;
        }, 10));
        Phone.release(Phone.FIRE);
    }
}
