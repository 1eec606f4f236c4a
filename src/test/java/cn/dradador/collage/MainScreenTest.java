/*
 * Tests MainActivity's reaction to deep links and the flows around it: the guide call sent to
 * Dart, the floating back button, the buttons in NotificationService's notification, and the
 * banner platform view. Links are explicit VIEW intents to MainActivity carrying a URI. The
 * floating button is read from a private field, and taps are simulated with raw touch events.
 * Timing is driven through Dart.advance, because delayed work runs on the main looper.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dradador.collage.floatmenu.FloatMenuButton;
import cn.dradador.collage.service.NotificationService;

import io.flutter.plugin.platform.PlatformView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.sydeto.zmxj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static Intent link(String uri) {
        // The intent names MainActivity explicitly but still carries ACTION_VIEW and the URI, as a
        // deep link would.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static FloatMenuButton floatMenu(MainActivity activity) throws Exception {
        // Read by reflection because the test needs the instance currently in the field, which
        // changes on each new back link.
        Field field = MainActivity.class.getDeclaredField("floatMenu");
        field.setAccessible(true);
        return (FloatMenuButton) field.get(activity);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time, which the view handles as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void aGuideLinkSendsDartItsTypeOnceTheUiShows() {
        Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class, link("zmxj://open?type=3")).create().get()
                .getFlutterEngine());
        // Right after create, before the looper has advanced, Dart has received nothing. The guide
        // call comes only once 1500 ms of looper time has passed.
        assertTrue(dart.calls.isEmpty());
        Dart.advance(1500);
        assertTrue(dart.calls.contains("dradador.cn/platforminfo guideEffect 3"));

        // The type "camera" is not a number, and no guideEffect call follows.
        Dart named = new Dart(Robolectric.buildActivity(MainActivity.class, link("zmxj://open?type=camera")).create().get()
                .getFlutterEngine());
        Dart.advance(1500);
        assertTrue("a type that is no number opens no guide", named.calls.stream().noneMatch(call -> call.contains("guideEffect")));
    }

    @Test
    public void aBackLinkShowsTheFloatingButtonThatReturnsToTheCallingApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link("zmxj://open?backurl=snssdk1128://home"))
                .setup().get();
        FloatMenuButton first = floatMenu(activity);
        assertTrue(first.isAttachedToWindow());
        assertEquals("抖音", ((TextView) first.findViewById(R.id.app_name)).getText().toString());

        // A second back link replaces the button. The old instance is detached from the window and
        // the new one shows the label for the new scheme.
        activity.onNewIntent(link("zmxj://open?backurl=snssdk32://home"));
        FloatMenuButton second = floatMenu(activity);
        assertNotSame(first, second);
        assertFalse(first.isAttachedToWindow());
        assertEquals("西瓜视频", ((TextView) second.findViewById(R.id.app_name)).getText().toString());

        shadowOf(activity).clearNextStartedActivities();
        // Tapping removes the button and starts an activity whose data is the backurl.
        tap(second);
        assertFalse(second.isAttachedToWindow());
        assertEquals(Uri.parse("snssdk32://home"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theNotificationsButtonsOpenTheirPagesAndTheNotificationIsRefreshed() {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create()
                .startCommand(0, 1);
        // Five seconds of looper time are advanced before the foreground notification is read.
        Dart.advance(5000);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Context context = RuntimeEnvironment.getApplication();
        // Inflating the notification's RemoteViews gives real views, so each button's click can be
        // performed.
        View buttons = notification.contentView.apply(context, new FrameLayout(context));

        Dart dart = Dart.launchMain();
        Map<Integer, String> pages = new HashMap<>();
        pages.put(R.id.bt_camera, "camera");
        pages.put(R.id.bt_background, "background");
        pages.put(R.id.bt_ceriticatePhoto, "ceriticatePhoto");
        pages.put(R.id.bt_photoRepair, "photoRepair");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            buttons.findViewById(page.getKey()).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            dart.calls.clear();
            // The opened intent is delivered to the running MainActivity as a new intent. After
            // one second, the first call to Dart names the page and carries true.
            dart.main.newIntent(opened);
            Dart.advance(1000);
            assertEquals(page.getValue(), "dradador.cn/platforminfo " + page.getValue() + " true", dart.calls.get(0));
        }

        // After every notification is cancelled, ten seconds of looper time bring back the same
        // notification under id 39321. The service's countdown then reads 9, through the getter
        // that Kotlin gives a $zmxj suffix because the member is internal.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Dart.advance(10000);
        assertEquals(notification, shadowOf(manager).getNotification(39321));
        assertEquals(9, service.get().getNotifyCountdown$zmxj());
    }

    @Test
    public void theBannerPlatformViewLoadsAndRemovesItsAd() {
        Dart dart = Dart.launchMain();
        Map<String, Object> create = new HashMap<>();
        create.put("viewType", "dradador.cn/platform_ad_view");
        create.put("id", 4);
        // The create call answers with the view id, 4.
        assertEquals(4, dart.invoke("flutter/platform_views", "create", create).value);
        PlatformView view = dart.main.get().getFlutterEngine().getPlatformViewsController().getPlatformViewById(4);
        ViewGroup container = view.getView().findViewById(R.id.express_container);

        // Each view gets its own channel named by the platform-view prefix plus "_" and its id.
        // loadAdView adds one child to express_container, and removeAdView empties it.
        dart.invoke("dradador.cn/platform_ad_view_4", "loadAdView", null);
        Dart.idle();
        assertEquals(1, container.getChildCount());
        dart.invoke("dradador.cn/platform_ad_view_4", "removeAdView", null);
        assertEquals(0, container.getChildCount());
    }
}
