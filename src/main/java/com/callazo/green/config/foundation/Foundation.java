/*
 * Creates and owns the database lord, run mode and debug mode, and tracks whether startup has
 * finished. initialize marks startup complete and tells observers; an observer added after that is
 * called back at once, so late registrants still learn of startup. It also turns the product
 * version string into a float for comparison.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.DirectoryLocator;
import com.callazo.green.common.foundation.ObserverLord;

import java.io.File;

public class Foundation {
    /**
     * Resolved once when the class loads and shared by all instances.
     */
    public static final File TEST_RESOURCES_DIRECTORY = DirectoryLocator.getTestDirectory("sitebuilder");
    private DatabaseLord databaseLord;
    private RunMode runMode;
    private DebugMode debugMode;
    private boolean startupComplete=false;
    private ObserverLord<FoundationObserver> foundationObservableOverlord =
            new ObserverLord<FoundationObserver>();

    public interface FoundationObserver {
        void startupComplete();
        void reportStartupError(String errorMessage);
        void aboutToExit();
    }

    public Foundation() {
        databaseLord = new DatabaseLord();
        runMode = new RunMode();
        debugMode = new DebugMode();
    }

    public void initialize() {
        startupComplete = true;
        notifyStartupComplete();
    }


    public DatabaseLord getDatabaseLord() {
        return databaseLord;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public DebugMode getDebugMode() {
        return debugMode;
    }

    public void addFoundationObserver(FoundationObserver observer, boolean inEventQueue) {
        foundationObservableOverlord.addObserver(observer, inEventQueue);
        // Calls startupComplete directly on the caller's thread, whatever inEventQueue says,
        // because the notification has already gone out to earlier observers.
        if(startupComplete)
            observer.startupComplete();
    }

    public void removeFoundationObserver(FoundationObserver observer) {
        foundationObservableOverlord.removeObserver(observer);
    }

    private void notifyStartupError(final String errorMessage) {
        foundationObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<FoundationObserver>() {
            public void notify(FoundationObserver observer) {
                observer.reportStartupError(errorMessage);
            }
        });
    }

    private void notifyStartupComplete() {
        startupComplete = true;
        foundationObservableOverlord.notifyObservers(new ObserverLord.ObserverNotification<FoundationObserver>() {
            public void notify(FoundationObserver observer) {
                observer.startupComplete();
            }
        });
    }

    /**
     * Keeps only the first two parts: "4.6.3" has periods at 1 and 3, so substring(0, 3) gives
     * "4.6" and 4.6f; "4.6" and "5" have no second period and are parsed whole. A string that is
     * not a number makes Float.parseFloat throw NumberFormatException.
     */
    public float getProductVersionAsFloat() {
        String version = CJProduct.getVersion();
        float numericVersion = 0;
        // We only compare floats for now. so we need to chop off any trailing version numbers
        // e.g. turn 4.6.3 into just 4.6
        int indexOfFirstPeriod = version.indexOf('.');
        if (indexOfFirstPeriod == -1) {
            numericVersion=Float.parseFloat(version);
        }
        else {
            int indexOfSecondPeriod = version.indexOf('.', indexOfFirstPeriod+1);
            if (indexOfSecondPeriod == -1) {
                numericVersion=Float.parseFloat(version);
            } else {
                numericVersion = Float.parseFloat(version.substring(0, indexOfSecondPeriod));
            }
        }
        return numericVersion;
    }

}
