/*
 * Emits a window.PrimitiveBase.markInvalidFlag call with the quoted id, then the boolean written
 * unquoted.
 */
package com.callazo.green.web.servlets.lvl5.util;

public class JscriptMarkInvalidFlag extends JscriptSimple {

    public JscriptMarkInvalidFlag(String id, boolean value) {
        super("");
        startMethod("window.PrimitiveBase.markInvalidFlag");
        addQuotedArg(id);
        addArg(value);
        endMethod(true);
    }


}
