/*
 * Stand-in for the Flutter engine's plug-in binding: hands a plug-in the engine's messenger.
 */
package plugin;

import messaging.ChannelMessenger;

public final class PluginBinding {
    public final ChannelMessenger messenger;

    public PluginBinding(ChannelMessenger messenger) {
        this.messenger = messenger;
    }
}
