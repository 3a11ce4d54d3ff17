/*
 * Robolectric tests of the payment screen and its results: OrderActivity's price tiers and shown
 * payment options, the Alipay and WeChat Pay paths, and recovery of a pending selection once a
 * payment broadcast reports success. Each test starts with mounted storage holding beach.mp4;
 * prices depend on static RootScanActivity fields and on Config settings, so tests set those
 * before building the page.
 */
package com.evvivik.v2015;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.Config;
import app.logging.RateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	private File storage;

	@Before
	public void mount() throws Exception {
		// Gives every test fresh storage with the sample video and cleared settings.
		storage = Host.mountStorage("beach.mp4");
	}

	private static OrderActivity order(int count, boolean hasOp) {
		// Video mode is set before the page is built, since the order subject follows it.
		RootScanActivity.videoMode = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
				.putExtra("recoverCount", count).putExtra("hasOp", hasOp);
		return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the scan screen, whose receiver waits for payment results, with a selection pending. */
	private RootScanActivity pendingSelection() throws Exception {
		// Started first so its receiver for payment results is in place before any broadcast.
		RootScanActivity activity = Host.startScan();
		Host.recoveredDir().mkdirs();
		// The saved selection is the single whole file beach.mp4, 320x240 and 3 seconds long,
		// named "pending".
		RootScanActivity.pendingFileName = Host.saveSelection("pending",
				new MediaFile(new File(storage, "beach.mp4").getAbsolutePath(), 320, 240, 3000));
		return activity;
	}

	@Test
	public void tiersAndTotalFromTheDefaultsOrTheVideoCnSettingTimesTheLevel() {
		// Level 1 with 15 files uses the built-in tiers: per-file price 21.0, tier quantities 10
		// and 4, tier sum 68.0, and total 103.0.
		RootScanActivity.recoverLevel = 1;
		OrderActivity page = order(15, false);
		assertEquals("21.0", text(page, com.evvivik.video.R.id.rp1));
		assertEquals("10", text(page, com.evvivik.video.R.id.quantity10));
		assertEquals("68.0", text(page, com.evvivik.video.R.id.sum10));
		assertEquals("4", text(page, com.evvivik.video.R.id.quantity100));
		assertEquals("103.0", text(page, com.evvivik.video.R.id.amountPrice));
		assertEquals(View.VISIBLE, page.findViewById(com.evvivik.video.R.id.linearLayoutAlipay).getVisibility());

		// With a VideoCn setting of five '~'-separated values, level 2 and 3 files total 40.0, and
		// Alipay "false" hides that option while WeChat Pay stays.
		Config.props.setProperty("VideoCn", "1000~500~200~100~50");
		Config.props.setProperty("Alipay", "false");
		RootScanActivity.recoverLevel = 2;
		page = order(3, false);
		assertEquals("40.0", text(page, com.evvivik.video.R.id.amountPrice));
		assertEquals(View.GONE, page.findViewById(com.evvivik.video.R.id.linearLayoutAlipay).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(com.evvivik.video.R.id.linearLayoutWeixin).getVisibility());
	}

	@Test
	public void theTwoTierPackIsCappedAtItsMaximum() {
		// With 100 files and hasOp, the total 698.0 stays well under the 990.0 tier sum, the
		// sumTop row shows and rt12 is hidden.
		OrderActivity page = order(100, true);
		assertEquals("19.0", text(page, com.evvivik.video.R.id.rp1));
		assertEquals("990.0", text(page, com.evvivik.video.R.id.sum10));
		assertEquals("698.0", text(page, com.evvivik.video.R.id.amountPrice));
		assertEquals(View.VISIBLE, page.findViewById(com.evvivik.video.R.id.sumTop).getVisibility());
		assertEquals(View.GONE, page.findViewById(com.evvivik.video.R.id.rt12).getVisibility());
	}

	@Test
	public void alipayAnswersUnpaidAndNothingIsRecovered() throws Exception {
		pendingSelection();
		List<Intent> results = new ArrayList<>();
		// Collects every payment-result broadcast so the test can read the Alipay answer.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter(RootScanActivity.payBroadcastAction));
		OrderActivity page = order(1, false);

		// The test expects this tap to end with status "6002", not the "9000" PayResult treats as
		// paid, and the page to finish.
		page.findViewById(com.evvivik.video.R.id.linearLayoutAlipay).performClick();
		Host.runUntil(() -> page.isFinishing() && results.size() == 1);
		assertEquals("6002", results.get(0).getStringExtra("Alipay_resultStatus"));
		// The pause and idle give any recovery work time to finish before checking that nothing
		// was written.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Host.recovered().length);
	}

	@Test
	public void weixinResultsRecoverThePendingSelectionOnlyWhenPaid() throws Exception {
		pendingSelection();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

		// WeChat Pay error code -1 must show an alert naming the error number and recover nothing.
		broadcasts.sendBroadcast(new Intent(RootScanActivity.payBroadcastAction).putExtra("WX_errCode", -1));
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("无法完成付款,错误号-1.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Host.recovered().length);

		// Code 0 is success: the pending beach.mp4 is recovered as 1.mp4, and some shown alert
		// carries the success message.
		broadcasts.sendBroadcast(new Intent(RootScanActivity.payBroadcastAction).putExtra("WX_errCode", 0));
		Host.runUntil(() -> Host.recovered().length == 1);
		assertArrayEquals(new String[] {"1.mp4"}, Host.recovered());
		boolean success = false;
		// Every shown dialog is searched because the success alert need not be the latest one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
			success |= message != null && message.toString().startsWith("付款成功");
		}
		assertTrue(success);
	}

	@Test
	public void weixinPostsASignedUnifiedOrder() throws Exception {
		Host.startScan();
		ExecutorService pool = RateHelper.executor;
		List<Runnable> posted = new ArrayList<>();
		// Replaces the shared pool with one that only records tasks, so the request built by the
		// tap can be inspected instead of sent.
		RateHelper.executor = new AbstractExecutorService() {
			public void execute(Runnable task) { posted.add(task); }
			public void shutdown() {}
			public List<Runnable> shutdownNow() { return posted; }
			public boolean isShutdown() { return false; }
			public boolean isTerminated() { return false; }
			public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
		};
		try {
			RootScanActivity.recoverLevel = 1;
			order(15, false).findViewById(com.evvivik.video.R.id.linearLayoutWeixin).performClick();
		} finally {
			// Restored in finally so later tests get the real pool even if the click throws.
			RateHelper.executor = pool;
		}

		assertEquals(1, posted.size());
		// The task's captured xml variable, the request body for the network call, is read by
		// reflection.
		Field field = posted.get(0).getClass().getDeclaredField("val$xml");
		field.setAccessible(true);
		// The body's chars carry one byte each, as httpPost sends them, so decoding those bytes as
		// UTF-8 restores the non-ASCII body text.
		String xml = new String(((String) field.get(posted.get(0))).getBytes("ISO8859-1"), "UTF-8");
		Map<String, String> params = CommonUtils.parseXml(xml);
		// Level 1 and 15 files cost 103.0, sent in hundredths: 103.0 × 100 = 10300.
		assertEquals("10300", params.get("total_fee"));
		assertEquals(RootScanActivity.payOrderId, params.get("out_trade_no"));
		assertEquals("视频恢复服务费", params.get("body"));
		// Removing sign leaves exactly the pairs it was made over; 32 characters is an MD5 digest
		// in hex.
		String sign = params.remove("sign");
		assertEquals(32, sign.length());
		assertEquals(CommonUtils.signParams(params), sign);
	}

	@Test
	public void appRegisterRegistersWithWeixinOnItsBroadcast() {
		// A broadcast with this action should make the app's receiver register with WeChat, which
		// the SDK logs under its own tag as a line starting "register app".
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		boolean registered = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
			registered |= item.msg.startsWith("register app");
		}
		assertTrue(registered);
	}
}
