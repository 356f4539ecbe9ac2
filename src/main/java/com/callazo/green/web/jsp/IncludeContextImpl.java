/*
 * Holds a background colour given at construction and exposes it through IncludeContext, with no
 * way to change it.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.addonsupport.web.IncludeContext;

public class IncludeContextImpl implements IncludeContext {
    private String backgroundColor;

    public IncludeContextImpl(String backgroundColor){
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
