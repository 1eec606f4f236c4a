// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay, not served here).
package com.tencent.mobileqq.openpay.data.pay;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mobileqq.openpay.data.base.BaseApi;

public class PayApi extends BaseApi {
    public String tokenId;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;

    @Override
    public String getApiName() {
        return "pay";
    }

    @Override
    public boolean checkParams() {
        return super.checkParams() && !TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(nonce) && timeStamp > 0
                && !TextUtils.isEmpty(bargainorId) && !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(sigType);
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("_mqqpay_payapi_tokenid", tokenId);
        bundle.putString("_mqqpay_payapi_pubacc", pubAcc);
        bundle.putString("_mqqpay_payapi_pubacchint", pubAccHint);
        bundle.putString("_mqqpay_payapi_nonce", nonce);
        bundle.putLong("_mqqpay_payapi_timeStamp", timeStamp);
        bundle.putString("_mqqpay_payapi_bargainorId", bargainorId);
        bundle.putString("_mqqpay_payapi_sig", sig);
        bundle.putString("_mqqpay_payapi_sigType", sigType);
    }
}
