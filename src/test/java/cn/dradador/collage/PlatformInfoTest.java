/*
 * Checks the "dradador.cn/platforminfo" channel in four areas: device and app facts answered to
 * Dart, answers that follow device state set through Robolectric shadows, activities the channel
 * starts, and EventBus events forwarded to Dart as calls. Each test launches the main activity
 * with Dart.launchMain before invoking. State such as the manifest channel metadata is set before
 * that launch, while the active network can change between calls.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import cn.dradador.collage.data.tagged.IndexedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

import net.sydeto.zmxj.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {
    private static final String CHANNEL = "dradador.cn/platforminfo";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void theDeviceAndAppFactsAnswerDart() {
        Dart dart = Dart.launchMain();
        // commonInfo bundles the facts that the single-value methods answer separately. With no
        // location set, latitude is the string "-1.0", and oaid is whatever AppApplication holds.
        Map<String, Object> info = (Map<String, Object>) dart.invoke(CHANNEL, "commonInfo", null).value;
        assertEquals("1.0.5.0423", info.get("appVersion"));
        assertEquals("official", info.get("channel"));
        assertEquals("net.sydeto.zmxj", info.get("packageName"));
        assertEquals(AppApplication.getInstance().getOaid(), info.get("oaid"));
        assertEquals("-1.0", info.get("latitude"));
        assertNotNull(info.get("wifiMac"));
        assertEquals("official", dart.invoke(CHANNEL, "channel", null).value);
        assertEquals(false, dart.invoke(CHANNEL, "hwChannel", null).value);
        assertEquals("1.0.5.0423", dart.invoke(CHANNEL, "appVersion", null).value);
        assertEquals("net.sydeto.zmxj", dart.invoke(CHANNEL, "packageName", null).value);
        // deviceId answers the same value on repeated calls. In the default environment,
        // needToShowPermissionRequest and checkAppVersion answer true and hasNewVersion answers
        // false.
        Object deviceId = dart.invoke(CHANNEL, "deviceId", null).value;
        assertEquals(deviceId, dart.invoke(CHANNEL, "deviceId", null).value);
        assertEquals(true, dart.invoke(CHANNEL, "needToShowPermissionRequest", null).value);
        assertEquals(true, dart.invoke(CHANNEL, "checkAppVersion", null).value);
        assertEquals(false, dart.invoke(CHANNEL, "hasNewVersion", null).value);
    }

    @Test
    public void hwChannelAndIsWifiFollowTheDevice() throws Exception {
        // Setting UMENG_CHANNEL to "huawei" on the installed package's metadata before launch
        // makes hwChannel answer true; the default "official" answers false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "huawei");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Dart dart = Dart.launchMain();
        assertEquals(true, dart.invoke(CHANNEL, "hwChannel", null).value);
        assertEquals(false, dart.invoke(CHANNEL, "isWifi", null).value);
        // Switching the active network to Wi-Fi without relaunching flips isWifi to true, so
        // isWifi reads the network on each call.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(true, dart.invoke(CHANNEL, "isWifi", null).value);
    }

    @Test
    public void installOpensTheInstallerForAnExistingApkOnly() throws Exception {
        Dart dart = Dart.launchMain();
        shadowOf(app).clearNextStartedActivities();
        // A path to a file that does not exist starts nothing.
        dart.invoke(CHANNEL, "install", new File(app.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(app).getNextStartedActivity());

        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K'});
        }
        // An existing apk opens a VIEW intent with the package-archive MIME type and a content URI
        // under the fileProvider authority.
        dart.invoke(CHANNEL, "install", apk.getPath());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("net.sydeto.zmxj.fileProvider", installer.getData().getAuthority());

        dart.invoke(CHANNEL, "openWifiSettings", null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void followingTheOfficialAccountCopiesItAndOpensWeChatOrSaysItIsMissing() {
        Dart dart = Dart.launchMain();
        shadowOf(app).clearNextStartedActivities();
        Map<String, Object> account = Collections.singletonMap("account", "collage_official");
        // Robolectric's activity checks are off by default, so starting LauncherUI succeeds. The
        // account is copied to the clipboard, a toast is shown and the answer is true.
        assertEquals(true, dart.invoke(CHANNEL, "followWeChatOfficialAccount", account).value);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("collage_official", clipboard.getText().toString());
        assertEquals("已复制微信公众号", ShadowToast.getTextOfLatestToast());
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With activity checks on, starting an activity that is not installed fails. The channel
        // then shows the not-installed hint instead.
        shadowOf(app).checkActivities(true);
        dart.invoke(CHANNEL, "followWeChatOfficialAccount", account);
        assertEquals(app.getString(R.string.app_wechat_not_install_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appEventsReachDartOnlyWhileAttached() {
        Dart dart = Dart.launchMain();
        // An event's id selects the Dart method and its value is passed along: 10002 arrives as
        // "camera true" and 10005 as "guideEffect 4".
        EventBus.getDefault().post(new IndexedValue(10002, true));
        EventBus.getDefault().post(new IndexedValue(10005, 4));
        assertTrue(dart.calls.contains("dradador.cn/platforminfo camera true"));
        assertTrue(dart.calls.contains("dradador.cn/platforminfo guideEffect 4"));
        // After the main activity is destroyed, the recorded calls are cleared, so the next check
        // sees only calls made after destroy; event 10001 no longer reaches Dart.
        dart.main.pause().stop().destroy();
        dart.calls.clear();
        EventBus.getDefault().post(new IndexedValue(10001, true));
        assertFalse(dart.calls.contains("dradador.cn/platforminfo splashFinish true"));
    }
}
