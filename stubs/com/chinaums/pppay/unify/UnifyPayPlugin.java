// Stand-in for the UnionPay (chinaums) SDK's pay manager (not served here; billing is not
// rebuilt): no payment is made, so every request answers unpaid ("1000") unless a test has preset
// the next result code with presetResult.
package com.chinaums.pppay.unify;

import android.content.Context;

public final class UnifyPayPlugin {
    private static String presetResultCode;
    private UnifyPayListener listener;

    private UnifyPayPlugin() {
    }

    public static UnifyPayPlugin getInstance(Context context) {
        return new UnifyPayPlugin();
    }

    /** For tests only: the result code of the next request. */
    public static synchronized void presetResult(String resultCode) {
        presetResultCode = resultCode;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        String code;
        synchronized (UnifyPayPlugin.class) {
            code = presetResultCode != null ? presetResultCode : "1000";
            presetResultCode = null;
        }
        if (listener != null) {
            listener.onResult(code, "0000".equals(code) ? "支付成功" : "支付未完成");
        }
    }
}
