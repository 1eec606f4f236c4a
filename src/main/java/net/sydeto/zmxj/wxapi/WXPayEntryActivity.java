/*
 * Receives WeChat payment results: onCreate and onNewIntent hand the incoming intent to the SDK,
 * which calls back onResp, and a pay response is turned into an IndexedValue posted on the default
 * EventBus before the activity finishes. Every touch is also passed to TouchEventTracker before
 * normal dispatch.
 */
package net.sydeto.zmxj.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import base.events.analytics.touch.TouchEventTracker;

import cn.dradador.collage.data.tagged.IndexedValue;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.sydeto.zmxj.R;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
	    // The api is built here, so onNewIntent can only use it after onCreate has run.
	    api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
	    api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer result intent rather than the
		// one that created the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	    Log.d("MicroMsg.SDKSample.WXPayEntryActivity", 
	    		"onReq, errCode = " + req);
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onResp(BaseResp resp) {
	    Log.d("MicroMsg.SDKSample.WXPayEntryActivity", 
	    		"onResp, errCode = " + resp.errCode);
	    
	    // Only pay responses are acted on; other response types are just logged.
	    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
	    	// Code 0 posts true under key 4001, while -1 and -2 both post key 4002, each with its
	    	// own localized message.
	    	int errCode = resp.errCode;
	    	if (errCode == 0) { // 支付成功
	    		// success
	    		EventBus.getDefault().post(
	    				new IndexedValue(4001, true)
	    				);
	    		finish();
	    	}else if (errCode == -1) { // 支付失败
	    		// fail
	    		EventBus.getDefault().post(
	    				new IndexedValue(4002, getString(R.string.pay_result_callback_msg_fail))
	    				);
	    		finish();
	    	}else if (errCode == -2) { // 取消支付，
	    		// cancel
	    		EventBus.getDefault().post(
	    				new IndexedValue(4002, getString(R.string.pay_result_callback_msg_cancel))
	    				);
	    		finish();
	    	}
	        
	    }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		TouchEventTracker.track(ev);
		return super.dispatchTouchEvent(ev);
	}
}
