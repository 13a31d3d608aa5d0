import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Runs the MIDlet as MicroEmulator's headless mode does: one emulator per test JVM, with its
 * default device, no window and record stores in memory. Each start loads Act0001 in a fresh
 * MIDlet class loader, so every run begins with the game's statics unset while the record stores
 * carry over from earlier runs, as they do on a phone. Keys go through the display's event queue
 * with the codes the device sends; the game's state is read from ShooterCanvas by reflection.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common emulator;
    private static DisplayComponent screen;
    private static volatile int frames;
    private static Class game;

    static synchronized void start() throws Exception {
        if (emulator == null) {
            // The game prints a line or more on every frame; the emulator's log would carry them.
            Logger.removeAllAppenders();
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent displayComponent = screen = new NoUiDisplayComponent();
                InputMethod inputMethod = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            ((NoUiDisplayComponent) screen).addDisplayRepaintListener(image -> frames++);
            emulator = new Common(context);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("Act0001");
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("ShooterCanvas");
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas());
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas(), value);
    }

    /** The RGB of a pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) {
        return ((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    static Object canvas() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Polls the state every 20 ms until it holds or the bound in ticks (100 ms each) passes. */
    static boolean waitFor(Check check, int ticks) throws Exception {
        long end = System.currentTimeMillis() + ticks * 100L;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return check.holds();
    }

    /** Starts a run and waits for the title, skipping the intro story with FIRE where it shows. */
    static void startToTitle() throws Exception {
        start();
        assertTrue("title", waitFor(() -> {
            if (num("gameState") == 20 && num("animTicks") == 0) {
                press(FIRE);
            }
            return num("gameState") == 2;
        }, 600));
    }

    /** From the title's first entry through the weapon screen and the stage load to play. */
    static void playFromTitle() throws Exception {
        press(FIRE);
        playFromWeapon();
    }

    /** From the title, through level select's row for the stage (1 to 6), to play. */
    static void playFromLevelSelect(int stage) throws Exception {
        moveTo(LEFT, RIGHT, "menuIndex", 1);
        press(FIRE);
        assertTrue("level select", waitState(21, 20));
        moveTo(UP, DOWN, "levelCursor", stage);
        press(FIRE);
        playFromWeapon();
    }

    /** Presses the key once and waits for the field to take the value; menus act on one key a frame. */
    static void move(int keyCode, final String field, final int value) throws Exception {
        press(keyCode);
        assertTrue(field + " " + value, waitFor(() -> num(field) == value, 20));
    }

    /** Steps the field to the value one key at a time: the first key lowers it, the second raises it. */
    static void moveTo(int lower, int raise, String field, int value) throws Exception {
        for (int at = num(field); at != value; at += at < value ? 1 : -1) {
            move(at < value ? raise : lower, field, at < value ? at + 1 : at - 1);
        }
    }

    static void playFromWeapon() throws Exception {
        assertTrue("weapon screen", waitState(4, 50));
        press(FIRE);
        assertTrue("briefing", waitState(6, 100));
        press(FIRE);
        assertTrue("play", waitState(8, 50));
    }

    /** From play through the in-game menu's last entry back to the title. */
    static void menuToTitle() throws Exception {
        press(SOFT_LEFT);
        assertTrue("in-game menu", waitState(25, 20));
        moveTo(UP, DOWN, "menuCursor", 4);
        press(FIRE);
        assertTrue("title", waitState(2, 20));
    }

    /** Destroys the actors from the stage's goal index down through the game's own health check. */
    static void destroyGoal() throws Exception {
        int[] health = (int[]) get("actorHealth");
        for (int idx = num("goalActorIndex"); idx >= 0; idx--) {
            health[idx] = 0;
        }
    }

    /** Waits for the given number of painted frames; keys pressed before are handled by then. */
    static void waitFrames(int count) throws Exception {
        final int until = frames + count;
        assertTrue("frames", waitFor(() -> frames >= until, count + 10));
    }

    static boolean waitState(final int state, int ticks) throws Exception {
        return waitFor(new Check() {
            public boolean holds() throws Exception {
                return num("gameState") == state;
            }
        }, ticks);
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
