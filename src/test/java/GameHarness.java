import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * Starts Gamelet in MicroEmulator's headless device (memory record store, the game's classes on the
 * system class loader) and drives GameCanvas frame by frame: each paint is one game frame, and a
 * key press is seen by the next frame, as on the phone.
 */
public abstract class GameHarness {
    /**
     * Key codes as GameCanvas receives them. Digits go by character code, so 48 is the 0 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    static GameScreen screen;
    static Graphics graphics;

    @BeforeClass
    public static void startGame() throws Exception {
        // The emulator starts once per JVM; all test classes share this canvas and its state.
        if (canvas != null) {
            return;
        }
        // MicroEmulator's headless start, with a display that leaves painting to this thread alone
        org.microemu.app.Headless headless = new org.microemu.app.Headless();
        set(get(headless, "context"), "displayComponent", new org.microemu.app.ui.noui.NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int width, int height) {
            }
        });
        org.microemu.app.Common emulator = (org.microemu.app.Common) get(headless, "emulator");
        // Memory record store, the game loaded by the system class loader, and Gamelet as the
        // MIDlet to run.
        emulator.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system", "Gamelet")),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        emulator.initMIDlet(true);
        // Waits up to 200 x 50 ms, 10 s, for Gamelet to show its canvas.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            if (Gamelet.instance != null && Display.getDisplay(Gamelet.instance).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(Gamelet.instance).getCurrent();
            }
        }
        // this thread paints the game, so it works in the MIDlet's context as the phone's would
        org.microemu.MIDletBridge.setThreadMIDletContext(org.microemu.MIDletBridge.getMIDletContext(Gamelet.instance));
        screen = (GameScreen) get(canvas, "world");
        // A 240x320 off-screen image is the paint target; nothing is shown.
        graphics = Image.createImage(240, 320).getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    static void press(int key) {
        // Both happen before the frame, so that frame sees one press with the key already up.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Splash, then sound option 打开, then the title and the main menu. */
    static void toMainMenu() {
        // Fixed frame counts: if the splash or title timing changes, these must change with it.
        frames(25);
        frames(13);
        press(FIRE);
        frames(1);
        press(FIRE);
        frames(1);
    }

    /** Paints frames until the condition holds, at most 400 frames. */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each frame, so one that already holds paints nothing.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= 400) {
                throw new AssertionError("timed out: " + what);
            }
            frames(1);
        }
    }

    /** The phone starts the game again: a new canvas over the same record store. */
    static void restart() {
        // A new canvas over the same record store. Without the resets below, the statics would
        // keep the old game's values.
        canvas = new GameCanvas();
        screen = (GameScreen) get(canvas, "world");
        GameScreen.animTick = 0;
        Overlay.state = 0;
        ProgressFlags.status = 0;
    }

    /** From the main menu's 斗坛争霸: buy it through the SMS service, which this test lets deliver. */
    static void buyRanked() {
        org.microemu.cldc.sms.Connection.deliver = true;
        press(FIRE);
        press(FIRE);
        until("bought", () -> ProgressFlags.status == 5);
        press(FIRE);
        frames(1);
    }

    /** The match: GameScreen's BattleScene and its Table. */
    static BattleScene table() {
        return (BattleScene) get(screen, "cardTable");
    }

    static Table t() {
        return (Table) get(table(), "hand");
    }

    static int bi(String field) {
        return ((Integer) get(table(), field)).intValue();
    }

    /** Seat 0 may play. */
    static boolean myTurn() {
        return bi("state") == 7 && bi("activeSeat") == 0 && bi("actionTimer") == 0 && bi("pendingState") < 0;
    }

    /** Through the deal and the bidding (passing) until seat 0 may play. */
    static void toMyTurn() {
        // Up to 3000 frames. Every fifth frame presses the right soft key, which passes any bid
        // seat 0 is asked for.
        for (int i = 0; i < 3000 && !(state() == 16 && myTurn()); i++) {
            if (i % 5 == 0) {
                press(RIGHT_SOFT);
            } else {
                frames(1);
            }
        }
        assertTrue("seat 0 got the turn", state() == 16 && myTurn());
    }

    static long bits(int... b) { long m = 0; for (int x : b) m |= 1L << x; return m; }
    /** Seat 0's selected cards (sign bit in Table.cards) as hand bits. */
    static long marked() {
        long m = 0;
        // Low three bits 4 and 5 map to bits 52 and 53. Otherwise the bit is (bits 3-6 minus 1) *
        // 4 + low two bits; a selected byte 0x89 (field 1, low bits 1) gives bit 1.
        for (byte c : t().cards) if (c < 0) m |= 1L << ((c & 7) == 4 ? 52 : (c & 7) == 5 ? 53 : ((c >> 3 & 15) - 1) * 4 + (c & 3));
        return m;
    }
    /**
     * Non-zero entries in Table.cards: the number of cards seat 0 has on screen.
     */
    static int codes() { int n = 0; for (byte c : t().cards) if (c != 0) n++; return n; }

    /**
     * The next deal rigged: seat 0 gets a rocket and 2222, bottom cards AAA, the others only 3-5, so
     * they bid 0 and never play. Seat 0 bids 3 and plays out the three hints: a spring.
     */
    static void springRound() {
        until("next deal", () -> bi("state") == 4);
        Table t = t();
        // Hands are set after the deal and before the bidding; encodeHand rebuilds Table.cards
        // from them.
        t.hands[0] = bits(48, 49, 50, 51, 52, 53);
        t.deck = bits(44, 45, 46);
        t.hands[1] = bits(0, 4, 8);
        t.hands[2] = bits(1, 5, 9);
        t.encodeHand();
        until("seat 0 bids", () -> bi("state") == 5 && bi("activeSeat") == 0 && bi("actionTimer") == 0);
        press(FIRE);
        until("play", GameHarness::myTurn);
        // The hints come in this order: AAA, then the rocket, then 2222.
        long[] hints = {bits(44, 45, 46), bits(52, 53), bits(48, 49, 50, 51)};
        for (long h : hints) {
            press(48);
            assertEquals(h, marked());
            press(FIRE);
            until("turn or result", () -> myTurn() || bi("state") == 9);
        }
        assertEquals(9, bi("state"));
    }

    static void toast(String text) {
        assertEquals(text, get(screen, "toastText"));
        assertTrue(((Integer) get(screen, "toastTimer")).intValue() > 0);
    }

    static int state() {
        return ((Integer) get(screen, "state")).intValue();
    }

    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field. Only fields declared on that class itself are
            // found, not inherited ones.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
