/*
 * Tracks in one flag whether the lock is up and, in window mode, owns the LockView added to the
 * WindowManager. showLock creates and adds the view and sets the flag; unlock removes any such
 * view and clears the flag. In activity mode no view is held here, so the activity sets the flag
 * through setLockState, and setCallVisibility then has no view to act on.
 */
package com.zenvavio.workspace.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.zenvavio.workspace.phonex.lock.R;
import com.zenvavio.workspace.ui.LockView;

/**
 * Holds whether the lock is up and, in window mode, the lock view shown over everything else.
 */
public class ScreenStateController {
    private Context context;
    private WindowManager windowManager;
    /**
     * Non-null only while a window added by showLock is shown.
     */
    private LockView lockView;
    private boolean locked;

    public ScreenStateController(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds the lock view as a full-screen window that also covers the status bar.
     */
    public void showLock() {
        // A new view is built on every call; LockHelper.applyLock calls this only while isLocked
        // is false, so that path adds at most one window.
        lockView = (LockView) View.inflate(context, R.layout.lock_view, null);
        lockView.setCallback(this);

        int type;
        // From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY; earlier versions use a
        // system window type that sits above the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        // If addView throws, the next line never runs and locked stays false.
        windowManager.addView(lockView, params);
        locked = true;
    }

    /**
     * Removes the lock window, if one is shown. In lock activity mode there is none, and only the
     * state changes.
     */
    public void unlock() {
        if (lockView != null) {
            windowManager.removeView(lockView);
            lockView = null;
        }
        locked = false;
    }

    /**
     * Takes the lock down while a call is active; the service shows it again afterwards.
     */
    public void release() {
        unlock();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * 1 is locked, 0 is not.
     */
    public void setLockState(int state) {
        // Any value other than 1 counts as unlocked.
        locked = state == 1;
    }

    /**
     * View.GONE during a call, View.VISIBLE after it.
     */
    public void setCallVisibility(int visibility) {
        if (lockView != null) {
            lockView.setVisibility(visibility);
        }
    }

    /**
     * Brightness from 0 to 255; writing it needs the WRITE_SETTINGS permission.
     */
    public void setBrightness(int brightness) {
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        void onUnlock();
    }
}
