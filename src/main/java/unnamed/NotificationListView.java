/*
 * Reports sideways swipes on rows. The row under ACTION_DOWN and the horizontal distance at
 * ACTION_UP decide whether OnRemoveListener is called, and every event still reaches ListView.
 * animateRemove then slides the row out in the direction of the last swipe. It refreshes the
 * adapter after the caller's listener has seen the end.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list whose rows are swiped sideways to be removed.
 */
public class NotificationListView extends ListView {

    public enum Direction { LEFT, RIGHT }

    public interface OnRemoveListener {
        void onRemove(int position, Direction direction);
    }

    private OnRemoveListener onRemoveListener = null;
    private float downX = 0;
    private int downPosition = INVALID_POSITION;
    /**
     * Kept after ACTION_UP, since animateRemove reads its sign to pick the slide direction.
     */
    private float swipeX = 0;

    public NotificationListView(Context context) {
        super (context);
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        onRemoveListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked ()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX ();
                // INVALID_POSITION when the touch starts off any row, which blocks removal at
                // ACTION_UP.
                downPosition = pointToPosition ((int) downX, (int) event.getY ());
                break;
            case MotionEvent.ACTION_UP:
                swipeX = event.getX () - downX;
                // a row dragged sideways over a third of its width is removed
                if (downPosition != INVALID_POSITION && Math.abs (swipeX) > getWidth () / 3f) {
                    // E.g. width 600 gives a limit of 200, so down at 10 and up at 250 gives
                    // swipeX 240 and Direction.RIGHT.
                    onRemoveListener.onRemove (downPosition, swipeX < 0 ? Direction.LEFT : Direction.RIGHT);
                }
                break;
        }
        return super.onTouchEvent (event);
    }

    /**
     * Slides the row out the way it was swiped, then shows the rows left.
     */
    public void animateRemove(int position, final Animation.AnimationListener listener) {
        // position is an adapter position; getChildAt needs the index among the visible rows.
        View row = getChildAt (position - getFirstVisiblePosition ());
        // Moves by the full width, left for a negative swipe and right for a positive one.
        TranslateAnimation animation = new TranslateAnimation (0, Math.signum (swipeX) * getWidth (), 0, 0);
        animation.setDuration (300);
        animation.setAnimationListener (new Animation.AnimationListener () {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart (animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The caller's onAnimationEnd runs first, so data it removes there is gone by the
                // refresh.
                listener.onAnimationEnd (animation);
                ((ArrayAdapter<?>) getAdapter ()).notifyDataSetChanged ();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat (animation);
            }
        });
        row.startAnimation (animation);
    }
}
