/*
 * Runs a started service that, when the stored "ISLOCK" flag is true, covers the screen with an
 * overlay window holding a clock, a wallpaper, a swipeable list of current notifications and a
 * gesture pad. onCreate reads the user's preferences once, and onStartCommand then builds the
 * window parameters, inflates the layout and adds it, after which setupViews wires every view.
 * Drawing a gesture that the library file "gu_gestures" recognises as "master" removes the
 * overlay, and so does releasing a drag that started at the left edge. windowManager and
 * overlayView are shared by all these paths, and removeOverlayView clears both and stops the
 * service, so later removal calls do nothing.
 */
package beltaza.gesture.lockscreen.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import beltaza.gesture.lockscreen.MainActivity;
import beltaza.gesture.lockscreen.NotificationMonitor;
import beltaza.gesture.lockscreen.R;
import beltaza.gesture.lockscreen.gester.LockGestureView;

import unnamed.GestureSettings;
import unnamed.LockPreferences;
import unnamed.NotificationAdapter;
import unnamed.NotificationListView;
import unnamed.ScreenSupport;

public class LockscreenViewService extends Service implements LockGestureView.OnGestureListener {


    // Debug info for classes instances
    private static final String TAG = "[" + MainActivity.class.getSimpleName () + "] ";
    /**
     * Set to the service itself in onCreate and used for preferences, system services and the
     * gesture library.
     */
    private Context context = null;
    /**
     * Replaced with a fresh instance in setupViews so the clock shows the time the overlay was
     * built.
     */
    Calendar calendar = Calendar.getInstance();
    LockGestureView gestureView = null;
    TextView timeText, amPmText, dateText;
    private WindowManager windowManager = null;
    /**
     * Built in configureWindowParams; addOverlayView refuses to add the view while it is null.
     */
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater = null;
    /**
     * Root of the inflated lock layout; it is null whenever no overlay is attached, which is what
     * lets removeOverlayView run only once.
     */
    private View overlayView = null;
    /**
     * Library of the saved gestures
     */
    private GestureLibrary gestureLibrary = null;
    /**
     * Last gesture drawn on the gesture view
     */
    private Gesture currentGesture = null;
    /**
     * Posted 50 ms after a correct gesture so the Correct state is drawn before the overlay goes
     * away.
     */
    Runnable unlockRunnable;
    /**
     * Posted 500 ms after a wrong gesture so the Wrong state stays visible briefly before the pad
     * is cleared.
     */
    Runnable resetRunnable;
    public Bitmap backgroundBitmap;
    /**
     * -1 selects lock-screen verification; any other value makes onGestureEnded only log, and
     * makes unlockRunnable broadcast instead of unlocking.
     */
    private int requestCode = -1;
    /**
     * File backing the gesture library
     */
    private File gestureFile = null;
    /**
     * Container in the layout into which the notification list is added at runtime.
     */
    private LinearLayout listContainer;
    private NotificationListView notificationListView;
    NotificationAdapter adapter;
    /**
     * Parallel lists filled by collectNotifications and trimmed by RemoveListener; entry i of each
     * list belongs to the same notification, so they must always change together.
     */
    ArrayList<String> titles,texts;
    ArrayList<Bitmap> largeIcons,smallIcons;
    SharedPreferences preferences;
    /**
     * Read from the "img", "im1" and "clock" preferences; a non-empty imagePath wins over
     * backgroundName when choosing the wallpaper.
     */
    String imagePath,backgroundName,clockColor;
    SimpleDateFormat dateFormat;
    /**
     * Read from the "pass" preference with an empty default.
     */
    String password=null;
    RelativeLayout rootLayout;
    /**
     * Button that hands the lock over to LockscreenViewService1.
     */
    Button switchButton;

    // Width of the region in which a drag may start
    private final int minDragRegion = 50;

    // Primary view elements
    private RelativeLayout mPrimaryView = null;
    private ImageView mLockImageView = null;
    /**
     * Same object as rootLayout; it is the view that moves during the edge drag.
     */
    private RelativeLayout mOverlayWindow = null;

