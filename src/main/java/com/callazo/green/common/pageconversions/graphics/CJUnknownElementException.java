/*
 * Exception whose message reports a tag name as unknown, for example "foo is not known".
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;

public class CJUnknownElementException extends CJException {
    public CJUnknownElementException(String tagName) {
        super(tagName + " is not known");
    }
}
