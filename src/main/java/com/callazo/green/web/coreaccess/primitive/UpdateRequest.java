/*
 * Flags that steer an update pass: timing output, change source, deferred values, first-update
 * gating and an optional callback name.
 */
package com.callazo.green.web.coreaccess.primitive;

public interface UpdateRequest extends ParameterRequest {
    boolean doesShowPerformance();

    boolean doesGetValuesFromField();

    boolean doesUpdateDeferredValues();

    boolean doesFirstUpdate();

    public String getAfterUpdateCallback();
}
