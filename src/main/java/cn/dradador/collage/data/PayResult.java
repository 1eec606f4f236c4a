/*
 * Copies the three entries of a payment result map into fields, with getters for status and memo.
 */
package cn.dradador.collage.data;

import java.util.Map;

/**
 * Alipay's result map: resultStatus, result and memo.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String resultMemo;

    /**
     * A null map, or a missing key, leaves the field null, so toString then prints
     * "resultStatus={null};memo={null};result={null}".
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        resultMemo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultMemo() {
        return resultMemo;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + resultMemo + "};result={" + result + "}";
    }
}
