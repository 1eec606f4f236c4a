// Stand-in for the UnionPay (chinaums) SDK's pay request (obfuscated in the app; not served).
package com.chinaums.pppay.s;

public class d_2 {
    /** the prepay data */
    public String a;
    /** the pay channel: "01" WeChat, "02" Alipay */
    public String b;
}
