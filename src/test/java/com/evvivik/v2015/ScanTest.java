/*
 * Tests the scan screen of RootScanActivity and the FullImage viewer it opens. Covered are which
 * files a scan lists, checking an item and the recover count, how the viewer shows a whole video
 * or a JPEG slice, the first-launch page, and the status Timer's lifetime. scanned() is the common
 * wait: it returns the grid only once the status text, the grid count and the found-count text all
 * agree. Native graphics mode gives real JPEG encoding and decoding for the viewer test.
 */
package com.evvivik.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivik.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

	/**
	 * Polls until all three conditions hold at once, so a grid already filled does not end the
	 * wait before the status reports completion.
	 */
	private static GridView scanned(RootScanActivity activity, int count) throws Exception {
		GridView grid = activity.findViewById(R.id.gv);
		TextView status = activity.findViewById(R.id.scanedText);
		TextView found = activity.findViewById(R.id.photoText);
		// The status text is compared as an English literal, so it must read the same under the zh
		// qualifier used in firstLaunchShowsItsPageThenScansOnStart.
		Host.runUntil(() -> status.getText().toString().equals("Scan completed") && grid.getCount() == count
				&& found.getText().toString().equals("" + count));
		return grid;
	}

	@Test
	public void findsAviAndFtypFilesOncePerContentAndSkipsShortOrNonVideoOnes() throws Exception {
		File storage = Host.mountStorage("party.avi", "beach.mp4");
		Host.registerVideo(new File(storage, "party.avi"), 176, 144, 2000);
		Host.registerVideo(new File(storage, "beach.mp4"), 320, 240, 3000);
		// A byte-for-byte copy of party.avi in a subfolder, registered with the same facts, must
		// not add a second item.
		File copies = new File(storage, "DCIM");
		copies.mkdirs();
		File copy = new File(copies, "party-copy.avi");
		Files.copy(new File(storage, "party.avi").toPath(), copy.toPath());
		Host.registerVideo(copy, 176, 144, 2000);
		// Only 4000 bytes, yet registered as a video: too short to be listed.
		File shortOne = new File(storage, "short.avi");
		Files.write(shortOne.toPath(), new byte[4000]);
		Host.registerVideo(shortOne, 176, 144, 2000);
		// 20000 zero bytes with no metadata and neither an AVI nor an ftyp header, so it is
		// skipped although it is large enough.
		Files.write(new File(storage, "noise.avi").toPath(), new byte[20000]);

		RootScanActivity activity = Host.startScan();
		GridView grid = scanned(activity, 2);
		// The listed AVI is the original at the storage root, not the copy under DCIM.
		assertEquals(new File(storage, "party.avi").getAbsolutePath(), ((MediaFile) grid.getItemAtPosition(0)).path);
		assertEquals(new File(storage, "beach.mp4").getAbsolutePath(), ((MediaFile) grid.getItemAtPosition(1)).path);
		// Thumbnails arrive after the scan completes, so the second cell's drawable is awaited on
		// its own.
		Host.runUntil(() -> ((ImageView) grid.getChildAt(1)).getDrawable() != null);
	}

	@Test
	public void longPressOpensTheItemInFullImage() throws Exception {
		File storage = Host.mountStorage("party.avi");
		File video = new File(storage, "party.avi");
		Host.registerVideo(video, 176, 144, 2000);
		RootScanActivity activity = Host.startScan();
		GridView grid = scanned(activity, 1);
		Host.runUntil(() -> grid.getChildCount() == 1);

		// The listener is called directly with position 0 and id 0 instead of simulating a long
		// touch.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullImage.class.getName(), preview.getComponent().getClassName());
		assertEquals(video.getAbsolutePath(), preview.getStringExtra("filename"));
		// A whole file is passed with offset -1, and FullImage then shows it in its video layout,
		// as checked below.
		assertEquals(-1L, preview.getLongExtra("offset", 0));
		assertEquals(2000, preview.getIntExtra("duration", 0));

		FullImage full = Robolectric.buildActivity(FullImage.class, preview).setup().get();
		assertEquals(View.VISIBLE, full.findViewById(R.id.vvLayout).getVisibility());
		// The caption is width x height, the extension, the size in whole KB (integer division)
		// and the duration as m:ss, with two spaces between parts; 2000 ms reads 0:02.
		assertEquals("176 x 144  .avi  " + video.length() / 1024 + "KB  0:02",
				((TextView) full.findViewById(R.id.dim)).getText().toString());
	}

	@Test
	public void fullImageShowsAnEmbeddedJpegByOffsetAndLength() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		File container = Host.container(Host.mountStorage(), "cache.bin", 5000, jpeg.toByteArray());
		// A non-negative offset makes FullImage decode only len bytes starting at 5000 and show
		// them as an image; duration 0 adds no time to the caption.
		Intent intent = new Intent().putExtra("filename", container.getAbsolutePath())
				.putExtra("width", 300).putExtra("height", 200)
				.putExtra("offset", 5000L).putExtra("len", jpeg.size()).putExtra("duration", 0);

		FullImage full = Robolectric.buildActivity(FullImage.class, intent).setup().get();
		ImageView image = full.findViewById(R.id.mv);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A width of 300 shows that the slice decoded as the embedded JPEG.
		assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// An image caption has no duration, and its size is the JPEG's byte count in whole KB, not
		// the container's.
		assertEquals("300 x 200  .jpg  " + jpeg.size() / 1024 + "KB",
				((TextView) full.findViewById(R.id.dim)).getText().toString());
	}

	@Test
	public void tapChecksAnItemAndRecoverCountsIt() throws Exception {
		File storage = Host.mountStorage("party.avi", "beach.mp4");
		Host.registerVideo(new File(storage, "party.avi"), 176, 144, 2000);
		Host.registerVideo(new File(storage, "beach.mp4"), 320, 240, 3000);
		RootScanActivity activity = Host.startScan();
		GridView grid = scanned(activity, 2);
		Host.runUntil(() -> grid.getChildCount() == 2);

		// Tapping item 1 checks it, and the recover button's text counts checked items, so one
		// check gives Recover(1).
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(grid.isItemChecked(1));
		assertEquals("Recover(1)", ((Button) activity.findViewById(R.id.recoverButton)).getText().toString());
	}

	@Test
	public void recoverWithNothingCheckedAsksForASelection() throws Exception {
		Host.mountStorage();
		RootScanActivity activity = Host.startScan();
		// With nothing checked, recoverClick answers with a message dialog asking for a selection.
		activity.recoverClick(null);
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.selectPhoto),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "zh")
	public void firstLaunchShowsItsPageThenScansOnStart() throws Exception {
		File storage = Host.mountStorage("party.avi");
		Host.registerVideo(new File(storage, "party.avi"), 176, 144, 2000);
		RootScanActivity activity = Host.startScan();
		// Under zh the first launch shows a start page (imageView4 present, no grid) until
		// startScan_Click is called.
		assertNotNull(activity.findViewById(R.id.imageView4));
		assertNull(activity.findViewById(R.id.gv));

		activity.startScan_Click(null);
		scanned(activity, 1);
		// The help button is visible only once a scan has run.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.helpButton).getVisibility());
	}

	@Test
	public void theStatusTimerEndsWhenTheScanStartsAgainAndWithTheScreen() throws Exception {
		Host.mountStorage();
		// The activity is built directly so that the controller can later take it through pause,
		// stop and destroy.
		ActivityController<RootScanActivity> screen = Robolectric.buildActivity(RootScanActivity.class).setup();
		// scanTimer is private and is read by reflection; it holds whichever Timer is current at
		// the moment of reading.
		Field scanTimer = RootScanActivity.class.getDeclaredField("scanTimer");
		scanTimer.setAccessible(true);
		Timer first = (Timer) scanTimer.get(screen.get());
		screen.get().startScan_Click(null);
		// startScan_Click replaces the Timer, and both the replaced Timer and its successor must
		// be cancelled by the end.
		Timer second = (Timer) scanTimer.get(screen.get());
		screen.pause().stop().destroy();
		for (Timer timer : new Timer[] {first, second}) {
			try {
				// java.util.Timer.schedule throws IllegalStateException once the timer is
				// cancelled, so the throw proves cancellation and a normal return fails the test.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
					}
				}, 0);
				fail("timer still running");
			} catch (IllegalStateException cancelled) {
			}
		}
	}
}
