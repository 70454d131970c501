/*
 * Holds a checked flag that feeds the drawable state, so a state_checked selector redraws when the
 * flag changes. A click goes through toggle and then the OnToggleListener; setChecked called
 * directly only redraws.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton with a checked state that a selector drawable can show through
 * android:state_checked. A click flips it and tells the OnToggleListener; setChecked does not.
 */
public class ToggleImageButton extends ImageButton implements Checkable {

    /**
     * Merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public interface OnToggleListener {
        void onToggleChanged(ToggleImageButton button, boolean checked);
    }

    private boolean checked;
    private OnToggleListener onToggleListener;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnToggleListener(OnToggleListener listener) {
        this.onToggleListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Only a real change redraws, so setting the same value again does nothing.
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    /**
     * Flips and notifies before the click listener, if any, runs.
     */
    @Override
    public boolean performClick() {
        toggle();
        if (this.onToggleListener != null) {
            this.onToggleListener.onToggleChanged(this, this.checked);
        }
        // super.performClick then runs any OnClickListener, plays the click sound and returns
        // whether a listener ran.
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates needs room in the array for
        // state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (this.checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
