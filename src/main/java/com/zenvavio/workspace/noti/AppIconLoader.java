/*
 * One shared instance caches app icons in a HashMap keyed by package name and loads each icon
 * through PackageManager on its first miss.
 */
package com.zenvavio.workspace.noti;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Loads app icons by package name and keeps each one after its first load.
 */
public class AppIconLoader {

    private static final AppIconLoader instance = new AppIconLoader();

    /**
     * Entries are never removed, and a plain HashMap expects calls from a single thread.
     */
    private final HashMap<String, Drawable> icons = new HashMap<>();

    public static AppIconLoader getInstance() {
        return instance;
    }

    /**
     * Null when no app with that package is installed.
     */
    public Drawable loadIcon(Context context, String packageName) {
        Drawable icon = icons.get(packageName);
        if (icon != null) {
            return icon;
        }

        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
            icons.put(packageName, icon);
            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is not cached, so a missing package is looked up again on every
            // call.
            e.printStackTrace();
            return null;
        }
    }
}
