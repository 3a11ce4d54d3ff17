/*
 * Shows a tiered price table for file recovery and the cost of one order, and closes on orderExit.
 * Per-file prices in hundredths come from Config under a key built from the level extra and are
 * scaled by that level. They are then applied tier by tier to the recoverCount extra, and two
 * Config flags can hide the payment rows.
 */
package com.evvivik.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.logging.Config;

import common.util.text.format.StringFormatter;

public class OrderActivity extends Activity {
	public int totalPrice;
	public int recoverCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cn_photo_order);

		int level = getIntent().getIntExtra("level", 1);
		
		String key = StringFormatter.concat("PhotoCn", level);
		int[] prices = Config.getIntArray(key, new int[] { 1100, 210, 110, 60,
				20 });
		// Scales every tier price by the level, so level 2 turns the default 1100 into 2200, shown
		// as 22.0.
		for (int i = 0; i < prices.length; i++) {
			prices[i] *= level;
		}

		((TextView) findViewById(R.id.rp1)).setText(String.format("%.1f", prices[0]/100f));
		((TextView) findViewById(R.id.rp2)).setText(String.format("%.1f", prices[1]/100f));
		((TextView) findViewById(R.id.rp12)).setText(String.format("%.1f", prices[2]/100f));
		((TextView) findViewById(R.id.rp112)).setText(String.format("%.1f", prices[3]/100f));
		((TextView) findViewById(R.id.rpmax)).setText(String.format("%.1f", prices[4]/100f));

		recoverCount = getIntent().getIntExtra("recoverCount", 1);// 即将被恢复的文件数量。
		int[] quantityRange = new int[] { 1, 10, 100, 1000, Integer.MAX_VALUE };
		int[] quantityView = new int[] { R.id.quantity1, R.id.quantity10,
				R.id.quantity100, R.id.quantity1000, R.id.quantity2000 };
		int[] sumView = new int[] { R.id.sum1, R.id.sum10, R.id.sum100,
				R.id.sum1000, R.id.sum2000 };

		int rc = recoverCount;
		totalPrice = 0;
		// Fills tiers in order, taking at most quantityRange[i] files from each. With recoverCount
		// 15 at level 1 this gives 1 file at 1100, then 10 at 210 (2100), then the last 4 at 110
		// (440), for a total of 3640 shown as 36.4. Tiers that are never reached get no setText,
		// so they keep the layout's text.
		for (int i = 0; i < quantityRange.length; i++) {
			if (rc <= 0) {
				break;
			}
			int count = 0;
			if (rc > quantityRange[i]) {
				count = quantityRange[i];
			} else {
				count = rc;
			}
			int price = prices[i] * count;
			totalPrice += price;
			rc -= count;
			((TextView) findViewById(quantityView[i])).setText(String.valueOf(count));
			((TextView) findViewById(sumView[i])).setText(String.format("%.1f", price/100d));
		}

		((TextView) findViewById(R.id.amount)).setText(String.valueOf(recoverCount));
		((TextView) findViewById(R.id.amountPrice)).setText(String.format("%.1f", totalPrice/100d));
		
		// Each payment row shows unless Config sets its flag to false.
		if (!Config.getBoolean("Alipay", true)) {
			findViewById(R.id.linearLayoutAlipay).setVisibility(View.GONE);
		}
		if (!Config.getBoolean("WeiXin", true)) {
			findViewById(R.id.linearLayoutWeixin).setVisibility(View.GONE);
		}
	}

	public void orderExit(View view) {
		this.finish();
	}
}
