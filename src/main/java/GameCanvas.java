/*
 * Drives a full-screen game loop that repaints about every 70 ms, shows a logo while assets load,
 * then hands each frame to the GameScreen. Key events are buffered in static fields, using
 * 268435455 to mean no key. One Command is tracked as the current state: it is stopped when
 * replaced, and restarted on a later frame after the canvas was hidden. Save data is one 308-byte
 * record store record, read and written through packed little-endian accessors.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // key fields hold 268435455 when no key is set
    public static int prevKey;
    public static int pressedKey;
    private static int releasedKey;
    public static int idleFrames = 0;
    private static int pendingKey;
    private GameScreen world;
    private static boolean stopRequested = false;
    /**
     * Zero while loading; set to -100 once loading ends, and only its sign is tested.
     */
    private int phase = 0;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image spriteImage;
    private Image logo;
    private static Command currentState;
    private static boolean stateActive;
    private static boolean paused;
    /**
     * Any nonzero value allows state changes; zero makes setState and resumeState do nothing.
     */
    static int stateEnabled = 80;
    private static byte[] saveData;

    public GameCanvas()
    {
        world = new GameScreen(this);
        prevKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        pendingKey = 268435455;
        idleFrames = 0;
        stopRequested = false;
        new Random(System.currentTimeMillis());
    }

    public static void stop()
    {
        stopRequested = true;
    }

    /**
     * Requests a repaint, then yields until 70 ms after the loop start have passed. The loop ends
     * when stop() is called or any exception escapes, and the MIDlet is then destroyed.
     */
    public final synchronized void run()
    {
        try
        {
            while (!stopRequested)
            {
                long startTime = System.currentTimeMillis();
                long endTime = startTime + 70L;
                repaint();
                while (endTime > System.currentTimeMillis())
                    Thread.yield();
            }
        }
        catch (Exception e)
        {
        }
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify()
    {
    }

    /**
     * Stops the current command but keeps it recorded and marked active with paused set, so the
     * next game frame calls setState with it again.
     */
    protected final void hideNotify()
    {
        paused = true;

        if (stateActive)
        {
            Command c = currentState;
            clearState();
            currentState = c;
            stateActive = true;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // pendingKey is consumed by a single frame, while pressedKey persists until a frame runs
        // after a release.
        pendingKey = keyCode;
        pressedKey = keyCode;
        idleFrames = 0;
    }

    protected final void keyReleased(int keyCode)
    {
        releasedKey = keyCode;
    }

    public final void paint(Graphics g)
    {
        graphics = g;
        if (sprite == null)
        {
            // A 10x10 mutable image backs the shared sprite, created once on the first paint.
            spriteImage = Image.createImage(10, 10);
            sprite = new Sprite(spriteImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        if (phase < 0)
        {
            world.applyPendingState();
            if (GameCanvas.stateEnabled != 0 && GameCanvas.currentState != null && GameCanvas.stateActive && paused)
                GameCanvas.setState(GameCanvas.currentState);

            // prevKey receives the key pressed since the last frame, or the no-key value;
            // resetting pendingKey makes each press visible to one frame only.
            prevKey = pendingKey;
            pendingKey = 268435455;

            world.paintScreen(graphics);

            idleFrames++;

            // Clearing pressedKey only after paintScreen lets a quick press and release still
            // reach that frame.
            if (releasedKey != 268435455)
            {
                releasedKey = 268435455;
                pressedKey = 268435455;
            }
            return;
        }
        try
        {

            if (logo == null)
            {
                ImageLoader imageLoader = new ImageLoader('l', 0, 0);
                logo = imageLoader.nextImage();
                imageLoader.close();

            }
            clearScreen(0xffffff);
            graphics.drawImage(logo, 120, 160, 3);

            // When the shared tick reads 1, assets and screens load once, after the logo has been
            // drawn. Past 20, state 4 is requested and the game phase begins.
            if (GameScreen.animTick == 1)
            {
                world.initAssets();
                world.loadScreens();
            }
            if (++GameScreen.animTick > 20)
            {
                world.requestState(4);
                logo = null;
                phase = -100;
            }
        }
        catch (Exception ex)
        {
            new StringBuffer().append("Loading Err @ ").append(phase).toString();
        }

        pendingKey = 268435455;
    }

    public static void clearScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * The old command is stopped first; the new one becomes current only if prepare() returns
     * true. An exception leaves no current state.
     */
    public static void setState(Command command)
    {
        if (GameCanvas.stateEnabled == 0)
            return;
        clearState();
        if (command == null)
            return;
        try
        {
            if (command.prepare())
            {
                command.start();
                GameCanvas.currentState = command;
                GameCanvas.stateActive = true;
                paused = false;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Unlike setState, this uses startOnce and leaves stateActive false and paused unchanged, so
     * paint will not restart the command after a hide.
     */
    public static void resumeState(Command command)
    {
        if (GameCanvas.stateEnabled == 0)
            return;
        clearState();
        if (command == null)
            return;
        try
        {
            if (command.prepare())
            {
                command.startOnce();
                GameCanvas.currentState = command;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static void clearState()
    {
        if (GameCanvas.currentState != null)
        {
            try
            {
                // Exceptions from stop are ignored so the reference is always dropped.
                GameCanvas.currentState.stop();
            }
            catch (Exception ex)
            {
            }
            GameCanvas.currentState = null;
        }
        GameCanvas.stateActive = false;
    }

    /**
     * Overwrites record 1 with the whole buffer, so loadRecords must have filled saveData first.
     * Failures are silently ignored.
     */
    public static void saveRecords()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("lord_s_f_v22", true);
            if (recordStore == null)
                return;
            recordStore.setRecord(1, saveData, 0, saveData.length);
            if (recordStore != null)
                recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static void loadRecords()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("lord_s_f_v22", true);
            if (recordStore == null)
                return;
            // A new store gets a zero-filled 308-byte record, which becomes record 1 as the first
            // record added.
            if (recordStore.getNumRecords() == 0)
            {
                saveData = null;
                saveData = new byte[307 + 1];
                recordStore.addRecord(saveData, 0, 307 + 1);
            }
            else
            {
                saveData = null;
                saveData = recordStore.getRecord(1);
            }
            if (recordStore != null)
                recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static byte getFlagByte(int unused)
    {
        // Index 307, the last byte, is returned whatever the argument.
        return saveData[307];
    }

    /**
     * The low four bits of addr give a byte count and the remaining bits a base offset. The field
     * starts at offset + stride * nBytes, so stride indexes equal-sized entries, and its bytes are
     * combined low byte first. For example, addr 0x52 with stride 3 reads indices 11 and 12 as
     * saveData[11] | saveData[12] << 8. A start past the buffer yields 0.
     */
    public static int readPacked(int addr, int stride)
    {
        int result = 0;

        int nBytes = addr & 0x0F;
        int offset = addr >> 4;

        if ((offset + stride * nBytes) >= 307 + 1)
            return 0;

        int pos = offset + stride * nBytes;

        for (int i = 0; pos < 307 + 1 && i < nBytes; i++, pos++)
            result |= ((saveData[pos] & 0xFF) << (i << 3));

        return result;
    }

    public static void writeByte(byte value, int offset)
    {
        // The index is offset >> 4 and the low four bits are ignored, so 0x50 writes index 5.
        if ((offset >> 4) >= 307 + 1)
            return;
        saveData[(offset >> 4)] = value;
    }

    /**
     * Mirrors readPacked, storing the lowest byte first. A start past the buffer writes nothing,
     * and the loop guard stops at the buffer end.
     */
    public static void writePacked(int value, int addr, int stride)
    {
        int nBytes = addr & 0x0F;
        int offset = addr >> 4;

        if ((offset + stride * nBytes) >= 307 + 1)
            return;

        int pos = offset + stride * nBytes;

        for (int i = 0; pos < 307 + 1 && i < nBytes; i++, pos++)
        {
            saveData[pos] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }
}
