/*
 * Builds the parameters of an Alipay app-payment order and turns them into two strings: the
 * URL-encoded order string and the RSA2 sign. buildParams makes the map, then buildOrderString and
 * buildSign each sort it by key through join, the sign covering the same pairs without URL
 * encoding.
 */
package com.evvivik.v2015;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The order string of an Alipay app payment: its parameters, and their RSA2 sign.
 */
public class PayOrderBuilder {

	static final String APP_ID = "YOUR_ALIPAY_APP_ID";
	/** The merchant's PKCS#8 private key in Base64; a placeholder, with which no sign is made. */
	static final String PRIVATE_KEY = "YOUR_ALIPAY_PRIVATE_KEY";

	public static Map<String, String> buildParams(String orderTag, String amount) {
		// Insertion order is not relied on: join sorts the keys again.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("app_id", APP_ID);
		// The subject follows RootScanActivity.videoMode at the time of the call, so the mode is
		// set first; amount and orderTag go into the JSON text as given.
		params.put("biz_content", "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\","
				+ "\"total_amount\":\"" + amount + "\",\"subject\":\""
				+ (RootScanActivity.videoMode ? "视频恢复服务费" : "照片恢复服务费")
				+ "\",\"out_trade_no\":\"" + orderTag + "\"}");
		params.put("charset", "utf-8");
		params.put("method", "alipay.trade.app.pay");
		params.put("sign_type", "RSA2");
		// Formatted in the device's default time zone.
		params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		params.put("version", "1.0");
		return params;
	}

	/** "k=v&..." sorted by name, each value URL-encoded. */
	public static String buildOrderString(Map<String, String> params) {
		return join(params, true);
	}

	/** "sign=..." over the sorted, unencoded pairs; empty when no sign can be made. */
	public static String buildSign(Map<String, String> params) {
		// The sign covers the raw values, while the order string carries them encoded.
		String content = join(params, false);
		String sign = "";
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA256WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 on one line, and URL encoding makes its '+', '/' and '='
			// safe to append to the order string.
			sign = URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
		} catch (Exception ignore) {
		}
		// A bad key or any signing failure was swallowed above, leaving "sign=" with nothing after
		// it.
		return "sign=" + sign;
	}

	private static String join(Map<String, String> params, boolean encode) {
		StringBuilder sb = new StringBuilder();
		try {
			// Example: {b=2, a=x y} joins to "a=x y&b=2" unencoded and "a=x+y&b=2" encoded.
			for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(e.getKey()).append('=').append(encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue());
			}
		} catch (Exception ignore) {
		}
		// After a failure part way, the pairs joined so far are returned.
		return sb.toString();
	}
}
