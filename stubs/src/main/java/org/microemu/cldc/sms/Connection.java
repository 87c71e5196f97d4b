// Stand-in for the JSR-120 "sms:" protocol, not part of the app: MicroEmulator's Connector opens
// protocol X through org.microemu.cldc.X.Connection. Nothing is sent over a network: each sent text
// message is appended to an outbox file (system property standin.sms.outbox, default
// target/sms-outbox.txt) as one line: UTC time, TAB, recipient, TAB, text (newlines as \n).
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    /** name is "sms://[phone number][:port]"; without a number it is a server connection. */
    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        return new OutboxConnection(name);
    }
}
