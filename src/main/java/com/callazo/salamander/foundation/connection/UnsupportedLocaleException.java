/*
 * Signals a problem with a locale; it only carries a message up to SalException.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.api.SalException;

public class UnsupportedLocaleException extends SalException {
    public UnsupportedLocaleException(String message) {
        super(message);
    }
}
