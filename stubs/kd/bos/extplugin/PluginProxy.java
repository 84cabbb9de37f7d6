// Stand-in for the host platform's API: calls the extension plug-ins registered for an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * The plug-ins of an extension point are the implementations of its interface registered with
 * java.util.ServiceLoader (META-INF/services); the stand-in ships none, so callers take their
 * default path.
 */
public final class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(Class<T> type) {
        ServiceLoader.load(type).forEach(plugins::add);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type);
    }

    /** The result of each registered plug-in, in registration order; empty when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
