/*
 * Decides, each time the broadcast arrives, whether DialogAdActivity should open. The interval and
 * last pop time are read from the default MMKV store.
 */
package cn.dradador.collage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradador.collage.DialogAdActivity;

import com.tencent.mmkv.MMKV;

/**
 * Opens the pop-up ad once the stored pop interval has passed since the last pop-up closed. An
 * interval of 0 turns the pop-up off.
 */
public class TimeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MMKV mmkv = MMKV.defaultMMKV();
        long popInterval = mmkv.decodeLong("dialog_pop_interval", 0L);
        long lastPopTime = mmkv.decodeLong("dialog_last_pop_time", 0L);
        // Example: with an interval of 600000 ms, a last pop at 1000000 and now at 1500000, the
        // gap of 500000 is too short, so nothing opens. A last pop time of 0, which is the default
        // when the key is unset, passes as soon as the interval is positive.
        if (popInterval > 0 && System.currentTimeMillis() - lastPopTime >= popInterval) {
            Intent dialog = new Intent(context, DialogAdActivity.class);
            // The receiver's context is not an activity, so a new task is needed to start one.
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.putExtra(DialogAdActivity.Companion.getDialogTypeKey(), DialogAdActivity.Companion.getTaskType());
            context.startActivity(dialog);
        }
    }
}
