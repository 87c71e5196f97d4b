// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message: the API is not
// served by MicroEmulator; only the members the app and the stand-in sms: connection use.
package javax.wireless.messaging;

/** A message with its address: "sms://" + phone number[:port]. */
public interface Message {

    String getAddress();

    void setAddress(String address);
}
