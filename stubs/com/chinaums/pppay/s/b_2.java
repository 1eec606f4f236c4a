// Stand-in for the UnionPay (chinaums) SDK's result listener (obfuscated in the app; not served).
package com.chinaums.pppay.s;

public interface b_2 {
    void a(String resultCode, String message);
}
