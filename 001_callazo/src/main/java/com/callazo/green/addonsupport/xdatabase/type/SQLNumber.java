package com.callazo.green.addonsupport.xdatabase.type;

/**
 * A numeric SQL expression.
 */
public interface SQLNumber extends SQLType<Number> {
}
