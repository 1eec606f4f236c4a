// Stand-in for Flutter's engine PluginRegistry (the Flutter embedding is not served).
package io.flutter.embedding.engine.plugins;

/**
 * Flutter's version can also remove plugins.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
