// Stand-in for the operator's SMS billing service, which is not rebuilt. MicroEmulator's
// Connector opens "sms://<number>" through this class (org.microemu.cldc.<protocol>.Connection).
// A connection opens, but no message ever goes out: send always fails, so every purchase stays
// unpaid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    {
        return new Connection();
    }

    public Message newMessage(String type)
    {
        return new TextMessage()
        {
            public void setPayloadText(String data)
            {
            }
        };
    }

    public void send(Message msg) throws IOException
    {
        throw new IOException("SMS billing is not available");
    }

    public void close()
    {
    }
}
