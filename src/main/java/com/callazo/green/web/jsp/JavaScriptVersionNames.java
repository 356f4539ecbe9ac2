package com.callazo.green.web.jsp;

/**
 * Contains the JavaScript library versions used by the CJV engine
 */
public class JavaScriptVersionNames {
    /**
     * Version of jQuery used by the CJV engine.
     */
    public static final String JQUERY_VERSION         = "3.5.1";
}
