package unnamed;

import android.content.Context;

/**
 * Settings of the gesture unlock.
 */
public class GestureSettings {

    // Score that the best prediction must pass for a drawn gesture to match a saved one
    private static final float SCORE_THRESHOLD = 2.0F;

    private final Context context;

    public GestureSettings(Context context) {
        this.context = context;
    }

    public float getScoreThreshold() {
        return SCORE_THRESHOLD;
    }

    /**
     * @return true while the app has no gestures file yet
     */
    public boolean isFirstRun() {
        return !context.getFileStreamPath ("gu_gestures").exists ();
    }
}
