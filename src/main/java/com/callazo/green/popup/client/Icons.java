/*
 * Defines a fixed set of icon constants, each built from a resource path under /resources/popup/
 * and handed to the IconsBase constructor. The private constructor keeps code outside this class
 * from creating icons, so these eight constants are the only instances, and callers refer to them
 * by name.
 */
package com.callazo.green.popup.client;

import com.callazo.green.common.IconsBase;

public class Icons extends IconsBase
{
	public static final Icons SMALL_ICON = new Icons("/resources/popup/smallicon.gif");
    public static final Icons SMALL_ICON_CONNLOST = new Icons("/resources/popup/smallicon_connlost.gif");
    public static final Icons COPY = new Icons("/resources/popup/copy.gif");
    public static final Icons PREFS = new Icons("/resources/popup/preferences.gif");
    public static final Icons DELETE = new Icons("/resources/popup/delete.gif");
    public static final Icons BROWSE = new Icons("/resources/popup/browse.gif");
    public static final Icons CONN_HISTORY = new Icons("/resources/popup/conn_history.gif");
    public static final Icons ABOUT = new Icons("/resources/popup/about.gif");
	
    private Icons(String filename)
    {
        super(filename);
    }
}
