package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * What the device's screen supports.
 */
public class ScreenSupport {

    private static ScreenSupport instance = null;

    public static ScreenSupport getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenSupport ();
        }
        return instance;
    }

    /**
     * @return whether the translucent status bar layout exists (API 19 and up)
     */
    public boolean isFullScreenSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
