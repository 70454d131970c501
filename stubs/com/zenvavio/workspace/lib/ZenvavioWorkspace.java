/*
 * Stand-in for the maker's native licence check, which can't be had here. It always refuses
 * (returns 0), so the check stays in force: LockView then opens the lock itself after 5 minutes.
 */
package com.zenvavio.workspace.lib;

import android.content.Context;

public class ZenvavioWorkspace {
    public int reflectNativeDip0(Context context) {
        return 0;
    }
}
