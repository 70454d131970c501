/*
 * Status row showing battery level, a charge icon, a wifi icon, signal strength and the operator
 * name. While attached to a window it registers itself with a BatteryMonitor and a SignalMonitor,
 * and it stops both when detached. Their callbacks only post messages to a Handler, code 100 for
 * battery and 101 for signal. The Handler updates the child views on the looper of the thread that
 * created this view. onFinishInflate must have found the child views before any message is
 * handled.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.SignalStrength;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.PreferenceStore;
import com.zenvavio.workspace.monitor.BatteryMonitor;
import com.zenvavio.workspace.monitor.SignalMonitor;
import com.zenvavio.workspace.utils.AppUtils;
import com.zenvavio.workspace.phonex.lock.R;

public class NotificationView extends RelativeLayout implements BatteryMonitor.BatteryListener, SignalMonitor.SignalListener {

    private BatteryView batteryView;
    private ImageView chargeIcon;
    private TextView batteryText;

    private BatteryMonitor batteryMonitor;
    private SignalMonitor signalMonitor;

    private boolean charging;
    private TextView operatorName;
    private ImageView wifiIcon;
    private ImageView signalIcon;

    private Context context;

    /**
     * Signal level is read only when this is true and the runtime is API 23+, so in effect reading
     * needs API 23.
     */
    private boolean supportsSignal;

    public NotificationView(Context context) {
        super(context);
        init(context);
        // Message 100 carries the battery status in arg1 and the level in arg2. Message 101
        // carries a SignalStrength in obj.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {

                    case 100:
                        int status = message.arg1;
                        int batLevel = message.arg2;
                        // The charge icon is made visible only while the status is charging and
                        // charging is set. Any other status hides it.
                        if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                            if(charging) {
                                chargeIcon.setVisibility(VISIBLE);
                            }
                        } else {
                            chargeIcon.setVisibility(GONE);
                        }

                        // A level of 57 shows as "57%".
                        batteryText.setText(batLevel + "%");

                        // BatteryView raises levels under 5 to 5 and colors the fill green while
                        // charging.
                        batteryView.setLevel(batLevel, status == BatteryManager.BATTERY_STATUS_CHARGING);

                        break;

                    case 101:
                        SignalStrength strength = (SignalStrength) message.obj;

                        // The reported level, 0 (none) to 4 (great), picks signal1 to signal5;
                        // below API 23 the level can't be read and the full-strength icon shows.
                        int nSignal = 4;
                        if(supportsSignal && strength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            nSignal = strength.getLevel();
                        }

                        signalIcon.setImageResource(signalIcons[nSignal]);
                        try {
                            // A null or empty operator name hides both the name and the signal
                            // icon. INVISIBLE keeps their space in the layout.
                            String name = signalMonitor.getOperatorName();
                            if(name != null && !name.equals("")) {
                                operatorName.setText(name);
                                operatorName.setVisibility(VISIBLE);
                                signalIcon.setVisibility(VISIBLE);
                            } else {
                                operatorName.setVisibility(INVISIBLE);
                                signalIcon.setVisibility(INVISIBLE);
                            }
                        } catch(Exception exc) {
                            exc.printStackTrace();
                        }

                        break;
                }
            }
        };
    }

    private Handler handler;

    /**
     * Ordered so the array index equals the reported signal level, 0 to 4.
     */
    private static final int[] signalIcons = new int[]{
            R.drawable.signal1,
            R.drawable.signal2,
            R.drawable.signal3,
            R.drawable.signal4,
            R.drawable.signal5,
    };

    public NotificationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
        // Same message handling as the handler built in the one-argument constructor.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {

                    case 100:
                        int status = message.arg1;
                        int batLevel = message.arg2;
                        if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                            if(charging) {
                                chargeIcon.setVisibility(VISIBLE);
                            }
                        } else {
                            chargeIcon.setVisibility(GONE);
                        }

                        batteryText.setText(batLevel + "%");

                        batteryView.setLevel(batLevel, status == BatteryManager.BATTERY_STATUS_CHARGING);

                        break;
                    case 101:
                        SignalStrength strength = (SignalStrength) message.obj;

                        int nSignal = 4;
                        if(supportsSignal && strength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            nSignal = strength.getLevel();
                        }

                        // getLevel returns 0 to 4, so the index stays inside the five icons.
                        signalIcon.setImageResource(signalIcons[nSignal]);
                        try {
                            String name = signalMonitor.getOperatorName();
                            if(name != null && !name.equals("")) {
                                operatorName.setText(name);
                                operatorName.setVisibility(VISIBLE);
                                signalIcon.setVisibility(VISIBLE);
                            } else {
                                operatorName.setVisibility(INVISIBLE);
                                signalIcon.setVisibility(INVISIBLE);
                            }
                        } catch(Exception exc) {
                            exc.printStackTrace();
                        }

                        break;
                }
            }
        };
    }

    private void init(Context context) {
        this.context = context;

        // The monitors are created here but started only in onAttachedToWindow.
        batteryMonitor = new BatteryMonitor();
        signalMonitor = new SignalMonitor();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        batteryView = (BatteryView) findViewById(R.id.bat_view);

        chargeIcon = (ImageView) findViewById(R.id.charge_icon);
        // charging is fixed to true here, so the battery view is always visible and the charge
        // icon follows the charging status alone.
        this.charging = true;
        this.batteryView.setVisibility(this.charging ? VISIBLE : GONE);

        batteryText = (TextView) findViewById(R.id.bat_val);
        batteryView.setImageResource(R.drawable.battery);

        wifiIcon = (ImageView) findViewById(R.id.wifi);
        // Wifi visibility is set only here, once at inflation, and nothing later in this class
        // changes it.
        if(wifiIcon != null && AppUtils.isWifiAvailable(context)) {
            wifiIcon.setVisibility(VISIBLE);
        }

        signalIcon = (ImageView) findViewById(R.id.phone_signal);
        operatorName = (TextView) findViewById(R.id.oper_name);

        supportsSignal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        // Battery text and operator name share the preferred text color, default white, and the
        // app typeface.
        final int textColor = PreferenceStore.getInt(context, "key_text_color", Color.WHITE);

        batteryText.setTextColor(textColor);
        operatorName.setTextColor(textColor);
        final Typeface tf = AppUtils.getTypeface(context);
        batteryText.setTypeface(tf);
        operatorName.setTypeface(tf);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(signalMonitor != null) {
            // Each listener is set before its monitor starts so the first callback already reaches
            // this view.
            signalMonitor.setListener(this);
            signalMonitor.start(context);
        }
        if(batteryMonitor != null) {
            batteryMonitor.setListener(this);
            batteryMonitor.start(context);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both monitors are stopped on detach; any exception is only printed.
        try {
            if(batteryMonitor != null) {
                batteryMonitor.stop(context);
            }
            if(signalMonitor != null) {
                signalMonitor.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public final void onBatteryChanged(int status, int level) {
        // Queued battery messages are dropped first, so only the latest reading gets applied.
        handler.removeMessages(100);
        handler.obtainMessage(100, status, level).sendToTarget();
    }

    @Override public final void onSignalChanged(SignalStrength strength) {
        // Null readings are dropped here and the previous signal display stays.
        if(strength != null) {
            handler.removeMessages(101);
            Message msg = handler.obtainMessage(101, strength);
            msg.sendToTarget();
        }
    }

}
