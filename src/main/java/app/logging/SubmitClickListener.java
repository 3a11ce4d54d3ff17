/*
 * Handles the submit text of the rating dialog. It dismisses the dialog and marks the app as
 * rated, then reads the saved level: at 3 or below it shows a toast, and above 3 it opens a second
 * dialog with a smile image and a rateIt view wired to a RateItClickListener.
 */
package app.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public final class SubmitClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public SubmitClickListener(AlertDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Preferences.markRated(Preferences.rated);
        // rateCount holds the zero-based star index saved by StarClickListener, so the third star
        // gives 2 and a toast, while the fifth gives 4 and the second dialog.
        if (Preferences.getInt(Preferences.rateCount) <= 3) {
            Toast.makeText(activity.getApplicationContext(), StringRes.review_sent, Toast.LENGTH_LONG).show();
        } else {
            // Built from the context of the dismissed dialog, since the first dialog's view is no
            // longer needed.
            AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
            builder.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View view = inflater.inflate(LayoutRes.go_google_play, null);
            ImageView smile = view.findViewById(IdRes.smile);
            smile.setImageResource(DrawableRes.rate_mood);
            builder.setView(view);
            AlertDialog d = builder.create();
            // The listener gets this listener and the new dialog.
            view.findViewById(IdRes.rateIt).setOnClickListener(new RateItClickListener(this, d));
            d.show();
        }
    }
}
