/*
 * Declares a single operation, complete(), taking no arguments and returning nothing.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

public interface RowHeaderCollector
{
    public void complete();
}
