/*
 * Shows a full-screen password overlay through WindowManager on the first start command and keeps
 * it until the right password is entered. The unlock button compares the typed text with the
 * "pass" preference. A match removes the overlay and stops the service; anything else clears the
 * field and shows a toast.
 */
package beltaza.gesture.lockscreen.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import beltaza.gesture.lockscreen.R;

/**
 * Password lock screen: the password set as "pass" unlocks.
 */
public class LockscreenViewService1 extends Service {

    private WindowManager windowManager = null;
    private View overlayView = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands while the overlay is shown add no second overlay.
        if (overlayView == null) {
            windowManager = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
            overlayView = LayoutInflater.from (this).inflate (R.layout.view_password, null);
            // Flags 0 leaves the window focusable, so the EditText can take key input.
            windowManager.addView (overlayView, new WindowManager.LayoutParams (
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    0,
                    PixelFormat.TRANSLUCENT));
            final EditText passwordText = (EditText) overlayView.findViewById (R.id.password);
            overlayView.findViewById (R.id.bt_unlock).setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // Read on every click, so a password changed in settings applies at once; with
                    // no "pass" stored the default is empty and, since empty input is refused, no
                    // entry unlocks.
                    String password = PreferenceManager.getDefaultSharedPreferences (LockscreenViewService1.this).getString ("pass", "");
                    String entered = passwordText.getText ().toString ();
                    if (!entered.isEmpty () && entered.equals (password)) {
                        removeOverlayView ();
                    } else {
                        passwordText.setText ("");
                        Toast.makeText (LockscreenViewService1.this, "Wrong password", Toast.LENGTH_SHORT).show ();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlayView ();
    }

    /**
     * Called from the click and from onDestroy; stopSelf leads to onDestroy, which then finds
     * overlayView null, so the removal runs once.
     */
    private void removeOverlayView() {
        if (overlayView != null) {
            windowManager.removeView (overlayView);
            overlayView = null;
            stopSelf ();
        }
    }
}
