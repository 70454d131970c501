package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.zenvavio.workspace.controller.ScreenStateController;
import com.zenvavio.workspace.phonex.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;

/**
 * Shows the lock view as an activity over the keyguard, for when no overlay window may be added.
 */
public class ScreenLockActivity extends Activity implements ScreenStateController.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LockView lockView = (LockView) getLayoutInflater().inflate(R.layout.lock_view, null);
        setContentView(lockView);

        // The controller's unlock, with no window of its own shown, only marks the lock gone.
        ScreenLockService service = ScreenLockService.getInstance();
        if (service != null) {
            lockView.setCallback(service.getScreenController());
            service.setLockState(1);
        }
        lockView.setListener(this);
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
