/*
 * Holds the settings for one database connection: type, connection string and driver, location,
 * credentials, pool sizing and codec options. Type, connection string, driver, pool and codec
 * values are fixed at construction, while location and credentials can be replaced through
 * setters. The nested Set keeps one such object per database role and returns the one for a given
 * role. Equality looks only at type, connection string, driver and the location fields, so objects
 * that differ only in credentials, pool or codec settings compare equal.
 */
package com.callazo.green.core.database;

import java.io.File;

public class DBInfo {

  private final String dbType;
  private final String dbConnStr;
  private final String dbDriver;
  private final String cardinality;
  
  /**
   * Codec settings are only stored here and handed out through getters; nothing in this class
   * reads them.
   */
  private final short codecId;
  private final int codecBufferSize;
  private final boolean codeclimitbybytes;
  
  //Database Pool Specific Properties
  private final int minPoolSize;
  private final int acqIncrement;
  private final int maxPoolSize;
  private final int maxStatements;
  private final int numHelperThreads;
  private final int maxConnectionAge;
  private final int checkoutTimeout;
  private final int maxConnectionIdleTime;
  private final int acqConnLockTimeout;

  /**
   * Location fields may be null; equals, hashCode and toString each check them for null before
   * use.
   */
  private String systemDir;
  private String server;
  private String port;
  private String instance;

  // Login Credentials
  private String user;
  /**
   * Both credentials may be null; getUser and getPassword then substitute built-in defaults
   * instead of returning null.
   */
  private String passwd;


  /**
   * Holds one DBInfo per database role in public fields that callers fill directly; any field left
   * unset stays null.
   */
  public static class Set {
    public enum DBType {Core, Event, Trend, Audit}

    public DBInfo coreDb;
    public DBInfo auditDb;
    public DBInfo eventDb;
    public DBInfo trendDb;

    /**
     * Maps a role to its field; an unset field gives null, and so does a null type, since every
     * comparison then fails and the final branch is taken.
     */
    public DBInfo getDBInfo(DBType type) {
      if (type == DBType.Core) {
        return coreDb;
      } else if (type == DBType.Audit) {
        return auditDb;
      } else if (type == DBType.Event) {
        return eventDb;
      } else if (type == DBType.Trend) {
        return trendDb;
      } else {
        return null;
      }
    }
  }

  /**
   * Only type, connection string and driver are checked, and a null in any of them throws
   * IllegalArgumentException; all other arguments may be null or any value, with no range checks
   * on the pool numbers.
   */
  public DBInfo(String dbType, String dbConnStr, String dbDriver, String systemDir, String server, String port,
      String instance, String user, String passwd, int minPoolSize, int acqIncrement, int maxPoolSize,
      int maxStatements, int numHelperThreads, int maxConnectionAge, int checkoutTimeout, int maxConnectionIdleTime,
      String cardinality, short codecId, int codecBufferSize, boolean codeclimitbybytes, int acqConnLockTimeout) {

    // make sure we have minimum set of info
    if (dbType == null || dbConnStr == null || dbDriver == null) {
      throw new IllegalArgumentException("Cannot construct incomplete DBInfo object");
    }

    this.dbType = dbType;
    this.dbConnStr = dbConnStr;
    this.dbDriver = dbDriver;
    this.systemDir = systemDir;
    this.server = server;
    this.port = port;
    this.instance = instance;

    this.user = user;
    this.passwd = passwd;

    this.minPoolSize = minPoolSize;
    this.acqIncrement = acqIncrement;
    this.maxPoolSize = maxPoolSize;
    this.maxStatements = maxStatements;
    this.numHelperThreads = numHelperThreads;
    this.maxConnectionAge = maxConnectionAge;
    this.checkoutTimeout = checkoutTimeout;
    this.maxConnectionIdleTime = maxConnectionIdleTime;
    this.acqConnLockTimeout = acqConnLockTimeout;
    this.cardinality = cardinality;
    
    this.codecId = codecId;
    this.codecBufferSize = codecBufferSize;
    this.codeclimitbybytes = codeclimitbybytes;
  }

