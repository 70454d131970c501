/*
 * Builds its display and keypad in code and collects digits in entry. Every key press goes to
 * onKey, which appends the digit and, once the entry is as long as the stored key_password,
 * compares them. A mismatch shows Wrong. A match clears the pending flags and runs one LockView
 * action, picked in a fixed order, or release when none is pending. The flags are set from
 * outside, as ScreenLockActivity does for the camera.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.PreferenceStore;

/**
 * The password page: a masked display over a keypad of 0-9 and a delete key, all built in code.
 * A full entry is checked against the stored code; a match runs the pending action on the
 * LockView, or releases the lock when none is pending.
 */
public class PswView extends LinearLayout {

    private static final String DELETE = "Del";
    private static final String WRONG = "Wrong";
    /**
     * Four rows of three; the empty string marks a blank cell, not a key.
     */
    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {"", "0", DELETE}};

    /**
     * Digits typed so far; cleared after every full-length try and by reset.
     */
    private final StringBuilder entry = new StringBuilder();
    private TextView display;
    private LockView lockView;
    private boolean openNotification;
    private boolean openCamera;
    private boolean openTimer;
    private boolean openCalculator;

    public PswView(Context context) {
        super(context);
        init();
    }

    public PswView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        Context context = getContext();
        this.display = new TextView(context);
        this.display.setTextColor(Color.WHITE);
        this.display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32F);
        this.display.setGravity(Gravity.CENTER);
        addView(this.display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Every key reports its own text; the blank cell only keeps 0 in the middle column.
        OnClickListener keyListener = new OnClickListener() {
            public void onClick(View view) {
                onKey(((Button) view).getText().toString());
            }
        };
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            for (String key : row) {
                View cell;
                if (key.length() == 0) {
                    // A plain View takes the blank cell with the same weight as a button.
                    cell = new View(context);
                } else {
                    Button button = new Button(context);
                    button.setText(key);
                    button.setOnClickListener(keyListener);
                    cell = button;
                }
                // Width 0 with weight 1 splits each row into three equal columns.
                line.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public final void setLockView(LockView lockView) {
        this.lockView = lockView;
    }

    public final void setOpenNotification(boolean openNotification) {
        this.openNotification = openNotification;
    }

    public final void setOpenCamera(boolean openCamera) {
        this.openCamera = openCamera;
    }

    public final void setOpenTimer(boolean openTimer) {
        this.openTimer = openTimer;
    }

    public final void setOpenCalculator(boolean openCalculator) {
        this.openCalculator = openCalculator;
    }

    /**
     * Clears the entry and the "Wrong" word; pending actions stay.
     */
    public final void reset() {
        this.entry.setLength(0);
        showEntry();
    }

    private void onKey(String key) {
        if (DELETE.equals(key)) {
            if (this.entry.length() > 0) {
                // Delete on an empty entry only redraws.
                this.entry.setLength(this.entry.length() - 1);
            }
            showEntry();
            return;
        }

        this.entry.append(key);
        // Read on every key, so a password changed in the meantime applies to the next digit.
        String code = PreferenceStore.getString(getContext(), "key_password", "");
        // With a four-digit code, digits one to three only redraw the bullets, and the fourth
        // triggers the check.
        if (this.entry.length() < code.length()) {
            showEntry();
            return;
        }

        // Only the whole entry is compared; nothing is checked digit by digit as the entry grows.
        boolean match = code.equals(this.entry.toString());
        // Cleared before acting on the result, so the next try always starts from empty.
        this.entry.setLength(0);
        if (!match) {
            // The lock stays and the pending action waits for the next try.
            this.display.setText(WRONG);
            return;
        }

        showEntry();
        // The flags are copied and cleared before acting, so an action cannot run twice and a
        // later unlock starts with none pending.
        boolean notification = this.openNotification;
        boolean camera = this.openCamera;
        boolean timer = this.openTimer;
        boolean calculator = this.openCalculator;
        this.openNotification = false;
        this.openCamera = false;
        this.openTimer = false;
        this.openCalculator = false;
        // Each LockView action ends in release, which sets lockView to null here.
        LockView lock = this.lockView;
        if (lock == null) {
            return;
        }
        // Only the first pending action runs, in the order notification, camera, timer,
        // calculator; the others are dropped with their flags already cleared.
        if (notification) {
            lock.sendPendingIntent();
        } else if (camera) {
            lock.launchCamera();
        } else if (timer) {
            lock.launchAlarm();
        } else if (calculator) {
            lock.launchCalculator();
        } else {
            lock.release();
        }
    }

    /**
     * One bullet per entered digit.
     */
    private void showEntry() {
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < this.entry.length(); i++) {
            // U+2022 is the bullet character.
            masked.append('\u2022');
        }
        this.display.setText(masked);
    }
}
