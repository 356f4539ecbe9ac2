package com.callazo.green.addonsupport.xdatabase.type;

/**
 * A binary SQL expression.
 */
public interface SQLBlob extends SQLType<byte[]> {
}
