/*
 * Stand-in for the Flutter engine's reply handler: receives the UI's reply to a message.
 */
package messaging;

public interface ReplyHandler {
    void onReply(Object reply);
}
