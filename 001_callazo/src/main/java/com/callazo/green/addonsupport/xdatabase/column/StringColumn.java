package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;

/**
 * A column of strings.
 */
public interface StringColumn extends Column<String>, SQLString {
}
