/*
 * Handles the "dradador.cn/image" channel while attached to an engine. Arguments go to ImageUtils,
 * and a file path, a uri string or null comes back. The application context comes from the engine
 * binding. The activity is held only while attached to one and is passed to getImageFile when the
 * output file is chosen. A config-change detach clears the activity like a full detach, and
 * reattaching sets it again.
 */
package cn.dradador.collage.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * "dradador.cn/image": resizes an image file into the app's storage and looks up an image's
 * media uri, over ImageUtils.
 */
public final class FlutterMethodPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Non-null only between onAttachedToEngine and onDetachedFromEngine.
     */
    private MethodChannel channel;
    private Context context;
    /**
     * Null whenever no activity is attached, including during a configuration change.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "dradador.cn/image");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Both methods need "path". new File(null) throws NullPointerException, so a call without
        // it fails before any reply is sent.
        String path = call.argument("path");
        switch (call.method) {
            case "resizeImage": {
                // "mode" must exactly match a ResizeMode constant name, otherwise valueOf throws
                // IllegalArgumentException.
                Bitmap bitmap = ImageUtils.loadResizedBitmap(new File(path), call.<Integer>argument("width"),
                        call.<Integer>argument("height"), ImageUtils.ResizeMode.valueOf(call.argument("mode")));
                // An image that cannot be loaded is answered as success with null, not as an
                // error.
                if (bitmap == null) {
                    result.success(null);
                    return;
                }
                File file = ImageUtils.getImageFile(call.<Integer>argument("type"), activity, call.argument("name"));
                // FileOutputStream truncates any existing file, and the bitmap is written as JPEG
                // at quality 100.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    // A write failure is answered with error code "IO_ERROR" and the exception's
                    // message.
                    result.error("IO_ERROR", e.getMessage(), null);
                    return;
                }
                result.success(file.getAbsolutePath());
                break;
            }
            case "imageUri": {
                Uri uri = ImageUtils.getImageUri(context, new File(path));
                // A missing uri is answered as success with null.
                result.success(uri == null ? null : uri.toString());
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
