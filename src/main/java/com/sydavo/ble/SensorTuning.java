/*
 * Holds tuning values (a minimum RSSI, a ratio, a timeout, a factor and a limit) together with a
 * TuningListener that receives state changes, start and stop events, and lists of Permission
 * results. Instances come only from create(). ratio and minRssi can be changed, while timeout,
 * factor and limit keep their defaults.
 */
package com.sydavo.ble;

import java.util.ArrayList;

public final class SensorTuning {
    public interface TuningListener {
        public void onStateChanged(boolean running, SyncError reason);

        public void onResults(ArrayList<Permission> permissions);

        public void onStart();

        public void onStop();
    }

    private int minRssi = -120;
    /**
     * The default 0.75 lies inside the 0 to 1 range that Permission.updateScore accepts without
     * substituting 0.5.
     */
    private float ratio = 0.75f;
    private float timeout = 10;
    private float factor = 1;
    private float limit = 0.5f;
    private TuningListener listener;

    private SensorTuning() {

    }

    public static SensorTuning create() {
        return new SensorTuning();
    }

    public final void setListener(TuningListener l) {
        this.listener = l;
    }

    public final void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public final void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    public final int getMinRssi() {
        return this.minRssi;
    }

    public final float getRatio() {
        return this.ratio;
    }

    public final float getTimeout() {
        return this.timeout;
    }

    public final float getFactor() {
        return this.factor;
    }

    public final float getLimit() {
        return this.limit;
    }

    public final TuningListener getListener() {
        return this.listener;
    }
}
