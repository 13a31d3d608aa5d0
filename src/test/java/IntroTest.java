import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntroTest {

    /**
     * The states the game passes through from the start until the title, in order, once each. The
     * bound leaves no room for the whole intro when it is skipped.
     */
    static List<Integer> statesUntilTitle(boolean skip) throws Exception {
        final List<Integer> seen = new ArrayList<Integer>();
        Phone.start();
        assertTrue("title", Phone.waitFor(() -> {
            int state = Phone.num("gameState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
            }
            if (skip && state == 20 && Phone.num("stateTimer") > 10 && Phone.num("transitionFlags") == 0) {
                Phone.press(Phone.FIRE);
            }
            return state == 2;
        }, skip ? 200 : 400));
        return seen;
    }

    @Test
    public void fireSkipsTheIntroToTheTitle() throws Exception {
        List<Integer> seen = statesUntilTitle(true);
        assertTrue(seen.toString(), seen.indexOf(17) >= 0 && seen.indexOf(17) < seen.indexOf(20));
        assertTrue(seen.toString(), seen.indexOf(20) < seen.indexOf(1));
    }

    @Test
    public void introEndsByItselfAtTheTitle() throws Exception {
        List<Integer> seen = statesUntilTitle(false);
        assertTrue(seen.toString(), seen.indexOf(17) < seen.indexOf(20) && seen.indexOf(20) < seen.indexOf(2));
    }
}
