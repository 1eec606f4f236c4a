// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay, not served here).
package com.tencent.mobileqq.openpay.data.base;

import android.os.Bundle;
import android.text.TextUtils;

public abstract class BaseApi {
    public String appId;
    public String serialNumber;
    public String callbackScheme;

    public abstract String getApiName();

    public boolean checkParams() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(callbackScheme);
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("_mqqpay_baseapi_appid", appId);
        bundle.putString("_mqqpay_baseapi_sn", serialNumber);
        bundle.putString("_mqqpay_baseapi_callbackscheme", callbackScheme);
        bundle.putString("_mqqpay_baseapi_apiname", getApiName());
    }
}
