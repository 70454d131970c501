/*
 * Owns at most one repeating ValueAnimator that drives UnlockView.setBandOffset from 0 to 1 every
 * 2.5 seconds. start always replaces the running animator, stop ends it and resets the band, and
 * cancel also sets a flag that turns every later start into a no-op.
 */
package com.zenvavio.workspace.helper;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.zenvavio.workspace.ui.UnlockView;

/**
 * Sweeps the highlight band of an UnlockView across it, over and over, while the screen is on.
 */
public class UnlockHelper {

    private ValueAnimator animator;
    private boolean cancelled;

    /**
     * Restarts the sweep from the left; does nothing once cancelled.
     */
    public final void start(final UnlockView view) {
        if (this.cancelled) {
            return;
        }
        // Ending the old animator first keeps two animators from driving the same view.
        end();
        this.animator = ValueAnimator.ofFloat(0F, 1F);
        this.animator.setDuration(2500L);
        this.animator.setInterpolator(new LinearInterpolator());
        // Each repeat restarts at 0, so the band jumps back to the left after every 2500ms pass.
        this.animator.setRepeatCount(ValueAnimator.INFINITE);
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBandOffset((Float) animation.getAnimatedValue());
            }
        });
        this.animator.start();
    }

    /**
     * Stops the sweep and parks the band off the text; start may run it again.
     */
    public final void stop(UnlockView view) {
        end();
        view.setBandOffset(0F);
    }

    /**
     * Stops the sweep for good.
     */
    public final void cancel() {
        this.cancelled = true;
        end();
    }

    private void end() {
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
    }
}
