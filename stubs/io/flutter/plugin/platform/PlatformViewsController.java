// Stand-in for Flutter's PlatformViewsController (the Flutter embedding is not served): keeps the
// registered view factories and answers the Dart side's "create" {id, viewType, params} on the
// "flutter/platform_views" channel by creating that view with its factory.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final SparseArray<PlatformView> views = new SparseArray<>();
    private final Context context;

    public PlatformViewsController(Context context, BinaryMessenger messenger) {
        this.context = context;
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(this::onMethodCall);
    }

    public PlatformViewRegistry getRegistry() {
        return this;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformView getPlatformViewById(int viewId) {
        return views.get(viewId);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"create".equals(call.method)) {
            // Every other method, dispose and resize included, gets notImplemented here, while
            // Flutter handles those and more on this channel.
            result.notImplemented();
            return;
        }
        String viewType = call.argument("viewType");
        int id = call.<Number>argument("id").intValue();
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
        } else if (views.get(id) != null) {
            result.error("error", "Trying to create an already created platform view, view id: " + id, null);
        } else {
            // The params reach the factory as they came, whereas Flutter first decodes their bytes
            // with the factory's create-args codec.
            views.put(id, factory.create(context, id, call.argument("params")));
            result.success(id);
        }
    }
}
