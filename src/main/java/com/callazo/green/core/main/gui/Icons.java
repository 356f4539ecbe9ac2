/*
 * Fixed set of image constants for the server window, each built from a classpath resource path
 * handed to IconsBase. Because the constructor is private, these constants are the only instances.
 * Callers such as the user list fetch the image through getIcon.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.IconsBase;

public class Icons extends IconsBase
{
    public static final Icons JEDI_SMALL_ICON = new Icons("/resources/general/sitebuilder16.gif");
    public static final Icons SERVER_SMALL_LOGO = new Icons("/resources/core/logo_server_small.gif");
    public static final Icons CLEAR_DOC = new Icons("/resources/core/cleardoc.gif");
    public static final Icons START_CONNECTION = new Icons("/resources/core/startconn.gif");
    public static final Icons STOP_CONNECTION = new Icons("/resources/core/stopconn.gif");
    public static final Icons CONNECTION_STATS = new Icons("/resources/core/connstats.gif");
    public static final Icons NOTIFY_USER = new Icons("/resources/core/notifyuser.gif");
    public static final Icons NOTIFY_ALL_USERS = new Icons("/resources/core/notifyallusers.gif");
    public static final Icons LOGOFF_USER = new Icons("/resources/core/logoffuser.gif");
    public static final Icons TELNET_USERSESSION = new Icons("/resources/core/telnet_usersession.gif");
    public static final Icons WEB_USERSESSION = new Icons("/resources/core/web_usersession.gif");
    /**
     * Reuses the JEDI_SMALL_ICON instance instead of loading a second resource, so the two
     * constants are the same object.
     */
    public static final Icons JEDI_USERSESSION = Icons.JEDI_SMALL_ICON;

    private Icons(String filename)
    {
        super(filename);
    }

}
