/*
 * Stand-in for the Flutter engine's plug-in interface: told when it is attached to the engine and
 * when it is detached.
 */
package plugin;

public interface EnginePlugin {
    void onAttachedToEngine(PluginBinding binding);

    void onDetachedFromEngine(PluginBinding binding);
}
