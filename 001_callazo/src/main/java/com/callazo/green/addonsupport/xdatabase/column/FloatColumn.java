package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;

/**
 * A column of floating point numbers.
 */
public interface FloatColumn extends Column<Number>, SQLNumber {
}
