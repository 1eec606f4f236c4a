/*
 * Wraps a banner ad view as a Flutter platform view and lets Dart drive it over a per-view method
 * channel. Calling loadAdView requests and shows an ad, while removeAdView or dispose releases it
 * through the banner's destroy, which ignores repeat calls. The channel handler is set in the
 * constructor and cleared in dispose.
 */
package cn.dradador.collage.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.tencent.mm.opensdk.utils.Log;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public final class AdViewPlatform implements PlatformView, MethodChannel.MethodCallHandler {
    private BannerAdView adView;
    private Context context;
    private MethodChannel channel;

    /**
     * params is not read; the banner receives both the view context and the Activity, the latter
     * for its dislike dialog.
     */
    public AdViewPlatform(Context context, BinaryMessenger messenger, int glid, Map<String, ? extends Object> params, Activity activity) {
        adView = new BannerAdView(context, activity);
        this.context = context;

        // Suffixing the view id gives each view its own channel, so calls from one Dart widget
        // reach only its own banner.
        channel = new MethodChannel(messenger, "dradador.cn/platform_ad_view_" + glid);
        channel.setMethodCallHandler(this);
    }

    // Forward to the platform view's default implementations
    @Override
    public void onFlutterViewDetached() {
        PlatformView.super.onFlutterViewDetached();
    }

    @Override
    public void onFlutterViewAttached(View view) {
        PlatformView.super.onFlutterViewAttached(view);
    }

    @Override
    public void onInputConnectionLocked() {
        PlatformView.super.onInputConnectionLocked();
    }

    @Override
    public void onInputConnectionUnlocked() {
        PlatformView.super.onInputConnectionUnlocked();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names other than the two cases below get no reply through result.
        if (call.method != null) {
            switch (call.method) {
                case "loadAdView" -> {
                    Log.d("sss", "TTAdView loadAdView");
                    BannerAdView banner = adView;
                    banner.loadAd(context);
                    result.success(null);
                }
                case "removeAdView" -> {
                    Log.d("sss", "TTAdView removeAdView");
                    BannerAdView banner = adView;
                    if (banner != null) {
                        banner.destroy();
                    }
                    result.success(null);
                }
            }
        }
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void dispose() {
        // Detaching the handler first stops late Dart calls from reaching a destroyed banner.
        channel.setMethodCallHandler(null);
        adView.destroy();
    }
}
