/*
 * A CJException subclass whose only state is the message passed to its parent.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

public class CJMissingScheduleCategoryException extends CJException {
    public CJMissingScheduleCategoryException(String msg) {
        super(msg);
    }
}
