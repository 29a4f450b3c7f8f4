/*
 * Stand-in for the Flutter engine's method call: a method name and its named arguments.
 */
package invocation;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
