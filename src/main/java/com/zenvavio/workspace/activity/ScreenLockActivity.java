/*
 * Shows the lock view as a full-screen activity above the keyguard. On creation it links the view
 * to the running ScreenLockService's controller, so unlocking goes through the same controller as
 * window mode, and it marks the lock as up. The activity listens for the unlock itself and
 * finishes then. A repeat start either marks a lock that was taken down as up again, or opens the
 * password page with the camera pending.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.zenvavio.workspace.controller.ScreenStateController;
import com.zenvavio.workspace.phonex.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;
import com.zenvavio.workspace.ui.PswView;

/**
 * Shows the lock view as an activity over the keyguard, for when no overlay window may be added.
 */
public class ScreenLockActivity extends Activity implements ScreenStateController.Listener {

    private LockView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED lets the activity appear over the keyguard, and FLAG_FULLSCREEN
        // hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        lockView = (LockView) getLayoutInflater().inflate(R.layout.lock_view, null);
        setContentView(lockView);

        // The controller's unlock, with no window of its own shown, only marks the lock gone.
        ScreenLockService service = ScreenLockService.getInstance();
        // Without a running service the view gets no controller callback, and the lock state is
        // left as it was.
        if (service != null) {
            lockView.setCallback(service.getScreenController());
            service.setLockState(1);
        }
        lockView.setListener(this);
    }

    /**
     * LockHelper starts this again only when the lock is down, as after a call; while the lock is
     * up, only the camera shortcut does, and the camera then waits for the password.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ScreenLockService service = ScreenLockService.getInstance();
        // A lock that was down is only marked up again, and the view already on screen stays as it
        // is.
        if (service != null && !service.getScreenController().isLocked()) {
            service.setLockState(1);
            return;
        }
        ((PswView) lockView.findViewById(R.id.psw_view)).setOpenCamera(true);
        ((ViewPager) lockView.findViewById(R.id.viewpager)).setCurrentItem(LockView.pswPageIndex);
    }

    /**
     * Back does not pass the lock; only LockView.release takes it down.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onUnlock() {
        finish();
    }
}
