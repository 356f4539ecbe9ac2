/*
 * Gathers device, point and trend counts from the core data session, system limits and the trend
 * database, then derives export and import time estimates in minutes from the trend sample count.
 * getStats runs the counting step before the estimating step, because the estimates read the
 * stored trend sample count, then copies every result into a StatsBean. Results live in instance
 * fields that start at -1, and the database failures caught while counting are logged and recorded
 * as faults. Estimates come from two minute tables indexed in parallel with a table of sample
 * counts. Counts above the largest entry are extrapolated, and below one million samples the
 * import estimate comes from the equipment count.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;

import java.sql.SQLException;
import java.util.List;

/**
 * Helper class in the Core jar that retrieves certain common stats on the system (e.g. device count)
 * to be used by other plugins.
 */

public class SystemStats {
  private static final CJTrace trace = new CJTrace(SystemStats.class);

  /**
   * Shared by the geo point count and the count of controllers that can run control programs.
   */
  private final PointsCountCounter pointsCounters = new PointsCountCounter();

  //attributes, storing counted values:
  private int limit = -1;
  private int bacnetDeviceCount = -1;
  private int ccnDeviceCount = -1;
  private int totalDeviceCount = -1;
  /**
   * Remaining device capacity, measured against controllers that can run control programs rather
   * than against totalDeviceCount.
   */
  private int canAddThisManyDevices = -1;
  private long trendSourceCount = -1;
  private long trendSampleCount = -1;
  //two next attributes tell export/import time in number of minutes
  private int exportTimeEstimate = -1;
  private int importTimeEstimate = -1;
  private int totalGeoPointCount = -1;
  private int cntlrsThatCanRunControlProgs = -1;

  //next attributes store standards for import/export time estimates.
  //For instance, minute 30 in importTimeStd corresponds to 5,000,000 trend samples in trendSampleCountStd.
  private int[] trendSampleCountStd = new int[]{
          10000,          //10k	10,000
          100000,         //100k	100,000
          1000000,        //1M	1,000,000
          5000000,        //5M	5,000,000
          10000000,       //10M	10,000,000
          20000000,       //20M	20,000,000
          50000000,       //50M	50,000,000
          100000000      //100M	100,000,000
  };

  /**
   * Export minutes for the entry of trendSampleCountStd at the same index; the index searches and
   * the extrapolation rely on the count table being ascending and on the tables having equal
   * length.
   */
  private int[] exportTimeStd = new int[]{
          1,              //10k  10,000
          1,              //100k 100,000
          2,              //1M   1,000,000
          2,              //5M   5,000,000
          5,              //10M  10,000,000
          10,              //20M  20,000,000
          20,              //50M  50,000,000
          30             //100M 100,000,000
  };

  /**
   * Import minutes per count entry; used only when the sample count is at least 1,000,000, since
   * lower counts take the equipment-based estimate.
   */
  private int[] importTimeStd = new int[]{
          5,              //10k  10,000
          10,             //100k 100,000
          15,              //1M   1,000,000
          30,             //5M   5,000,000
          60,             //10M  10,000,000
          120,             //20M  20,000,000
          240,             //50M  50,000,000
          480            //100M 100,000,000
  };

  public SystemStats() {
  }

  /**
   * Non-static inner class, so each instance belongs to a SystemStats; getStats fills a fresh one
   * on every call as a snapshot of the fields.
   */
  public class StatsBean {
    public int limit = -1;
    public int bacnetDeviceCount = -1;
    public int ccnDeviceCount = -1;
    public int totalDeviceCount = -1;
    public int canAddThisManyDevices = -1;
    public long trendSourceCount = -1;
    public long trendSampleCount = -1;
    public int exportTimeEstimate = -1;
    public int importTimeEstimate = -1;
    public int totalGeoPointCount = -1;
    public int cntlrsThatCanRunControlProgs = -1;
  }

  /**
   * Order matters: estimateTimes reads trendSampleCount, which storeCounts sets.
   */
  public StatsBean getStats() throws CJException {
    storeCounts();
    estimateTimes();
    StatsBean b = new StatsBean();

    b.limit = limit;
    b.bacnetDeviceCount = bacnetDeviceCount;
    b.ccnDeviceCount = ccnDeviceCount;
    b.totalDeviceCount = totalDeviceCount;
    b.canAddThisManyDevices = canAddThisManyDevices;
    b.trendSourceCount = trendSourceCount;
    b.trendSampleCount = trendSampleCount;
    b.exportTimeEstimate = exportTimeEstimate;
    b.importTimeEstimate = importTimeEstimate;
    b.totalGeoPointCount = totalGeoPointCount;
    b.cntlrsThatCanRunControlProgs = cntlrsThatCanRunControlProgs;

    return b;
  }

