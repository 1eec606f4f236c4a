// Stand-in for the Umeng share and sign-in SDK (com.umeng.*, not served here).
package com.umeng.commonsdk.stateless;

import android.content.Context;

public class UMSLEnvelopeBuild {
    public static Context mContext;
}
