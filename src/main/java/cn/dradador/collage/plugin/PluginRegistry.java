/*
 * Shared registry that adds the app's Flutter plugins to an engine in a fixed order. Each call
 * creates new plugin instances, and Flutter runs each plugin's onAttachedToEngine as it is added.
 */
package cn.dradador.collage.plugin;

import cn.dradador.collage.image.FlutterMethodPlugin;

import io.flutter.embedding.engine.FlutterEngine;

import org.jetbrains.annotations.NotNull;

public final class PluginRegistry {

    @NotNull
    public static final PluginRegistry instance = new PluginRegistry();

    /**
     * Private constructor, so the static instance is the only object.
     */
    private PluginRegistry() {
    }

    /**
     * Meant to run once per engine, because every call builds a new set of plugin instances and
     * hands them to that engine.
     */
    public final void registerPlugins(@NotNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new PlatformInfoPlugin());
        flutterEngine.getPlugins().add(new MessageChannelPlugin());
        flutterEngine.getPlugins().add(new PayPlugin());
        flutterEngine.getPlugins().add(new AccountPlugin());
        flutterEngine.getPlugins().add(new UdeskPlugin());
        flutterEngine.getPlugins().add(new UmengPlugin());
        flutterEngine.getPlugins().add(new SharePlugin());
        flutterEngine.getPlugins().add(new OssClientPlugin());
        flutterEngine.getPlugins().add(new TencentPlugin());
        flutterEngine.getPlugins().add(new AdPlatformViewPlugin());
        flutterEngine.getPlugins().add(new FlutterMethodPlugin());
        flutterEngine.getPlugins().add(new AppLogPlugin());
    }
}
