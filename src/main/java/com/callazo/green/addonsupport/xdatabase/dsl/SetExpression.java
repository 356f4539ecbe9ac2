package com.callazo.green.addonsupport.xdatabase.dsl;

import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * A column = value assignment of an INSERT or UPDATE.
 */
public interface SetExpression {
    Column<?> getColumn();

    /**
     * The assigned expression, which may be a literal, a column or a function.
     */
    SQLType<?> getValue();
}
