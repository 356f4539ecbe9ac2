/*
 * Exposes a background color, as a string, to code holding this context.
 */
package com.callazo.green.addonsupport.web;

public interface IncludeContext
{
    String getBackgroundColor();
}
