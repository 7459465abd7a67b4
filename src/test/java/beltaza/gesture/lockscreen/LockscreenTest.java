/*
 * Drives the app under Robolectric from the settings activity to the lock screens. Each test
 * launches MainActivity and builds the service it asked for from the recorded start intent. Lock
 * screen views are looked up among those added to the window manager, and a view gone from there
 * means unlocked. Synthetic touches go straight to views, and the main looper's clock is advanced
 * to run delayed work such as the gesture pause and animations.
 */
package beltaza.gesture.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureLibraries;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import beltaza.gesture.lockscreen.gester.LockGestureView;
import beltaza.gesture.lockscreen.service.LockscreenViewService;
import beltaza.gesture.lockscreen.service.LockscreenViewService1;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    private final Application app = RuntimeEnvironment.getApplication ();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (app);
    /**
     * Set by startLockscreen; tests use it to send further start commands or destroy the service.
     */
    private ServiceController<LockscreenViewService> lockscreen;

    /**
     * setup runs onCreate through onResume, so defaults are written and the service start is
     * recorded.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity (MainActivity.class).setup ().get ();
    }

    /** Starts the service that the app asked for, as Android does; returns the lock screen or null. */
    private View startLockscreen() {
        // Robolectric records startService without running it; getNextStartedService consumes that
        // intent, so each startLockscreen needs a launch before it.
        Intent intent = shadowOf (app).getNextStartedService ();
        lockscreen = Robolectric.buildService (LockscreenViewService.class, intent).create ().startCommand (0, 1);
        // Runs main-looper work already posted, without moving the clock.
        idle (0);
        return overlay (R.id.r0);
    }

    /** The view of this id in the views added over everything, or null */
    private View overlay(int id) {
        // getViews holds the views added through addView and not yet removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract (app.getSystemService (Context.WINDOW_SERVICE))).getViews ()) {
            if (view.findViewById (id) != null) {
                return view.findViewById (id);
            }
        }
        return null;
    }

    private void idle(long millis) {
        shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (millis));
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are 0 for every event.
        return MotionEvent.obtain (0, 0, action, x, y, 0);
    }

    /** A drag through the corners, a point every 10 px */
    private static ArrayList<GesturePoint> polyline(float... corners) {
        ArrayList<GesturePoint> points = new ArrayList<> ();
        for (int i = 0; i + 3 < corners.length; i += 2) {
            for (int step = 0; step < 10; step++) {
                points.add (new GesturePoint (corners[i] + (corners[i + 2] - corners[i]) * step / 10,
                        corners[i + 1] + (corners[i + 3] - corners[i + 1]) * step / 10, points.size () * 10L));
            }
        }
        points.add (new GesturePoint (corners[corners.length - 2], corners[corners.length - 1], points.size () * 10L));
        return points;
    }

    private static void draw(View view, List<GesturePoint> points) {
        for (int i = 0; i < points.size (); i++) {
            // The first point is ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE, so the
            // list draws as one stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size () - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent (event (action, points.get (i).x, points.get (i).y));
        }
    }

    private static int pixel(View view, int x, int y) {
        // A new bitmap starts fully transparent, so a pixel no path crossed reads 0.
        Bitmap bitmap = Bitmap.createBitmap (view.getWidth (), view.getHeight (), Bitmap.Config.ARGB_8888);
        view.draw (new Canvas (bitmap));
        return bitmap.getPixel (x, y);
    }

    @Test
    public void startFillsInDefaultsAndStartsTheLockscreen() {
        launch ();
        // Expects MainActivity to request LockscreenViewService and to have written the defaults
        // from R.xml.settings.
        assertEquals (LockscreenViewService.class.getName (), shadowOf (app).peekNextStartedService ().getComponent ().getClassName ());
        assertTrue (preferences.getBoolean ("ISLOCK", false));
        assertEquals ("#FFFFFF", preferences.getString ("clock", null));
        assertEquals ("a1", preferences.getString ("im1", null));
    }

    @Test
    public void lockscreenShowsTheClockUntilStopped() throws Exception {
        launch ();
        // a colour left unset is white
        preferences.edit ().remove ("clock").commit ();
        View lock = startLockscreen ();
        // The lock screen window is expected to be flagged not focusable.
        assertTrue ((((WindowManager.LayoutParams) lock.getRootView ().getLayoutParams ()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        for (int id : new int[] {R.id.time, R.id.pm, R.id.date}) {
            assertEquals (Color.WHITE, ((TextView) lock.findViewById (id)).getCurrentTextColor ());
        }
        assertTrue (((TextView) lock.findViewById (R.id.time)).getText ().toString ().matches ("\\d{1,2}:\\d\\d"));
        assertTrue (((TextView) lock.findViewById (R.id.pm)).getText ().toString ().matches ("AM|PM"));
        String today = new SimpleDateFormat (" EE, d  MMM yyyy").format (new Date ());
        assertEquals (today, ((TextView) lock.findViewById (R.id.date)).getText ().toString ());
        // Starting the lock screen is expected to create the gestures file.
        assertTrue (app.getFileStreamPath ("gu_gestures").exists ());
        // started again a year on, it shows the date then
        Field created = LockscreenViewService.class.getDeclaredField ("calendar");
        created.setAccessible (true);
        ((Calendar) created.get (lockscreen.get ())).add (Calendar.YEAR, -1);
        lockscreen.startCommand (0, 2);
        assertEquals (today, ((TextView) overlay (R.id.date)).getText ().toString ());
        lockscreen.destroy ();
        assertNull (overlay (R.id.r0));
    }

    @Test
    public void backgroundIsThePictureElseTheChosenOne() throws Exception {
        launch ();
        String picture = app.getFileStreamPath ("picture.png").getPath ();
        try (FileOutputStream out = new FileOutputStream (picture)) {
            // A 7 by 5 PNG, so a background 7 px wide can only come from this file.
            Bitmap.createBitmap (7, 5, Bitmap.Config.ARGB_8888).compress (Bitmap.CompressFormat.PNG, 100, out);
        }
        preferences.edit ().putString ("img", picture).putString ("im1", "a3").commit ();
        assertEquals (7, ((BitmapDrawable) startLockscreen ().getBackground ()).getBitmap ().getWidth ());

        lockscreen.destroy ();
        // a cleared field, read back from storage
        preferences.edit ().putString ("img", new String ("")).commit ();
        // Launched again because the earlier start intent was consumed.
        launch ();
        // With "img" empty, the background falls back to the "im1" drawable.
        assertEquals (R.drawable.a3, shadowOf (startLockscreen ().getBackground ()).getCreatedFromResId ());
    }

    @Test
    public void unlockButtonRemovesTheLockscreen() {
        launch ();
        startLockscreen ().findViewById (R.id.bt_click).performClick ();
        assertNull (overlay (R.id.r0));
    }

    // a Z, the Z drawn again and an L, inside the gesture view
    private static final float[] MASTER = {20, 20, 120, 20, 20, 120, 120, 120};
    /**
     * Each corner lies a few pixels from MASTER's; the test expects this to match, while OTHER, an
     * L, must not.
     */
    private static final float[] MASTER_REDRAWN = {24, 22, 118, 25, 22, 116, 121, 123};
    private static final float[] OTHER = {20, 20, 20, 120, 120, 120};

    private LockGestureView gestureLockscreen() {
        // Saves MASTER as "master" in the gestures file before launch, so the lock screen opens
        // with one saved gesture.
        GestureLibrary library = GestureLibraries.fromFile (app.getFileStreamPath ("gu_gestures"));
        Gesture master = new Gesture ();
        master.addStroke (new GestureStroke (polyline (MASTER)));
        library.addGesture ("master", master);
        library.save ();
        launch ();
        return (LockGestureView) startLockscreen ().findViewById (R.id.gestures_overlay);
    }

    @Test
    public void savedGestureUnlocks() {
        draw (gestureLockscreen (), polyline (MASTER_REDRAWN));
        // 450 ms passes the 400 ms stroke pause, so the gesture has ended and been judged.
        idle (450);
        assertNull (overlay (R.id.r0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void otherGestureShowsWrongUntilResetAndScribblesAreIgnored() {
        LockGestureView gestureView = gestureLockscreen ();
        draw (gestureView, polyline (OTHER));
        // At exactly the pause the gesture has ended; (20,70) lies on the L's vertical line from
        // (20,20) to (20,120), drawn red for Wrong.
        idle (400);
        assertEquals (Color.RED, pixel (gestureView, 20, 70));
        // Within a further 500 ms the wrong gesture is expected to be wiped.
        idle (500);
        assertEquals (0, pixel (gestureView, 20, 70));

        draw (gestureView, polyline (OTHER));
        // Ends the second wrong gesture, so the ACTION_DOWN below starts a new one, clearing the
        // path and resetting the colour.
        idle (400);
        // a new stroke, here a scribble of length 50, is drawn as Ready
        gestureView.dispatchTouchEvent (event (MotionEvent.ACTION_DOWN, 20, 20));
        gestureView.dispatchTouchEvent (event (MotionEvent.ACTION_MOVE, 20, 70));
        // (20,50) lies on the new line from (20,20) to (20,70).
        assertEquals (Color.WHITE, pixel (gestureView, 20, 50));
        gestureView.dispatchTouchEvent (event (MotionEvent.ACTION_UP, 20, 70));
        idle (400);
        assertEquals (0, pixel (gestureView, 20, 50));
        // The rejected scribble is cleared and the lock screen stays.
        assertNotNull (overlay (R.id.r0));
    }

    /** The lock screen's list, with NotificationMonitor running and holding three notifications */
    private ListView notificationList() {
        ServiceController<NotificationMonitor> monitor = Robolectric.buildService (NotificationMonitor.class).create ();
        String[][] notifications = {{"Mail", "Hello"}, {null, "Untitled"}, {"Chat", "Hi"}};
        for (String[] notification : notifications) {
            shadowOf (monitor.get ()).addActiveNotification ("p", 1, new Notification.Builder (app, "c")
                    .setSmallIcon (android.R.drawable.ic_dialog_info).setContentTitle (notification[0]).setContentText (notification[1])
                    .setLargeIcon (Bitmap.createBitmap (4, 4, Bitmap.Config.ARGB_8888)).build ());
        }
        launch ();
        View lock = startLockscreen ();
        // Destroyed only after the lock screen started, because getNotifications returns null once
        // the monitor's onDestroy has run.
        monitor.destroy ();
        // The ListView is the first child of the list_view container.
        return (ListView) ((ViewGroup) lock.findViewById (R.id.list_view)).getChildAt (0);
    }

    private static String row(ListView list, int position) {
        View row = list.getChildAt (position);
        return ((TextView) row.findViewById (R.id.title)).getText () + "/" + ((TextView) row.findViewById (R.id.text)).getText ();
    }

    @Test
    public void titledNotificationsAreListed() {
        ListView list = notificationList ();
        // Only titled notifications become rows, so the untitled one is dropped.
        assertEquals (2, list.getChildCount ());
        assertEquals ("Mail/Hello", row (list, 0));
        assertEquals ("Chat/Hi", row (list, 1));
    }

    @Test
    public void swipedNotificationLeavesTheList() {
        ListView list = notificationList ();
        int y = list.getChildAt (0).getHeight () / 2;
        list.dispatchTouchEvent (event (MotionEvent.ACTION_DOWN, 10, y));
        list.dispatchTouchEvent (event (MotionEvent.ACTION_MOVE, 150, y));
        // A 190 px swipe to the right starting on row 0; it removes the row only if the list is
        // under 570 px wide, so that 190 exceeds a third.
        list.dispatchTouchEvent (event (MotionEvent.ACTION_UP, 200, y));
        // 300 ms covers the slide-out animation before the refresh.
        idle (300);
        assertEquals (1, list.getChildCount ());
        assertEquals ("Chat/Hi", row (list, 0));
    }

    @Test
    public void switchButtonOpensThePasswordLockscreen() {
        preferences.edit ().putString ("pass", "1234").commit ();
        launch ();
        // bt_click1 is expected to remove the main overlay and request LockscreenViewService1.
        startLockscreen ().findViewById (R.id.bt_click1).performClick ();
        assertNull (overlay (R.id.r0));
        Intent intent = shadowOf (app).getNextStartedService ();
        assertEquals (LockscreenViewService1.class.getName (), intent.getComponent ().getClassName ());
        Robolectric.buildService (LockscreenViewService1.class, intent).create ().startCommand (0, 1);
        EditText password = (EditText) overlay (R.id.password);
        // Both are refused, the empty entry by the empty check and the other by mismatch; each
        // clears the field, shows the toast and keeps the overlay.
        for (String entered : new String[] {"", "4321"}) {
            password.setText (entered);
            overlay (R.id.bt_unlock).performClick ();
            assertEquals ("", password.getText ().toString ());
            assertEquals ("Wrong password", ShadowToast.getTextOfLatestToast ());
            assertNotNull (overlay (R.id.password));
        }
        password.setText ("1234");
        overlay (R.id.bt_unlock).performClick ();
        assertNull (overlay (R.id.password));
    }

    private void slide(View lock, float fromX) {
        // Presses at fromX and drags 100 px right at y 30, then runs posted work.
        lock.dispatchTouchEvent (event (MotionEvent.ACTION_DOWN, fromX, 30));
        lock.dispatchTouchEvent (event (MotionEvent.ACTION_MOVE, fromX + 100, 30));
        idle (0);
    }

    @Test
    public void slideFromTheLeftEdgeUnlocks() {
        launch ();
        View lock = startLockscreen ();
        slide (lock, 10);
        // A slide from x 10 moves the lock screen with the finger and swaps the lock icon to the
        // unlock drawable.
        assertEquals (100, lock.getX (), 0);
        assertEquals (R.drawable.unlock, shadowOf (lock.findViewById (R.id.lock_icon).getBackground ()).getCreatedFromResId ());
        lock.dispatchTouchEvent (event (MotionEvent.ACTION_UP, 110, 30));
        idle (300);
        assertNull (overlay (R.id.r0));

        launch ();
        lock = startLockscreen ();
        slide (lock, 200);
        // A slide starting at x 200 is expected to leave the lock screen snapped back to x 0 and
        // still shown.
        lock.dispatchTouchEvent (event (MotionEvent.ACTION_UP, 300, 30));
        idle (300);
        assertEquals (0, lock.getX (), 0);
        assertNotNull (overlay (R.id.r0));
    }

    @Test
    public void settingsAreReadByTheNextLockscreen() {
        // Preferences changed through the activity are written to storage, where the next lock
        // screen reads them.
        MainActivity activity = launch ();
        ((EditTextPreference) activity.findPreference ("clock")).setText ("#FF0000");
        ((ListPreference) activity.findPreference ("im1")).setValue ("a12");
        View lock = startLockscreen ();
        assertEquals (Color.RED, ((TextView) lock.findViewById (R.id.time)).getCurrentTextColor ());
        assertEquals (R.drawable.a12, shadowOf (lock.getBackground ()).getCreatedFromResId ());
        lockscreen.destroy ();

        ((CheckBoxPreference) launch ().findPreference ("ISLOCK")).setChecked (false);
        // With ISLOCK off the service is expected to add no lock screen, so startLockscreen
        // returns null.
        assertNull (startLockscreen ());
    }
}
