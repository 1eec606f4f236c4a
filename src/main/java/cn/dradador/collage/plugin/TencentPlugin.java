/*
 * Exposes a Flutter method channel named "dradador.cn/tencent" through which Dart code can open a
 * URL in WebViewActivity or launch an intent built from a key string. The channel is created when
 * the plugin attaches to the engine, and its handler is cleared on engine detach. The host
 * Activity is tracked separately through the ActivityAware callbacks. Both calls start activities
 * through that tracked Activity, so while no Activity is attached, openUrl starts nothing and
 * joinQQGroup replies false.
 */
package cn.dradador.collage.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.dradador.collage.ui.webview.WebViewActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class TencentPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Set in setupChannel and nulled by disposeChannel; the handler registered on it is this
     * instance.
     */
    private MethodChannel channel;
    /**
     * Current host Activity, or null between a detach and the next attach; each launch checks it
     * for null first.
     */
    private Activity activity;

    /**
     * Clearing the handler before dropping the reference stops the messenger dispatching to this
     * plugin; the null check makes a repeated call harmless.
     */
    private final void disposeChannel() {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The new instance arrives through onReattachedToActivityForConfigChanges.
        this.activity = null;
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        disposeChannel();
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        Context context = binding.getApplicationContext();
        setupChannel(messenger, context);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    private final void setupChannel(BinaryMessenger messenger, Context context) {
        // The Dart side must use this exact channel name for calls to reach onMethodCall.
        this.channel = new MethodChannel(messenger, "dradador.cn/tencent");
        this.channel.setMethodCallHandler(this);
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only "openUrl" and "joinQQGroup" are handled; any other name, or a null one, returns
        // without calling result.
        String method = call.method;
        if (method != null) {
            if (!method.equals("openUrl")) {
                if (method.equals("joinQQGroup")) {
                    Log.d("TencentPlugin", "joinQQGroup");
                    // groupUin is only logged here; joinGroup receives key alone.
                    String groupUin = (String) call.argument("groupUin");
                    if (groupUin == null) {
                        groupUin = "";
                    }
                    String key = (String) call.argument("key");
                    if (key == null) {
                        key = "";
                    }
                    Log.d("TencentPlugin", "context -> " + this.activity + ", groupUin->" + groupUin + ", key->" + key);
                    // Replies with the boolean from joinGroup, for example false when no Activity
                    // is attached or the launch throws.
                    result.success(joinGroup(key));
                    return;
                }
                return;
            }
            if (method.equals("openUrl")) {
                String title = (String) call.argument("title");
                if (title == null) {
                    title = "";
                }
                String url = (String) call.argument("url");
                if (url == null) {
                    url = "";
                }
                // Title and URL are passed as extras under the standard EXTRA_TITLE and EXTRA_TEXT
                // keys; missing arguments arrive as empty strings.
                Intent intent = new Intent(this.activity, WebViewActivity.class);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                Activity activity = this.activity;
                if (activity != null) {
                    activity.startActivity(intent);
                }
                // Replies true whether or not an Activity was present to start the page.
                result.success(true);
            }
        }
    }

    /**
     * Builds an intent that has only its data set, to the key parsed as a URI, so the system picks
     * the handler from the URI alone. It returns true only when an Activity was present and
     * startActivity did not throw. Any exception, such as ActivityNotFoundException when no app
     * handles the URI, yields false.
     */
    public final boolean joinGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("" + key));
        try {
            Log.d("TencentPlugin", "context -> " + this.activity);
            Activity activity = this.activity;
            if (activity != null) {
                activity.startActivity(intent);
            }
            return activity != null;
        } catch (Exception unused) {
            return false;
        }
    }
}
