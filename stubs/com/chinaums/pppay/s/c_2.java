// Stand-in for the UnionPay (chinaums) SDK's pay manager (obfuscated in the app; not served here;
// billing is not rebuilt): no payment is made, so every request answers unpaid ("1000") unless a
// test has preset the next result code with presetResult.
package com.chinaums.pppay.s;

import android.content.Context;

public final class c_2 {
    private static String presetResultCode;
    private b_2 listener;

    private c_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }

    /** For tests only: the result code of the next request. */
    public static synchronized void presetResult(String resultCode) {
        presetResultCode = resultCode;
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    public void a(d_2 request) {
        String code;
        synchronized (c_2.class) {
            code = presetResultCode != null ? presetResultCode : "1000";
            presetResultCode = null;
        }
        if (listener != null) {
            listener.a(code, "0000".equals(code) ? "支付成功" : "支付未完成");
        }
    }
}
