import static org.junit.Assert.*;

import org.junit.Test;

public class HudTest {

    /** A run whose first stage is 4 draws the boss through the shared frames and then the HUD. */
    @Test
    public void stageFourFirstInARunDrawsTheHud() throws Exception {
        Phone.startToTitle();
        Phone.set("maxLevel", 4);
        Phone.playFromLevelSelect(4);
        assertTrue("shared frame cycle drawn", Phone.waitFor(() -> Phone.num("hitCounter") >= 4, 30));
        // The health bar starts at (31, 4) inside the gauge frame; the frame before it is cleared black.
        assertTrue("health bar shows", Phone.waitFor(() -> Phone.pixel(35, 7) != 0, 10));
        assertEquals(8, Phone.num("gameState"));
    }
}
