// Stand-in for Alipay's PayTask (com.alipay.sdk, not served here; billing is not rebuilt): no
// payment is made, so every payment answers unpaid (status 6001) unless a test has preset the
// next answer with presetResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> presetResult;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer of the next payV2 call. */
    public static synchronized void presetResult(Map<String, String> result) {
        presetResult = result;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            if (presetResult != null) {
                Map<String, String> result = presetResult;
                presetResult = null;
                return result;
            }
        }
        // Answers at once without any payment screen, unlike Alipay's payV2, which blocks while
        // the user pays.
        Map<String, String> unpaid = new HashMap<>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("memo", "");
        unpaid.put("result", "");
        return unpaid;
    }
}
