/*
 * Exercises the title menu's entries by index and the in-game menu. The sound entry toggles
 * musicOn, and the setting survives exiting and restarting the game. The help pages and the -7
 * back key return to the title. During play, -7 pauses and -6 opens a menu with resume, help,
 * sound and title entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    static void toEntry(int entry) throws Exception {
        Phone.moveTo(Phone.LEFT, Phone.RIGHT, "menuIndex", entry);
    }

    /** The sound setting flips with UP/DOWN, is saved when the game exits and is read by the next run. */
    @Test
    public void soundSettingIsKeptAcrossRuns() throws Exception {
        Phone.startToTitle();
        boolean before = (Boolean) Phone.get("musicOn");
        toEntry(2);
        Phone.press(Phone.FIRE);
        assertTrue("sound screen", Phone.waitState(24, 20));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("musicOn") != before, 20));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back", Phone.waitState(2, 20));
        // Keeps the running MIDlet so the wait below can see the exit entry end it, after which
        // the bridge reports another instance.
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        toEntry(4);
        Phone.press(Phone.FIRE);
        assertTrue("MIDlet ended", Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 30));

        // A second start loads the game anew while the in-memory record stores remain, so musicOn
        // must come back inverted.
        Phone.startToTitle();
        assertEquals(!before, Phone.get("musicOn"));
    }

    /** Help shows two pages moved by UP/DOWN; -7 leaves help and level select for the title. */
    @Test
    public void helpPagesAndBackKey() throws Exception {
        Phone.startToTitle();
        toEntry(3);
        Phone.press(Phone.FIRE);
        assertTrue("help", Phone.waitState(22, 20));
        assertEquals(1, Phone.num("helpIdx"));
        Phone.move(Phone.DOWN, "helpIdx", 2);
        // A further DOWN on the last page must leave helpIdx at 2; waiting two frames gives the
        // key time to be handled.
        Phone.press(Phone.DOWN);
        Phone.waitFrames(2);
        assertEquals("two pages", 2, Phone.num("helpIdx"));
        Phone.move(Phone.UP, "helpIdx", 1);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(2, 20));
        toEntry(1);
        Phone.press(Phone.FIRE);
        assertTrue("level select", Phone.waitState(21, 20));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(2, 20));
    }

    /** -7 pauses play and drops keys pressed meanwhile; -6 opens the menu: resume, help, sound, title. */
    @Test
    public void pauseAndInGameMenu() throws Exception {
        Phone.startToTitle();
        Phone.playFromTitle();
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("paused", Phone.waitFor(() -> (Boolean) Phone.get("paused"), 10));
        int x = Phone.num("playerX");
        int clock = Phone.num("stateTimer");
        // This key is pressed while paused: stateTimer must not move, and playerX must be
        // unchanged after resuming.
        Phone.press(Phone.RIGHT);
        Phone.waitFrames(2);
        assertEquals("the clock stands", clock, Phone.num("stateTimer"));
        Phone.press(Phone.SOFT_RIGHT);
        // Resumed play counts stateTimer down, so it falls more than 3 below its paused value.
        assertTrue("resumed", Phone.waitFor(() -> Phone.num("stateTimer") < clock - 3, 10));
        assertEquals("the key pressed during the pause is dropped", x, Phone.num("playerX"));

        Phone.press(Phone.SOFT_LEFT);
        assertTrue("menu", Phone.waitState(25, 10));
        Phone.press(Phone.FIRE);
        assertTrue("resume", Phone.waitState(8, 10));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(25, 10));
        Phone.move(Phone.DOWN, "menuCursor", 2);
        Phone.press(Phone.FIRE);
        assertTrue("help", Phone.waitState(26, 10));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(25, 10));
        boolean sound = (Boolean) Phone.get("musicOn");
        // Returning from help leaves menuCursor on 2, so one DOWN reaches the sound entry at 3.
        Phone.move(Phone.DOWN, "menuCursor", 3);
        Phone.press(Phone.FIRE);
        assertTrue("sound", Phone.waitState(27, 10));
        Phone.press(Phone.UP);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("musicOn") != sound, 10));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(25, 10));
        Phone.move(Phone.DOWN, "menuCursor", 4);
        Phone.press(Phone.FIRE);
        assertTrue("title", Phone.waitState(2, 10));
    }
}
