// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay, not served here).
package com.tencent.mobileqq.openpay.data.base;

import android.os.Bundle;

public class BaseResponse {
    public int retCode = -9999999;
    public String retMsg;
    public String apiName;
    public String serialNumber;

    public boolean isSuccess() {
        return retCode == 0;
    }

    public void fromBundle(Bundle bundle) {
        retCode = bundle.getInt("_mqqpay_baseresp_retcode", -9999999);
        retMsg = bundle.getString("_mqqpay_baseresp_retmsg");
        apiName = bundle.getString("_mqqpay_baseapi_apiname");
        serialNumber = bundle.getString("_mqqpay_baseapi_sn");
    }
}
