// Stand-in for a JSR-120 MessageConnection, not part of the app: sending appends to the outbox
// file (see Connection).
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class OutboxConnection implements MessageConnection {
    static final String OUTBOX_PROPERTY = "standin.sms.outbox";
    static final String DEFAULT_OUTBOX = "target/sms-outbox.txt";

    /** The address of a client connection ("sms://number"), null for a server one ("sms://:port"). */
    private final String address;
    private boolean closed;

    OutboxConnection(String url) {
        String host = url.substring("sms://".length());
        this.address = host.length() == 0 || host.startsWith(":") ? null : url;
    }

    public Message newMessage(String type) {
        // JSR-120 also gives binary messages for BINARY_MESSAGE; this class makes text messages
        // only.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("the stand-in sends text messages only, not " + type);
        }
        OutboxMessage message = new OutboxMessage();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("not a text message");
        }
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length()) {
            throw new IllegalArgumentException("no recipient: " + to);
        }
        String text = ((TextMessage) message).getPayloadText();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = utc.format(new Date()) + "\t" + to.substring("sms://".length()) + "\t"
                + (text == null ? "" : text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n"))
                + System.lineSeparator();
        File outbox = new File(System.getProperty(OUTBOX_PROPERTY, DEFAULT_OUTBOX));
        synchronized (OutboxConnection.class) {
            if (outbox.getAbsoluteFile().getParentFile() != null) {
                outbox.getAbsoluteFile().getParentFile().mkdirs();
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
                out.write(line);
            }
        }
    }

    public void close() {
        closed = true;
    }

    private static final class OutboxMessage implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
