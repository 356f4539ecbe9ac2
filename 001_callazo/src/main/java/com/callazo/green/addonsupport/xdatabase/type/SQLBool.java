package com.callazo.green.addonsupport.xdatabase.type;

/**
 * A boolean SQL expression.
 */
public interface SQLBool extends SQLType<Boolean> {
}
