package com.callazo.green.addonsupport.xdatabase.dsl;

/**
 * The local side of a foreign key.
 */
public interface ForeignKeyLocal {
}
