/*
 * Wraps the default shared preferences in a static field; init must run before getBoolean, which
 * returns false for any key not set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, as set on the settings screen.
 */
public class LockPreferences {

    private static SharedPreferences preferences = null;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences (context);
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean (key, false);
    }
}
