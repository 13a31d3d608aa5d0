import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    static int flags() throws Exception {
        return Phone.num("playerStateFlags");
    }

    static int x() throws Exception {
        return Phone.num("camX") >> 16;
    }

    static int y() throws Exception {
        return Phone.num("camY") >> 16;
    }

    static boolean standing() throws Exception {
        return (flags() & 0x20) != 0;
    }

    /** Stage 1 from its start to its clear by keys alone: walk to the ladder, climb, run and shoot the wall. */
    @Test
    public void stageOneIsClearedByPlay() throws Exception {
        Phone.startToTitle();
        Phone.playFromTitle();
        assertEquals(0, Phone.num("currentLevel"));
        Phone.hold(Phone.RIGHT);
        assertTrue("at the ladder", Phone.waitFor(() -> x() >= 104, 40));
        Phone.release(Phone.RIGHT);
        for (int jump = 0; jump < 30 && y() > 144; jump++) {
            assertTrue(Phone.waitFor(PlayTest::standing, 30));
            int from = y();
            Phone.press(Phone.UP);
            assertTrue("jumped", Phone.waitFor(() -> !standing(), 10));
            assertTrue("landed higher", Phone.waitFor(() -> standing() && y() < from, 30));
        }
        assertEquals("on the corridor floor", 144, y());
        Phone.hold(Phone.RIGHT);
        Phone.hold(Phone.FIRE);
        assertTrue("stage cleared", Phone.waitState(10, 400));
        Phone.release(Phone.FIRE);
        Phone.release(Phone.RIGHT);
        assertEquals(1, Phone.num("currentLevel"));
    }
}
