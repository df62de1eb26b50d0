/*
 * Starts the game as a MIDlet. The static instance lets other code read application properties and
 * make platform requests through it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Gamelet extends MIDlet
{
    static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet()
    {
        instance = this;
    }

    // The application property, or def when the descriptor does not set it.
    static String getProperty(String key, String def)
    {
        String value = instance.getAppProperty(key);
        return value == null ? def : value;
    }

    protected void startApp()
    {
        // startApp can run again after a pause. The null check keeps it to one canvas and one game
        // thread.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // GameCanvas.stop is static, so it is called even when startApp never ran.
        GameCanvas.stop();
    }
}
