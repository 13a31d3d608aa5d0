import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {

    static void clearStage() throws Exception {
        Phone.destroyGoal();
        assertTrue("clear screen", Phone.waitState(10, 40));
    }

    /** Stages reached are saved on each clear, offered by level select in the next run, and never lowered. */
    @Test
    public void levelSelectOffersTheStagesReachedInTheNextRun() throws Exception {
        Phone.startToTitle();
        Phone.playFromTitle();
        clearStage();
        Phone.press(Phone.FIRE);
        assertTrue("stage 2 briefing", Phone.waitState(6, 100));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(8, 50));
        clearStage();
        int reached = Phone.num("maxLevel");
        assertTrue("stage 3 reached", reached >= 3);

        Phone.startToTitle();
        assertEquals("read back when the game starts", reached, Phone.num("maxLevel"));
        Phone.playFromLevelSelect(reached);
        Phone.menuToTitle();
        Phone.playFromLevelSelect(1);
        clearStage();
        assertEquals("replaying stage 1 keeps the stages reached", reached, Phone.num("maxLevel"));

        Phone.startToTitle();
        assertEquals(reached, Phone.num("maxLevel"));
    }

    /** The final boss falls to play; its clear keeps six stages in level select and leads to the ending, then the title. */
    @Test
    public void sixthStageClearKeepsSixStagesAndEnds() throws Exception {
        Phone.startToTitle();
        Phone.set("maxLevel", 6);
        Phone.playFromLevelSelect(6);
        Phone.press('#');
        PlayTest.walkTo(60);
        Phone.hold(Phone.FIRE);
        assertTrue("boss destroyed", Phone.waitState(10, 600));
        Phone.release(Phone.FIRE);
        assertEquals(6, Phone.num("maxLevel"));
        Phone.press(Phone.FIRE);
        assertTrue("ending scroll", Phone.waitState(14, 40));
        Phone.hold(Phone.FIRE);
        assertTrue("title after the ending, sped up", Phone.waitState(2, 100));
        Phone.release(Phone.FIRE);
    }
}
