package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;

/**
 * An upgrader rewrites the entries of one stored format version into the next; upgrade returns a
 * new inputter rather than changing the one it is given.
 */
public interface UpgradeFromVersion
{
  /**
   * Indicates whether this upgrader can upgrade the specified version
   * @param version the version string
   * @return true if yes; false if not
   */
  public boolean canUpgradeVersion(String version);

  /**
   * Upgrades to handle changes to a new version
   * @param dataInputter a data inputter that can be read for getting individual streams
   * @param equipmentFileName the equipment file name to use for upgrading
   * @return an upgraded data inputter or null if not upgradable
   */
  public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName);
}
