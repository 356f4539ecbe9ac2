/*
 * Serves no value and ignores writes. Its only effect is during polling: each hasChanged call
 * refreshes the web session's activity and still reports no change.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class KeepSessionAliveValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{

    WebBrowserSession wbs;

    public KeepSessionAliveValueBinder(WebBrowserSession wbs)
    {
        this.wbs = wbs;
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        wbs.navigated(); // keeps the user from timing out due to inactivity while this is polled
        return false;
    }

    @Override
    public void setValue(Association assoc, String value) {
    }

    @Override
    public String getValue(Association assoc) {
       // Reads always yield null.
       return null;
    }

    @Override
    public void setupAssociation(Association assoc) {

    }
}
