package beltaza.gesture.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import beltaza.gesture.lockscreen.service.LockscreenViewService;

/**
 * Launcher: shows the settings that the lock screen reads and starts the lock screen service.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        PreferenceManager.setDefaultValues (this, R.xml.settings, false);
        addPreferencesFromResource (R.xml.settings);
        startService (new Intent (this, LockscreenViewService.class));
    }
}