    // Touch event controls
    private boolean isFullScreenLayoutFlagSupported = false;
    /**
     * When full-screen layout is supported, FLAG_TRANSLUCENT_STATUS is chosen on Lollipop and
     * later only while this is true.
     */
    private boolean isOverlayLocked = false;
    /**
     * Threshold for updateLockIcon: offsets below it show the lock drawable, others the unlock
     * drawable.
     */
    private int lockImageX = 0;
    /**
     * X position the overlay slides to after a drag is released.
     */
    private int emptyOverlayX = 0;
    /**
     * Written by the touch listener and read by RefreshHandler, carrying the drag position into
     * updateLockIcon.
     */
    private float lockImageOffset = 0;
    private int elementMovementOffset = 0;
    /**
     * Recreated on every onStartCommand; its no-argument constructor binds it to the looper of the
     * thread running that callback.
     */
    private RefreshHandler refreshHandler = null;

    /**
     * Returns the pad to Ready and cancels any pending reset, so a delayed resetRunnable cannot
     * wipe a gesture the user has just started.
     */
    @Override
    public void resetGestureDisplay() {
        gestureView.setDisplayMode (LockGestureView.DisplayMode.Ready);
        gestureView.removeCallbacks (resetRunnable);
    }

    /**
     * Only the best prediction counts: it must score above the GestureSettings threshold, carry
     * the wanted name, and have as many strokes as the first stored gesture of that name. For
     * example, a drawing scoring 3.0 as "master" against a threshold of 2.0 still fails if it has
     * two strokes and "master" was stored with one. An empty prediction list, such as when the
     * library failed to load, gives false.
     */
    private boolean matchesGesture(Gesture gesture, String gestureName) {
        ArrayList<Prediction> predictions = gestureLibrary.recognize (gesture);
        float threshold = new GestureSettings (context).getScoreThreshold ();
        if (predictions.size () > 0) {
            Log.println (Log.ASSERT, "currect", "currect " + predictions);
            Prediction prediction = predictions.get (0);
            if ((prediction.score > threshold) && (prediction.name.equals (gestureName))) {
                return this.gestureLibrary.getGestures (gestureName).get (0).getStrokesCount () == gesture.getStrokesCount ();
            }
        } else {
            Log.println (Log.ASSERT, "error", "predictions " + predictions);
        }
        return false;
    }

