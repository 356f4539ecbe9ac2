/*
 * A value paired with its parameter, able to bind itself onto a PreparedStatement.
 */
package com.callazo.green.xdatabase.impl.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface ParameterValue<T> {

    T getValue();

    void setValueOnPreparedStatement(PreparedStatement preparedStatement) throws SQLException;
}
