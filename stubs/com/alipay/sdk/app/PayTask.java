package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (not served to this build). There is no payment service
 * here, so every payment answers unpaid: resultStatus 6002 (network error) with a memo.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo and showLoading are ignored and no payment screen opens, unlike the Alipay SDK,
     * which starts its payment from orderInfo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6002");
        result.put("memo", "No payment service is available.");
        result.put("result", "");
        return result;
    }
}
