package cn.dradador.collage.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import base.events.analytics.touch.TouchEventTracker;

import cn.dradador.collage.data.tagged.IndexedValue;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import net.sydeto.zmxj.R;

import org.greenrobot.eventbus.EventBus;

public class CallbackActivity extends Activity implements IOpenApiListener {
	IOpenApi api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = OpenApiFactory.getInstance(this,
				"YOUR_QQ_APP_ID");
		api.handleIntent(this.getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onOpenResponse(BaseResponse response) {
		Log.d("CallbackActivity", "onOpenResponse, message -> " + (response != null ? response.retCode : null));
		if (response == null) {
			EventBus.getDefault().post(new IndexedValue(4002, getString(R.string.pay_result_callback_msg_fail)));
			this.finish();
			return;
		}
		if (response instanceof PayResponse) {
			PayResponse payResponse = (PayResponse) response;
			String p = " apiName:" + payResponse.apiName + " serialnumber:" + payResponse.serialNumber + " isSucess:" + payResponse.isSuccess() + " retCode:" + payResponse.retCode + " retMsg:" + payResponse.retMsg;
			String outputMsg = p;
			if (payResponse.isSuccess()) {
				if (payResponse.isPayByWeChat()) {
				} else {
					outputMsg += " transactionId:" + payResponse.transactionId + " payTime:" + payResponse.payTime + " callbackUrl:" + payResponse.callbackUrl + " totalFee:" + payResponse.totalFee + " spData:" + payResponse.spData;
				}
				EventBus.getDefault().post(new IndexedValue(4001, true));
			} else {
				int code = payResponse.retCode;
				if (code == -1) {// 支付取消
					EventBus.getDefault().post(new IndexedValue(4002, getString(R.string.pay_result_callback_msg_cancel)));
				} else if (code == -2) {// 登录状态超时
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，登录状态超时"));
				} else if (code == -3) {// 重复提交订单
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，重复提交订单"));
				} else if (code == -4) {// 快速注册用户手机号不一致
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，快速注册用户手机号不一致"));
				} else if (code == -5) {// 账户被冻结
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，账户被冻结"));
				} else if (code == -6) {// 支付密码输入错误次数超过上限
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，支付密码输入错误次数超过上限"));
				} else if (code == -100) {// 网络异常错误
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，网络异常错误"));
				} else if (code == -101) {// 参数错误
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，参数错误"));
				} else {// 其他
					EventBus.getDefault().post(new IndexedValue(4002, "支付失败，未知错误"));
				}
			}
			Log.d("CallbackActivity", "onOpenResponse, message -> " + outputMsg);
		} else {
			EventBus.getDefault().post(new IndexedValue(4002, getString(R.string.pay_result_callback_msg_fail)));
		}
		this.finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		TouchEventTracker.track(ev);
		return super.dispatchTouchEvent(ev);
	}
}