    @Override
    public void onGestureEnded(Gesture gesture) {
        // A total stroke length under 60 px is treated as a tap: the pad is cleared silently and
        // no Wrong state is shown.
        if (gesture.getLength () < 60.0F) {
            gestureView.resetGesture ();
            currentGesture = null;
            return;
        }
        currentGesture = gesture;
        // The gesture is checked only in verification mode.
        if (requestCode == -1) {
            if (!matchesGesture (currentGesture, "master")) {
                gestureView.setDisplayMode (LockGestureView.DisplayMode.Wrong);
                currentGesture = null;
                // The failed gesture is dropped and the pad is cleared after half a second.
                gestureView.postDelayed (resetRunnable, 500L);
            } else {
                gestureView.setDisplayMode (LockGestureView.DisplayMode.Correct);
                gestureView.postDelayed (unlockRunnable, 50L);
            }
        } else {
            Log.println (Log.ASSERT, "mRequestCode", "mRequestCode=-1");
        }

    }
    /**
     * Refills the four parallel lists from NotificationMonitor; when it returns null the lists
     * keep their previous contents. The returned text prepends each entry, so two notifications
     * "A" then "B" give a string starting with "1   B"; setupViews ignores this value.
     */
    private String collectNotifications () {
        StatusBarNotification[] notifications = NotificationMonitor.getNotifications();
        String str = "";
        if (notifications != null) {
            titles.clear ();
            texts.clear ();
            largeIcons.clear ();
            smallIcons.clear ();
            for (int i = 0; i < notifications.length; i++) {
                notifications[i].getPostTime ();
                Bundle extras = notifications[i].getNotification ().extras;
                String notificationTitle = extras.getString ("android.title");
                CharSequence notificationText = extras.getCharSequence ("android.text");
                // The instanceof test turns a missing value or a non-Bitmap icon object into null
                // instead of letting the cast throw.
                Bitmap notificationLargeIcon = extras.getParcelable ("android.largeIcon") instanceof Bitmap ? (Bitmap) extras.getParcelable ("android.largeIcon") : null;
                Bitmap notificationSmallIcon = extras.getParcelable ("android.icon") instanceof Bitmap ? (Bitmap) extras.getParcelable ("android.icon") : null;
                CharSequence notificationConversationTitle = extras.getCharSequence ("android.conversationTitle");
                CharSequence notificationLargeIconBig = extras.getCharSequence ("android.largeIcon.big");
                if (notificationTitle == "null") {
                    Log.println (Log.ASSERT, "error17117", "5550123456789");
                }
                Log.println (Log.ASSERT, "EXTRA_LARGE_ICON_BIG ", "" +notificationLargeIconBig);
                if (notificationTitle == "") {
                    Log.println (Log.ASSERT, "error11", "5550123456789");
                }
                // Notifications without a title are only logged, with their conversation title and
                // whole extras bundle, and are not added to any list, which keeps the four lists
                // the same length.
                if (notificationTitle == null) {
                    Log.println (Log.ASSERT, "notificationTitle", "" +  notificationConversationTitle);
                    Log.println (Log.ASSERT, "error12", ""+ extras.toString ());
                } else {
                    titles.add (notificationTitle);
                    // Concatenating with "" turns a missing text into the string "null".
                    texts.add (notificationText + "");
                    largeIcons.add (notificationLargeIcon);
                    smallIcons.add (notificationSmallIcon);
                }
                str = i + "   " + notificationTitle + "\n    " + notificationText + "    \n     " + str;
            }
        }
        return str;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Preferences are read once per service instance, so changes made later take effect only when
     * a new instance is created.
     */
    @Override
    public void onCreate() {
        super.onCreate ();
        this.context = this;
        // Initialised here, before onStartCommand calls isLocked, which reads from it.
        LockPreferences.init (this.context);
        preferences= PreferenceManager.getDefaultSharedPreferences (context);
        password=preferences.getString ("pass","");
        imagePath=preferences.getString ("img","");
        backgroundName=preferences.getString ("im1","");
        clockColor=preferences.getString ("clock","");
        // An empty colour falls back to white so that the Color.parseColor calls in setupViews get
        // a parseable value.
        if (clockColor.isEmpty ()) {
            clockColor="#FFFFFF";
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        refreshHandler=new RefreshHandler ();
        if (isLocked()){
            if(windowManager != null) {
                if (overlayView != null) {
                    // Removing the old view first keeps a second start from stacking two overlays,
                    // and nulling overlayView forces inflateOverlay to inflate a fresh layout.
                    windowManager.removeView(overlayView);
                }
                windowManager = null;
                layoutParams = null;
                inflater = null;
                overlayView = null;
            }
            // Order matters: addOverlayView only proceeds when the parameters, window manager and
            // inflated view all exist.
            configureWindowParams();
            inflateOverlay();
            addOverlayView();

        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // removeOverlayView does nothing here when the overlay was already removed, because
        // stopSelf runs after the fields are cleared.
        removeOverlayView();
    }

    /**
     * Chooses between two window setups depending on ScreenSupport; both are full-size,
     * translucent and FLAG_NOT_FOCUSABLE, so the window receives touches but not key focus.
     */
    private void configureWindowParams() {
        isFullScreenLayoutFlagSupported = ScreenSupport.getInstance(context).isFullScreenSupported();

        if (isFullScreenLayoutFlagSupported) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // From Lollipop onward either a translucent status bar or drawn system-bar backgrounds is
        // requested; older versions always get the translucent status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isFullScreenLayoutFlagSupported && isOverlayLocked) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            } else {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            }
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // The window manager is fetched only when none is held, since onStartCommand clears it
        // before a rebuild.
        if(windowManager == null) {
            windowManager = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
        }
    }
    private void inflateOverlay() {
        if(inflater == null) {
            inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if(overlayView == null) {
            // Inflated with no parent, so the window parameters passed to addView decide its size
            // rather than the layout root's own attributes.
            overlayView = inflater.inflate(R.layout.view_locokscreen, null);
        }
    }
    private boolean isLocked() {
        // Reads the "ISLOCK" flag from LockPreferences.
        return LockPreferences.getBoolean("ISLOCK");
    }
    private void addOverlayView() {
        if(windowManager != null && overlayView != null && layoutParams != null) {
            // The listener returns false, so the root view's own touch handling still runs.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            windowManager.addView(overlayView, layoutParams);
            // Views are wired only after the overlay is attached to the window.
            setupViews();
        }
    }
    /**
     * Returns true only when an overlay was actually removed. stopSelf leads to onDestroy, which
     * calls this again and finds the fields already null.
     */
    private boolean removeOverlayView() {
        boolean isStopped = false;
        if(windowManager != null && overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
            windowManager = null;
            stopSelf();
            isStopped = true;
        }
        return isStopped;
    }
    /**
     * Lets the touch listener ask for a lock-icon refresh through a message instead of updating
     * the icon directly.
     */
    class RefreshHandler extends Handler
    {
        private RefreshHandler() {}

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            updateLockIcon(lockImageOffset);
        }
    }
    /**
     * Handles the edge drag: a drag counts only when the finger lands within minDragRegion (50 px)
     * of the root layout's left edge. While dragging, the overlay follows the finger and the lock
     * icon moves at 1/1.8 of that distance, so a deltaX of 90 moves the overlay 90 px and the icon
     * 50 px.
     */
    private View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {
        private float downX = 0;
        private float slideStartX = 0;
        private float lastX = 0;
        private float iconStartX = 0;
        private boolean isDragging = false;
        private int deltaX = 0;
        private int unlockOffset = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // set initial metrics
                    downX = event.getX();
                    // Start positions are captured so each move is applied relative to where the
                    // views were at touch-down.
                    slideStartX = mOverlayWindow.getX();
                    iconStartX = mLockImageView.getX();

                    // check for the minimum drag region
                    if (downX <= minDragRegion) {
                        isDragging = true;
                    }
                    // Returning true on down is needed for the view to receive the later move and
                    // up events.
                    return true;
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                    // Restores the last clamped position and a zero y before the slide-back
                    // animation starts from there.
                    mOverlayWindow.setX(lastX);
                    mOverlayWindow.setY(0);

                    animateSlideBack(lastX);
                    }

                    // All per-drag state is cleared so the next touch starts fresh.
                    isDragging = false;
                    downX = 0;
                    slideStartX = 0;
                    iconStartX = 0;
                    deltaX = 0;
                    lastX = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (isDragging) {
                    deltaX = (int) (event.getRawX() - downX);

                    // The overlay is moved only while it is not left of 0 and is clamped back to 0
                    // after moving, so lastX never goes negative.
                    if (mOverlayWindow.getX() >= 0) {
                        mOverlayWindow.setX((int) (slideStartX + deltaX));
                        mLockImageView.setX((int) (iconStartX + (deltaX / 1.8)));

                        // This passes the position from the previous move event, since lastX is
                        // updated only further down.
                        lockImageOffset = lastX;
                        refreshHandler.sendEmptyMessage(0);

                        if (mOverlayWindow.getX() < 0) {
                            mOverlayWindow.setX(0);
                        }
                        lastX = mOverlayWindow.getX();
                    }
                    return true;
                    }
                    // Returning false when no drag is active leaves move events unconsumed.
                    return false;
            }

            // Other actions, such as cancel, are consumed without changing any state.
            return true;
        }
    };

