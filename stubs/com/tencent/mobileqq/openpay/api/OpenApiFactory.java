// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay, not served here; billing is not
// rebuilt): an API call opens QQ's wallet screen (mqqapi://wallet/<api>) with the request in its
// extras, and QQ's answer comes back to the app as an intent whose extras handleIntent reads. QQ
// supports an API when it has a screen for that uri.
package com.tencent.mobileqq.openpay.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mobileqq.openpay.data.base.BaseApi;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public final class OpenApiFactory {
    static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private OpenApiFactory() {
    }

    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi() {
            private Intent apiIntent(String apiName) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://wallet/" + apiName)).setPackage(QQ_PACKAGE);
            }

            @Override
            public boolean isMobileQQInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isMobileQQSupportApi(String apiName) {
                return isMobileQQInstalled()
                        && !context.getPackageManager().queryIntentActivities(apiIntent(apiName), 0).isEmpty();
            }

            @Override
            public boolean execApi(BaseApi api) {
                if (!api.checkParams() || !isMobileQQSupportApi(api.getApiName())) {
                    return false;
                }
                Bundle extras = new Bundle();
                api.toBundle(extras);
                Intent intent = apiIntent(api.getApiName()).putExtras(extras);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("_mqqpay_baseresp_retcode")) {
                    listener.onOpenResponse(null);
                    return false;
                }
                BaseResponse response = "pay".equals(extras.getString("_mqqpay_baseapi_apiname"))
                        ? new PayResponse() : new BaseResponse();
                response.fromBundle(extras);
                listener.onOpenResponse(response);
                return true;
            }
        };
    }
}
