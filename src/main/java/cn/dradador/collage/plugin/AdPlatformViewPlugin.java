/*
 * Registers a platform-view factory under "dradador.cn/platform_ad_view" and keeps the activity
 * that factory uses in step with the Flutter activity lifecycle. The engine binding saved on
 * engine attach supplies the view registry and messenger when the first activity attaches. Later
 * attaches, including a reattach after a configuration change, only hand the new activity to the
 * existing AdViewFactory. Each activity detach sets that activity to null.
 */
package cn.dradador.collage.plugin;

import android.app.Activity;
import android.util.Log;

import cn.dradador.collage.ad.AdViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.jetbrains.annotations.NotNull;

public final class AdPlatformViewPlugin implements FlutterPlugin, ActivityAware {

    /**
     * Kept from onAttachedToEngine and read only when the first activity attaches, to reach the
     * platform-view registry and the messenger.
     */
    private FlutterPluginBinding binding;
    private AdViewFactory factory;

    public AdPlatformViewPlugin() {

    }

    @Override
    public void onAttachedToEngine(@NotNull FlutterPluginBinding binding) {
        Log.d("sss", "registerWith TTAdPlatformViewPlugin onAttachedToEngine");
        this.binding = binding;
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPluginBinding binding) {

    }

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        Log.d("sss", "registerWith TTAdPlatformViewPlugin onAttachedToActivity");
        // Needs onAttachedToEngine to have run first. The factory is registered once; a later
        // activity replaces the one it builds views with.
        if (factory != null) {
            factory.setActivity(binding.getActivity());
        } else if (this.binding != null) {
            PlatformViewRegistry platformRegistry = this.binding.getPlatformViewRegistry();
            BinaryMessenger messenger = this.binding.getBinaryMessenger();
            Activity activity = binding.getActivity();
            factory = new AdViewFactory(messenger, activity);
            platformRegistry.registerViewFactory("dradador.cn/platform_ad_view", factory);
        }

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled like a full detach, so the factory holds no activity
        // until onReattachedToActivityForConfigChanges passes the new one.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding it) {
        onAttachedToActivity(it);
    }

    @Override
    public void onDetachedFromActivity() {
        if (factory != null) {
            // The factory stays registered with the view registry; only its activity reference is
            // dropped.
            factory.setActivity(null);
        }
    }
}
