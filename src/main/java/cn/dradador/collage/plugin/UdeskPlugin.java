/*
 * Bridges a Flutter method channel named "dradador.cn/udesk" to UdeskSDKManager for an in-app
 * customer chat. Dart code calls init with the domain, appId and appKey, and calls userInfo to
 * fill a map of user fields. A later enterChat builds a UdeskConfig from that map and opens the
 * chat with its sdk_token entry. The map and the application context are instance state shared
 * across calls, so stored user fields persist until the next userInfo call overwrites them.
 */
package cn.dradador.collage.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import cn.udesk.UdeskSDKManager;
import cn.udesk.config.UdeskConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sydeto.zmxj.R;

public final class UdeskPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;

    /**
     * Holds the keys sdk_token, nick_name, cellphone and description, written by userInfo and read
     * by enterChat both for the config and for the token.
     */
    private Map<String, String> userInfo = new LinkedHashMap<>();

    /**
     * Assigned in setupChannel before the handler is registered, so it is already set whenever
     * onMethodCall runs.
     */
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        Context applicationContext = binding.getApplicationContext();
        setupChannel(messenger, applicationContext);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        disposeChannel();
    }

    private final void setupChannel(BinaryMessenger messenger, Context context) {
        // The context is stored first so that no call can reach the handler while it is still
        // null.
        this.context = context;
        this.channel = new MethodChannel(messenger, "dradador.cn/udesk");
        this.channel.setMethodCallHandler(this);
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

    @SuppressLint("HardwareIds")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Handles "init", "userInfo" and "enterChat"; any other name, or a null one, returns
        // without calling result.
        String method = call.method;
        if (method != null) {
            if (!method.equals("enterChat")) {
                if (!method.equals("userInfo")) {
                    if (method.equals("init")) {
                        Log.d("UdeskPlugin", " init ");
                        // Each missing argument becomes an empty string rather than null before it
                        // reaches the SDK.
                        String domain = (String) call.argument("domain");
                        if (domain == null) {
                            domain = "";
                        }
                        String appId = (String) call.argument("appId");
                        if (appId == null) {
                            appId = "";
                        }
                        String appKey = (String) call.argument("appKey");
                        if (appKey == null) {
                            appKey = "";
                        }
                        // The SDK call takes appKey before appId, the reverse of the order in
                        // which they are read above.
                        UdeskSDKManager.getInstance().initApiKey(this.context.getApplicationContext(), domain, appKey, appId);
                        result.success(null);
                        return;
                    }
                    return;
                }
                if (method.equals("userInfo")) {
                    String cellPhone = (String) call.argument("cellPhone");
                    if (cellPhone == null) {
                        cellPhone = "";
                    }
                    String nickName = (String) call.argument("nickName");
                    if (nickName == null) {
                        nickName = "";
                    }
                    String token = (String) call.argument("token");
                    if (token == null) {
                        token = "";
                    }
                    String vipStatus = (String) call.argument("vipStatus");
                    if (vipStatus == null) {
                        vipStatus = "";
                    }
                    // Each call rewrites all four entries, and vipStatus is stored under
                    // description. An omitted argument stores an empty string, so omitting token
                    // sets sdk_token to that empty value rather than keeping an earlier one.
                    this.userInfo.put("sdk_token", token);
                    this.userInfo.put("nick_name", nickName);
                    this.userInfo.put("cellphone", cellPhone);
                    this.userInfo.put("description", vipStatus);
                    result.success(null);
                    return;
                }
                return;
            }
            if (method.equals("enterChat")) {
                // The config is rebuilt on every enterChat from the current map, with photo,
                // camera, file, emotion and form features turned on and the title bar colour taken
                // from R.color.color_white.
                UdeskConfig config = new UdeskConfig.Builder().setDefaultUserInfo(this.userInfo).setUdeskTitlebarBgResId(R.color.color_white).setUsephoto(true).setUsecamera(true).setUsefile(true).setUseEmotion(true).setUserForm(true).build();
                // The token is read back from the map; if userInfo has never been called, the key
                // is absent and null is passed.
                UdeskSDKManager.getInstance().entryChat(this.context.getApplicationContext(), config, this.userInfo.get("sdk_token"));
                result.success(null);
            }
        }
    }
}
