import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI sound by resource id. Every call into the player swallows its exceptions, so a missing
 * or failing sound never stops the game.
 */
public final class Command
{
    private final int id;
    private Player player;
    private boolean unplayable;

    public Command(int id)
    {
        this.id = id;
    }

    // Builds the player for /<id>.mid on first use. False when the host cannot play it (no
    // resource, no MIDI device), and then it is not tried again.
    public final boolean prepare()
    {
        // MicroEmulator closes a player that has played out its loops; a closed one is rebuilt.
        if (player != null && player.getState() == Player.CLOSED)
            player = null;
        if (player == null && !unplayable)
        {
            // Set before the attempt, so an early return or an exception leaves the sound
            // unplayable; only a complete build clears it.
            unplayable = true;
            try
            {
                InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
                if (in == null)
                    return false;
                Player p = Manager.createPlayer(in, "audio/midi");
                // A new player is UNREALIZED; MicroEmulator hands back a CLOSED one when the MIDI
                // system is missing.
                if (p == null || p.getState() != Player.UNREALIZED)
                    return false;
                // Realized and prefetched here, so start only has to play.
                p.realize();
                p.prefetch();
                player = p;
                unplayable = false;
            }
            catch (Exception e)
            {
            }
        }
        return player != null;
    }

    // Looping, for the title music.
    public final void start()
    {
        play(-1);
    }

    // Once, for effects.
    public final void startOnce()
    {
        play(1);
    }

    /**
     * Needs a successful prepare first; with no player the call fails inside the try and nothing
     * plays.
     */
    private void play(int loops)
    {
        try
        {
            // Rewinds, so a replay starts from the beginning rather than where the last play
            // stopped.
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        }
        catch (Exception e)
        {
        }
    }

    public final void stop()
    {
        try
        {
            player.stop();
        }
        catch (Exception e)
        {
        }
    }
}
