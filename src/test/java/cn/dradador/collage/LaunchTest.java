/*
 * Launches MainActivity through its full lifecycle and checks what startup leaves behind. It
 * checks that every plugin class is registered on the engine and that SplashActivity is the first
 * activity started. On the application side, it checks that the channel and OAID are set, that
 * NotificationService was started and that the device id has been persisted.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import cn.dradador.collage.image.FlutterMethodPlugin;
import cn.dradador.collage.plugin.AccountPlugin;
import cn.dradador.collage.plugin.AdPlatformViewPlugin;
import cn.dradador.collage.plugin.AppLogPlugin;
import cn.dradador.collage.plugin.MessageChannelPlugin;
import cn.dradador.collage.plugin.OssClientPlugin;
import cn.dradador.collage.plugin.PayPlugin;
import cn.dradador.collage.plugin.PlatformInfoPlugin;
import cn.dradador.collage.plugin.SharePlugin;
import cn.dradador.collage.plugin.TencentPlugin;
import cn.dradador.collage.plugin.UdeskPlugin;
import cn.dradador.collage.plugin.UmengPlugin;
import cn.dradador.collage.service.NotificationService;
import cn.dradador.collage.utils.DeviceInfoUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSetsUpTheAppAttachesEveryPluginAndOpensTheSplash() {
        // setup drives create, start, postCreate, resume and visible, so everything done at launch
        // has run before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PluginRegistry plugins = activity.getFlutterEngine().getPlugins();
        List<Class<? extends FlutterPlugin>> expected = java.util.Arrays.asList(PlatformInfoPlugin.class,
                MessageChannelPlugin.class, PayPlugin.class, AccountPlugin.class, UdeskPlugin.class, UmengPlugin.class,
                SharePlugin.class, OssClientPlugin.class, TencentPlugin.class, AdPlatformViewPlugin.class,
                FlutterMethodPlugin.class, AppLogPlugin.class);
        for (Class<? extends FlutterPlugin> plugin : expected) {
            // The plugin's simple name is the failure message, so a missing registration names
            // itself.
            assertTrue(plugin.getSimpleName(), plugins.has(plugin));
        }
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppApplication app = AppApplication.getInstance();
        assertEquals("official", app.getChannel());
        // A non-empty OAID means the OaidHelper callback delivered a value during launch.
        assertFalse(app.getOaid().isEmpty());
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        String deviceId = DeviceInfoUtils.getDeviceId();
        // The id that DeviceInfoUtils reports must match the one stored under "device_id" in the
        // "dradador" preferences.
        assertEquals(deviceId, app.getSharedPreferences("dradador", Context.MODE_PRIVATE).getString("device_id", null));
    }
}
