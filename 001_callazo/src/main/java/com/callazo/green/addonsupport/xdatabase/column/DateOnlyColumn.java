package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import java.util.Date;

/**
 * A column of dates without times.
 */
public interface DateOnlyColumn extends Column<Date>, SQLDate {
}
