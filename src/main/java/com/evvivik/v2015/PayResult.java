/*
 * Wraps the map Alipay returns from a payment call and keeps its resultStatus value, read at
 * construction and again on each parse().
 */
package com.evvivik.v2015;

import java.util.Map;

/**
 * Alipay's answer to payV2: resultStatus "9000" is a payment made.
 */
public class PayResult {

	private final Map<String, String> raw;
	private String resultStatus;

	public PayResult(Map<String, String> raw) {
		this.raw = raw;
		parse();
	}

	public void parse() {
		// null when the map has no resultStatus entry.
		resultStatus = raw.get("resultStatus");
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
