/*
 * Collects touches into a multi-stroke Gesture while drawing all strokes into one Path. Each
 * ACTION_UP adds its stroke to the gesture and posts endGesture after STROKE_PAUSE. An ACTION_DOWN
 * before that post runs cancels it, so the new stroke joins the same gesture. Once the post runs,
 * the listener gets the gesture. The next ACTION_DOWN then starts a fresh gesture, clearing the
 * path and calling resetGestureDisplay.
 */
package beltaza.gesture.lockscreen.gester;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Area of the lock screen on which the unlock gesture is drawn. A gesture may have several
 * strokes; it ends when no new stroke starts within a short pause.
 */
public class LockGestureView extends View {

    public enum DisplayMode { Ready, Wrong, Correct }

    public interface OnGestureListener {
        void onGestureEnded(Gesture gesture);

        void resetGestureDisplay();
    }

    // Pause after a stroke within which a new stroke belongs to the same gesture
    private static final long STROKE_PAUSE = 400L;

    private final Paint paint = new Paint ();
    private final Path path = new Path ();
    private Gesture gesture = null;
    private ArrayList<GesturePoint> points = null;
    private OnGestureListener listener = null;

    /**
     * Clears the field before calling the listener, so the next ACTION_DOWN sees no gesture and
     * starts a new one; the drawn path stays on screen until then.
     */
    private final Runnable endGesture = new Runnable () {
        @Override
        public void run() {
            Gesture ended = gesture;
            gesture = null;
            listener.onGestureEnded (ended);
        }
    };

    public LockGestureView(Context context, AttributeSet attrs) {
        super (context, attrs);
        paint.setStyle (Paint.Style.STROKE);
        paint.setStrokeWidth (12F);
        setDisplayMode (DisplayMode.Ready);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        // Ready draws white, Correct green and any other mode, that is Wrong, red; since onDraw
        // uses one paint, the whole path takes the new colour.
        paint.setColor (mode == DisplayMode.Ready ? Color.WHITE : mode == DisplayMode.Correct ? Color.GREEN : Color.RED);
        invalidate ();
    }

    public void resetGesture() {
        path.rewind ();
        invalidate ();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX (), y = event.getY ();
        switch (event.getActionMasked ()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke begun within STROKE_PAUSE of the last ACTION_UP cancels the pending
                // end: a down 300 ms after the up keeps one gesture, while a down 500 ms after
                // starts another.
                removeCallbacks (endGesture);
                if (gesture == null) {
                    gesture = new Gesture ();
                    resetGesture ();
                    listener.resetGestureDisplay ();
                }
                points = new ArrayList<> ();
                path.moveTo (x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo (x, y);
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return true;
        }
        // DOWN, MOVE and UP each add one timed point; the UP point goes into the stroke but gets
        // no segment in the path.
        points.add (new GesturePoint (x, y, event.getEventTime ()));
        if (event.getActionMasked () == MotionEvent.ACTION_UP) {
            gesture.addStroke (new GestureStroke (points));
            postDelayed (endGesture, STROKE_PAUSE);
        }
        invalidate ();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath (path, paint);
    }
}
