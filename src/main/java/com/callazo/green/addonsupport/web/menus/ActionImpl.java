/*
 * Wraps the JavaScript text a menu action runs and returns it unchanged.
 */
package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

public class ActionImpl implements Action {
    private String javaScript;

    public ActionImpl(String javaScript) {
        this.javaScript = javaScript;
    }

    @NotNull
    public String getJavaScript() {
        return javaScript;
    }
}
