/*
 * Copies three keys from the raw map and then scans result for its result_code field.
 */
package com.fenvenex.xxyysngt.alipay;

import java.util.Map;

/** An Alipay auth answer: resultStatus, memo, and result with its "result_code=..." field. */
public class AuthResult {
    private final String resultStatus;
    private final String result;
    private final String memo;
    /**
     * Stays null when result is null or has no result_code field.
     */
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result != null) {
            // Splits on &, and the last result_code field wins; for example, result_code="200"
            // with removeBrackets gives 200.
            for (String field : result.split("&")) {
                if (field.startsWith("result_code=")) {
                    // 12 is the length of "result_code=", so the value begins right after the
                    // equals sign.
                    resultCode = field.substring(12);
                    if (removeBrackets) resultCode = resultCode.replace("\"", "");
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
