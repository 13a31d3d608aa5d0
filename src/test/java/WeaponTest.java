/*
 * Picks the second weapon on the weapon screen with digit keys. It then checks that holding 5
 * during play fires shots with rising, level and falling vertical speed at the same time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WeaponTest {

    /**
     * Digit keys are sent as their character codes: '2' is 50, '5' is 53 and '8' is 56.
     */
    static final int KEY_2 = '2', KEY_5 = '5', KEY_8 = '8';

    /** The weapon screen takes the help screen's keys: 8 and 2 move the choice, 5 confirms. */
    @Test
    public void digitKeysPickTheThreeWayShot() throws Exception {
        Phone.startToTitle();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(4, 50));
        Phone.move(KEY_8, "subIndex", 1);
        Phone.move(KEY_2, "subIndex", 0);
        Phone.move(KEY_8, "subIndex", 1);
        Phone.press(KEY_5);
        assertTrue("briefing", Phone.waitState(6, 100));
        assertEquals(1, Phone.num("selectedWeapon"));
        Phone.press(KEY_5);
        assertTrue(Phone.waitState(8, 50));
        Phone.hold(KEY_5);
        assertTrue("three shots fanning out", Phone.waitFor(() -> {
            int[] flags = (int[]) Phone.get("shotFlags");
            int[] dy = (int[]) Phone.get("playerShotVy");
            boolean up = false, level = false, down = false;
            for (int slot = 7; slot >= 0; slot--) {
                // Only live slots, with bit 2048 clear, count; a negative playerShotVy moves a
                // shot up the screen.
                if ((flags[slot] & 2048) == 0) {
                    up |= dy[slot] < 0;
                    level |= dy[slot] == 0;
                    down |= dy[slot] > 0;
                }
            }
            return up && level && down;
        }, 20));
        Phone.release(KEY_5);
    }
}
