/*
 * Declares a single retry action that may throw any exception.
 */
package com.callazo.green.core.field.gen5;

public interface FallbackRequest {
    public void retry() throws Exception;
}
