/*
 * Exposes SQL generation from a database and parameter values, with the same signature as the
 * public getSQL in StatementBase.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.parameter.ParameterValue;

public interface StatementPrivate {
    String getSQL(DatabaseImpl dbImpl, ParameterValue<?>... paramValues) throws DatabaseException;
}
