// Stand-in for the operator's SMS billing service, which is not rebuilt. MicroEmulator's
// Connector opens "sms://<number>" through this class (org.microemu.cldc.<protocol>.Connection).
// A connection opens, but no message ever goes out: send always fails, so every purchase stays
// unpaid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    public javax.microedition.io.Connection open(String name)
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
