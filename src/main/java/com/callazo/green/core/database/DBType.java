/*
 * Names the four database roles, each printing as its short name through toString.
 */
package com.callazo.green.core.database;

public enum DBType {
  CORE_DB("Core"),
  EVENT_DB("Event"),
  TREND_DB("Trend"),
  AUDIT_DB("Audit");
  String typeName;
  private DBType(String typeName) {
    this.typeName = typeName;
  }

  @Override
  public String toString() {
    return typeName;
  }
}
