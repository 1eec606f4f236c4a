/*
 * Tests the app's channels from the Dart side through the Dart helper, using a MainActivity
 * launched for each test. Each test checks effects the Dart side can't see: the session head that
 * ApiClient builds into requests, lines logged under the AppLog tag, and intents started on the
 * application. Channel replies are read from Dart.Reply or from send's return value.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import cn.dradador.collage.net.ApiClient;
import cn.dradador.collage.ui.webview.WebViewActivity;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh request body on every call, so it always reflects the session as it is at
     * that moment. The method name "any" and the empty arguments do not affect the head.
     */
    private static JSONObject head() {
        return ApiClient.buildRequestBody(RuntimeEnvironment.getApplication(), "any", new JSONObject())
                .getJSONObject("args").getJSONObject("head");
    }

    @Test
    public void theMessageChannelAnswersEveryMessageWithAnEmptyMap() {
        Dart dart = Dart.launchMain();
        // A map and a plain string get the same reply. send returns only a reply given during the
        // send itself, so a reply that came later would make this assertion fail.
        assertEquals(Collections.emptyMap(), dart.send("MessageChannel", new HashMap<>(Collections.singletonMap("code", 1001))));
        assertEquals(Collections.emptyMap(), dart.send("MessageChannel", "hello"));
    }

    @Test
    public void loginFillsTheSessionThatRequestsCarryAndLogoutClearsIt() {
        Dart dart = Dart.launchMain();
        Map<String, Object> login = new HashMap<>();
        login.put("mobileNo", "13800000000");
        // customerId is passed as an Integer but read back from the head as a long.
        login.put("customerId", 42);
        login.put("token", "tok");
        login.put("isVip", true);
        Dart.Reply reply = dart.invoke("dradador.cn/account", "login", login);
        assertTrue(reply.replied);
        assertEquals(42L, head().getLongValue("customerId"));
        assertEquals("13800000000", head().getString("mobileNo"));
        assertEquals("tok", head().getString("token"));
        assertTrue(AppApplication.getInstance().getUserSession().getRemember());

        // Logout leaves customerId at 0 and the token empty rather than removing them from the
        // head.
        dart.invoke("dradador.cn/account", "logout", null);
        assertEquals(0L, head().getLongValue("customerId"));
        assertEquals("", head().getString("token"));

        // A login map that carries only a token still leaves mobileNo as an empty string in the
        // head.
        dart.invoke("dradador.cn/account", "login", new HashMap<>(Collections.singletonMap("token", "only")));
        assertEquals("", head().getString("mobileNo"));
        assertEquals("only", head().getString("token"));
    }

    @Test
    public void appLogForwardsEventsAndRefusesParamsThatAreNotAJsonObject() {
        Dart dart = Dart.launchMain();
        dart.invoke("dradador.cn/appLog", "setUserUniqueID", null);
        dart.invoke("dradador.cn/appLog", "uploadEvent", Collections.singletonMap("event", "open_camera"));
        Map<String, Object> withParams = new HashMap<>();
        withParams.put("event", "save");
        // params is JSON text, not a map, and it appears in the log exactly as given.
        withParams.put("params", "{\"count\":2}");
        dart.invoke("dradador.cn/appLog", "uploadEventWithParams", withParams);
        String logged = ShadowLog.getLogsForTag("AppLog").toString();
        assertTrue(logged, logged.contains("event open_camera user " + cn.dradador.collage.utils.DeviceInfoUtils.getDeviceId()));
        assertTrue(logged, logged.contains("event save {\"count\":2}"));

        // "[1]" is valid JSON but an array, not an object. The call is refused with error code
        // "error" and a message that names JSONException.
        withParams.put("params", "[1]");
        Dart.Reply refused = dart.invoke("dradador.cn/appLog", "uploadEventWithParams", withParams);
        assertEquals("error", refused.errorCode);
        assertTrue(refused.errorMessage.contains("JSONException"));
    }

    @Test
    public void tencentJoinsQqGroupsAndOpensUrlsInTheBrowser() {
        Dart dart = Dart.launchMain();
        // Clears intents started during launch so that the next read returns this call's intent.
        shadowOf(app).clearNextStartedActivities();
        Map<String, Object> group = new HashMap<>();
        group.put("groupUin", "123");
        group.put("key", "mqqopensdkapi://bizAgent/qm/qr?k=abc");
        assertEquals(true, dart.invoke("dradador.cn/tencent", "joinQQGroup", group).value);
        assertEquals(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?k=abc"), shadowOf(app).getNextStartedActivity().getData());

        Map<String, Object> page = new HashMap<>();
        page.put("title", "Help");
        page.put("url", "https://help.example/faq");
        assertEquals(true, dart.invoke("dradador.cn/tencent", "openUrl", page).value);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("Help", browser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("https://help.example/faq", browser.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that resolves to no activity. The call then answers false instead of true.
        shadowOf(app).checkActivities(true);
        assertEquals(false, dart.invoke("dradador.cn/tencent", "joinQQGroup", group).value);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void udeskEntersTheChatWithTheUsersInfo() {
        Dart dart = Dart.launchMain();
        Map<String, Object> account = new HashMap<>();
        account.put("domain", "collage.udesk.example");
        account.put("appId", "app1");
        account.put("appKey", "key1");
        // Values from init and userInfo are combined only when the chat is entered. Domain and
        // token become string extras, and the nickName, cellPhone and vipStatus values travel in
        // the "user_info" map under the keys asserted below.
        dart.invoke("dradador.cn/udesk", "init", account);
        Map<String, Object> user = new HashMap<>();
        user.put("cellPhone", "13800000000");
        user.put("nickName", "Ann");
        user.put("token", "sdk-token");
        user.put("vipStatus", "vip");
        dart.invoke("dradador.cn/udesk", "userInfo", user);
        shadowOf(app).clearNextStartedActivities();
        assertTrue(dart.invoke("dradador.cn/udesk", "enterChat", null).replied);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("collage.udesk.example", chat.getStringExtra("domain"));
        assertEquals("sdk-token", chat.getStringExtra("sdk_token"));
        Map<String, String> info = (Map<String, String>) chat.getSerializableExtra("user_info");
        assertEquals("Ann", info.get("nick_name"));
        assertEquals("13800000000", info.get("cellphone"));
        assertEquals("vip", info.get("description"));
    }
}
