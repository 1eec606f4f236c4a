// Stand-in for the UnionPay (chinaums) SDK's result listener (not served).
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