  private void storeCounts() {
    limit = SystemLimits.getSystemDeviceLimit();

    try (CoreDataSession session = CoreDataSession.open()) {
      bacnetDeviceCount = SystemLimits.countRealBacnetDevices(session);
      ccnDeviceCount = SystemLimits.countCcnDevices(session);
      totalDeviceCount = SystemLimits.countAllDevices(session);

      totalGeoPointCount = pointsCounters.calcSiteBuilderGeoPointsCount(session);
      cntlrsThatCanRunControlProgs = pointsCounters.calcControllersThatCanRunControlProgs(session);

      // With a limit of 100 and 40 such controllers this gives 60, and with 120 controllers it
      // gives 0; a limit of -1 gives -1 minus the controller count, so -41 for 40 controllers.
      if ((limit == -1) || (cntlrsThatCanRunControlProgs <= limit)) {
        canAddThisManyDevices = limit - cntlrsThatCanRunControlProgs;
      } else {
        canAddThisManyDevices = 0;
      }

      // Trend counts use a separate pooled connection, and a failure there is logged without
      // discarding the device and point counts already stored.
      try (PooledConnection connector = new PooledConnectionAdapterImpl(Core.getSystemDirectory().getPath())) {
        connector.acquireConnection();
        trendSourceCount = CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesRetriever(connector).getTotalDatasourcesCount();
        trendSampleCount = CoreDatabaseServer.getTrendDB().getTotalTrendSampleCount(connector);
      } catch (DatabaseException | InterruptedException | SQLException e) {
        final String msg = "Could not retrieve number of trend sources or trend sample count";
        if (trace.on)
          trace.error(msg, e);
        CJProduct.logFault(msg, e);
      }
    } catch (TrendDataAccessException | CoreDatabaseException e) {
      final String msg = "Could not open database.";
      if (trace.on)
        trace.error(msg, e);
      CJProduct.logFault(msg, e);
    }
  }

  private void estimateTimes() throws CJException {
    exportTimeEstimate = getEstimatedTime(exportTimeStd);
    importTimeEstimate = getEstimatedTime(importTimeStd);
  }

  /**
   * Takes the table entry at the first count that is at least trendSampleCount; for 3,000,000
   * samples the lower index is 2 and the upper is 3, giving 2 export minutes and 30 import
   * minutes.
   */
  private int getEstimatedTime(int[] standardTimes) throws CJException {
    int lower = getLowerCountIndex();
    int upper = getUpperCountIndex();
    int estimatedMinutes = standardTimes[upper];

    final int maxTrendSampleCountStd = trendSampleCountStd[trendSampleCountStd.length - 1];

    // A reference comparison identifies the import table; below 1,000,000 samples (lower index 0
    // or 1) the import time comes from the equipment count instead, and exceptions from this
    // session are not caught here, so they reach the caller of getStats.
    if (standardTimes == importTimeStd && lower < 2) {
      try (CoreDataSession session = CoreDataSession.open()) {
        List<CoreEquipmentNode> eqNodes = CoreEquipmentNode.getAllEquipmentInstances(session);
        // Five minutes per whole hundred equipment instances, counting at least one hundred: 50
        // instances give 5 minutes, and 250 give 2 * 5 = 10.
        int hundreds = eqNodes.size() < 100 ? 1 : eqNodes.size() / 100;
        final int MAGIC_NUMBER = 5; //estimate of 5 minutes per 100 equipment
        return hundreds * MAGIC_NUMBER;
      }
    }

    // Only counts above 100,000,000 reach this branch; a count of exactly 100,000,000 keeps the
    // last table value.
    if (lower == trendSampleCountStd.length - 1 && trendSampleCount != maxTrendSampleCountStd) {
      // Linear extrapolation using standard times of highest and second highest trend counts
      lower = trendSampleCountStd.length - 2;
      upper = trendSampleCountStd.length - 1;

      //y = slope*x + b
      final double slope = (double) (standardTimes[upper] - standardTimes[lower]) / (trendSampleCountStd[upper] - trendSampleCountStd[lower]);
      final double b = standardTimes[upper] - slope * trendSampleCountStd[upper];
      final int minutes = (int) (slope * trendSampleCount + b);
      // Adds 30 after truncating, even at an exact multiple: 150,000,000 samples give 720 import
      // minutes, which become 750, and 40 export minutes, which become 60.
      final int minutesToThirty = (minutes / 30) * 30 + 30; //round up to next multiple of 30
      estimatedMinutes = minutesToThirty;
    }
    return estimatedMinutes;
  }

  /**
   * Index of the largest table count not above trendSampleCount, or 0 when the count is below
   * every entry, including the initial value -1.
   */
  private int getLowerCountIndex() {
    for (int i = trendSampleCountStd.length - 1; i >= 0; --i) {
      if (trendSampleCount >= trendSampleCountStd[i]) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Index of the smallest table count not below trendSampleCount, or the last index when the count
   * exceeds every entry.
   */
  private int getUpperCountIndex() {
    for (int i = 0; i < trendSampleCountStd.length; ++i) {
      if (trendSampleCount <= trendSampleCountStd[i]) {
        return i;
      }
    }
    return trendSampleCountStd.length - 1;
  }
}
