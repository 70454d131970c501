/*
 * Lays out the children as a FrameLayout, then lays out the last child again so only a strip of it
 * shows at the bottom, and lifts it by translation as slideOffset goes from 0 to 1.
 * onInterceptTouchEvent claims touches on a closed strip, touches above an open panel, and touches
 * on the panel once they turn into a vertical drag. onTouchEvent turns the drag into an offset,
 * snaps the panel on release and reports a tap above an open panel. Offset and state changes go to
 * the PanelSlideListener.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The control centre. The last child is a panel that slides up from the bottom edge over the
 * other children, which are laid out as in a FrameLayout. Collapsed, only a strip of the panel
 * shows; dragging from it opens the panel, and dragging an open panel moves it back.
 */
public class ControlLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(float offset);

        void onPanelStateChanged(PanelState state);
    }

    /**
     * Height in pixels of the part of the collapsed panel that always shows.
     */
    private int stripHeight;
    private int touchSlop;
    /**
     * 0 collapsed to 1 expanded.
     */
    private float slideOffset;
    private PanelSlideListener panelSlideListener;
    private View.OnClickListener fadeOnClickListener;
    private float downX;
    private float downY;
    /**
     * Offset at ACTION_DOWN, because a drag moves the panel relative to where it started, not to
     * its current top.
     */
    private float downOffset;
    private boolean downOnPanel;
    private boolean downAbove;
    private boolean dragging;

    public ControlLayout(Context context) {
        super(context);
        init();
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 24dp rounded to the nearest pixel; at density 1.33 this is (int) (31.92 + 0.5) = 32.
        this.stripHeight = (int) (24F * getResources().getDisplayMetrics().density + 0.5F);
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public final void setPanelSlideListener(PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    /**
     * Told of a tap on the area above an open panel.
     */
    public final void setFadeOnClickListener(View.OnClickListener listener) {
        this.fadeOnClickListener = listener;
    }

    public final float getSlideOffset() {
        return this.slideOffset;
    }

    /**
     * Moves the panel at once to EXPANDED or COLLAPSED and reports the offset and the state.
     */
    public final void setPanelState(PanelState state) {
        // DRAGGING only notifies, and the offset stays where the finger put it.
        if (state != PanelState.DRAGGING) {
            setOffset(state == PanelState.EXPANDED ? 1F : 0F);
        }
        if (this.panelSlideListener != null) {
            this.panelSlideListener.onPanelStateChanged(state);
        }
    }

    private View panel() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * How far the panel travels between collapsed and expanded.
     */
    private float range() {
        // Kept at least 1 so the drag division never divides by zero, as with an unmeasured panel
        // or one no taller than the strip. A 424px panel with a 24px strip gives 400.
        return Math.max(1, panel().getMeasuredHeight() - this.stripHeight);
    }

    private void setOffset(float offset) {
        // Clamped to 0..1 so a drag past either end stops the panel there.
        this.slideOffset = Math.max(0F, Math.min(1F, offset));
        applyOffset();
        if (this.panelSlideListener != null) {
            this.panelSlideListener.onPanelSlide(this.slideOffset);
        }
    }

    private void applyOffset() {
        if (getChildCount() > 0) {
            // A negative translation moves the panel up; offset 0.5 with range 400 gives -200px.
            panel().setTranslationY(-this.slideOffset * range());
        }
    }

    /**
     * The panel is laid out with only its strip showing; the offset lifts it by translation, so
     * its top is bottom - strip - offset * (panelHeight - strip).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 0) {
            View panel = panel();
            // The top is in this layout's own coordinates, so top is subtracted; a 1920px tall
            // layout with a 24px strip puts the panel's top at 1896.
            int panelTop = bottom - top - this.stripHeight;
            panel.layout(panel.getLeft(), panelTop, panel.getRight(), panelTop + panel.getMeasuredHeight());
            applyOffset();
        }
    }

    private void onDown(MotionEvent ev) {
        this.downX = ev.getX();
        this.downY = ev.getY();
        this.downOffset = this.slideOffset;
        this.dragging = false;
        View panel = panel();
        // Compared with the translated top, because the layout top stays at the collapsed
        // position; a panel at 1896 lifted by 400 is hit from y 1496 downward.
        this.downOnPanel = this.downY >= panel.getTop() + panel.getTranslationY();
        // A closed panel leaves no such area, so touches above it go to the other children.
        this.downAbove = !this.downOnPanel && this.slideOffset > 0F;
    }

    /**
     * A touch that went down on the panel becomes a drag once it moves vertically past the slop.
     */
    private boolean startDrag(MotionEvent ev) {
        if (!this.dragging && this.downOnPanel) {
            float dy = ev.getY() - this.downY;
            // The movement must be mostly vertical, so horizontal swipes are left to other views.
            if (Math.abs(dy) > this.touchSlop && Math.abs(dy) > Math.abs(ev.getX() - this.downX)) {
                this.dragging = true;
                // Keeps the pager from taking the gesture over.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPanelState(PanelState.DRAGGING);
            }
        }
        return this.dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
            // The strip of a closed panel and the area above an open one are handled here; a touch
            // on an open panel stays with its children until it turns into a drag.
            return this.downAbove || (this.downOnPanel && this.slideOffset == 0F);
        }
        return action == MotionEvent.ACTION_MOVE && startDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // Returning false here means the layout gets none of the gesture's later events.
                return this.downOnPanel || this.downAbove;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    // Upward movement raises the offset: from offset 0 with range 400, a finger
                    // 100px above its down point gives 0.25.
                    setOffset(this.downOffset + (this.downY - ev.getY()) / range());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    this.dragging = false;
                    // Snaps to the nearer end: above 0.5 expands, and 0.5 or less collapses.
                    setPanelState(this.slideOffset > 0.5F ? PanelState.EXPANDED : PanelState.COLLAPSED);
                } else if (this.downAbove && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && this.fadeOnClickListener != null) {
                    // A cancelled gesture, or one that became a drag, does not count as a tap.
                    this.fadeOnClickListener.onClick(this);
                }
                break;
        }
        return true;
    }
}
