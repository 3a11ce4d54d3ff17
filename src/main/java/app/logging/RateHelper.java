/*
 * Shows the rating dialog and holds app-wide statics that the other classes read: activity
 * supplies the context for files and resources, and executor runs ConfigFetcher. showRateDialog
 * inflates the rate layout, tags each star with its index, gives each star a StarClickListener and
 * wires the submit text to a SubmitClickListener.
 */
package app.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;

public class RateHelper {
    public static Activity activity;
    public static ExecutorService executor;
    public static boolean initialized;
    public static int logLevel;

    /**
     * Runs the task at once when already on the main thread and otherwise posts it to the main
     * looper, so callers on worker threads can safely work with views.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * The parameter hides the static field, but StarClickListener still reads RateHelper.activity
     * for resources, so that field must be set before a star is tapped.
     */
    public static void showRateDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(LayoutRes.rate_view, null);
        LinearLayout starLayout = view.findViewById(IdRes.starLayout);
        // Tag i is the zero-based level that StarClickListener reads, and every star starts out
        // empty.
        for (int i = 0; i < starLayout.getChildCount(); i++) {
            ImageView star = (ImageView)starLayout.getChildAt(i);
            star.setTag(Integer.valueOf(i));
            star.setImageResource(DrawableRes.rate_star_border);
            star.setOnClickListener(new StarClickListener(view));
        }
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // Wired after create() because the listener needs the dialog instance in order to dismiss
        // it.
        view.findViewById(IdRes.submitText).setOnClickListener(new SubmitClickListener(dialog, activity));
        dialog.show();
    }
}
