package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the service as the system does and finds what it shows in the window manager.
 */
public abstract class LockTestBase {
    protected Application app;
    protected ServiceController<ScreenLockService> serviceController;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Window mode: the app may draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        // The unlock sound's media file is playable.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    protected void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Creates the service and hands it the start command, binding it as the system would. */
    protected ScreenLockService startService(Intent intent) {
        serviceController = Robolectric.buildService(ScreenLockService.class, intent).create();
        ScreenLockService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenLockService.class), service.onBind(null));
        serviceController.startCommand(0, 1);
        idle();
        return service;
    }

    protected ScreenLockService startLocked() {
        return startService(new Intent(app, ScreenLockService.class).putExtra("extra_quick_lock", true));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<LockView> shownLocks() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<LockView> locks = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof LockView) {
                locks.add((LockView) view);
            }
        }
        return locks;
    }

    protected LockView shownLock() {
        List<LockView> locks = shownLocks();
        return locks.isEmpty() ? null : locks.get(0);
    }
}
