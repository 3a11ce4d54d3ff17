package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which cannot be linked in this build (its
 * resources need aapt2): a plain framework Activity.
 */
public class AppCompatActivity extends Activity {
}
