package com.callazo.green.popup.client;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;

import java.awt.Window;

/**
 * About box of the popup client: the product information under the client window's title, with
 * no uptime line (the client is not a server).
 */
public class AboutDialog extends CJAboutDialog
{
    private final String title;

    public AboutDialog(Window parent, String title)
    {
        // Empty tab array: the box shows no extra tabs.
        super(parent, new CJAboutDialog.Tab[0]);
        this.title = title;
    }

    protected String getTitleString()
    {
        return title;
    }

    protected CJLogo getLogoId()
    {
        return new CJLogo(CJLogo.WEBSERVER_LOGO);
    }

    protected long getUptime()
    {
        // -1 stands for "no uptime", which leaves out the uptime line.
        return -1;
    }
}
