/*
 * Defines what an upgrade run exposes. It has a per-tid upgrade call that can fail with
 * cancellation, live expiration, data or database exceptions. It also gives access to its TrendDB,
 * its SQL helper, its audit contexts keyed by tid, its reporter factory, its mode flags, a
 * post-upgrade hook and a check on whether the source data may be deleted.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is designed to package up the process for upgrading trend data.
 */
public interface TrendUpgradeProcess {

    void upgradeTrendData(@NotNull Integer trendId) throws TrendUpgradeCancelException, TrendUpgradeLiveExpirationException, TrendUpgradeDataException, DatabaseException, TrendUpgradeDatabaseException;
    TrendDB getTrendDatabase();
    boolean getRunMode();
    boolean getFreshMode();
    TrendUpgradeSqlHelper getUpgradeHelper();
    void postUpgradeTask(String msg, String where);
    HashMap<Integer, TrendIdAuditContext> getTrendIdContexts();
    TrendUpgradeProgressReporterFactory getProgressionFactory();
    boolean sourceCanBeDeleted(TrendUpgradeProgressReporter progressReporter);

}
