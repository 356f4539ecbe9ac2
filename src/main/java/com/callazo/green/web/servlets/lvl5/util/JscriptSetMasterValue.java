/*
 * Emits a window.PrimitiveBase.setPrimitiveMasterValue call with the quoted id, then the quoted
 * value, or the bare literal null when the value is null.
 */
package com.callazo.green.web.servlets.lvl5.util;

public class JscriptSetMasterValue extends JscriptSimple {

    public JscriptSetMasterValue(String id, String value) {
        super("");
        startMethod("window.PrimitiveBase.setPrimitiveMasterValue");
        addQuotedArg(id);
        if (value == null) {
            addArg("null");
        } else {
            addQuotedArg(value);
        }
        endMethod(true);
    }

}
