/*
 * Stand-in for the Flutter engine's messenger, which is not available here: it keeps one
 * CallHandler per channel name and delivers each call sent on a channel to it. A call on a channel
 * with no handler is answered as not implemented.
 */
package messaging;

import invocation.ChannelCall;

import java.util.HashMap;
import java.util.Map;

import scan.ScanCallback;

public final class ChannelMessenger {
    private final Map<String, CallHandler> handlers = new HashMap<>();

    public void setCallHandler(String channel, CallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** True when a handler took the call. */
    public boolean send(String channel, ChannelCall call, ScanCallback callback) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.notImplemented();
            return false;
        }
        handler.onCall(call, callback);
        return true;
    }
}
