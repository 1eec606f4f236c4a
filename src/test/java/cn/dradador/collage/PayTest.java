/*
 * Exercises each payment route on the "dradador.cn/pay" channel and checks the answer map it
 * returns. Code 4001 is what the tests expect for a completed payment. Code 4002, with an optional
 * data message, covers other outcomes, and bad input gets an error code instead. The ali and
 * aliShengfutong routes answer from results preset on PayTask and UnifyPayPlugin. The wechat and
 * qq routes leave the call pending until a response activity is built: wechatAnswers sends a
 * response through MMessageActV2 into WXPayEntryActivity, and qqAnswers starts CallbackActivity
 * with return-code extras. Dart.idle is called after each of these setups, before a reply is read.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.dradador.collage.pay.CallbackActivity;

import com.alipay.sdk.app.PayTask;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sydeto.zmxj.R;
import net.sydeto.zmxj.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private static final String PAY = "dradador.cn/pay";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Leaves "data" out entirely when it is null. An answer with no message must therefore carry
     * no "data" key at all, or map equality fails.
     */
    private static Map<String, Object> code(int code, String data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    /**
     * Builds a result with resultStatus and memo, the two values that decide the ali route's
     * answer in these cases.
     */
    private static Map<String, String> alipay(String status, String memo) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", memo);
        return result;
    }

    @Test
    public void alipayAnswersByItsResultStatusAndMemo() {
        Dart dart = Dart.launchMain();
        Map<String, Object> order = Collections.singletonMap("aliOrderString", "app_id=1&biz_content=x");
        // With nothing preset, the answer is 4002 with the same message that status 8000 gets
        // below. Status 4000 gets its own message. 9000 with that memo gets a different 4002
        // message, so status alone does not decide success. Only 9000 with an empty memo answers
        // 4001. A missing aliOrderString is rejected with ORDER_STRING_EMPTY straight from invoke,
        // without awaiting.
        assertEquals(code(4002, "支付未完成"), Dart.await(dart.invoke(PAY, "ali", order)).value);
        PayTask.presetResult(alipay("4000", ""));
        assertEquals(code(4002, "系统繁忙，请稍后再试"), Dart.await(dart.invoke(PAY, "ali", order)).value);
        PayTask.presetResult(alipay("8000", ""));
        assertEquals("still processing is not paid", code(4002, "支付未完成"), Dart.await(dart.invoke(PAY, "ali", order)).value);
        PayTask.presetResult(alipay("9000", "用户操作已经取消"));
        assertEquals(code(4002, "支付已取消"), Dart.await(dart.invoke(PAY, "ali", order)).value);
        PayTask.presetResult(alipay("9000", ""));
        assertEquals(code(4001, null), Dart.await(dart.invoke(PAY, "ali", order)).value);
        assertEquals("ORDER_STRING_EMPTY", dart.invoke(PAY, "ali", new HashMap<>()).errorCode);
    }

    @Test
    public void unionPayAnswersPaidOnlyFor0000() {
        Dart dart = Dart.launchMain();
        Map<String, Object> prepay = Collections.singletonMap("prepay", "{\"tn\":\"1\"}");
        // These replies are read straight from invoke without Dart.await. With no preset the
        // answer is 4002 with no data; once "0000" is preset it is 4001.
        assertEquals(code(4002, null), dart.invoke(PAY, "aliShengfutong", prepay).value);
        UnifyPayPlugin.presetResult("0000");
        assertEquals(code(4001, null), dart.invoke(PAY, "aliShengfutong", prepay).value);
        assertEquals("ORDER_STRING_EMPTY", dart.invoke(PAY, "aliShengfutong", new HashMap<>()).errorCode);

        UnifyPayPlugin.presetResult("0000");
        // wechatShengfutong does not reply even with "0000" preset. It still rejects an empty map
        // with ORDER_STRING_EMPTY, and wechatStartPath answers a fixed URL.
        assertFalse("its listener takes no action", dart.invoke(PAY, "wechatShengfutong", prepay).replied);
        assertEquals("ORDER_STRING_EMPTY", dart.invoke(PAY, "wechatShengfutong", new HashMap<>()).errorCode);
        assertEquals("https://wx.tenpay.com", dart.invoke(PAY, "wechatStartPath", null).value);
    }

    /**
     * Type 5 builds a PayResp and any other type a SendAuth.Resp. The response is serialized into
     * a Bundle and sent to this package's WXPayEntryActivity. Starts are cleared first, so the
     * captured intent is the one this send started. That intent gets the token extra and is used
     * to build the entry activity.
     */
    private void wechatAnswers(int type, int errCode) {
        BaseResp resp = type == 5 ? new PayResp() : new SendAuth.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        shadowOf(app).clearNextStartedActivities();
        MMessageActV2.send(app, args);
        Intent fromWeChat = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup().get();
        Dart.idle();
        // The entry activity finishes only for a pay response with errCode -2, -1 or 0. For
        // example, -3 or a type 1 response leaves it open.
        assertEquals(type == 5 && errCode >= -2 && errCode <= 0, entry.isFinishing());
    }

    @Test
    public void weChatPayResponsesAnswerThePendingPayCall() {
        Dart dart = Dart.launchMain();
        Map<String, Object> req = new HashMap<>();
        req.put("appId", "wx1");
        req.put("prepayId", "wx201410272009395522657a690389285100");
        // The wechat call does not reply until a pay response reaches the entry activity, so each
        // pending call is paired with the next wechatAnswers. 0 answers 4001, -1 the fail string
        // and -2 the cancel string.
        Dart.Reply paid = dart.invoke(PAY, "wechat", req);
        assertFalse(paid.replied);
        wechatAnswers(5, 0);
        assertEquals(code(4001, null), paid.value);

        Dart.Reply failed = dart.invoke(PAY, "wechat", req);
        wechatAnswers(5, -1);
        assertEquals(code(4002, app.getString(R.string.pay_result_callback_msg_fail)), failed.value);
        Dart.Reply cancelled = dart.invoke(PAY, "wechat", req);
        wechatAnswers(5, -2);
        assertEquals(code(4002, app.getString(R.string.pay_result_callback_msg_cancel)), cancelled.value);

        // Neither a pay response with -3 nor an auth response completes the pending call.
        Dart.Reply untouched = dart.invoke(PAY, "wechat", req);
        wechatAnswers(5, -3);
        wechatAnswers(1, 0);
        assertFalse(untouched.replied);
    }

    @Test
    public void weChatAppletNeedsWeChat() {
        Dart dart = Dart.launchMain();
        Map<String, Object> applet = new HashMap<>();
        applet.put("reqUserName", "gh_123");
        applet.put("reqPath", "pages/pay");
        // With no WeChat app present, the route only shows the asserted toast.
        dart.invoke(PAY, "wechatApplet", applet);
        assertEquals("微信未安装!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A complete signed order where only tokenId varies; removing a field such as sig makes it
     * invalid.
     */
    private static Map<String, Object> qqOrder(String tokenId) {
        Map<String, Object> order = new HashMap<>();
        order.put("tokenId", tokenId);
        order.put("bargainorId", "1900000109");
        order.put("nonce", "n1");
        order.put("sig", "c2ln");
        order.put("sigType", "HMAC-SHA1");
        return order;
    }

    @Test
    public void qqPayChecksQqThenRunsANumberedRequest() {
        Dart dart = Dart.launchMain();
        // The checks run in this order: an empty tokenId, then whether the QQ package is
        // installed, then whether an activity handles an mqqapi VIEW intent. The wallet activity
        // registered below supplies that handler.
        assertEquals("QQ_TOKEN_ID_EMPTY", dart.invoke(PAY, "qq", qqOrder("")).errorCode);
        assertEquals("QQ_NOT_INSTALLED", dart.invoke(PAY, "qq", qqOrder("t1")).errorCode);
        ShareTest.install("com.tencent.mobileqq");
        assertEquals("QQ_NOT_SUPPORT_PAY", dart.invoke(PAY, "qq", qqOrder("t1")).errorCode);

        ComponentName wallet = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.WalletActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("mqqapi");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wallet, filter);
        shadowOf(app).clearNextStartedActivities();
        assertFalse(dart.invoke(PAY, "qq", qqOrder("t1")).replied);
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals("mqqapi://wallet/pay", first.getDataString());
        assertEquals("1", first.getStringExtra("_mqqpay_baseapi_sn"));
        assertEquals("qwalletYOUR_QQ_APP_ID", first.getStringExtra("_mqqpay_baseapi_callbackscheme"));
        assertEquals("t1", first.getStringExtra("_mqqpay_payapi_tokenid"));
        dart.invoke(PAY, "qq", qqOrder("t2"));
        assertEquals("2", shadowOf(app).getNextStartedActivity().getStringExtra("_mqqpay_baseapi_sn"));

        Map<String, Object> unsigned = qqOrder("t3");
        unsigned.remove("sig");
        // The unsigned order is rejected before any activity starts, so no intent is recorded.
        assertEquals("QQ_PARAMS_INVALID", dart.invoke(PAY, "qq", unsigned).errorCode);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Starts CallbackActivity with the return code and the "pay" api name. A null retCode leaves
     * out both extras. Whatever the extras, the activity finishes.
     */
    private Object qqAnswers(Dart dart, Integer retCode) {
        Dart.Reply reply = dart.invoke(PAY, "qq", qqOrder(""));
        Intent answer = new Intent(app, CallbackActivity.class);
        if (retCode != null) {
            answer.putExtra("_mqqpay_baseresp_retcode", (int) retCode);
            answer.putExtra("_mqqpay_baseapi_apiname", "pay");
        }
        CallbackActivity callback = Robolectric.buildActivity(CallbackActivity.class, answer).setup().get();
        Dart.idle();
        assertTrue(callback.isFinishing());
        return reply.value;
    }

    @Test
    public void qqsAnswerReachesThePendingPayCall() {
        Dart dart = Dart.launchMain();
        // Code 0 answers 4001. Each negative code answers 4002 with its own message, and -1 uses
        // the shared cancel string. The LinkedHashMap keeps the cases in a fixed order. With no
        // extras at all, the answer falls back to the generic fail string.
        assertEquals(code(4001, null), qqAnswers(dart, 0));
        Map<Integer, String> failures = new LinkedHashMap<>();
        failures.put(-1, app.getString(R.string.pay_result_callback_msg_cancel));
        failures.put(-2, "支付失败，登录状态超时");
        failures.put(-3, "支付失败，重复提交订单");
        failures.put(-4, "支付失败，快速注册用户手机号不一致");
        failures.put(-5, "支付失败，账户被冻结");
        failures.put(-6, "支付失败，支付密码输入错误次数超过上限");
        failures.put(-100, "支付失败，网络异常错误");
        failures.put(-101, "支付失败，参数错误");
        failures.put(-7, "支付失败，未知错误");
        for (Map.Entry<Integer, String> failure : failures.entrySet()) {
            assertEquals(code(4002, failure.getValue()), qqAnswers(dart, failure.getKey()));
        }
        assertEquals(code(4002, app.getString(R.string.pay_result_callback_msg_fail)), qqAnswers(dart, null));
    }
}
