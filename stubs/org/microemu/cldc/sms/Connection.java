// Stand-in for the phone's SMS/billing service. MicroEmulator's Connector opens an "sms://" URL
// through the class org.microemu.cldc.sms.Connection. Each message is a paid order, and by default
// the service does not deliver it: every send() is refused with an IOException. Only a test sets
// deliver; then each send() is delivered and recorded in sent as {address, payload}.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    public static volatile boolean deliver;
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    /**
     * The type is ignored and always gives a text message, where JSR 120 rejects an unknown type
     * with IllegalArgumentException.
     */
    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message msg) throws IOException
    {
        if (!deliver)
            throw new IOException("not delivered: unpaid");
        sent.add(new String[] {address, ((Text) msg).payload});
    }

    public void close()
    {
    }

    private static final class Text implements TextMessage
    {
        String payload;

        public void setPayloadText(String data)
        {
            payload = data;
        }
    }
}
