import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ProgressFlags
{
    // 0 idle, 1 sending, 2 sent, 3 failed, 4 this device cannot send SMS; Overlay sets 5 itself.
    static volatile int status;

    // Sends count copies of text to number on its own thread, reporting each message that goes
    // out. The first refused message ends the run with status 3.
    static void sendSms(final String number, final String text, final int count)
    {
        status = 1;
        try
        {
            // Without WMA the device cannot send at all, and the sender below is never loaded.
            Class.forName("javax.wireless.messaging.MessageConnection");
        }
        catch (ClassNotFoundException e)
        {
            status = 4;
            return;
        }
        // Sending blocks, so it runs off the caller's thread. status is volatile because this
        // thread writes it while others read it.
        new Thread()
        {
            public void run()
            {
                MessageConnection conn = null;
                try
                {
                    conn = (MessageConnection) Connector.open("sms://" + number);
                    // Counts from 1, so each report gives the number sent so far. A count of 0 or
                    // less sends nothing and ends with 2.
                    for (int sent = 1; sent <= count; sent++)
                    {
                        TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                        msg.setPayloadText(text);
                        conn.send(msg);
                        Overlay.report(sent, 0);
                    }
                    status = 2;
                }
                catch (ConnectionNotFoundException e)
                {
                    // There is no sms protocol at run time. The NoClassDefFoundError below means
                    // the WMA classes are absent after all.
                    status = 4;
                }
                catch (NoClassDefFoundError e)
                {
                    status = 4;
                }
                catch (Throwable e)
                {
                    // Any other failure ends the run with 3, even after some copies went out.
                    status = 3;
                }
                // The connection is closed whatever the outcome; a failing close does not change
                // status.
                try
                {
                    if (conn != null)
                        conn.close();
                }
                catch (Exception e)
                {
                }
            }
        }.start();
    }

    // Status 2 means the platform opens the URL only after the MIDlet exits.
    static void openUrl(String url)
    {
        try
        {
            // Any exception, such as one for a URL the platform cannot handle, also gives 3.
            status = Gamelet.instance.platformRequest(url) ? 2 : 3;
        }
        catch (Exception e)
        {
            status = 3;
        }
    }
}
