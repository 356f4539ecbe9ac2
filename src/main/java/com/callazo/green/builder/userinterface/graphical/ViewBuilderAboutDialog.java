/*
 * Builds the about dialog by overriding hooks of CJAboutDialog: one extra tab from
 * UpdateAboutTabFactory, a logo from CJLogo.VIEWBUILDER_LOGO, and a fixed uptime of -1.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;
import com.callazo.green.update.ui.UpdateAboutTabFactory;

import java.awt.Window;

public class ViewBuilderAboutDialog extends CJAboutDialog
{
    public ViewBuilderAboutDialog(Window parent)
    {
        super(parent, new Tab[]{UpdateAboutTabFactory.createTab()});
    }

    protected CJLogo getLogoId()
    {
        return new CJLogo(CJLogo.VIEWBUILDER_LOGO);
    }

    protected long getUptime()
    {
        return -1;
    }
}
