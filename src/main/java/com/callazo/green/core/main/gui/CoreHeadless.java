/*
 * Starts the server without a window. It sets the java.util.logging configuration file, starts
 * web-server mode with the CORE logger, then imports a root certificate into the JVM keystore.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.FileLogger;
import com.callazo.green.core.main.AppMode;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.utility.RootCaImportHelper;

public class CoreHeadless
{

    public static void main(String[] args)
    {
    	try
    	{
    		AppMode app = new WebServerAppMode();
			// Runs before startApplication so the property is already set while startup runs.
			initLoggingProperties();
			CoreApp.startApplication(app, FileLogger.CORE, null);
			RootCaImportHelper.importRootCertToJvmKeystore();
        } catch (CoreApp.StartupException e) {
            System.err.println("Error launching application: "+e.getMessage());
            System.exit(1);
        }
    }

    public static void initLoggingProperties() {
        System.setProperty("java.util.logging.config.file", "webserver/conf/logging.properties");
    }
}
