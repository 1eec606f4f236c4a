/*
 * Bridges a Flutter method channel named "dradador.cn/umeng" to the Umeng social SDK for
 * third-party login and sharing. Engine attach only stores the binding. Once an Activity attaches,
 * the channel is created, the Activity captured and the permission and activity-result listeners
 * registered. The channel is disposed again on every Activity detach. Both login methods share one
 * LoginListener, whose logining flag rejects overlapping requests and whose stored Result is
 * answered later by the SDK callbacks. Sharing goes through a ShareManager created by the init
 * method, which also receives the activity results forwarded from onActivityResult.
 */
package cn.dradador.collage.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dradador.collage.utils.ShareManager;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.sydeto.zmxj.R;

public final class UmengPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Kept from onAttachedToEngine because registerPlugin needs its messenger later, when an
     * Activity attaches; nulled on engine detach.
     */
    private FlutterPlugin.FlutterPluginBinding binding;

    private MethodChannel channel;

    /**
     * Created lazily by the "init" call; share and onActivityResult skip their work while it is
     * null.
     */
    private ShareManager shareHelper;

    /**
     * Set in registerPlugin and used as the context for SDK calls, permission checks and the share
     * board.
     */
    private Activity activity;

    /**
     * Created on the first login request and reused afterwards, so its logining flag covers both
     * wechatLogin and qqLogin.
     */
    private LoginListener loginListener;

    /**
     * Handed to ShareManager.init as a Kotlin Function1 that receives a permission name; the
     * bridge invoke casts the argument to String and returns Unit.INSTANCE, as Kotlin callers
     * expect.
     */
    public final class PermissionCallback implements Function1 {
        @Override
        public Object invoke(Object o) {
            invoke((String) o);
            return Unit.INSTANCE;
        }

        public final void invoke(String it) {
            // Requests only permissions not yet granted, one name per request, with request code
            // 0. For WRITE_EXTERNAL_STORAGE it also shows a short toast.
            if (!hasPermission(it)) {
                Activity activity = UmengPlugin.this.getActivity();
                ActivityCompat.requestPermissions(activity, new String[]{it}, 0);
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(it)) {
                    Toast.makeText(UmengPlugin.this.getActivity(), "请开启应用存储权限", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Adapts the SDK auth callbacks to one pending Flutter Result. setResult must run before
     * getPlatformInfo so that a callback has a Result to answer. onStart sets logining, and each
     * of cancel, complete and error clears it after replying.
     */
    public static final class LoginListener implements UMAuthListener {
        private MethodChannel.Result result;
        private boolean logining;

        public LoginListener(boolean logining) {
            this.logining = logining;
        }

        public final boolean isLogining() {
            return logining;
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            // Cancel and error reach Dart as error codes "login canceled" and "error", each with
            // an empty message.
            this.result.error("login canceled", "", null);
            this.logining = false;
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // The platform's user-info map is sent to Dart unchanged as the success value.
            this.result.success(data);
            this.logining = false;
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable e) {
            this.result.error("error", "", null);
            this.logining = false;
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
            this.logining = true;
        }

        public final void setResult(MethodChannel.Result result) {
            this.result = result;
        }
    }

    /**
     * Clears the handler before dropping the reference; the null check makes a repeated call
     * harmless.
     */
    private final void disposeChannel() {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = null;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * Reads the messenger from the stored engine binding, so it relies on onAttachedToEngine
     * having run first, as the Flutter lifecycle guarantees. On reattach after a configuration
     * change it runs again, creating a fresh channel and adding both listeners to the new binding.
     */
    private final void registerPlugin(ActivityPluginBinding activityBinding) {
        this.channel = new MethodChannel(this.binding.getBinaryMessenger(), "dradador.cn/umeng");
        this.activity = activityBinding.getActivity();
        this.channel.setMethodCallHandler(this);
        activityBinding.addRequestPermissionsResultListener(this);
        activityBinding.addActivityResultListener(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "wechatLogin": {
                    // While an earlier login sits between onStart and its final callback, a new
                    // request gets the error code "logining" and the pending Result is left alone.
                    if (this.loginListener == null) {
                        this.loginListener = new LoginListener(false);
                    }
                    if (this.loginListener.isLogining()) {
                        result.error("logining", "正在处理，请稍后", null);
                        return;
                    }
                    // Nothing is replied here; LoginListener answers this result when the SDK
                    // calls back.
                    this.loginListener.setResult(result);
                    UMShareAPI api = UMShareAPI.get(this.activity);
                    api.getPlatformInfo(this.activity, SHARE_MEDIA.WEIXIN, this.loginListener);
                    break;
                }
                case "init":
                    // Only the first init creates ShareManager and initialises it with the current
                    // Activity and a PermissionCallback; later calls just reply success.
                    if (this.shareHelper == null) {
                        this.shareHelper = new ShareManager();
                        this.shareHelper.init(this.activity, new PermissionCallback());
                    }
                    result.success(null);
                    break;
                case "share": {
                    String url = (String) call.argument("url");
                    if (url == null) {
                        url = "";
                    }
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "";
                    }
                    String content = (String) call.argument("content");
                    if (content == null) {
                        content = "";
                    }
                    // The type picks the target: 0 for SHARE_MEDIA.WEIXIN, 1 for QQ and 2 for SMS.
                    // Any other value, including a missing one defaulted to -1, sets the content
                    // and opens the share board instead.
                    Integer type = (Integer) call.argument("type");
                    if (type == null) {
                        type = -1;
                    }
                    int typeValue = type;
                    if (typeValue == 0) {
                        ShareManager shareManager = this.shareHelper;
                        if (shareManager != null) {
                            shareManager.share(this.activity, url, title, content, R.mipmap.ic_launcher, SHARE_MEDIA.WEIXIN);
                        }
                    } else if (typeValue == 1) {
                        ShareManager shareManager = this.shareHelper;
                        if (shareManager != null) {
                            shareManager.share(this.activity, url, title, content, R.mipmap.ic_launcher, SHARE_MEDIA.QQ);
                        }
                    } else if (typeValue == 2) {
                        ShareManager shareManager = this.shareHelper;
                        if (shareManager != null) {
                            shareManager.share(this.activity, url, title, content, R.mipmap.ic_launcher, SHARE_MEDIA.SMS);
                        }
                    } else {
                        ShareManager shareManager = this.shareHelper;
                        if (shareManager != null) {
                            shareManager.setShareContent(url, title, content, R.mipmap.ic_launcher);
                        }
                        ShareManager boardManager = this.shareHelper;
                        if (boardManager != null) {
                            boardManager.openShareBoard(this.activity);
                        }
                    }
                    // Success is sent as soon as the share is started, not when it finishes, and
                    // is sent even if init never created a ShareManager.
                    result.success(null);
                    break;
                }
                case "qqLogin": {
                    if (this.loginListener == null) {
                        this.loginListener = new LoginListener(false);
                    }
                    if (this.loginListener.isLogining()) {
                        result.error("logining", "正在处理，请稍后", null);
                        return;
                    }
                    this.loginListener.setResult(result);
                    UMShareAPI api = UMShareAPI.get(this.activity);
                    api.getPlatformInfo(this.activity, SHARE_MEDIA.QQ, this.loginListener);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * onDetachedFromActivityForConfigChanges also routes here, so a configuration change drops the
     * channel until registerPlugin runs again.
     */
    @Override
    public void onDetachedFromActivity() {
        disposeChannel();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reports the permission result as handled without inspecting the grants.
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UmengPlugin", "requestCode " + requestCode + ", resultCode " + resultCode + ", " + this.shareHelper + ", thread " + Thread.currentThread().getName() + ", " + this);
        // Forwards the result so the SDK can finish a login or share that left the app; the result
        // is skipped while init has not run.
        ShareManager shareManager = this.shareHelper;
        if (shareManager == null) {
            return false;
        }
        shareManager.onActivityResult(this.activity, requestCode, resultCode, data);
        // Returns false even after forwarding, so other registered listeners still receive the
        // same result.
        return false;
    }

    /**
     * Checks against the current Activity; PermissionCallback calls it before deciding whether to
     * request.
     */
    private final boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        registerPlugin(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }
}
