package com.callazo.green.addonsupport.access.value;

/**
 * Collects validation errors.
 */
public interface IErrorHelper {
}
