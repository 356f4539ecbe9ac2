/*
 * Exception type that only passes a reason message to CJException.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;

public class NoSetDefinitionException extends CJException {
    public NoSetDefinitionException(String reason) {
        super(reason);
    }
}
