/*
 * Keeps its own copy of the ringer mode. A click picks the next mode, applies it through
 * ControlHelper, then updates the copy and notifies the listener. setState only updates the copy,
 * so the caller seeds it from the real ringer mode.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Steps through the ringer modes on each click: normal, vibrate, silent, then normal again. The
 * listener is told of every mode so it can set the icon.
 */
public class ThreeStateButton extends ImageButton {

    public interface OnStateChangeListener {
        void onRingModeChanged(int mode);
    }

    /**
     * Stays normal until setState is called, so a first click sets vibrate whatever the ringer
     * was.
     */
    private int state = AudioManager.RINGER_MODE_NORMAL;
    private OnStateChangeListener onStateChangeListener;

    public ThreeStateButton(Context context) {
        super(context);
    }

    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnStateChangeListener(OnStateChangeListener listener) {
        this.onStateChangeListener = listener;
    }

    /**
     * Stores the mode and tells the listener; the ringer itself is not changed.
     */
    public final void setState(int mode) {
        this.state = mode;
        if (this.onStateChangeListener != null) {
            this.onStateChangeListener.onRingModeChanged(mode);
        }
    }

    @Override
    public boolean performClick() {
        int next;
        switch (this.state) {
            case AudioManager.RINGER_MODE_NORMAL:
                next = AudioManager.RINGER_MODE_VIBRATE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                next = AudioManager.RINGER_MODE_SILENT;
                break;
            // Silent and any unknown value both go back to normal.
            default:
                next = AudioManager.RINGER_MODE_NORMAL;
                break;
        }
        // The ringer is set first, so onRingModeChanged runs after the new mode has been applied.
        ControlHelper.setRingMode(getContext(), next);
        setState(next);
        return super.performClick();
    }
}
