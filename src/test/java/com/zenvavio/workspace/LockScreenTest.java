/*
 * Drives the shown lock screen end to end under Robolectric: each test stores preferences, starts
 * the lock service through LockTestBase, takes the LockView it added to the window manager and
 * then clicks, types, swipes or broadcasts into it. Results are read from the screen controller's
 * locked state, the next activity the application started, the broadcasts it sent, system settings
 * and pixels drawn from views. Preferences and shadow state such as connectivity and the operator
 * name are set before startLocked. Battery and signal changes arrive after it as broadcasts or
 * shadow updates. Each step runs the main looper, through idle() or idleFor, before its asserts.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.provider.AlarmClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.phonex.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 7 to 12: what the shown lock screen does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest extends LockTestBase {

    @Test
    public void passwordPageUnlocksOnlyWithTheRightCode() {
        // Stores password type 1 and the code 1234 before the service starts.
        setPref("key_password_type", 1);
        setPref("key_password", "1234");
        ScreenLockService service = startLocked();
        LockView lock = shownLock();
        // Shows page 0, where the digits are typed; the lock must still hold before any code is
        // entered.
        pager(lock).setCurrentItem(0);
        idle();
        assertTrue(service.getScreenController().isLocked());

        View pswView = lock.findViewById(R.id.psw_view);
        // A wrong four-digit code leaves the lock on and puts a view whose text is exactly "Wrong"
        // somewhere under psw_view.
        type(pswView, "1111");
        assertTrue(service.getScreenController().isLocked());
        assertNotNull(findText(pswView, "Wrong"));
        // The right code ends the lock, and shownLock() then returns null because no LockView is
        // left among the window manager's views.
        type(pswView, "1234");
        assertFalse(service.getScreenController().isLocked());
        assertNull(shownLock());
    }

    @Test
    public void timerWaitsForThePassword() {
        setPref("key_password_type", 1);
        setPref("key_password", "12");
        ScreenLockService service = startLocked();
        LockView lock = shownLock();
        // With a password set, tapping the timer leaves the pager on page 0 and starts no activity
        // yet.
        lock.findViewById(R.id.imv_timmer).performClick();
        idle();
        assertEquals(0, pager(lock).getCurrentItem());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only after the code "12" is typed does the set-alarm activity start, and the lock ends
        // with it.
        type(lock.findViewById(R.id.psw_view), "12");
        assertEquals(AlarmClock.ACTION_SET_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.getScreenController().isLocked());
    }

    @Test
    public void postedNotificationIsListedAndTapOpensIt() {
        // The listener is built and created apart from the lock service, yet what it is handed
        // must reach the shown list.
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
        ScreenLockService service = startLocked();
        LockView lock = shownLock();
        notifications.onNotificationPosted(notification("com.example.mail", 1, "Anna", "Lunch?"));
        // Of three postings only the first is listed: the app's own package and the "android"
        // package are left out, so the adapter count is 1.
        notifications.onNotificationPosted(notification(app.getPackageName(), 2, "Own", "skipped"));
        notifications.onNotificationPosted(notification("android", 3, "System", "skipped"));
        idle();

        ListView list = lock.findViewById(R.id.notify_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Lunch?", ((TextView) row.findViewById(R.id.msg)).getText().toString());

        // Clicking the row fires the content intent, whose action LockTestBase builds as the
        // package plus ".OPEN", and also unlocks.
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals("com.example.mail.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.getScreenController().isLocked());
    }

    @Test
    public void swipedNotificationOpensIt() {
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
        ScreenLockService service = startLocked();
        ListView list = shownLock().findViewById(R.id.notify_listview);
        notifications.onNotificationPosted(notification("com.example.mail", 1, "Anna", "Lunch?"));
        idle();

        View row = list.getChildAt(0);
        // y is the vertical middle of the first row, so every event of the swipe stays on that
        // row.
        float y = row.getTop() + row.getHeight() / 2F;
        // Drags from x 10 through 60 to width - 10, almost the whole row, then lifts; with a 360
        // px row the events fall at t, t+10, t+20 and t+30, all but the first at or toward x 350.
        swipe(list, y, MotionEvent.ACTION_UP, 10, 60, row.getWidth() - 10);
        // Moves the main looper clock on by a second, so delayed work posted by the swipe runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("com.example.mail.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.getScreenController().isLocked());
    }

    @Test
    public void quickFlingDismissesItsOwnRowAndCancelledSwipeSnapsBack() {
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
        startLocked();
        ListView list = shownLock().findViewById(R.id.notify_listview);
        notifications.onNotificationPosted(notification("com.example.mail", 1, "Anna", "Lunch?"));
        notifications.onNotificationPosted(notification("com.example.chat", 2, "Ben", "Hi"));
        idle();
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2F;
        // A drag to x 60 that ends with ACTION_CANCEL must leave the row where it was: translation
        // 0 and alpha 1 once the clock has moved on.
        swipe(list, y, MotionEvent.ACTION_CANCEL, 10, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0F, row.getTranslationX(), 0F);
        assertEquals(1F, row.getAlpha(), 0F);

        // A fling shorter than half the row, then a touch on the other row while it flies out.
        swipe(list, y, MotionEvent.ACTION_UP, 10, 60, 110);
        long t = SystemClock.uptimeMillis();
        // The second touch lands 5 px below the top of row 1 while row 0 may still be moving.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, list.getChildAt(1).getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 0 still shows Anna, and it is Anna's intent that started, so the fling acted on its
        // own row and not on the row touched later; its alpha is back at 1 afterwards.
        assertEquals("Anna", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("com.example.mail.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1F, row.getAlpha(), 0F);
    }

    /** Drags sideways along y through xs, 10 ms apart, and ends the gesture with endAction. */
    static void swipe(View list, float y, int endAction, float... xs) {
        // One start time t serves the whole gesture: DOWN at t, the i-th MOVE at t + 10*i, and the
        // end event at t + 10*xs.length on the last x. For xs {10, 60, 110} this gives DOWN at 10,
        // MOVEs at t+10 and t+20, and the end at t+30 on 110. xs must hold at least one value, or
        // xs[0] throws.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xs.length, endAction, xs[xs.length - 1], y, 0));
    }

    /**
     * The qualifiers fix the screen at 360 by 760 dp, so the panel height the drag depends on is
     * the same in every run.
     */
    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void controlCentreSlidesUpAndClosesOnTapAboveAndOnPaging() {
        startLocked();
        LockView lock = shownLock();
        ControlLayout panel = lock.findViewById(R.id.sliding_layout);
        int bottom = panel.getHeight() - 2;
        // Starts 2 px above the panel's bottom and drags up by its full height to y -2; with a
        // height of 1000 the moves pass 748, 498, 248 and -2.
        drag(panel, bottom, bottom - panel.getHeight());
        // An offset of 1 is fully open, and camera_layout is hidden while it is.
        assertEquals(1F, panel.getSlideOffset(), 0F);
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.camera_layout).getVisibility());

        long t = SystemClock.uptimeMillis();
        // A tap at y 2, the very top of the panel, must close it and bring the camera layout back.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 2, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 2, 0));
        assertEquals(0F, panel.getSlideOffset(), 0F);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.camera_layout).getVisibility());

        // The panel is opened directly this time; a 20 px fake drag of the pager must close it as
        // well.
        panel.setPanelState(ControlLayout.PanelState.EXPANDED);
        pager(lock).beginFakeDrag();
        pager(lock).fakeDragBy(20F);
        assertEquals(0F, panel.getSlideOffset(), 0F);
    }

    @Test
    public void controlCentreChangesPhoneSettings() {
        startLocked();
        LockView lock = shownLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Wi-Fi is checked against its state before the click, so the test holds whichever way the
        // shadow starts.
        boolean wifiWas = wifi.isWifiEnabled();
        lock.findViewById(R.id.toggle_wifi).performClick();
        lock.findViewById(R.id.toogle_bluetooth).performClick();
        lock.findViewById(R.id.toogle_orientation).performClick();
        // mode_ring is expected to leave the ringer on vibrate.
        lock.findViewById(R.id.mode_ring).performClick();
        lock.findViewById(R.id.imv_flash).performClick();
        ((SeekBar) lock.findViewById(R.id.seekbar_volumn)).setProgress(3);
        ((SeekBar) lock.findViewById(R.id.skb_layout_slideup_brightness)).setProgress(40);
        // Half a second of looper time runs any delayed work posted by these clicks and seek bar
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(!wifiWas, wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // -1 is the default returned for a setting never written, so neither settings check can
        // pass unless the panel wrote the value.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        // The flash button's effect is read back through the parameters of a Camera the test opens
        // itself.
        Camera torch = Camera.open();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
    }

    @Test
    public void shortcutsOpenTheirAppsAndUnlock() {
        ScreenLockService service = startLocked();
        // The camera shortcut starts the still-image camera action and unlocks in the same click,
        // with no idle in between.
        shownLock().findViewById(R.id.imv_camera).performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.getScreenController().isLocked());
    }

    @Test
    public void musicButtonsSendCommandsAndTrackTitleShows() {
        startLocked();
        LockView lock = shownLock();
        lock.findViewById(R.id.music_prev).performClick();
        lock.findViewById(R.id.music_play).performClick();
        lock.findViewById(R.id.btn_layout_slideup__next).performClick();
        // Keeps only the music service command broadcasts, in the order sent, and takes each one's
        // "command" extra; prev, play and the slide-up next button must give previous, play, next.
        List<String> commands = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(sent.getAction())) {
                commands.add(sent.getStringExtra("command"));
            }
        }
        assertEquals(Arrays.asList("previous", "play", "next"), commands);

        // A metachanged broadcast with a "track" extra must reach music_name once the looper runs.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Blue Song"));
        idle();
        assertEquals("Blue Song", ((TextView) lock.findViewById(R.id.music_name)).getText().toString());
    }

    @Test
    public void statusStripShowsBatterySignalAndWifi() {
        // Wi-Fi connected and the operator name are set on the shadows before the service starts;
        // battery and signal change only after it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Acme");
        startLocked();
        LockView lock = shownLock();
        // Sent sticky, so a receiver registered later still gets it; level 90 of scale 200 must
        // show as 90 * 100 / 200 = 45%.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 90, 200));
        // An LTE RSRP of -110 must give the signal2 icon, and -80 later gives signal5.
        shadowOf(telephony).setSignalStrength(lte(-110));
        idle();
        assertEquals(R.drawable.signal2, signalIcon(lock));

        assertEquals("45%", ((TextView) lock.findViewById(R.id.bat_val)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.charge_icon).getVisibility());
        // batteryFill reads x 2, just inside the left edge, and expects green while charging at
        // this level.
        assertEquals(Color.GREEN, batteryFill(lock));
        assertEquals("Acme", ((TextView) lock.findViewById(R.id.oper_name)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.phone_signal).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.wifi).getVisibility());

        shadowOf(telephony).setSignalStrength(lte(-80));
        // 100 of 100 fills the battery; the check then moves to 3 px in from the right edge.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 100, 100));
        idle();
        assertEquals(R.drawable.signal5, signalIcon(lock));
        // The fill meets the outline, which ends two pixels in from the battery's right edge.
        assertEquals(Color.GREEN, batteryFill(lock, lock.findViewById(R.id.bat_view).getWidth() - 3));
    }

    /**
     * Builds a SignalStrength holding one LTE cell reading with only RSRP set.
     */
    private static SignalStrength lte(int rsrp) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build();
    }

    /**
     * Compares the resource the signal icon was created from, so the check does not depend on how
     * the icon draws.
     */
    private static int signalIcon(LockView lock) {
        return shadowOf(((ImageView) lock.findViewById(R.id.phone_signal)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusStripHidesWithSetting() {
        // key_statu_bar set to true must hide the whole notifi_view strip.
        setPref("key_statu_bar", true);
        startLocked();
        assertEquals(View.GONE, shownLock().findViewById(R.id.notifi_view).getVisibility());
    }

    @Test
    public void storedWallpaperFillsBackgroundWithBlurredOverlay() throws Exception {
        // A 40 by 80 solid red PNG is written to the cache dir, and its path is stored as the
        // gallery wallpaper preference.
        File stored = new File(app.getCacheDir(), "wall.png");
        Bitmap red = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(stored)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        setPref("key_set_gallery", stored.getPath());
        // Makes AsyncTask work run on the calling thread at once, so any loading done through it
        // finishes within startLocked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startLocked();
        LockView lock = shownLock();
        // Only the centre pixel of each background is checked: blurring a uniform red image keeps
        // it red, so both the plain background and the blurred overlay read exactly Color.RED.
        assertEquals(Color.RED, centrePixel(lock.findViewById(R.id.backgroud)));
        assertEquals(Color.RED, centrePixel(lock.findViewById(R.id.iv_image)));
    }

    @Test
    public void slideTextCameraAndColourFollowSettings() {
        // The sliding text must show with "> " in front, the text colour is checked on bat_val,
        // and key_camera false hides the camera view.
        setPref("key_sliding_text", "open up");
        setPref("key_text_color", Color.YELLOW);
        setPref("key_camera", false);
        startLocked();
        LockView lock = shownLock();
        assertEquals("> open up", ((TextView) lock.findViewById(R.id.unlock_view)).getText().toString());
        assertEquals(Color.YELLOW, ((TextView) lock.findViewById(R.id.bat_val)).getCurrentTextColor());
        assertEquals(View.GONE, lock.findViewById(R.id.camera).getVisibility());
    }
}
