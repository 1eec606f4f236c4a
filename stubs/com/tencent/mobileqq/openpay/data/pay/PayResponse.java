// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay, not served here).
package com.tencent.mobileqq.openpay.data.pay;

import android.os.Bundle;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
    public String transactionId;
    public String payTime;
    public long totalFee;
    public String callbackUrl;
    public String spData;
    public String payChannel;

    public boolean isPayByWeChat() {
        return "weixin".equals(payChannel);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        transactionId = bundle.getString("_mqqpay_payresp_transactionid");
        payTime = bundle.getString("_mqqpay_payresp_paytime");
        totalFee = bundle.getLong("_mqqpay_payresp_totalfee");
        callbackUrl = bundle.getString("_mqqpay_payresp_callbackurl");
        spData = bundle.getString("_mqqpay_payresp_spdata");
        payChannel = bundle.getString("_mqqpay_payresp_paychannel");
    }
}
