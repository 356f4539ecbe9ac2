package com.callazo.green.addonsupport.access.value;

/**
 * A validation error message, either a resource key or a literal text.
 */
public interface ErrorMessage {
}
