/*
 * The package-private constructor limits subclasses to this package.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

public abstract class ToolProperty
{
    ToolProperty() {}
}
