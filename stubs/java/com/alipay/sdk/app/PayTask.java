/*
 * Stand-in for the Alipay SDK's PayTask. The served SDK (alipaysdk-android 15.8.40) does return under
 * Robolectric, but only after trying Alipay's own servers (mobilegw/loggw.alipay.com), which the stub server
 * cannot stand in for. Billing is not rebuilt: every payment answers "cancelled by the user" (6001), never paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }

    public String getVersion() {
        return "stand-in";
    }
}
