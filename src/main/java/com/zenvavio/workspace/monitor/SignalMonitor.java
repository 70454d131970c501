/*
 * Subscribes an inner PhoneStateListener to signal strength updates once start has fetched the
 * TelephonyManager, and passes each update to the listener that is set. stop unsubscribes with
 * LISTEN_NONE.
 */
package com.zenvavio.workspace.monitor;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Passes signal strength changes from the TelephonyManager to one listener.
 */
public class SignalMonitor {

    public interface SignalListener {
        void onSignalChanged(SignalStrength strength);
    }

    private SignalListener listener;
    private TelephonyManager telephonyManager;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Updates that arrive before setListener is called are dropped.
            if (listener != null) {
                listener.onSignalChanged(signalStrength);
            }
        }
    };

    public void setListener(SignalListener listener) {
        this.listener = listener;
    }

    public void start(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void stop() {
        // Before start nothing is registered, so stop then does nothing.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Null until start has run.
     */
    public String getOperatorName() {
        if (telephonyManager == null) {
            return null;
        }
        // Reads the operator name afresh on every call; nothing is cached.
        return telephonyManager.getNetworkOperatorName();
    }
}
