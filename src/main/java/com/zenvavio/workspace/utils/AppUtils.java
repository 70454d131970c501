/*
 * Static helpers the lock screen reads its settings and environment through. Stored values
 * (password type, measured sizes, wallpaper path) come from PreferenceStore under fixed keys, and
 * each falls back to 0 or an empty path when nothing is stored. Other helpers ask the platform for
 * the clock format, the Wi-Fi state, the overlay permission and the display size. The only kept
 * state is the cached typeface, which init clears. The wallpaper goes through two steps:
 * loadWallpaper decodes the chosen image, then processWallpaper returns a blurred copy of it.
 */
package com.zenvavio.workspace.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.zenvavio.workspace.controlcenter.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shared helpers for the lock screen: time format, typeface, stored sizes and the wallpaper.
 */
public class AppUtils {

    public static final String TIME_FORMAT_24H = "HH:mm";

    /**
     * Radius of the box blur in pixels; the window is 2 * radius + 1 wide.
     */
    private static final int BLUR_RADIUS = 4;

    /**
     * Loaded on first use and kept until init drops it.
     */
    private static Typeface typeface;

    /**
     * Drops the kept typeface, so the next getTypeface loads it again.
     */
    public static void init() {
        typeface = null;
    }

    public static boolean isTwentyFourHour(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * True only while Wi-Fi is connected; false on a device without Wi-Fi.
     */
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The lock screen's text face, a light sans-serif the system provides.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            // The typeface is created once and every later caller gets the same instance, until
            // init sets the field back to null.
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * 0 means no password is set.
     */
    public static int getPasswordType(Context context) {
        return PreferenceStore.getInt(context, "key_password_type", 0);
    }

    /**
     * From API 23 the lock can only be drawn over other apps with the overlay permission;
     * without it the lock is shown as an Activity.
     */
    public static boolean shouldUseLockActivity(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
    }

    /**
     * Largest width LockView has measured, 0 when none was stored.
     */
    public static int getSavedWidth(Context context) {
        return PreferenceStore.getInt(context, "key_screen_width", 0);
    }

    public static int getSavedHeight(Context context) {
        return PreferenceStore.getInt(context, "key_screen_height", 0);
    }

    /**
     * Shown, the system status bar stays over the view; hidden, the view asks for full screen.
     */
    public static void applyStatusBar(View view, boolean showStatusBar) {
        // The current flags are read first so that only the fullscreen bit changes and any other
        // system UI flags on the view are kept.
        int flags = view.getSystemUiVisibility();
        if (showStatusBar) {
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        view.setSystemUiVisibility(flags);
    }

    /**
     * Cuts the text to the width with an ellipsis at the end.
     */
    public static String ellipsize(TextPaint paint, String text, int width) {
        return TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString();
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Decodes the image chosen under key_set_gallery, a file path or a content:// or file:// URI.
     * Null when none is set or it cannot be read.
     */
    public static Bitmap loadWallpaper(Context context) {
        String path = PreferenceStore.getString(context, "key_set_gallery", "");
        // An empty string is the stored default and means no image was chosen.
        if ("".equals(path)) {
            return null;
        }

        InputStream inputStream = null;
        try {
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            // A plain path such as /sdcard/a.png parses with no scheme, so it skips this branch
            // and goes to decodeFile. Only content and file URIs go through the ContentResolver.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
                inputStream = context.getContentResolver().openInputStream(uri);
                // decodeStream returns null for data it cannot decode, so callers get null here as
                // well as on an exception.
                return BitmapFactory.decodeStream(inputStream);
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Only the URI branch opens a stream, so on the decodeFile path this stays null and
            // nothing is closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a box-blurred copy of the bitmap; the input is left as it was.
     */
    public static Bitmap processWallpaper(Bitmap bitmap, Context context) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two full-size int buffers are needed, because each pass reads one array and writes the
        // other.
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each pass blurs rows and writes them transposed, so the second pass blurs the columns
        // and puts the pixels back in their original order.
        blurRows(pixels, transposed, width, height, BLUR_RADIUS);
        // Width and height are swapped for the second pass, because the transposed array holds the
        // original columns as rows.
        blurRows(transposed, pixels, height, width, BLUR_RADIUS);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours along the row (edges repeat the last pixel) and
     * stores the result at out[x * height + y].
     */
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        // With radius 4 the window is 9 pixels, and each channel sum is divided by 9.
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            // The first window is primed for x 0 with indices clamped into the row. For radius 4,
            // indices -4 to 0 all read pixel 0 and 1 to 4 read themselves, so pixel 0 counts five
            // times.
            for (int i = -radius; i <= radius; i++) {
                // Alpha uses an unsigned shift so that opaque pixels give 255 instead of a
                // negative value. The largest sum, 255 * 9, fits easily in an int.
                int color = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += color >>> 24;
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
            }

            for (int x = 0; x < width; x++) {
                // Integer division truncates, so the average of eight 255s and one 0 in a 9-wide
                // window is 226. Each channel stays within 0 to 255 before it is packed.
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slide the window one pixel to the right.
                int added = in[row + Math.min(x + radius + 1, width - 1)];
                int removed = in[row + Math.max(x - radius, 0)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
