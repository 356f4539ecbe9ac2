/*
 * Two-level severity for an Error: Fatal or Warning, with nothing between.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

public enum ErrorSeverity {
    Fatal,
    Warning
}
