/*
 * Holds one column-to-value assignment and provides helpers that split an array of assignments
 * into columns, values or the set of column names. The helpers cast every element to
 * SetExpressionImpl. The column array and the value array line up, so index i of one belongs with
 * index i of the other.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.util.HashSet;
import java.util.Set;

public class SetExpressionImpl implements SetExpression {
    private final Column<?> column;
    private final SQLType<?> value;

    public SetExpressionImpl(Column<?> column, SQLType<?> value) {
        this.column = column;
        this.value = value;
    }

    public Column<?> getColumn() {
        return column;
    }

    public SQLType<?> getValue() {
        return value;
    }

    /**
     * Keeps input order and length; an empty array gives an empty result.
     */
    public static SQLType<?>[] extractColumns(SetExpression[] expressions) {
        SQLType<?>[] result = new SQLType<?>[expressions.length];

        for (int i = 0; i < expressions.length; i++) {
            SetExpressionImpl exp = (SetExpressionImpl) expressions[i];
            // Casting the Column to SQLType assumes the column object also implements SQLType, or
            // it throws ClassCastException.
            result[i] = (SQLType<?>) exp.column;
        }

        return result;
    }

    public static SQLType<?>[] extractValues(SetExpression[] expressions) {
        SQLType<?>[] result = new SQLType<?>[expressions.length];

        for (int i = 0; i < expressions.length; i++) {
            SetExpressionImpl exp = (SetExpressionImpl) expressions[i];
            result[i] = exp.value;
        }

        return result;
    }

    /**
     * Duplicate names collapse into one entry, so the set can be smaller than the array, and order
     * is not kept.
     */
    public static Set<String> extractColumnNameSet(SetExpression[] expressions)
    {
        Set<String> result = new HashSet<>(expressions.length);

        for(SetExpression expression: expressions)
        {
            SetExpressionImpl exp = (SetExpressionImpl)expression;
            result.add(exp.column.getName());
        }

        return result;
    }

}
