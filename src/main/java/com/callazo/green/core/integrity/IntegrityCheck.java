/*
 * Contract shared by the integrity checks: run against a progress reporter, return a boolean, and
 * supply a display name.
 */
package com.callazo.green.core.integrity;

public interface IntegrityCheck {
    public boolean doCheck(IntegrityProgressReporter reporter);

    public String toString();
}
