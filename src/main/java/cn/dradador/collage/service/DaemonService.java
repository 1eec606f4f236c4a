package cn.dradador.collage.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dradador.collage.receiver.TimeReceiver;

import com.keepalive.daemon.core.notification.NotifyResidentService;
import com.tencent.mmkv.MMKV;

public final class DaemonService extends NotifyResidentService {
	private MMKV mmkv;
	private final TimeReceiver timeReceiver = new TimeReceiver();

	// Broadcasts the tick action and reschedules itself at a quarter of the stored pop interval
	@SuppressLint("HandlerLeak")
	private final Handler heartbeatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DaemonService.this.sendBroadcast(new Intent("app.android.intent.action.TIME_TICK"));
			Log.d("sss", "sendEmptyMessageDelayed");
			if (mmkv == null) {
				mmkv = MMKV.defaultMMKV();
			}
			long popInterval = mmkv.decodeLong("dialog_pop_interval", 0L);
			Log.d("sss", "sendEmptyMessageDelayed popInterval " + popInterval);
			if (popInterval != 0) {
				sendEmptyMessageDelayed(1, popInterval / 4);
			} else {
				sendEmptyMessageDelayed(1, 1000 * 60L);
			}
		}
	};

	@Override
	public void doStart() {
		super.doStart();
		registerTimeTickReceiver();
	}

	private void registerTimeTickReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("app.android.intent.action.TIME_TICK");
		filter.setPriority(1000);
		registerReceiver(timeReceiver, filter);
		heartbeatHandler.sendEmptyMessageDelayed(1, 15 * 1000);
	}

	@Override
	public void onDestroy() {
		heartbeatHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(timeReceiver);
		super.onDestroy();
	}
}
