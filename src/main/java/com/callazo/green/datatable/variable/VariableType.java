/*
 * Lists the kinds of value a table variable may hold.
 */
package com.callazo.green.datatable.variable;

public enum VariableType {
    String,
    Number,
    Date,
    Time,
    Choice,
    Object
}
