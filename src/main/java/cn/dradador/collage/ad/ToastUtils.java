/*
 * Shows messages as toasts through one static Toast that is rebuilt on each call with a non-null
 * context and reused when the context is null.
 */
package cn.dradador.collage.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class ToastUtils {
    private static Toast toast = null;

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg, int duration) {
        Toast toast = obtainToast(context);
        if (toast != null) {
            toast.setDuration(duration);
            toast.setText(String.valueOf(msg));
            toast.show();
        } else {
            // Reached only when the context is null and no toast was ever built, so the message
            // goes to the log.
            Log.i("TToast", "toast msg: " + msg);
        }
    }

    @SuppressLint("ShowToast")
    private static Toast obtainToast(Context context) {
        if (context == null) {
            return toast;
        }
        toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        return toast;
    }

}
