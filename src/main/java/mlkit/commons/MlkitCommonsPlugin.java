/*
 * Exposes a call channel named google_mlkit_commons while attached to an engine and answers every
 * call on it as not implemented.
 */
package mlkit.commons;

import invocation.ChannelCall;

import scan.ScanCallback;

import plugin.EnginePlugin;
import plugin.PluginBinding;

import messaging.CallChannel;
import messaging.CallHandler;

public class MlkitCommonsPlugin implements EnginePlugin, CallHandler {
    public CallChannel channel;

    @Override
    public final void onAttachedToEngine(PluginBinding binding) {
        // Each attach creates a new channel and replaces the stored one.
        channel = new CallChannel(binding.messenger, "google_mlkit_commons");
        channel.setCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(PluginBinding binding) {
        // Detaching before any attach leaves channel null and throws NullPointerException.
        channel.setCallHandler(null);
    }

    @Override
    public final void onCall(ChannelCall call, ScanCallback result) {
        result.notImplemented();
    }
}
