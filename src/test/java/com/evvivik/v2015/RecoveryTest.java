package com.evvivik.v2015;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.evvivik.v2015.pay.PayOrder;
import com.evvivik.v2015.pay.RecoveryClient;
import com.evvivik.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecoveryTest {

	@Test
	public void anOwnedOrderRecoversItsSelectionAndOpensTheRecoveredFiles() throws Exception {
		File storage = Host.mountStorage("beach.mp4", "party.avi");
		File beach = new File(storage, "beach.mp4");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Real JPEG bytes of a 120x90 image, which the container below embeds after 7000 leading
		// bytes.
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		File container = Host.container(storage, "cache.bin", 7000, jpeg.toByteArray());
		String selection = Host.saveSelection("paid-selection",
				new MediaFile(beach.getAbsolutePath(), 320, 240, 3000),
				new MediaFile(new File(storage, "party.avi").getAbsolutePath(), 176, 144, 2000),
				new MediaFile(container.getAbsolutePath(), 120, 90, 7000L, jpeg.size()));
		// The order is tied to the files it pays for only through the selection path passed as its
		// second argument.
		RecoveryClient.recordPaidOrder(new PayOrder("video", selection, "inapp"));
		Host.recoveredDir().mkdirs(); // made by recoverClick before the purchase

		RootScanActivity activity = Host.startScan();
		// Recovery of an owned order runs on start, so the test only waits for the dialog that
		// lists the results.
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Names are 1-based positions in the selection; the embedded image takes .jpg from its
		// content, not the container's .bin.
		assertArrayEquals(new String[] {"1.mp4", "2.avi", "3.jpg"}, Host.recovered());
		assertArrayEquals(Files.readAllBytes(beach.toPath()), Files.readAllBytes(new File(Host.recoveredDir(), "1.mp4").toPath()));
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(Host.recoveredDir(), "3.jpg").toPath()));
		// loadThumbFromCache must find a thumbnail for the recovered image's path right after
		// recovery.
		assertNotNull(RootScanActivity.loadThumbFromCache(new File(Host.recoveredDir(), "3.jpg").getAbsolutePath()));
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		// The picture button's text counts the recovered files, three here, and is updated after
		// the dialog appears, so it is awaited separately.
		Host.runUntil(() -> ((Button) activity.findViewById(R.id.pictureButton)).getText().toString().equals("3"));

		// With downloadDir deleted, running RecoverTask again shows that the task recreates the
		// folder rather than relying on it to exist.
		assertTrue(activity.downloadDir.delete());
		new RecoverTask(activity, selection).run();
		assertTrue(activity.downloadDir.isDirectory());
	}

	@Test
	public void withoutAnOwnedOrderNothingIsRecovered() throws Exception {
		File storage = Host.mountStorage("beach.mp4");
		Host.registerVideo(new File(storage, "beach.mp4"), 320, 240, 3000);
		RootScanActivity activity = Host.startScan();
		GridView grid = activity.findViewById(R.id.gv);
		// Waits until the scan lists the one registered video, so that item 0 exists to be
		// checked.
		Host.runUntil(() -> grid.getCount() == 1);

		grid.setItemChecked(0, true);
		activity.recoverClick(null);
		// An order that is never found gives no event to wait for, so the test sleeps for
		// background work, then drains the main looper before checking that the folder is still
		// empty.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Host.recovered().length);
	}

	@Test
	public void theRecoveredDialogListsTheFilesAndSharesThemAsContentUris() throws Exception {
		Host.mountStorage();
		Host.recoveredDir().mkdirs();
		// Two files already in the recovered folder before start-up, which the screen must find
		// and count on its own.
		Files.write(new File(Host.recoveredDir(), "1.mp4").toPath(), new byte[100]);
		Files.write(new File(Host.recoveredDir(), "2.mp4").toPath(), new byte[100]);
		RootScanActivity activity = Host.startScan();
		Button pictures = activity.findViewById(R.id.pictureButton);
		Host.runUntil(() -> pictures.getVisibility() == View.VISIBLE);
		assertEquals("2", pictures.getText().toString());

		pictures.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		// The positive button shares the files: the chooser wraps a single SEND_MULTIPLE intent
		// that carries both files.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		for (Uri uri : uris) {
			assertEquals("content", uri.getScheme());
			// Every file goes out as a content URI under the app's FileProvider authority; no
			// file-scheme URI is sent.
			assertEquals("com.evvivik.video.fileprovider", uri.getAuthority());
		}
		// The order of the two URIs is not fixed, so the test asks only that one of them ends in
		// 1.mp4.
		assertTrue(Arrays.asList(uris.get(0).getLastPathSegment(), uris.get(1).getLastPathSegment()).contains("1.mp4"));
	}
}
