/*
 * Stand-in for the Flutter engine's method channel: a name on a ChannelMessenger whose calls go
 * to the handler set here; a null handler unregisters it.
 */
package messaging;

public final class CallChannel {
    public final ChannelMessenger messenger;
    public final String name;

    public CallChannel(ChannelMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        messenger.setCallHandler(name, handler);
    }
}
