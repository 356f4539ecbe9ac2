package com.callazo.green.addonsupport.xdatabase.type;

import java.util.Date;

/**
 * A date SQL expression.
 */
public interface SQLDate extends SQLType<Date> {
}
