/*
 * Checks RootScanActivity's version gate. With the settings file below in the app's private
 * storage, start-up shows the version_low message, and its positive button kills the process and
 * finishes the activity.
 */
package com.evvivik.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import com.evvivik.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	@Test
	public void aVersionBelowTheSettingIsToldSoAndExits() throws Exception {
		Host.mountStorage();
		// The cached settings; the download from the unresolvable settings host fails.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("ini2file4", Context.MODE_PRIVATE)) {
			out.write("=99\n".getBytes());
		}
		RootScanActivity activity = Host.startScan();
		// The dialog comes from start-up work, so the test waits for it rather than reading it at
		// once.
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.version_low), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effects are posted, so the main looper is drained first; ShadowProcess
		// records the kill instead of ending the test JVM.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
	}
}
