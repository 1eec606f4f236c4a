// Stand-in for Flutter's FlutterEngine (the Flutter embedding is not served): the Dart side is the
// host (tests, the start example), reached through getDartExecutor(); plugins, renderer and
// platform views are kept here as the real engine keeps them.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterEngineConnectionRegistry;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewsController platformViewsController;
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        platformViewsController = new PlatformViewsController(context, dartExecutor);
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), dartExecutor,
                platformViewsController.getRegistry());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /**
     * Only the plugins are removed here. Flutter's destroy also detaches the platform views and
     * the Dart executor and releases the native engine.
     */
    public void destroy() {
        pluginRegistry.removeAll();
    }
}
