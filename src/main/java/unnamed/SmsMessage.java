package unnamed;

/**
 * A text message to send: the number it goes to and its text.
 */
final class SmsMessage {

    String address;
    String body;

    SmsMessage(String address, String body) {
        this.address = address;
        this.body = body;
    }
}
