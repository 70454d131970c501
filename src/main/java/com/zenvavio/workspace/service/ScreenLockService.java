/*
 * Long-running service that locks the screen through LockHelper when the screen turns off or a
 * start intent asks for it. While the active-locker preference is on, it also keeps itself in the
 * foreground with an ongoing notification. onCreate gets the system managers, builds the
 * ScreenStateController and registers ScreenReceiver for screen and phone-state broadcasts.
 * onStartCommand then dispatches lock requests and shows the foreground notification once. During
 * a call a held lock is released, and it is reapplied when the phone returns to idle. The service
 * publishes itself through getInstance and LocalBinder, and initSound must run before
 * playUnlockSound.
 */
package com.zenvavio.workspace.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.zenvavio.workspace.activity.MainActivity;
import com.zenvavio.workspace.controller.ScreenStateController;
import com.zenvavio.workspace.controlcenter.PreferenceStore;
import com.zenvavio.workspace.helper.LockHelper;
import com.zenvavio.workspace.phonex.lock.R;

public class ScreenLockService extends Service {
    private NotificationManager notificationManager;
    private PowerManager powerManager;
    private MediaPlayer player;
    private ScreenReceiver screenReceiver;
    private TelephonyManager telephonyManager;
    /**
     * Set only when a call begins while the screen is locked. The next idle state then reapplies
     * the lock once and clears the flag.
     */
    private boolean resumeAfterCall;
    private ScreenStateController screenController;
    /**
     * Computed once in onCreate and passed to every LockHelper call in this class.
     */
    private boolean isApi23Plus;

    public ScreenLockService() {
        lockHelper = new LockHelper();
        // Ensures onStartCommand builds the foreground notification only once per service
        // instance; onDestroy resets it.
        foregroundShown = false;
    }

    /**
     * Assigned in onCreate and never cleared in this class, so it keeps pointing at the last
     * created instance.
     */
    private static ScreenLockService instance;

