/*
 * Holds the current log level for concrete loggers and answers the show* checks from it, leaving
 * the actual writing to subclasses. Setting any level other than OFF or the default starts a timer
 * that drops the level back to ERRORS after the given number of hours.
 */
package com.callazo.green.restfoundation.logging;

import java.util.Timer;
import java.util.TimerTask;

public abstract class LoggerImpl implements Logger {

    private LogLevel logLevel = DEFAULT_LEVEL;
    private Timer resetTimer;
    /**
     * This is the number of milliseconds in one hour, 3,600,000; the timer delay is the hours
     * multiplied by this value.
     */
    protected int HOUR_DURATION = 1000*60*60;

    @Override
    public void setLevel(LogLevel newLogLevel) {
        // The two-argument overload turns this zero duration into one hour.
        setLevel(newLogLevel, 0);
    }

    @Override
    public void setLevel(LogLevel newLogLevel, int durationInHours) {
        logLevel = newLogLevel;
        // OFF and the default level cancel any pending reset, so they stay in place until changed.
        // By contrast, setLevel(VERBOSE, 0) schedules a reset one hour later.
        if(logLevel == LogLevel.OFF || logLevel == DEFAULT_LEVEL) {
            cancelTimer();
        } else {
            if(durationInHours==0) {
                setLogResetTimer(1);
            } else {
                setLogResetTimer(durationInHours);
            }
        }
    }

    @Override
    public void setDefaultLevel() {
        logLevel = LogLevel.ERRORS;
    }

    @Override
    public LogLevel getLevel() {
        return logLevel;
    }

    @Override
    public boolean showGeneral() {
        return  logLevel != LogLevel.OFF;
    }

    @Override
    public boolean showErrors() {
        // Each check narrows the one before it. showErrors is true for ERRORS, DETAIL and VERBOSE
        // but false for OFF and GENERAL, and showVerbose is true only for VERBOSE.
        return showGeneral() &&
                logLevel != LogLevel.GENERAL;
    }

    @Override
    public boolean showDetail() {
        return showErrors() &&
                logLevel != LogLevel.ERRORS;
    }

    @Override
    public boolean showVerbose() {
        return showDetail() &&
                logLevel != LogLevel.DETAIL;
    }

    private void cancelTimer() {
        if(resetTimer!=null) {
            resetTimer.cancel();
        }
    }
    /**
     * Any previous timer is cancelled first, so only the latest call can reset the level, and each
     * call starts a new Timer thread. A negative duration makes Timer.schedule throw
     * IllegalArgumentException.
     */
    private void setLogResetTimer(int durationInHours) {
        cancelTimer();
        resetTimer = new Timer();
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setDefaultLevel();
            }
        }, durationInHours * HOUR_DURATION);
    }
}
