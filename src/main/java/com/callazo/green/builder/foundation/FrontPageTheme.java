/*
 * Theme with a fixed name and display name that asks for bold labels; toString returns the display
 * name.
 */
package com.callazo.green.builder.foundation;

public class FrontPageTheme implements Theme {

    @Override
    public String getThemeName() {
        return "front-page";
    }

    @Override
    public String getDisplayName() {
        return "FrontPage JSP";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public boolean labelsAreBold() {
        return true;
    }
}