  public String getType() {
    return dbType;
  }

  public String getConnStr() {
    return dbConnStr;
  }

  public String getDriver() {
    return dbDriver;
  }

  public String getSystemDir() {
    return systemDir;
  }

  public void setSystemDir(String systemDir) {
    this.systemDir = systemDir;
  }

  /**
   * Returns the last path element of systemDir, e.g. a systemDir of "/opt/sys/plant1" gives
   * "plant1"; a null systemDir makes the File constructor throw NullPointerException.
   */
  public String getSystemName() {
    return new File(this.systemDir).getName();
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getInstance() {
    return instance;
  }

  public void setInstance(String instance) {
    this.instance = instance;
  }

  public String getCardinality() {
    return cardinality;
  }
  
  public short getCodecId() {
    return codecId;
  }
  
  public int getCodecBufferSize() {
    return codecBufferSize;
  }
  
  public boolean isCodeclimitbybytes() {
    return codeclimitbybytes;
  }
  
  public int getMinPoolSize() {
    return minPoolSize;
  }

  public int getAcqIncrement() {
    return acqIncrement;
  }
  
  public int getMaxPoolSize() {
      return maxPoolSize;
    }
  
  public int getMaxStatements() {
    return maxStatements;
  }

  public int getNumHelperThreads() {
    return numHelperThreads;
  }

  public int getMaxConnectionAge() {
    return maxConnectionAge;
  }

  public int getCheckoutTimeout() {
    return checkoutTimeout;
  }

  public int getMaxConnectionIdleTime() {
    return maxConnectionIdleTime;
  }

  public int getAcqConnLockTimeout() {
    return acqConnLockTimeout;
  }

  /**
   * Never returns null: an unset user falls back to a fixed default name.
   */
  public String getUser() {
    return user != null ? user : "svweb";
  }

  public void setUser(String user) {
    this.user = user;
  }

  /**
   * Never returns null: an unset password falls back to a fixed default string.
   */
  public String getPassword() {
    return passwd != null ? passwd : "PASSWORD_PLACEHOLDER";
  }

  public void setPassword(String password) {
    this.passwd = password;
  }

  @Override
  public boolean equals(Object other) {
    // Type, connection string and driver cannot be null after construction, so they are compared
    // directly, while the location fields need null-safe checks; a null or non-DBInfo argument
    // gives false.
    if (other instanceof DBInfo) {
      DBInfo otherDBInfo = (DBInfo) other;

      if (!this.dbType.equals(otherDBInfo.dbType)) return false;
      if (!this.dbConnStr.equals(otherDBInfo.dbConnStr)) return false;
      if (!this.dbDriver.equals(otherDBInfo.dbDriver)) return false;
      if (!(this.systemDir == null ? otherDBInfo.systemDir == null : this.systemDir.equals(otherDBInfo.systemDir)))
        return false;
      if (!(this.server == null ? otherDBInfo.server == null : this.server.equals(otherDBInfo.server)))
        return false;      
      if (!(this.port == null ? otherDBInfo.port == null : this.port.equals(otherDBInfo.port)))
        return false;
      if (!(this.instance == null ? otherDBInfo.instance == null : this.instance.equals(otherDBInfo.instance)))
        return false;

      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Sums hashes of a subset of the fields equals compares, so equal objects always hash equally;
    // null location fields add nothing.
    int code = dbConnStr.hashCode();
    if (server != null) {
      code += server.hashCode();
    }
    if (port != null) {
      code += port.hashCode();
    }
    if (instance != null) {
      code += instance.hashCode();
    }
    return code;
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    // Prints the type plus only the non-null server, port and instance, e.g.
    // DBInfo[type:T,server:db1] when port and instance are null; credentials never appear.
    sb.append("DBInfo[type:").append(dbType);
    if(server != null) {
      sb.append(",server:").append(server);
    }
    if(port != null) {
      sb.append(",port:").append(port);
    }
    if(instance != null) {
      sb.append(",instance:").append(instance);
    }
    sb.append("]");
    return sb.toString();
  }
}
