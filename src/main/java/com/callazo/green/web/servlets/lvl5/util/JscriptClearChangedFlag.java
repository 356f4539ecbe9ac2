/*
 * Emits a window.PrimitiveBase.clearChangedFlag call whose only argument is the quoted id.
 */
package com.callazo.green.web.servlets.lvl5.util;

public class JscriptClearChangedFlag extends JscriptSimple {

    public JscriptClearChangedFlag(String id) {
        super("");
        startMethod("window.PrimitiveBase.clearChangedFlag");
        addQuotedArg(id);
        endMethod(true);
    }
}
