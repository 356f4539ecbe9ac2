/*
 * Server mode that also creates the telnet daemon after ServerAppMode startup succeeds.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.core.main.ServerAppMode;
import com.callazo.green.core.process.executable.Telnetd;

public class WebServerAppMode extends ServerAppMode
{
    protected void start() throws Exception
    {
        super.start();
        Telnetd.createTelnetd();
    }
}
