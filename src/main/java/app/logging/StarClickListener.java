/*
 * Handles a tap on one star of the rating dialog. It saves the star's index as the rating, fills
 * stars up to that index, shows the message for that level, and shows the note field only for
 * levels of 3 or below.
 */
package app.logging;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StarClickListener implements View.OnClickListener {
    public final View view;
    public StarClickListener(View v) {
        view = v;
    }

    @Override
    public void onClick(View v) {
        // The tag comes from showRateDialog, so the fourth star gives level 3.
        int level = (Integer)v.getTag();
        LinearLayout starLayout = view.findViewById(IdRes.starLayout);
        Preferences.putInt(Preferences.rateCount, level);
        for (int i = 0; i < starLayout.getChildCount(); i++) {
            ImageView star = (ImageView)starLayout.getChildAt(i);
            star.setImageResource(i <= level ? DrawableRes.rate_star : DrawableRes.rate_star_border);
        }
        // level indexes this array directly, so rate_note needs at least as many entries as there
        // are stars.
        String[] messages = RateHelper.activity.getResources().getStringArray(ArrayRes.rate_note);
        TextView text = view.findViewById(IdRes.titleText);
        text.setText(messages[level]);
        View noteEditText = view.findViewById(IdRes.noteEdit);
        // Uses the same split at 3 that SubmitClickListener applies when choosing between the
        // toast and the follow-up dialog.
        noteEditText.setVisibility(level > 3 ? View.INVISIBLE : View.VISIBLE);
    }
}
