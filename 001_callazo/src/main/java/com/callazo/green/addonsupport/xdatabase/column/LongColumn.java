package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;

/**
 * A column of long integers.
 */
public interface LongColumn extends Column<Number>, SQLNumber {
}
