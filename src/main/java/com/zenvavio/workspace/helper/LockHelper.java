/*
 * Decides whether to lock and how. lock checks the call state and the enabled preference;
 * applyLock then returns if the lock is already up, and otherwise starts ScreenLockActivity or has
 * the controller add its overlay window.
 */
package com.zenvavio.workspace.helper;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.controlcenter.PreferenceStore;
import com.zenvavio.workspace.controller.ScreenStateController;
import com.zenvavio.workspace.utils.AppUtils;

/**
 * Decides whether to lock and shows the lock, in a window or in ScreenLockActivity.
 */
public class LockHelper {

    /**
     * No lock while a call rings or is active. A preview shows even with the locker turned off.
     */
    public void lock(TelephonyManager telephonyManager, boolean preview, Context context,
                     ScreenStateController controller, boolean api23Plus) {
        // Ringing and off-hook both differ from CALL_STATE_IDLE, so either one skips the lock.
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }

        // key_active_locker defaults to true, so the locker stays on until it is turned off.
        if (preview || PreferenceStore.getBoolean(context, "key_active_locker", true)) {
            applyLock(context, controller, api23Plus);
        }
    }

    /**
     * Shows the lock unless it is already up. Only API 23+ can lack the overlay permission, so only
     * there may the activity be used instead of the window.
     */
    public void applyLock(Context context, ScreenStateController controller, boolean api23Plus) {
        if (controller.isLocked()) {
            return;
        }

        if (api23Plus && AppUtils.shouldUseLockActivity(context)) {
            Intent intent = new Intent(context, ScreenLockActivity.class);
            // Needed because the context may be a service, which has no task of its own to start
            // the activity into.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            controller.showLock();
        }
    }
}
