package com.callazo.green.core.database;

/**
 * Column types a table definition can declare; each constant names a storage kind rather than a
 * Java type.
 */
public enum DBDataType {
  /** auto incrementing integer */
  AUTO_INT,

  /** generic long integer */
  LONG,

  /** integer */
  INTEGER,

  /** generic short */
  SHORT,

  /** string field */
  STRING,

  /** long string field */
  LONGSTRING,

  /** date/time field */
  TIMESTAMP,

  /** blob field */
  BLOB,

  /** boolean */
  BOOLEAN,

  /** raw bytes for binary data */
  BINARY
}
