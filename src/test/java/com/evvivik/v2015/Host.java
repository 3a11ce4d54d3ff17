/*
 * Test helpers for the device side: they mount an external storage volume with sample files and
 * permissions, register what the media framework reports for a video, start the scan screen, drive
 * the main looper while worker threads run, and build saved selections and container files. Tests
 * call mountStorage first, since it also clears the static Config.props.
 */
package com.evvivik.v2015;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import app.logging.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The device's part for the tests: storage, media facts, permission and time. */
final class Host {

	/** Mounts external storage as a volume, with copies of the named samples in it. */
	static File mountStorage(String... samples) throws Exception {
		Config.props.clear();
		// Marks external storage mounted so Environment reports it usable, and the volume
		// registered below makes StorageManager list the same directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"test", storage, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
		for (String sample : samples) {
			// Samples come from src/test/resources/samples and keep their names; Files.copy fails
			// if the target already exists.
			Files.copy(Paths.get("src/test/resources/samples", sample), new File(storage, sample).toPath());
		}
		// Read and write are granted so permission checks pass without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return storage;
	}

	/** What the media framework reports for a video (the shadow's getFrameAtTime() asks for time 1). */
	static void registerVideo(File file, int width, int height, int durationMs) {
		String path = file.getAbsolutePath();
		// Values are registered as strings, which is how extractMetadata returns them.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
		// The frame is a blank bitmap of the video's size, registered at time 1 to match what the
		// shadow's getFrameAtTime() asks for.
		ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	static RootScanActivity startScan() {
		// setup() drives the activity through create, start and resume.
		return Robolectric.buildActivity(RootScanActivity.class).setup().get();
	}

	/** Lets the app's threads and the main looper run until done holds, for 15 seconds at most. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// The 15-second limit is wall-clock time, while idleFor advances the main looper's clock
		// by 50 ms per round so delayed UI work also comes due.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// The real sleep gives the app's worker threads time to run between looper rounds.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** A selection as RootScanActivity saves it before a payment. */
	static String saveSelection(String name, MediaFile... files) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE))) {
			// An ArrayList of MediaFile in the app's private files; a test assigns the returned
			// name to RootScanActivity.pendingFileName.
			out.writeObject(new ArrayList<>(Arrays.asList(files)));
		}
		return name;
	}

	static File recoveredDir() {
		return new File(Environment.getExternalStorageDirectory(), "#Recovered Videos#");
	}

	static String[] recovered() {
		// list() returns null while the folder does not exist, reported as no files.
		String[] names = recoveredDir().list();
		if (names == null) {
			return new String[0];
		}
		// Sorted so tests can compare against a fixed array.
		Arrays.sort(names);
		return names;
	}

	/** A file of filler with data at offset. */
	static File container(File dir, String name, int offset, byte[] data) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Example: offset 500 and 2000 bytes of data give a 3500-byte file with the data at
			// bytes 500 to 2499, zeros before and 1000 zeros after.
			out.write(new byte[offset]);
			out.write(data);
			out.write(new byte[1000]);
		}
		return file;
	}
}
