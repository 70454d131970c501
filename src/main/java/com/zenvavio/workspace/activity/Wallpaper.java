/*
 * The wallpaper list holds a single bundled raw resource.
 */
package com.zenvavio.workspace.activity;

import com.zenvavio.workspace.phonex.lock.R;

/**
 * The wallpapers bundled with the app; LockView falls back to the first.
 */
public class Wallpaper {

    public static int[] resIds = {R.raw.wallpaper};
}
