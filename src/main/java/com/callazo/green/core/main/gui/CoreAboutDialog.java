/*
 * Supplies the title, logo and uptime shown by the shared about dialog, and always passes an
 * update tab as its one extra tab. The two shorter constructors default the title to the core's
 * server description and the logo to the web server logo.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;
import com.callazo.green.core.main.Core;
import com.callazo.green.update.ui.UpdateAboutTabFactory;

import java.awt.Window;

public class CoreAboutDialog extends CJAboutDialog
{
    private String title;
    private CJLogo.LogoId logo;
    private boolean showCoreUptime;

    public CoreAboutDialog(Window parent)
    {
        this(parent, Core.getServerDescription(), CJLogo.WEBSERVER_LOGO, true);
    }

    public CoreAboutDialog(Window parent, boolean showCoreUptime)
    {
        this(parent, Core.getServerDescription(), CJLogo.WEBSERVER_LOGO, showCoreUptime);
    }

    public CoreAboutDialog(Window parent, String title, CJLogo.LogoId logo, boolean showCoreUptime)
    {
        super(parent, new CJAboutDialog.Tab[]{UpdateAboutTabFactory.createTab()});
        this.title = title;
        this.logo = logo;
        this.showCoreUptime = showCoreUptime;
    }

    protected String getTitleString()
    {
        return title;
    }

    /**
     * A new CJLogo is built from the stored logo id on every call.
     */
    protected CJLogo getLogoId()
    {
        return new CJLogo(logo);
    }

    protected long getUptime()
    {
        // Returns -1 instead of the core's uptime when showCoreUptime is false.
        return showCoreUptime ? Core.getSystemUptime() : -1;
    }

}
