/*
 * Kills the app's own process at once, without finishing its activities.
 */
package tools.common;

import android.os.Process;

public class AppExit {
    /**
     * Ends the app's process.
     */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
