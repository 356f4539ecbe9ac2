/*
 * Wraps the upgrade of one TID in a Callable so it can run on an executor. Exceptions from
 * upgradeTrendData are never thrown out of call. Instead, each exception type is turned into an
 * Error code and stored with the exception in the returned TrendCallState.
 */
package com.callazo.green.trendframework.upgrade;

import java.util.concurrent.Callable;

public class TrendUpgradeCallable implements Callable<TrendUpgradeCallable.TrendCallState>
{
    private final TrendUpgradeProcess trendUpgrader;
    private final Integer tid;
    /**
     * Created once per instance and never reset by call.
     */
    private final TrendCallState trendCallState = new TrendCallState();

    public TrendUpgradeCallable(TrendUpgradeProcess trendUpgrader, Integer tid)
    {
        this.trendUpgrader = trendUpgrader;
        this.tid = tid;
    }

    /**
     * Runs the upgrade for the TID and records any failure in the returned call state.
     *
     * @return the call state holding the error kind and exception, if any
     */
    @Override
    public TrendCallState call()
    {
        try {
            trendUpgrader.upgradeTrendData(tid);
        }
        catch(TrendReportingRuntimeException e) {
            trendCallState.exception = e;
            trendCallState.error = Error.REPORTER;
        }
        catch(TrendUpgradeLiveExpirationException e) {
            trendCallState.exception = e;
            trendCallState.error = Error.LIVE_EXPIRATION;
        }
        catch(TrendUpgradeDatabaseException e) {
            trendCallState.exception = e;
            trendCallState.error = TrendUpgradeCallable.Error.DATABASE;
        }
        catch (TrendUpgradeCancelException e) {
            trendCallState.exception = e;
            trendCallState.error = TrendUpgradeCallable.Error.CANCEL;
        }
        catch (Exception e) {
            trendCallState.exception = e;
            trendCallState.error = TrendUpgradeCallable.Error.FAILURE;
        }
        return trendCallState;
    }

    public enum Error
    {
        NONE,
        CANCEL,             // user cancel
        LIVE_EXPIRATION,    // failure due to reaching a live data area
        DATABASE,
        REPORTER,
        FAILURE

    }

    /**
     * error stays NONE and exception stays null when the upgrade returns normally.
     */
    class TrendCallState
    {
        private Error error = Error.NONE;
        private Exception exception = null;

        Exception getCallStateException() {
            return exception;
        }
        Error getError() {
            return error;
        }
    }
}
