/*
 * Holds two debug flags and tells registered observers whenever either may have changed, passing
 * both current values in one callback. Advanced mode implies debug mode: turning debug off clears
 * advanced, and enabling advanced forces debug on.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.controller.DebugModeObserver;

public class DebugMode {
    private boolean isDebugMode = false;
    private boolean isAdvancedDebugMode = false;
    private ObserverLord<DebugModeObserver> debugModeObserverLord =
            new ObserverLord<DebugModeObserver>();

    public DebugMode() {
    }

    public void addDebugModeObserver(DebugModeObserver observer, boolean inEventQueue) {
        debugModeObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeDebugModeObserver(DebugModeObserver observer) {
        debugModeObserverLord.removeObserver(observer);
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        // Notifies only on an actual change, so repeated calls with the same value are silent.
        if (isDebugMode != debugMode) {
            isDebugMode = debugMode;
            if (!isDebugMode) {
                isAdvancedDebugMode = false;
            }
            notifyDebugModeChanged();
        }
    }

    public boolean isAdvancedDebugMode() {
        return isAdvancedDebugMode;
    }

    public void setAdvancedDebugMode(boolean advancedDebugMode) {
        // advanced debug mode is only available for developer builds
        if (CJProduct.isDeveloper()) {
            // Runs whenever the build check passes, so observers are notified even when neither
            // flag changes; on other builds the call does nothing at all.
            isDebugMode = true;
            isAdvancedDebugMode = advancedDebugMode;
            notifyDebugModeChanged();
        }
    }

    private void notifyDebugModeChanged() {
        debugModeObserverLord.notifyObservers(new ObserverLord.ObserverNotification<DebugModeObserver>() {
            public void notify(DebugModeObserver observer) {
                observer.debugModeChanged(isDebugMode, isAdvancedDebugMode);
            }
        });
    }
}
