/*
 * Creates the integrity checker that the trend upgrade uses for TID slices. Each call returns a
 * new TrendIntegrityCheckerImpl bound to the given TrendDB, and the factory keeps no state between
 * calls.
 */
package com.callazo.green.core.trend;

import com.callazo.green.core.database.TrendDB;
import com.callazo.green.trendframework.integrity.TrendIntegrityChecker;
import com.callazo.green.trendframework.integrity.TrendIntegrityCheckerImpl;
import com.callazo.green.trendframework.upgrade.TrendUpgradeIntegrityCheckerFactory;

import org.jetbrains.annotations.NotNull;

public class CoreTrendUpgradeIntegrityCheckerFactoryImpl implements TrendUpgradeIntegrityCheckerFactory {

   @NotNull
   public TrendIntegrityChecker createTidSliceIntegrityChecker( TrendDB trendDb ) {
      TrendIntegrityChecker tidSliceIntegrityChecker = new TrendIntegrityCheckerImpl(trendDb);
      return tidSliceIntegrityChecker;
   }

}
