/*
 * Starts the game to the title and checks that RIGHT steps menuIndex from 0 to 2 and LEFT steps it
 * back to 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

    @Test
    public void startReachesTitleAndMenuMoves() throws Exception {
        Phone.startToTitle();
        assertEquals(0, Phone.num("menuIndex"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> Phone.num("menuIndex") == 2, 20));
        Phone.press(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> Phone.num("menuIndex") == 1, 20));
    }
}
