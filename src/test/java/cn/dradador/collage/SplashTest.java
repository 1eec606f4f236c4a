/*
 * Tests for SplashActivity's start-up decision, run against a local ApiServer that stands in for
 * the app's API. Each test points ApiClient's static URL at that server before building the splash
 * screen. During setup the splash requests condition 6 and acts on the tapStatus it gets back: 1
 * finishes at once, and other values show an ad until it is skipped or its time runs out. An
 * error, or no answer within 2 s, also closes the screen. The outcome is written to
 * flutter.kAdShow in the Flutter preferences file and reported to Dart as "splashFinish true".
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.dradador.collage.net.ApiClient;

import codec.PayloadCodec;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.sydeto.zmxj.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private ApiServer server;

    /**
     * ApiClient.url is a private static field, so it is set with a null target. This has to happen
     * before the activity is built, because the request is sent during setup.
     */
    static void pointApiClientAt(String url) throws Exception {
        Field field = ApiClient.class.getDeclaredField("url");
        field.setAccessible(true);
        field.set(null, url);
    }

    /**
     * The server answers condition id 6 with the given tapStatus; no other condition is
     * configured.
     */
    private Dart startWithCondition(int tapStatus) throws Exception {
        server = new ApiServer(Collections.singletonMap(6, tapStatus), "YOUR_SIGN_SECRET");
        pointApiClientAt(server.url());
        return Dart.launchMain();
    }

    @After
    public void stopServer() {
        // The null check covers tests that fail before a server is started. It also closes the
        // second server created midway through a test.
        if (server != null) {
            server.close();
        }
    }

    /**
     * The Flutter shared_preferences plugin keeps its values in this file with keys prefixed
     * "flutter.", so these reads see what the Dart side would see.
     */
    private static SharedPreferences flutterPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void tapStatusOneSkipsTheAdAndSendsTheSignedRequestWithTheUsersHead() throws Exception {
        Dart dart = startWithCondition(1);
        Map<String, Object> login = new HashMap<>();
        login.put("mobileNo", "13800000000");
        login.put("customerId", 7);
        login.put("token", "t1");
        // Logging in first gives the splash request a head carrying customerId 7 and token "t1",
        // which are asserted below.
        dart.invoke("dradador.cn/account", "login", login);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Waits up to 5000 ms for the request as the server received and decoded it, and returns
        // it as JSON.
        JSONObject request = server.takeRequest(5000);
        assertEquals("appConditionCfgGet", request.getString("call"));
        assertEquals(6, request.getJSONObject("args").getJSONObject("body").getIntValue("conditionId"));
        JSONObject head = request.getJSONObject("args").getJSONObject("head");
        assertEquals(7, head.getIntValue("customerId"));
        assertEquals("t1", head.getString("token"));
        assertEquals("net.sydeto.zmxj", request.getJSONObject("args").getJSONObject("commArgs").getString("packageName"));
        // The answer arrives off the main thread, so the test polls until the activity finishes
        // instead of checking once.
        Dart.await(splash::isFinishing);
        // The default is true, so reading false proves the splash actually wrote false.
        assertFalse(flutterPrefs().getBoolean("flutter.kAdShow", true));
        assertTrue(dart.calls.contains("dradador.cn/platforminfo splashFinish true"));
    }

    @Test
    public void otherTapStatusShowsTheSplashAdUntilSkipOrTimeOver() throws Exception {
        Dart dart = startWithCondition(2);
        SplashActivity skipped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup container = skipped.findViewById(R.id.splash_container);
        // Waits for the ad view to be added to the container, then idles the main looper so the
        // follow-up work of the ad load has run.
        Dart.await(() -> container.getChildCount() == 1);
        Dart.idle();
        assertTrue(flutterPrefs().getBoolean("flutter.kAdShow", false));
        assertEquals(View.VISIBLE, skipped.findViewById(R.id.ic_ad_bottom).getVisibility());
        assertFalse(skipped.isFinishing());
        // 3000 ms is past the 2 s guard, and the screen is still open, because a loaded ad turns
        // the guard off.
        Dart.advance(3000);
        assertFalse("the 2 s guard is off once the ad loads", skipped.isFinishing());
        ((ViewGroup) container.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the second child of the ad's view finishes the screen at once and reports
        // splashFinish.
        assertTrue(skipped.isFinishing());
        assertTrue(dart.calls.contains("dradador.cn/platforminfo splashFinish true"));

        SplashActivity timedOut = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup timedOutContainer = timedOut.findViewById(R.id.splash_container);
        Dart.await(() -> timedOutContainer.getChildCount() == 1);
        // With no skip, advancing 6000 ms lets the ad's time run out and close the screen.
        Dart.advance(6000);
        assertTrue(timedOut.isFinishing());
    }

    @Test
    public void anAdErrorClosesTheSplash() throws Exception {
        startWithCondition(2);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad cannot load, and its error closes the splash. kAdShow was
        // still set to true because tapStatus was 2.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        server.takeRequest(5000);
        Dart.await(splash::isFinishing);
        assertTrue(flutterPrefs().getBoolean("flutter.kAdShow", false));
    }

    @Test
    public void aServerErrorOrNoAnswerWithinTwoSecondsClosesTheSplash() throws Exception {
        Dart dart = startWithCondition(1);
        // Closing the server makes the request fail. Setting kAdShow to true first proves that the
        // failure path writes false.
        server.close();
        flutterPrefs().edit().putBoolean("flutter.kAdShow", true).commit();
        ActivityController<SplashActivity> refusedScreen = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity refused = refusedScreen.get();
        Dart.await(refused::isFinishing);
        refusedScreen.pause().stop().destroy();
        assertFalse(flutterPrefs().getBoolean("flutter.kAdShow", true));
        assertTrue(dart.calls.contains("dradador.cn/platforminfo splashFinish true"));

        // A server with an empty map still receives the request but gives no usable answer. The
        // screen stays open while the looper idles and finishes exactly when 2000 ms are advanced.
        // The calls list then holds one splashFinish only.
        server = new ApiServer(Collections.emptyMap(), "YOUR_SIGN_SECRET");
        pointApiClientAt(server.url());
        dart.calls.clear();
        SplashActivity unanswered = Robolectric.buildActivity(SplashActivity.class).setup().get();
        server.takeRequest(5000);
        Dart.idle();
        assertFalse(unanswered.isFinishing());
        Dart.advance(2000);
        assertTrue(unanswered.isFinishing());
        assertEquals(Collections.singletonList("dradador.cn/platforminfo splashFinish true"), dart.calls);
    }

    @Test
    public void anAnswerAfterTheTwoSecondGuardChangesNothing() throws Exception {
        Dart dart = startWithCondition(2);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer late = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler blocks on the latch, so its answer arrives only after the 2 s guard has
        // already closed the screen.
        late.createContext("/i/a", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The body is encoded with PayloadCodec before it is sent, matching the encoding the
            // client reads.
            byte[] body = PayloadCodec.encode("{\"returnCode\":\"000000\",\"data\":{\"tapStatus\":2}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        late.start();
        try {
            pointApiClientAt("http://127.0.0.1:" + late.getAddress().getPort() + "/i/a");
            // kAdShow starts as false, so a late tapStatus 2 answer would be visible if it were
            // applied.
            flutterPrefs().edit().putBoolean("flutter.kAdShow", false).commit();
            dart.calls.clear();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Dart.advance(2000);
            assertTrue(splash.isFinishing());
            answer.countDown();
            // Polls for up to 500 × 10 ms until the late response has posted work to the main
            // looper, then runs that work with Dart.idle.
            for (int tries = 0; tries < 500 && shadowOf(Looper.getMainLooper()).isIdle(); tries++) {
                Thread.sleep(10);
            }
            Dart.idle();
            // The late answer changes nothing: kAdShow stays false and splashFinish is still
            // reported exactly once.
            assertFalse(flutterPrefs().getBoolean("flutter.kAdShow", true));
            assertEquals(Collections.singletonList("dradador.cn/platforminfo splashFinish true"), dart.calls);
        } finally {
            late.stop(0);
        }
    }
}