    public static ScreenLockService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a fresh LocalBinder, and all of them point at this same instance.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Quick-lock and preview requests always lock, and the preview flag is passed on. A
            // null intent, which the system sends when it restarts a sticky service, skips locking
            // and only reaches the foreground setup below.
            if (intent.hasExtra("extra_quick_lock") || intent.hasExtra("preview_cmd")) {
                lockHelper.lock(telephonyManager, intent.hasExtra("preview_cmd"), this, screenController, isApi23Plus);
            } else {
                // A plain screen command locks only if the screen is already off.
                if (intent.hasExtra("screen_cmd") && !powerManager.isScreenOn()) {
                    lockHelper.lock(telephonyManager, false, this, screenController, isApi23Plus);
                }
            }
        }

        try {
            // Runs at most once per instance while the preference is on. If notificationManager is
            // null, nothing is shown, but foregroundShown is still set, so no later start retries.
            if (PreferenceStore.getBoolean(this, "key_active_locker", true) && !foregroundShown) {
                if (notificationManager != null) {
                    // Android 8.0 (Oreo) and later
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0+ needs a channel before posting. It uses the package name as
                        // id and the app name as label. Low importance keeps it silent, and secret
                        // visibility hides it on the lock screen.
                        NotificationChannel channel = new NotificationChannel(
                                getPackageName(),
                                getResources().getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_LOW
                        );

                        channel.setShowBadge(false);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                        notificationManager.createNotificationChannel(channel);

                        Notification.Builder builder = new Notification.Builder(this, getPackageName());
                        Intent notifyIntent = new Intent(this, MainActivity.class);
                        // Tapping the notification opens MainActivity. Request code 0 with
                        // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        String notifyTitle = getResources().getString(R.string.app_name);

                        builder.setContentIntent(pendingIntent)
                                .setColor(0x607D8B)
                                .setSmallIcon(R.drawable.white_lock)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(false)
                                .setContentTitle(notifyTitle)
                                .setContentText("Touch to open");
                        
                        Notification notification = builder.build();

                        // The resource id R.string.space is used as the notification id here, in
                        // notify and in the cancel in onDestroy, so all three must stay the same.
                        startForeground(R.string.space, notification);
                        notificationManager.notify(R.string.space, notification);
                    } 
                    // Android 4.3 (Jelly Bean MR2) to 7.1 (Nougat)
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Intent notifyIntent = new Intent(this, MainActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        String notifyTitle = getResources().getString(R.string.app_name);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                        // Lollipop and later get the tinted white lock icon. Android 4.3 and 4.4
                        // use the launcher icon without a color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setContentIntent(pendingIntent)
                                    .setColor(0x607D8B)
                                    .setSmallIcon(R.drawable.white_lock)
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(false)
                                    .setContentTitle(notifyTitle)
                                    .setContentText("Touch to open")
                                    .setPriority(NotificationCompat.PRIORITY_MIN);
                        } else {
                            // Android 4.3 to 4.4
                            builder.setContentIntent(pendingIntent)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(false)
                                    .setContentTitle(notifyTitle)
                                    .setContentText("Touch to open")
                                    .setPriority(NotificationCompat.PRIORITY_MIN);
                        }

                        Notification notification = builder.build();
                        // Assigning flags replaces whatever flags the builder set, leaving only
                        // FLAG_FOREGROUND_SERVICE.
                        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
                        
                        startForeground(R.string.space, notification);
                        notificationManager.notify(R.string.space, notification);
                    } 
                    // Older than Android 4.3
                    else {
                        // Below Android 4.3 the notification carries only a minimum priority, with
                        // no icon, title or text.
                        Notification notification = new NotificationCompat.Builder(this)
                                .setPriority(NotificationCompat.PRIORITY_MIN)
                                .build();

                        startForeground(R.string.space, notification);
                        notificationManager.notify(R.string.space, notification);
                    }
                }
                foregroundShown = true;
            }
            // START_STICKY asks the system to recreate the service after it is killed. The same
            // value is returned when the setup above throws.
            return START_STICKY; 
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The controller is built before the receiver is registered, since screen-off and call
        // events pass it to LockHelper.
        screenController = new ScreenStateController(this);
        instance = this;

        isApi23Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        screenReceiver = new ScreenReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        filter.setPriority(1000);
        // Screen on and off broadcasts reach only receivers registered at runtime, as this one is.
        // It stays registered until onDestroy.
        registerReceiver(screenReceiver, filter);

        // Fetched last in onCreate, but still before any onStartCommand, which depends on it being
        // non-null to show the notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    private LockHelper lockHelper;
    private boolean foregroundShown;

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            try {
                // Only undone if onStartCommand actually went foreground. The inner try lets the
                // receiver and player cleanup below still run if this throws.
                if (foregroundShown && notificationManager != null) {
                    stopForeground(true);
                    notificationManager.cancel(R.string.space);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            foregroundShown = false;
            // unregisterReceiver throws for a receiver that is not registered; the outer catch
            // only prints the trace and skips releasing the player.
            unregisterReceiver(screenReceiver);

            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles broadcasts on the main thread. Screen off triggers a lock, and phone state changes
     * suspend and restore the lock around calls; screen on and user present arrive but do nothing.
     */
    final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) {

            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // Any state other than idle, whether ringing or off-hook, counts as an active
                // call.
                int callState = telephonyManager.getCallState();

                // A call that started while unlocked leaves resumeAfterCall false, so returning to
                // idle does nothing.
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (resumeAfterCall) {
                        resumeAfterCall = false;

                        lockHelper.applyLock(ScreenLockService.this, screenController, isApi23Plus);
                    }

                } else {
                    // Releasing the lock lets the call screen be used; the flag records that it
                    // must come back afterwards.
                    if (screenController.isLocked()) {
                        screenController.release();
                        resumeAfterCall = true;
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Every screen-off locks with preview false, using the context the broadcast was
                // delivered to.
                lockHelper.lock(telephonyManager, false, ctx, screenController, isApi23Plus);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {

            }
        }
    }


    /**
     * Binder returned from onBind; getService hands clients in the same process the running
     * service instance.
     */
    public final class LocalBinder extends Binder {
        private ScreenLockService service;

        public LocalBinder() {
            service = ScreenLockService.this;
        }

        public final ScreenLockService getService() {
            return service;
        }
    }

    public final ScreenStateController getScreenController() {
        return screenController;
    }

    /**
     * Creates the unlock player only once, and playUnlockSound depends on it. If the player is
     * still null there, start throws and the catch only prints the trace.
     */
    public final void initSound() {

        if (player == null) {
            player = MediaPlayer.create(this, R.raw.unlock);
        }
    }

    public final void playUnlockSound() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the state to the controller; before onCreate has built it, the call is ignored.
     */
    public final void setLockState(int state) {
        if (screenController != null) {
            screenController.setLockState(state);
        }
    }
}
