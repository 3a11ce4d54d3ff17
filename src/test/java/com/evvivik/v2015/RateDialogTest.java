/*
 * Exercises RootScanActivity's rating dialog under Robolectric. rate() opens it with rateClick,
 * then clicks one child of the star row. The tests then read the star drawables, the title, the
 * note field, and the toast or store dialog that follows. Star positions are zero-based, so 2 is
 * the third of five stars and 4 is the last.
 */
package com.evvivik.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.ArrayRes;
import app.logging.DrawableRes;
import app.logging.IdRes;
import app.logging.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

	/**
	 * Gives the resource id the star's drawable was created from, so stars are compared by
	 * resource rather than by bitmap.
	 */
	private static int shown(ImageView star) {
		return shadowOf(star.getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog rate(RootScanActivity activity, int star) {
		activity.rateClick(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((LinearLayout) dialog.findViewById(IdRes.starLayout)).getChildAt(star).performClick();
		return dialog;
	}

	@Test
	public void aStarFillsTheStarsUpToItShowsItsNoteAndALowRatingIsThanked() throws Exception {
		Host.mountStorage();
		RootScanActivity activity = Host.startScan();
		AlertDialog dialog = rate(activity, 2);
		LinearLayout stars = dialog.findViewById(IdRes.starLayout);
		for (int i = 0; i < 5; i++) {
			// Stars 0 to 2 must be filled and stars 3 and 4 bordered; for example, i = 3 expects
			// rate_star_border.
			assertEquals(i <= 2 ? DrawableRes.rate_star : DrawableRes.rate_star_border, shown((ImageView) stars.getChildAt(i)));
		}
		assertEquals(activity.getResources().getStringArray(ArrayRes.rate_note)[2],
				((TextView) dialog.findViewById(IdRes.titleText)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(IdRes.noteEdit).getVisibility());

		dialog.findViewById(IdRes.submitText).performClick();
		assertEquals(activity.getString(StringRes.review_sent), ShadowToast.getTextOfLatestToast());
		// A low rating ends with a toast and no further dialog, so the latest dialog is still the
		// rating one.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aTopRatingAsksForAStoreRatingThatOpensTheStorePage() throws Exception {
		Host.mountStorage();
		RootScanActivity activity = Host.startScan();
		AlertDialog dialog = rate(activity, 4);
		// At the top rating the note field is INVISIBLE rather than GONE, so it still takes its
		// place in the layout.
		assertEquals(View.INVISIBLE, dialog.findViewById(IdRes.noteEdit).getVisibility());

		dialog.findViewById(IdRes.submitText).performClick();
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		// Submitting a top rating must show a second dialog, the store prompt, rather than reuse
		// the rating dialog.
		assertNotSame(dialog, store);
		assertEquals(DrawableRes.rate_mood, shown(store.findViewById(IdRes.smile)));
		store.findViewById(IdRes.rateIt).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The store page is opened as a view intent on the market scheme for the video package,
		// not through a web address.
		assertEquals("market://details?id=com.evvivik.video", page.getDataString());
	}
}
