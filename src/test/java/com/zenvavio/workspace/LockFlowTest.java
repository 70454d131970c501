/*
 * Robolectric tests for starting, locking and unlocking. They drive the launcher activity, the
 * boot broadcast, ScreenLockService start commands, screen-off and phone-state broadcasts, and the
 * lock's ViewPager, then check the controller's isLocked and whether a LockView is shown. The base
 * class provides the shared app, serviceController and helpers. Each broadcast is followed by idle
 * so that the queued main-looper work runs before any assertion. Some tests take away the overlay
 * permission so that the lock runs as ScreenLockActivity, and feed the activity intents it starts
 * back into it by hand.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zenvavio.workspace.activity.MainActivity;
import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.controller.ScreenStateController;
import com.zenvavio.workspace.phonex.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Jobs 1 to 6 and 13: starting, locking and unlocking. */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest extends LockTestBase {

    @Test
    public void launcherStartsServiceWithForegroundNotification() {
        // Only create runs, and the activity has already finished by then, after asking for the
        // notification listener settings and starting the service.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(ScreenLockService.class.getName(), serviceIntent.getComponent().getClassName());

        // The intent captured from the launcher is the one used to start the service, so this
        // checks the service as the launcher starts it.
        ScreenLockService service = startService(serviceIntent);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's id is the R.string.space resource id and its channel id is
        // the package name. The test later looks the notification up again with the same id.
        assertEquals(R.string.space, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getPackageName(), notification.getChannelId());
        assertEquals("Touch to open", shadowOf(notification).getContentText());
        // Tapping the notification reopens MainActivity.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A plain start shows no lock.
        assertFalse(service.getScreenController().isLocked());

        // Destroying the service must both leave the foreground and cancel the notification under
        // that id.
        serviceController.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.space));
    }

    @Test
    public void bootStartsServiceThatLocks() {
        // The receiver only runs once the looper idles, and the service intent it starts asks for
        // an immediate lock through extra_quick_lock.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertTrue(serviceIntent.getBooleanExtra("extra_quick_lock", false));

        ScreenLockService service = startService(serviceIntent);
        assertTrue(service.getScreenController().isLocked());
        assertNotNull(shownLock());
    }

    @Test
    public void bootStartsNothingWithLockerOff() {
        // key_active_locker set to false stops the boot receiver from starting the service at all.
        setPref("key_active_locker", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startCommandsLockAsAsked() {
        ScreenLockService service = startService(null);
        // A null intent, as after the system restarts the service, only posts the notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.getScreenController().isLocked());
        // The binder hands back the same service instance that the test started.
        ScreenLockService.LocalBinder binder = (ScreenLockService.LocalBinder) service.onBind(null);
        assertEquals(service, binder.getService());

        // screen_cmd locks only while the screen is off.
        serviceController.withIntent(new Intent().putExtra("screen_cmd", true)).startCommand(0, 2);
        assertFalse(service.getScreenController().isLocked());
        // Marking the device as not interactive makes the screen count as off, and the same
        // command then locks.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        serviceController.withIntent(new Intent().putExtra("screen_cmd", true)).startCommand(0, 3);
        assertTrue(service.getScreenController().isLocked());
    }

    @Test
    public void previewShowsEvenWithLockerOff() {
        // A preview ignores the locker switch and shows exactly one lock.
        setPref("key_active_locker", false);
        ScreenLockService service = startService(new Intent().putExtra("preview_cmd", true));
        assertTrue(service.getScreenController().isLocked());
        assertEquals(1, shownLocks().size());
    }

    @Test
    public void screenOffLocksUnlessInCallOrLockerOff() {
        ScreenLockService service = startService(null);
        // The three screen-off broadcasts check each condition in turn: an off-hook call blocks
        // the lock, then the locker switch blocks it, and only with both cleared does it lock.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(service.getScreenController().isLocked());

        setCallState(TelephonyManager.CALL_STATE_IDLE);
        setPref("key_active_locker", false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(service.getScreenController().isLocked());

        setPref("key_active_locker", true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(service.getScreenController().isLocked());
        // A second screen-off does not stack another lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(1, shownLocks().size());
    }

    @Test
    public void callReleasesLockAndIdleBringsItBack() {
        ScreenLockService service = startLocked();
        // A ringing call both clears isLocked and removes the shown view, and returning to idle
        // restores both.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        sendPhoneState();
        assertFalse(service.getScreenController().isLocked());
        assertNull(shownLock());

        setCallState(TelephonyManager.CALL_STATE_IDLE);
        sendPhoneState();
        assertTrue(service.getScreenController().isLocked());
        assertNotNull(shownLock());
    }

    @Test
    public void lockNotReleasedByCallIsNotBroughtBack() {
        ScreenLockService service = startLocked();
        // The lock was dropped by hand before the call, so when the call ends it is not restored.
        // Only a lock that the call released comes back.
        service.getScreenController().unlock();
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        sendPhoneState();
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        sendPhoneState();
        assertFalse(service.getScreenController().isLocked());
    }

    @Test
    public void callStateSetsShownLockVisibility() {
        // The controller is built without the service here. The view stays attached and only its
        // visibility follows the call: GONE while ringing and VISIBLE once idle.
        ScreenStateController controller = new ScreenStateController(app);
        controller.showLock();
        idle();
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        sendPhoneState();
        assertEquals(View.GONE, shownLock().getVisibility());
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        sendPhoneState();
        assertEquals(View.VISIBLE, shownLock().getVisibility());
    }

    @Test
    public void slideLeftUnlocksWithVibrationAndSound() {
        // The recorder must be installed before the lock, so that it catches the player created at
        // unlock.
        MediaPlayerRecorder sound = new MediaPlayerRecorder();
        ScreenLockService service = startLocked();
        LockView lock = shownLock();
        ((ViewPager) lock.findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();

        assertFalse(service.getScreenController().isLocked());
        assertNull(shownLock());
        assertEquals(50L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(sound.player.isPlaying());
    }

    @Test
    public void slideLeftFinishesLockActivity() {
        // Without the overlay permission no LockView window is added, and ScreenLockActivity is
        // started instead.
        ShadowSettings.setCanDrawOverlays(false);
        ScreenLockService service = startLocked();
        assertNull(shownLock());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLockActivity.class.getName(), started.getComponent().getClassName());

        // setup runs the activity up to resumed. The lock stays held until the pager turns to page
        // 0, which finishes the activity and unlocks.
        ActivityController<ScreenLockActivity> activity = Robolectric.buildActivity(ScreenLockActivity.class, started).setup();
        idle();
        assertTrue(service.getScreenController().isLocked());
        ((ViewPager) activity.get().findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        assertTrue(activity.get().isFinishing());
        assertFalse(service.getScreenController().isLocked());
    }

    @Test
    public void lockActivityCameraWaitsForThePassword() {
        ShadowSettings.setCanDrawOverlays(false);
        // Type 1 with a stored password means the camera tap has to go through the password page
        // first.
        setPref("key_password_type", 1);
        setPref("key_password", "58");
        ScreenLockService service = startLocked();
        ActivityController<ScreenLockActivity> activity = Robolectric.buildActivity(ScreenLockActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        idle();
        activity.get().findViewById(R.id.camera).performClick();
        // The intent started by the camera tap is delivered back to the running activity through
        // newIntent. After it, the pager sits on page 0 and the lock holds.
        activity.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertEquals(0, ((ViewPager) activity.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(service.getScreenController().isLocked());
        type(activity.get().findViewById(R.id.psw_view), "58");
        // Only after the right password is typed is the still-image camera started and the
        // activity finished.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void callEndingRelocksShownLockActivityWithoutTurningPage() {
        ShadowSettings.setCanDrawOverlays(false);
        ScreenLockService service = startLocked();
        ActivityController<ScreenLockActivity> activity = Robolectric.buildActivity(ScreenLockActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Ending the call relocks the lock, and the intent this starts is handed to the shown
        // activity. The pager must stay on page 1 instead of jumping to the password page.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        sendPhoneState();
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        sendPhoneState();
        activity.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertTrue(service.getScreenController().isLocked());
        assertEquals(1, ((ViewPager) activity.get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void refusedLicenceOpensLockAfterFiveMinutes() {
        // The start time is taken before startLocked because starting the service moves the clock
        // forward by itself.
        long shownAt = SystemClock.uptimeMillis();
        ScreenLockService service = startLocked();
        // The host's start command moves the clock on by itself: wait from when the lock showed.
        idleUntil(shownAt + 299_000L);
        assertTrue(service.getScreenController().isLocked());
        idleUntil(shownAt + 301_000L);
        assertFalse(service.getScreenController().isLocked());
        assertNull(shownLock());
    }

    private void setCallState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private void idleUntil(long uptime) {
        // Runs the main looper forward until the clock reaches the given uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    private void sendPhoneState() {
        // The broadcast is sent and idle runs the receivers straight away, so callers can assert
        // right after this returns.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
    }

    /** Keeps the player that the service creates for the unlock sound. */
    static final class MediaPlayerRecorder {
        android.media.MediaPlayer player;

        MediaPlayerRecorder() {
            // Each player created under Robolectric replaces the kept one, so player ends up as
            // the most recent player.
            ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        }
    }
}
