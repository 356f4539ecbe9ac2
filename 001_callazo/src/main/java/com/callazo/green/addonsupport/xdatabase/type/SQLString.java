package com.callazo.green.addonsupport.xdatabase.type;

/**
 * A string SQL expression.
 */
public interface SQLString extends SQLType<String> {
}