    private void setupViews() {
        // collect notifications

        titles =new ArrayList<> ();
        // Fresh lists are created on every setup, so a rebuilt overlay never shows entries from an
        // earlier one.
        texts=new ArrayList<> ();
        largeIcons=new ArrayList<> ();
        smallIcons=new ArrayList<> ();

        listContainer = ((LinearLayout) overlayView.findViewById (R.id.list_view));
        notificationListView = new NotificationListView (this);
        listContainer.addView (notificationListView);

        // The same four list objects are given to the adapter and later trimmed by RemoveListener.
        adapter = new NotificationAdapter (this, titles, texts,largeIcons,smallIcons);

        // Lists are filled before setAdapter so the list shows the current notifications as soon
        // as it is attached.
        collectNotifications ();
        notificationListView.setAdapter (adapter);

        notificationListView.setOnRemoveListener (new RemoveListener ());



        rootLayout= (RelativeLayout) overlayView.findViewById(R.id.r0);
        mOverlayWindow = rootLayout;
        mLockImageView = (ImageView) overlayView.findViewById (R.id.lock_icon);
        mOverlayWindow.setOnTouchListener (overlayTouchListener);
        timeText = (TextView) overlayView.findViewById(R.id.time);
        amPmText=(TextView) overlayView.findViewById(R.id.pm);
        dateText = (TextView) overlayView.findViewById (R.id.date);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
        // stored value without a leading '#'.
        timeText.setTextColor (Color.parseColor(clockColor));
        amPmText.setTextColor(Color.parseColor(clockColor));
        dateText.setTextColor (Color.parseColor(clockColor));
        calendar = Calendar.getInstance();
        // Time uses a 12-hour "h:mm" pattern, with the AM/PM marker shown in its own view from
        // pattern "a".
        dateFormat = new SimpleDateFormat("h:mm");
        timeText.setText(dateFormat.format(calendar.getTime()));
        amPmText.setText (new SimpleDateFormat("a").format (calendar.getTime ()));
        dateFormat=new SimpleDateFormat (" EE, d  MMM yyyy");
        // All three texts are set from the moment setupViews runs.
        dateText.setText (dateFormat.format (calendar.getTime ()));

        // A stored image path takes precedence; otherwise the names "a1" to "a12" select a
        // matching drawable, and any other name keeps the layout's own background.
        if(imagePath!=null && !imagePath.isEmpty ()) {
            backgroundBitmap = BitmapFactory.decodeFile (imagePath);
            BitmapDrawable bd = new BitmapDrawable (backgroundBitmap);
            rootLayout.setBackground(bd);
        } else if(backgroundName.equals ("a1")){
            rootLayout.setBackgroundResource (R.drawable.a1);
        } else if(backgroundName.equals("a2")){
            rootLayout.setBackgroundResource (R.drawable.a2);
        } else if(backgroundName.equals("a3")){
            rootLayout.setBackgroundResource (R.drawable.a3);
        } else if(backgroundName.equals("a4")){
            rootLayout.setBackgroundResource (R.drawable.a4);
        }  else if(backgroundName.equals("a5")){
            rootLayout.setBackgroundResource (R.drawable.a5);
        } else if(backgroundName.equals("a6")){
            rootLayout.setBackgroundResource (R.drawable.a6);
        } else if(backgroundName.equals("a7")){
            rootLayout.setBackgroundResource (R.drawable.a7);
        } else if(backgroundName.equals("a8")){
            rootLayout.setBackgroundResource (R.drawable.a8);
        } else if(backgroundName.equals("a9")){
            rootLayout.setBackgroundResource (R.drawable.a9);
        } else if(backgroundName.equals("a10")){
            rootLayout.setBackgroundResource (R.drawable.a10);
        } else if(backgroundName.equals("a11")){
            rootLayout.setBackgroundResource (R.drawable.a11);
        } else if(backgroundName.equals("a12")){
            rootLayout.setBackgroundResource (R.drawable.a12);
        }

        // This button removes the overlay directly and stops the service without any gesture
        // check.
        overlayView.findViewById (R.id.bt_click).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                removeOverlayView ();
            }
        });

        switchButton=(Button)overlayView.findViewById (R.id.bt_click1);
        switchButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {


                // The other service is started before this overlay is removed, and removing it
                // also stops this service.
                startService (new Intent (context,LockscreenViewService1.class));
                removeOverlayView ();
            }
        });


        gestureView = (LockGestureView)overlayView.findViewById (R.id.gestures_overlay);

        // The library lives in the app's private files directory, and its permissions are narrowed
        // before it is loaded.
        gestureFile = new File (context.getFilesDir (), "gu_gestures");
        limitGestureFileToOwner ();
        gestureLibrary = GestureLibraries.fromFile (gestureFile);
        // load returns false when the file is missing or unreadable; only a log entry is written,
        // and matchesGesture then rejects every drawing.
        final boolean ready = gestureLibrary.load ();
        if (!ready) {
            Log.println (Log.ASSERT, "Hello", "not found");
        } else {
            Log.println (Log.ASSERT, "Hello", "found");
        }
        // Routes finished gestures to onGestureEnded and resets to resetGestureDisplay.
        gestureView.setOnGestureListener (this);
        // Saves the library and narrows the file permissions again, since saving may rewrite the
        // file; then it unlocks in verification mode or broadcasts a settings-changed intent
        // otherwise.
        unlockRunnable = new Runnable () {
            @Override
            public void run() {
                gestureLibrary.save ();
                limitGestureFileToOwner ();
                if (requestCode == -1) {
                    removeOverlayView ();


                } else {
                    context.sendBroadcast (new Intent ("acmesoft.gesture.lockscreen_SETTINGS_CHANGED"));
                }
            }
        };

        resetRunnable = new Runnable () {
            @Override
            public void run() {
                gestureView.resetGesture ();
            }
        };


        // On first run an empty "gu_gestures" file is created in private mode; this happens after
        // load, so it only affects later loads.
        boolean isFirstRun = new GestureSettings (context).isFirstRun ();
        if (isFirstRun) {
            try {
                FileOutputStream gestureFileOutput = context.openFileOutput ("gu_gestures", MODE_PRIVATE);
                gestureFileOutput.close ();
            } catch (FileNotFoundException e) {
                e.printStackTrace ();
            } catch (IOException e) {
                e.printStackTrace ();
            }
        }

        // Leaves the service in verification mode for every gesture drawn on this overlay.
        requestCode = -1;


    }

    /**
     * Handles swiped notifications being removed from the list.
     */
    class RemoveListener implements NotificationListView.OnRemoveListener {
        /**
         * Sole constructor. Does nothing.
         */
        private RemoveListener() {}

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemove(final int position, NotificationListView.Direction direction) {

            // The list plays its removal animation first, and the data is removed only when it
            // ends.
            notificationListView.animateRemove(position, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Positions past the end are ignored: with three titles, position 3 fails 3 <=
                    // 2 and nothing is removed.
                    if (position <= titles.size() - 1) {
                        if (direction == NotificationListView.Direction.LEFT) {
                        }

                        // The entry is removed from all four lists so they stay aligned by index.
                        titles.remove(position);
                        texts.remove(position);
                        largeIcons.remove(position);
                        smallIcons.remove(position);

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }
    /**
     * Clears read and write access for everyone, the owner included, then grants it back to the
     * owner only; reversing the order would leave the file closed to the owner too.
     */
    private void limitGestureFileToOwner() {
        gestureFile.setReadable (false, false);
        gestureFile.setReadable (true, true);
        gestureFile.setWritable (false, false);
        gestureFile.setWritable (true, true);
    }
    /**
     * Chooses the lock drawable when the offset is below lockImageX and the unlock drawable
     * otherwise; setBackground is used on Jelly Bean and later, setBackgroundDrawable before that.
     */
    private void updateLockIcon(float moveLockImageX) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (moveLockImageX < lockImageX) {
                mLockImageView.setBackground(getResources().getDrawable(R.drawable.lock));
            } else {
                mLockImageView.setBackground(getResources().getDrawable(R.drawable.unlock));
            }
        } else {
            if (moveLockImageX < lockImageX) {
                mLockImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock));
            } else {
                mLockImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.unlock));
            }
        }
    }
    /**
     * With emptyOverlayX at its starting 0 and lastX clamped to at least 0, releasing a drag takes
     * the else branch. That branch runs a 300 ms translation, then places the overlay at
     * emptyOverlayX and removes it, which also stops the service. In the first branch the loop
     * sets x step by step within one call and ends at 0, so no motion is visible.
     */
    private void animateSlideBack(float startX) {
        if (startX < emptyOverlayX) {
            for (int i = emptyOverlayX; i >=0; i--) {
                mOverlayWindow.setX(i);
            }
        } else {
            TranslateAnimation animation = new TranslateAnimation(0, emptyOverlayX, 0,0);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mOverlayWindow.setX(emptyOverlayX);
                    mOverlayWindow.setY(0);
                    removeOverlayView ();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mOverlayWindow.startAnimation(animation);
        }
    }


}
