/*
 * Creates a non-null TrendIntegrityChecker for TID slices that works against the given TrendDB.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.core.database.TrendDB;
import com.callazo.green.trendframework.integrity.TrendIntegrityChecker;

import org.jetbrains.annotations.NotNull;

public interface TrendUpgradeIntegrityCheckerFactory
{
    @NotNull TrendIntegrityChecker createTidSliceIntegrityChecker(TrendDB trendDB);
}
