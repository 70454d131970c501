/*
 * Gives the lock screen tests a running ScreenLockService and a way to reach what it shows. A
 * @Before step fills app and sets overlay permission and a playable media file. Subclasses then
 * write preferences, call startLocked, and act through helpers that build touch events,
 * notifications and battery intents, or draw views to read pixels. Helpers that end with idle()
 * run the work posted to the main looper before returning.
 */
package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.zenvavio.workspace.phonex.lock.R;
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
    /**
     * Set before each test and used by every helper, so no helper works before setUpHost has run.
     */
    protected Application app;
    /**
     * Holds the controller of the last started service; each startService call replaces it.
     */
    protected ServiceController<ScreenLockService> serviceController;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Window mode: the app may draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        // The unlock sound's media file is playable.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Chooses the put method by the value's runtime type: Boolean, then Integer, else String, so
     * any other type fails the String cast. commit() writes at once, so the value is in place
     * before a service is started.
     */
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
        // create() runs onCreate. The service's own binder is then registered for its component
        // name, so a bindService for it gets that binder. After that, startCommand(0, 1) delivers
        // the intent with flags 0 and start id 1.
        serviceController = Robolectric.buildService(ScreenLockService.class, intent).create();
        ScreenLockService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenLockService.class), service.onBind(null));
        serviceController.startCommand(0, 1);
        // Runs what the start posted, so the lock view is already among the window manager's views
        // when this returns.
        idle();
        return service;
    }

    protected ScreenLockService startLocked() {
        // Every test starts the service this way, with extra_quick_lock set to true.
        return startService(new Intent(app, ScreenLockService.class).putExtra("extra_quick_lock", true));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<LockView> shownLocks() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<LockView> locks = new ArrayList<>();
        // Keeps only the LockView instances among all views added through the shadow window
        // manager, in the order the shadow lists them.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof LockView) {
                locks.add((LockView) view);
            }
        }
        return locks;
    }

    protected LockView shownLock() {
        List<LockView> locks = shownLocks();
        // Returns null when no lock is shown, as after an unlock, and the first one otherwise.
        return locks.isEmpty() ? null : locks.get(0);
    }

    static Intent battery(int status, int level, int scale) {
        // Carries status, level and scale; the tests expect the shown percentage to follow from
        // level and scale.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    /** The colour BatteryView paints inside the battery outline. */
    static int batteryFill(LockView lock) {
        // x 2 lies just inside the battery's left edge.
        return batteryFill(lock, 2);
    }

    static int batteryFill(LockView lock, int x) {
        View battery = lock.findViewById(R.id.bat_view);
        Bitmap drawn = Bitmap.createBitmap(battery.getWidth(), battery.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view, outline included, into a fresh bitmap of its size and reads the
        // middle row at x, which must lie between 0 and width - 1.
        battery.draw(new Canvas(drawn));
        return drawn.getPixel(x, battery.getHeight() / 2);
    }

    static int centrePixel(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws only the background drawable, not the view's children or content, before the
        // centre pixel is read.
        view.getBackground().draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // x stays at 20. Four MOVE steps each cover a quarter of the distance, 10 ms apart, and UP
        // lands on toY at t+50.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            float y = fromY + (toY - fromY) * step / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, toY, 0));
        idle();
    }

    StatusBarNotification notification(String pkg, int id, CharSequence title, String text) {
        return notification(pkg, id, title, text, System.currentTimeMillis());
    }

    StatusBarNotification notification(String pkg, int id, CharSequence title, String text, long when) {
        // The request code is the id, so PendingIntents for different ids stay separate; the
        // action pkg + ".OPEN" is what the tests expect to see started.
        Notification notification = new Notification.Builder(app, "c")
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent(pkg + ".OPEN"), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // pkg serves as both package and op package; tag and group key are null, uid, pid and post
        // time are 0, and the time shown comes from when.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, 0L);
    }

    static ViewPager pager(LockView lock) {
        return lock.findViewById(R.id.viewpager);
    }

    void type(View pswView, String digits) {
        for (char digit : digits.toCharArray()) {
            // Presses each digit by clicking the first view under pswView whose text is that
            // digit; a digit with no such view gives null and a NullPointerException. The looper
            // idles once, after all digits.
            findText(pswView, String.valueOf(digit)).performClick();
        }
        idle();
    }

    static View findText(View view, String text) {
        // Searches depth first, testing the view itself before its children; the first exact text
        // match wins, and null means none was found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
