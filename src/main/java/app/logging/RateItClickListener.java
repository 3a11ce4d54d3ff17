/*
 * Handles a tap on the rating dialog's store button: it dismisses the dialog it was built with,
 * then opens the store listing for the package of the activity held by the paired
 * SubmitClickListener.
 */
package app.logging;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The rateIt button of go_google_play: closes that dialog and opens the app's store page.
 */
public final class RateItClickListener implements View.OnClickListener {
    public final SubmitClickListener submit;
    public final AlertDialog dialog;
    public RateItClickListener(SubmitClickListener submit, AlertDialog dialog) {
        this.submit = submit;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the store page starts, so the dialog is gone when the user comes back.
        dialog.dismiss();
        // Built from the running package name, so the link follows whatever application id the app
        // is built with.
        Uri page = Uri.parse("market://details?id=" + submit.activity.getPackageName());
        submit.activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
    }
}
