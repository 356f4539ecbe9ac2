package com.callazo.green.addonsupport.xdatabase.dsl;

/**
 * A column = value assignment of an INSERT or UPDATE.
 */
public interface SetExpression {
}
