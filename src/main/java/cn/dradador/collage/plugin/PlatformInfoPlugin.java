/*
 * Answers Flutter method calls with device and build details, update state from the Beta upgrade
 * API, and a few actions that start activities. It also forwards EventBus IndexedValue events to
 * Flutter as outgoing calls. Engine attach stores the application context, registers with the
 * default EventBus and opens the channel. Engine detach unregisters and drops the channel, and the
 * null checks in handleEventBus skip forwarding while no channel exists.
 */
package cn.dradador.collage.plugin;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.dradador.collage.AppApplication;
import cn.dradador.collage.DialogAdActivity;
import cn.dradador.collage.data.tagged.IndexedValue;
import cn.dradador.collage.utils.ApkInstallUtils;
import cn.dradador.collage.utils.DeviceInfoUtils;

import com.ta.utdid2.device.UTDevice;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import net.sydeto.zmxj.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Bridges device and app info, EventBus notifications and a few intents to Flutter over
 * "dradador.cn/platforminfo". Only the application context from the engine binding is held, so every
 * activity started here needs FLAG_ACTIVITY_NEW_TASK.
 */
public final class PlatformInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Null until onAttachedToEngine; teardownChannel leaves it set.
     */
    private Context context;
    /**
     * Created in setupChannel and set to null in teardownChannel; each forwarding branch checks it
     * first.
     */
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NotNull FlutterPluginBinding binding) {
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        Context applicationContext = binding.getApplicationContext();
        setupChannel(binaryMessenger, applicationContext);
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPluginBinding binding) {
        teardownChannel();
    }

    /**
     * MAIN thread mode makes EventBus deliver on the main thread, which MethodChannel.invokeMethod
     * requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void handleEventBus(@NotNull IndexedValue event) {
        // Each listed index maps to one Flutter method name, and indices not listed are ignored;
        // every branch but 10005 sends true as its argument.
        switch (event.getIndex()) {
            case 10001:
                if (channel != null) {
                    channel.invokeMethod("splashFinish", true);
                }
                break;
            case 10002:
                if (channel != null) {
                    channel.invokeMethod("camera", true);
                }
                break;
            case 10003:
                if (channel != null) {
                    channel.invokeMethod("background", true);
                }
                break;
            case 10004:
                if (channel != null) {
                    channel.invokeMethod("wallpaper", true);
                }
                break;
            case 10005: {
                if (channel != null) {
                    // Only this branch forwards a payload: an IndexedValue with index 10005 and
                    // value v reaches Flutter as guideEffect(v).
                    channel.invokeMethod("guideEffect", event.getValue());
                }
                break;
            }
            case 10006: {
                if (channel != null) {
                    // The method name is sent exactly as spelled here, so the Dart handler must
                    // use the same spelling.
                    channel.invokeMethod("ceriticatePhoto", true);
                }
                break;
            }
            case 10007: {
                if (channel != null) {
                    channel.invokeMethod("photoRepair", true);
                }
                break;
            }
        }
    }

    /**
     * Registering the same instance twice makes EventBus throw, so each call must be paired with
     * teardownChannel before it runs again.
     */
    private final void setupChannel(BinaryMessenger binaryMessenger, Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
        channel = new MethodChannel(binaryMessenger, "dradador.cn/platforminfo");
        channel.setMethodCallHandler(this);
    }

    private final void teardownChannel() {
        // Unregisters first so no more events are delivered, then unhooks the handler and drops
        // the channel.
        EventBus.getDefault().unregister(this);
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        // A call without a method name returns with no reply.
        if (call.method == null) {
            return;
        }
        switch (call.method) {
            case "commonInfo": {
                // Both identifiers are only logged; neither goes into the reply map.
                Log.i("Info", "ut -> " + UTDevice.getUtdid(context));
                Log.i("Info", "uuid -> " + DeviceInfoUtils.getDeviceId());
                Map<String, Object> map = new HashMap<>();
                // ANDROID_ID is read through the context's content resolver; the HardwareIds
                // suppression on this method covers this read.
                map.put("androidId", Settings.Secure.getString(context != null ? context.getContentResolver() : null, Settings.Secure.ANDROID_ID));
                // appId, appVersion, appVersionNo, gps, osType and packageName are fixed literals
                // and are not read from the installed package.
                map.put("appId", 5);
                map.put("appVersion", "1.0.5.0423");
                map.put("appVersionNo", 31);
                // Channel is the UMENG_CHANNEL manifest meta-data, the same key that the channel
                // and hwChannel calls read.
                map.put("channel", DeviceInfoUtils.getMetaData(context, "UMENG_CHANNEL"));
                map.put("deviceId", DeviceInfoUtils.getUniqueId(context));
                map.put("gps", "1.0");
                map.put("ip", DeviceInfoUtils.getWifiIpAddress(context));
                map.put("language", DeviceInfoUtils.getLanguage());
                // latitude and longitude are the stored coordinates, as in ApiClient's common args.
                map.put("latitude", DeviceInfoUtils.getLatitude());
                map.put("longitude", DeviceInfoUtils.getLongitude());
                String wifiMac = DeviceInfoUtils.getMacAddress(context);
                // When no MAC comes back, the placeholder 02:00:00:00:00:00 is sent, so this key
                // always has a value.
                map.put("wifiMac", wifiMac != null ? wifiMac : "02:00:00:00:00:00");
                map.put("model", Build.MODEL);
                map.put("networkTypeName", DeviceInfoUtils.getNetworkType(context));
                map.put("osType", 1);
                map.put("osVersion", Build.VERSION.RELEASE);
                map.put("packageName", "net.sydeto.zmxj");
                map.put("resolution", DeviceInfoUtils.getScreenResolution(context));
                map.put("brand", Build.BRAND);

                // Only one IMSI is read; imsi2, province, city and zone are fixed placeholder
                // strings.
                map.put("imei1", DeviceInfoUtils.getImeiSlot0(context));
                map.put("imei2", DeviceInfoUtils.getImeiSlot1(context));
                map.put("imsi1", DeviceInfoUtils.getImsi(context));
                map.put("imsi2", "unknown");
                map.put("btMac", DeviceInfoUtils.getBluetoothAddress(context));
                map.put("province", "province");
                map.put("city", "city");
                map.put("zone", "zone");
                map.put("deviceModel", Build.MODEL);
                // oaid is read from the application singleton at call time.
                map.put("oaid", AppApplication.Companion.getInstance().getOaid());
                // extraIp repeats the same Wi-Fi IP lookup used for ip.
                map.put("extraIp", DeviceInfoUtils.getWifiIpAddress(context));
                result.success(map);
                break;
            }
            case "channel": {
                result.success(DeviceInfoUtils.getMetaData(context, "UMENG_CHANNEL"));
                break;
            }
            case "hwChannel": {
                // True only when the channel meta-data equals the literal on this line; a null
                // meta-data value compares false.
                result.success("huawei".equals(DeviceInfoUtils.getMetaData(context, "UMENG_CHANNEL")));
                break;
            }
            case "appVersion":
                result.success("1.0.5.0423");
                break;
            case "packageName":
                result.success("net.sydeto.zmxj");
                break;
            case "deviceId":
                result.success(DeviceInfoUtils.getDeviceId());
                break;
            case "isWifi":
                // Network type code 1 is the only value reported as Wi-Fi.
                result.success(DeviceInfoUtils.getNetworkType(context) == 1);
                break;
            case "openWifiSettings":
                // Only the application context is held, so NEW_TASK is set; the intent is not
                // started when the context is null.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context != null) {
                    context.startActivity(intent);
                }
                break;
            case "needToShowPermissionRequest":
                // True from API 23 onward, where dangerous permissions are requested at runtime.
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
                break;
            case "showInteractionAd": {
                // Opens DialogAdActivity in a new task from the application context.
                Intent i = new Intent(context, DialogAdActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context != null) {
                    context.startActivity(i);
                }
                break;
            }
            case "checkAppVersion":   // 检查App版本
                {
                    // The reply is true as soon as the check is started and does not carry its
                    // outcome.
                    Beta.checkUpgrade();
                    result.success(true);
                }
                break;
            case "hasNewVersion":   // 是否有新的版本更新
                {
                    // The reply only says whether Beta currently holds upgrade info; the version
                    // name and code are just logged.
                    UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
                    if (upgradeInfo != null) {
                        Log.d("PlatformInfoPlugin", "version -> " + upgradeInfo.versionName + ", " + upgradeInfo.versionCode);
                        result.success(true);
                    } else {
                        Log.d("PlatformInfoPlugin", "version -> null");
                        result.success(false);
                    }
                }
                break;
            case "install": // 安装 APK
                 {
                     // The whole argument is cast to String, so Flutter must pass a bare string
                     // and not a map.
                     String url = (String) call.arguments();
                     ApkInstallUtils.installApkIfExists(context, url);
                }
                break;
            case "followWeChatOfficialAccount":
                // The account argument goes to the clipboard with a confirming toast; the other
                // app is still opened and true returned when no clipboard service is found.
                Object systemService = context != null ? context.getSystemService(Context.CLIPBOARD_SERVICE) : null;
                ClipboardManager clipboard = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                if (clipboard != null) {
                    clipboard.setText((CharSequence) call.argument("account"));
                    showToast("已复制微信公众号");
                }
                openWeChat();
                result.success(true);
                break;
        }
    }

    /**
     * 打开微信
     */
    private void openWeChat() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Targets the launcher activity of a fixed external package by an explicit component.
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            if (context != null) {
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // startActivity throws ActivityNotFoundException when that package is not installed,
            // and a localized hint toast is shown instead; any other exception is only printed.
            if (context != null) {
                String errorStr = context.getString(R.string.app_wechat_not_install_hint);
                if (errorStr != null) {
                    showToast(errorStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String str) {
        // Shown with the application context, so no activity is needed.
        Toast.makeText(context, str,Toast.LENGTH_SHORT).show();
    }
}
