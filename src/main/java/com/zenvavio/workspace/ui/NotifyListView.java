/*
 * ListView whose rows can be swiped sideways to dismiss once enableSwipe(true) has been called.
 * ACTION_DOWN picks the row under the finger and starts a VelocityTracker. ACTION_MOVE drags and
 * fades that row once the motion is clearly horizontal. ACTION_UP or ACTION_CANCEL then either
 * animates the row off screen and reports its position to the SwipeListener, or snaps it back.
 * While swiping is enabled, onInterceptTouchEvent keeps parent views from taking the gesture; with
 * swiping disabled, every event goes straight to ListView.
 */
package com.zenvavio.workspace.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

public class NotifyListView extends ListView {

    /**
     * Eight times the system minimum fling velocity through the shift by 3, so only fast flings
     * dismiss: a scaled minimum of 50 px/s gives 400 px/s.
     */
    private int minFlingVelocity;
    private int touchSlop;
    /**
     * May stay null; swipes then still animate, but no position is reported.
     */
    SwipeListener swipeListener;

    public final void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * The callback interface used by {@link NotifyListView} to inform its client about a successful
     * swipe of a list item.
     */
    public interface SwipeListener {
        /**
         * Called to notify the client about a successful swipe of a list item position.
         *
         * @param position position to perform the action on
         */
        void onSwiped(int position);
   }

    /**
     * Length in milliseconds of both the exit and the snap-back animations.
     */
    private long animDuration;
    private boolean swipeEnabled;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    /**
     * swipedView and position belong to the current gesture; an exit animation keeps its own copies.
     */
    View swipedView;
    private boolean swiping;
    /**
     * Adapter position under the finger at ACTION_DOWN, or INVALID_POSITION when no row is there.
     */
    int position;
    private int swipeWidth;

    public NotifyListView(Context context) {
        this(context, null);
    }

    public NotifyListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotifyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animDuration = 150;
        swipeEnabled = false;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() << 3;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public final void enableSwipe(boolean swipe) {
        this.swipeEnabled = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Down and move ask ancestors not to intercept, so a scrolling parent
                        // can't take over a horizontal drag. Up and cancel hand interception back
                        // to them.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!swipeEnabled) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                // Over no row no tracker starts, so move and up fall through to plain list
                // handling.
                position = pointToPosition((int) this.downX, (int) this.downY);
                if (position != INVALID_POSITION) {
                    // ListView keeps only visible rows as children, so the child index is the
                    // adapter position minus the first visible position.
                    this.swipedView = getChildAt(position - getFirstVisiblePosition());
                    if(this.swipedView != null) {
                        // The width is taken at touch-down and drives the fade, the dismissal
                        // threshold and the exit distance.
                        this.swipeWidth = this.swipedView.getWidth();
                    }
                    this.velocityTracker = VelocityTracker.obtain();
                    this.velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(this.velocityTracker != null && this.swipedView != null && this.swiping) {
                    float deltaX = event.getX() - this.downX;
                    // Velocities are in pixels per second.
                    this.velocityTracker.computeCurrentVelocity(1000);
                    float absXv = Math.abs(this.velocityTracker.getXVelocity());
                    float absYv = Math.abs(this.velocityTracker.getYVelocity());
                    boolean swiped = false;
                    boolean swipedRight = false;
                    // Dismiss when dragged past half the row width (over 200 px on a 400 px row)
                    // or flung fast enough and more sideways than vertically; the direction
                    // follows the drag or velocity sign. A cancelled gesture always snaps back.
                    if(event.getAction() == MotionEvent.ACTION_UP && Math.abs(deltaX) > this.swipeWidth / 2) {
                        swiped = true;
                        swipedRight = deltaX > 0f;
                    } else if(event.getAction() == MotionEvent.ACTION_UP && minFlingVelocity <= absXv && absXv <= maxFlingVelocity && absYv < absXv) {
                        swiped = true;
                        swipedRight = this.velocityTracker.getXVelocity() > 0f;
                    }

                    if(swiped) {
                        final View swipedView = this.swipedView;
                        final int position = this.position;

                        this.swipedView.animate().translationX(swipedRight ? this.swipeWidth : -this.swipeWidth)
                                .alpha(0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                // The height is read before onSwiped so the row can be restored to
                                // its size after the callback.
                                final int height = swipedView.getHeight();
                                if (swipeListener != null) {
                                    swipeListener.onSwiped(position);
                                }

                                // The view is reset to full alpha and no offset, since ListView
                                // may reuse it to show another item.
                                swipedView.setAlpha(1f);
                                swipedView.setTranslationX(0);
                                ViewGroup.LayoutParams params = swipedView.getLayoutParams();
                                params.height = height;
                                swipedView.setLayoutParams(params);
                            }
                        });
                    } else {
                        // Clearing the listener keeps an earlier dismiss callback on this row's
                        // animator from firing when the snap-back ends.
                        this.swipedView.animate().translationX(0).alpha(1).setDuration(animDuration).setListener(null);
                    }
                }

                // The tracker is recycled at the end of every gesture, whether or not a swipe
                // happened, so a new one is needed on the next down.
                if(this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                this.swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(this.velocityTracker != null && this.swipedView != null) {
                    this.velocityTracker.addMovement(event);
                    float deltaX = event.getX() - this.downX;
                    float deltaY = event.getY() - this.downY;
                    // A swipe starts once the finger has moved more than touchSlop sideways while
                    // staying within touchSlop vertically. After that, swiping stays true until up
                    // or cancel, even if the finger drifts vertically.
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
                        this.swiping = true;
                        // cancel the list's own touch handling once a horizontal swipe starts
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // The copy keeps the pointer index bits and changes only the action to
                        // cancel.
                        cancelEvent.setAction(event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    if(this.swiping) {
                        this.swipedView.setTranslationX(deltaX);
                        // Alpha falls linearly to 0 at half the row width. On a 400 px row, a 100
                        // px drag gives 1 − 2·100/400 = 0.5.
                        this.swipedView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / this.swipeWidth)));
                        // Consuming the event keeps ListView from scrolling while a row is
                        // dragged.
                        return true;
                    } else {
                        return super.onTouchEvent(event);
                    }
                } else {
                    return super.onTouchEvent(event);
                }
        }

        return super.onTouchEvent(event);
    }

}
