// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection: the
// members the app calls, with the spec's value of TEXT_MESSAGE. Connector.open("sms://...") gives
// the stand-in org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that makes and sends messages. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    /** A new message of the given type, addressed to the connection's address (if any). */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
