/*
 * Static helpers that read or change Wi-Fi, Bluetooth, auto-rotate, ringer mode and Do Not Disturb
 * state for the control centre toggles. Each setter catches SecurityException and only prints it,
 * so a denied change leaves the setting as it was and the caller is not told.
 */
package com.zenvavio.workspace.controlcenter;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Reads and switches the system settings behind the control centre toggles.
 */
public class ControlHelper {

    public static boolean isWifiEnabled(Context context) {
        // The manager comes from the application context, so it holds no reference to an activity
        // passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The boolean result of setWifiEnabled is ignored, so a refused change goes
            // unreported.
            wifiManager.setWifiEnabled(enabled);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * False on a device without Bluetooth.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, and the call then does nothing.
        if (adapter == null) {
            return;
        }
        try {
            if (enabled) {
                // enable and disable only start the change and return at once, so
                // isBluetoothEnabled may still report the old state right afterwards.
                adapter.enable();
            } else {
                adapter.disable();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Locked means auto-rotate is off (ACCELEROMETER_ROTATION is 0, also when unset).
     */
    public static boolean isOrientationLocked(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    }

    public static void setOrientationLocked(Context context, boolean locked) {
        try {
            // Writing 0 turns auto-rotate off, which counts as locked, and writing 1 turns it on.
            // Without WRITE_SETTINGS the write ends in the caught SecurityException.
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, locked ? 0 : 1);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen brightness, 0 to 255; 128 when the setting is missing.
     */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    public static int getRingMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The result is one of RINGER_MODE_SILENT, RINGER_MODE_VIBRATE or RINGER_MODE_NORMAL.
        return audioManager.getRingerMode();
    }

    public static void setRingMode(Context context, int mode) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A SecurityException, as when Do Not Disturb access is not granted, is caught, and
            // the ringer keeps its mode.
            audioManager.setRingerMode(mode);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent here means any ringer mode but normal, so vibrate counts too.
     */
    public static boolean isSilentMode(Context context) {
        return getRingMode(context) != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * True while Do Not Disturb holds the ringer (API 23+); never below 23.
     */
    public static boolean isRingModeLocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any filter but INTERRUPTION_FILTER_ALL counts as locked, whether it is priority only,
        // none, alarms only or unknown.
        return notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
    }
}
