/*
 * Stand-in for the Flutter engine's method call handler: receives each call on its channel and
 * answers it through the callback.
 */
package messaging;

import invocation.ChannelCall;

import scan.ScanCallback;

public interface CallHandler {
    void onCall(ChannelCall call, ScanCallback callback);
}
