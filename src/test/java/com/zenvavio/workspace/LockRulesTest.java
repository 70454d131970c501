/*
 * Robolectric tests for the rules behind the lock screen's features: battery colour, notification
 * titles and times, updates to notification rows, actions that wait for the password, the ringer
 * button, the control panel drag, the wallpaper fallback and the slide text. Native graphics mode
 * is on, so real pixels and measured sizes can be read from views. Most tests show a lock with
 * startLocked, find a view in it by id, act on it, and run idle before checking the result.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.noti.NotificationItem;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules that the lock screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockRulesTest extends LockTestBase {
    @Test
    public void batteryFillIsRedAtTenOrLessAndWhiteAbove() {
        startLocked();
        LockView lock = shownLock();
        // The broadcast is sticky, so a receiver that registers late still sees it. A level of 10
        // out of 100 gives the red fill, and OR-ing in full alpha compares only the colour
        // channels.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 100));
        idle();
        assertEquals(Color.rgb(0xFF, 0x2D, 0x18), batteryFill(lock) | 0xFF000000);
        // When discharging, the charge icon is hidden.
        assertEquals(android.view.View.GONE, lock.findViewById(R.id.charge_icon).getVisibility());
        // At 11, one step above the limit, the fill is opaque white.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 11, 100));
        idle();
        assertEquals(Color.WHITE, batteryFill(lock));
    }

    @Test
    public void notificationTimeFollowsClockFormatAndTitleFallsBackToAppLabel() {
        // The installed package gives the app the label Chat, which is used when a notification
        // has no title.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        List<NotificationItem> items = new ArrayList<>();
        service.setListener(items::add);
        Calendar when = Calendar.getInstance();
        // The fixed time 14:05 shows as 2:05 in 12-hour mode and 14:05 in 24-hour mode. The
        // setting is changed between the two posts, so it is read for each notification.
        when.set(2026, Calendar.MARCH, 3, 14, 5);

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        service.onNotificationPosted(notification("com.example.chat", 1, null, "hi", when.getTimeInMillis()));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        service.onNotificationPosted(notification("com.example.chat", 1, null, "hi", when.getTimeInMillis()));

        // A styled title comes out as its plain text, while the first post, whose title is null,
        // falls back to the app label.
        service.onNotificationPosted(notification("com.example.chat", 1, new SpannableString("Bold"), "hi"));

        assertEquals("Chat", items.get(0).title);
        assertEquals("Bold", items.get(2).title);
        assertEquals("2:05", items.get(0).time);
        assertEquals("14:05", items.get(1).time);
    }

    @Test
    public void changedTextUpdatesItsRowButNotAnotherOfTheSameApp() {
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
        startLocked();
        ListView list = shownLock().findViewById(R.id.notify_listview);
        // A second post with the same package and id 1 updates the existing row, so there is still
        // one row, now reading two.
        notifications.onNotificationPosted(notification("com.example.mail", 1, "Anna", "one"));
        idle();
        notifications.onNotificationPosted(notification("com.example.mail", 1, "Anna", "two"));
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("two", ((TextView) list.getChildAt(0).findViewById(R.id.msg)).getText().toString());

        // A post with id 2 from the same app neither adds a row nor changes the text of the id 1
        // row.
        notifications.onNotificationPosted(notification("com.example.mail", 2, "Anna", "three"));
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("two", ((TextView) list.getChildAt(0).findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void pendingNotificationIsDroppedOnLeavingThePasswordPage() {
        // Setting a password makes tapping a row open the password page (page 0) instead of acting
        // at once.
        setPref("key_password_type", 1);
        setPref("key_password", "12");
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
        ScreenLockService service = startLocked();
        LockView lock = shownLock();
        notifications.onNotificationPosted(notification("com.example.mail", 1, "Anna", "one"));
        idle();
        ListView list = lock.findViewById(R.id.notify_listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, pager(lock).getCurrentItem());
        // Leaving the password page and coming back drops the pending action, so the right
        // password only unlocks and starts no activity.
        pager(lock).setCurrentItem(1);
        pager(lock).setCurrentItem(0);
        idle();

        type(lock.findViewById(R.id.psw_view), "12");
        assertFalse(service.getScreenController().isLocked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cameraWaitsForThePassword() {
        setPref("key_password_type", 1);
        setPref("key_password", "12");
        ScreenLockService service = startLocked();
        LockView lock = shownLock();
        // Tapping the camera while a password is set keeps the lock and starts nothing. The camera
        // intent only appears after 12 is typed.
        lock.findViewById(R.id.camera).performClick();
        idle();
        assertTrue(service.getScreenController().isLocked());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(lock.findViewById(R.id.psw_view), "12");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ringModeStaysWhileDoNotDisturbHoldsIt() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Under the priority interruption filter, tapping the ring button leaves the ringer mode
        // at normal.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        startLocked();
        shownLock().findViewById(R.id.mode_ring).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void panelOpensOnlyWhenReleasedPastHalfWay() {
        startLocked();
        ControlLayout panel = shownLock().findViewById(R.id.sliding_layout);
        // The drag starts 2 px above the panel's bottom, and travel is the height of the second
        // child. Released at 40 % of travel the panel falls back to 0, and at 60 % it opens fully
        // to 1.
        int bottom = panel.getHeight() - 2;
        float travel = panel.getChildAt(1).getHeight();
        drag(panel, bottom, bottom - travel * 0.4F);
        assertEquals(0F, panel.getSlideOffset(), 0F);
        drag(panel, bottom, bottom - travel * 0.6F);
        assertEquals(1F, panel.getSlideOffset(), 0F);
    }

    @Test
    public void unreadableWallpaperFallsBackToBundledOne() {
        // This path decodes to null, so the lock shows its bundled wallpaper and the centre pixel
        // is checked against that image's colour.
        setPref("key_set_gallery", "/no/such/picture.png");
        startLocked();
        assertEquals(0xFF263238, centrePixel(shownLock().findViewById(R.id.backgroud)));
    }

    @Test
    public void slideTextIsCutToTheWidthAndEmptyStaysEmpty() {
        // The long text is shown after a "> " prefix and cut with an ellipsis at the end to fit
        // the view.
        setPref("key_sliding_text", "slide all the way along this very long line of text to open the phone");
        ScreenLockService service = startLocked();
        String shown = ((TextView) shownLock().findViewById(R.id.unlock_view)).getText().toString();
        assertTrue(shown.startsWith("> slide"));
        assertTrue(shown.endsWith("\u2026"));

        // The lock is removed and shown again so that it reads the setting anew. An empty text
        // stays empty, with no prefix added.
        service.getScreenController().unlock();
        setPref("key_sliding_text", "");
        service.getScreenController().showLock();
        idle();
        assertEquals("", ((TextView) shownLock().findViewById(R.id.unlock_view)).getText().toString());
    }
}
