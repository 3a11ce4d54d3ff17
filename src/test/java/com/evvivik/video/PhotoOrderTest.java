/*
 * Checks OrderActivity's price lines for a given level and recover count. The first case uses
 * built-in defaults with Config.props cleared; the second uses a PhotoCn2 setting and also checks
 * that the WeiXin option is hidden when that setting is false.
 */
package com.evvivik.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.logging.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoOrderTest {

	private static OrderActivity order(int level, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
				.putExtra("level", level).putExtra("recoverCount", count);
		return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
	}

	private static String text(OrderActivity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void tiersFromTheDefaultsOrThePhotoCnSettingOfTheLevel() {
		// Config.props is static and shared by every test in the JVM, so it is cleared first for
		// the defaults to apply.
		Config.props.clear();
		OrderActivity page = order(2, 15);
		assertEquals("22.0", text(page, R.id.rp1));
		assertEquals("42.0", text(page, R.id.sum10));
		assertEquals("8.8", text(page, R.id.sum100));
		assertEquals("72.8", text(page, R.id.amountPrice));

		// Settings are read when the page is built, so both must be set before order() creates the
		// next activity.
		Config.props.setProperty("PhotoCn2", "500~100~50~20~10");
		Config.props.setProperty("WeiXin", "false");
		page = order(2, 2);
		assertEquals("12.0", text(page, R.id.amountPrice));
		assertEquals(View.GONE, page.findViewById(R.id.linearLayoutWeixin).getVisibility());
	}
}
