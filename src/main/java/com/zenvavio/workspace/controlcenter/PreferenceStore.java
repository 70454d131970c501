/*
 * Thin static wrappers that look up the default SharedPreferences again on every call, plus a
 * sender for music command broadcasts.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default shared preferences.
 */
public class PreferenceStore {

    public static boolean getBoolean(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    public static String getString(Context context, String key, String def) {
        // A value of another type stored under the same key makes this throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk in the background, but getInt in this process sees the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Sends a music player command ("play", "pause", "previous", "next") as the
     * musicservicecommand broadcast; nothing is stored.
     */
    public static void sendMusicCommand(Context context, String command) {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", command);
        // Any receiver of that action gets it; with none registered the broadcast is simply not
        // handled.
        context.sendBroadcast(intent);
    }
}
