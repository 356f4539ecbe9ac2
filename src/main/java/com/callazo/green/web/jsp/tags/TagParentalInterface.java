package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

/**
 * Controls set this to allow their related sub-controls to add dynamic
 * JavaScript.
 */
public interface TagParentalInterface
{
    /**
     * Returns the builder that sub-controls append their script to.
     */
    public JavaScriptCodeBuilder getBuilder();
    public void setBuilder(JavaScriptCodeBuilder builder);
}
