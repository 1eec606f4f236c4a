/*
 * Checks how the popup ad activity DialogAdActivity and SplashNotLogoActivity open and close. On a
 * tick, TimeReceiver opens the dialog once dialog_pop_interval has passed since
 * dialog_last_pop_time; both values are read from the default MMKV. NotificationService and
 * DaemonService broadcast those ticks on a timer, and closing an ad stores a fresh
 * dialog_last_pop_time. The ad tests run through load success, dislike, a load error with no
 * network, and a render failure on a narrow screen. Dart.advance lets time pass and Dart.idle runs
 * pending work.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dradador.collage.receiver.TimeReceiver;
import cn.dradador.collage.service.DaemonService;
import cn.dradador.collage.service.NotificationService;

import com.tencent.mmkv.MMKV;

import java.util.List;

import net.sydeto.zmxj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {
    /**
     * The app's own tick action, which the services broadcast and TimeReceiver handles.
     */
    private static final String TICK = "app.android.intent.action.TIME_TICK";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store in which the receiver, services and ad activities read and write the pop interval
     * and last pop time.
     */
    private final MMKV mmkv = MMKV.defaultMMKV();

    @Before
    public void clearStarts() {
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Takes one recorded start and answers it only if it is the dialog; any other start is
     * consumed and answered as null.
     */
    private Intent nextDialog() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(DialogAdActivity.class.getName())
                ? started : null;
    }

    @Test
    public void theTimeReceiverOpensThePopupOnlyOnceTheIntervalHasPassed() {
        TimeReceiver receiver = new TimeReceiver();
        // At 30 s of a 60 s interval, no popup opens.
        long now = System.currentTimeMillis();
        mmkv.encode("dialog_pop_interval", 60000L);
        mmkv.encode("dialog_last_pop_time", now - 30000);
        receiver.onReceive(app, new Intent(TICK));
        assertNull(nextDialog());

        // An interval of 0 with a last time of 0 also opens nothing, so a zero interval disables
        // the popup rather than firing on every tick.
        mmkv.encode("dialog_pop_interval", 0L);
        mmkv.encode("dialog_last_pop_time", 0L);
        receiver.onReceive(app, new Intent(TICK));
        assertNull(nextDialog());

        // At exactly 60 s elapsed, the popup opens with type dialog_type_task. It carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
        // receiver's non-activity context.
        mmkv.encode("dialog_pop_interval", 60000L);
        mmkv.encode("dialog_last_pop_time", now - 60000);
        receiver.onReceive(app, new Intent(TICK));
        Intent dialog = nextDialog();
        assertEquals("dialog_type_task", dialog.getStringExtra("dialog_type"));
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theNotificationServiceHeartbeatOpensThePopup() {
        // Creating the service writes dialog_last_pop_time at once. The interval has already
        // lapsed 10 s ago, yet nothing opens after 14 s; the tick broadcast and the popup arrive
        // only by 15 s, on the heartbeat.
        mmkv.encode("dialog_pop_interval", 10000L);
        Robolectric.buildService(NotificationService.class).create();
        assertTrue(mmkv.decodeLong("dialog_last_pop_time", 0L) > 0);
        mmkv.encode("dialog_last_pop_time", System.currentTimeMillis() - 20000);
        Dart.advance(14000);
        assertNull(nextDialog());
        Dart.advance(1000);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> TICK.equals(intent.getAction())));
        assertEquals("dialog_type_task", nextDialog().getStringExtra("dialog_type"));
    }

    @Test
    public void theDaemonServiceRegistersTheReceiverAndBeatsAtAQuarterOfTheInterval() {
        // A 40 s interval gives beats a quarter apart, 10 s. That yields one tick by 15 s and two
        // by 25 s; the receiver is registered for the tick action when the service is created.
        mmkv.encode("dialog_pop_interval", 40000L);
        mmkv.encode("dialog_last_pop_time", System.currentTimeMillis());
        Robolectric.buildService(DaemonService.class).create();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof TimeReceiver && wrapper.intentFilter.hasAction(TICK)));
        Dart.advance(15000);
        assertEquals(1, ticks());
        Dart.advance(10000);
        assertEquals(2, ticks());

        // After the interval is set to 0, a third tick arrives by 35 s. Then nothing comes for the
        // next 59 s, and a fourth arrives one second later.
        mmkv.encode("dialog_pop_interval", 0L);
        Dart.advance(10000);
        assertEquals(3, ticks());
        Dart.advance(59000);
        assertEquals(3, ticks());
        Dart.advance(1000);
        assertEquals(4, ticks());
    }

    /**
     * Counts every tick broadcast since the test began, so the assertions are cumulative.
     */
    private long ticks() {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> TICK.equals(intent.getAction())).count();
    }

    /**
     * Runs pending work twice after setup, so work queued by the first pass also runs before the
     * views are inspected.
     */
    private ActivityController<DialogAdActivity> openDialog() {
        ActivityController<DialogAdActivity> controller = Robolectric.buildActivity(DialogAdActivity.class).setup();
        Dart.idle();
        Dart.idle();
        return controller;
    }

    @Test
    public void theDialogShowsTheRenderedAdAndClosesOnItsCloseButtonStoringTheTime() {
        ActivityController<DialogAdActivity> controller = openDialog();
        DialogAdActivity dialog = controller.get();
        FrameLayout ad = dialog.findViewById(R.id.feed_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        View close = dialog.findViewById(R.id.ib_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(dialog.isFinishing());
        // The time is reset to 0 after the click and is back above 0 after destroy, so it is
        // stored on destroy and not on the click.
        mmkv.encode("dialog_last_pop_time", 0L);
        controller.pause().stop().destroy();
        assertTrue(mmkv.decodeLong("dialog_last_pop_time", 0L) > 0);
    }

    @Test
    public void theDialogClosesOnADislikeChoice() {
        DialogAdActivity dialog = openDialog().get();
        // Child 1 of the rendered ad view is the dislike control. Choosing the first reason closes
        // the dialog.
        ViewGroup ad = (ViewGroup) ((FrameLayout) dialog.findViewById(R.id.feed_ad)).getChildAt(0);
        ad.getChildAt(1).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(reasons).clickOnItem(0);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theDialogClosesOnALoadError() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad fails to load, and the dialog finishes within openDialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(openDialog().get().isFinishing());
    }

    @Test
    @Config(qualifiers = "w40dp-h600dp")
    public void theDialogClosesOnARenderFailure() {
        DialogAdActivity dialog = openDialog().get();
        assertTrue(dialog.isFinishing());
        assertEquals(View.GONE, dialog.findViewById(R.id.ib_close).getVisibility());
    }

    @Test
    public void showInteractionAdOpensTheDialog() {
        Dart dart = Dart.launchMain();
        shadowOf(app).clearNextStartedActivities();
        dart.invoke("dradador.cn/platforminfo", "showInteractionAd", null);
        assertTrue(nextDialog() != null);
    }

    @Test
    public void theNoLogoSplashShowsItsAdFullScreenAndClosesOnSkipOrTimeOver() {
        // The time is reset first, so a value above 0 afterwards proves the splash wrote it.
        mmkv.encode("dialog_last_pop_time", 0L);
        SplashNotLogoActivity skipped = Robolectric.buildActivity(SplashNotLogoActivity.class).setup().get();
        Dart.idle();
        ViewGroup container = skipped.findViewById(R.id.splash_container);
        ViewGroup ad = (ViewGroup) container.getChildAt(0);
        assertEquals(container.getWidth(), ad.getWidth());
        // Once the ad has loaded, the 4 s guard no longer finishes the splash; child 1, the skip
        // control, finishes it.
        Dart.advance(4500);
        assertFalse("the 4 s guard is off once the ad loads", skipped.isFinishing());
        ad.getChildAt(1).performClick();
        assertTrue(skipped.isFinishing());
        assertTrue(mmkv.decodeLong("dialog_last_pop_time", 0L) > 0);

        // Without Dart.idle the ad never loads, so the guard finishes this splash by 5.5 s.
        SplashNotLogoActivity timedOut = Robolectric.buildActivity(SplashNotLogoActivity.class).setup().get();
        Dart.advance(5500);
        assertTrue(timedOut.isFinishing());
    }

    @Test
    public void theNoLogoSplashClosesOnAnAdError() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad errors and the splash finishes once pending work runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashNotLogoActivity splash = Robolectric.buildActivity(SplashNotLogoActivity.class).setup().get();
        Dart.idle();
        assertTrue(splash.isFinishing());
    }
}
