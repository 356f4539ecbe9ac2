package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;

/**
 * A column of booleans.
 */
public interface BoolColumn extends Column<Boolean>, SQLBool {
}
