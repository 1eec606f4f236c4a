// Stand-in for the UnionPay (chinaums) SDK's pay request (not served).
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payData;
    /** "01" WeChat, "02" Alipay */
    public String payChannel;
}
