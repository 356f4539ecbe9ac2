/*
 * Writes the roles, operators and operator groups of one system into a clipping file. The system's
 * database is opened in tools mode, and CopyRules limited to those three kinds are built.
 * ProxyManager then copies from a data session into the file named by "clipFile". Exceptions are
 * printed rather than thrown, so the action returns null in every case.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyManager;

import java.io.File;

public class ExportOperatorsClipping
{

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> exportOperatorClippingAction = (String[] args, BaseOpts opts) -> {

        try {
            CoreApp.initCJProduct();

            String clipFileName = opts.getOptionValue("clipFile");
            String systemName = opts.getOptionValue("system");
            // The systems directory comes only from the "systemsDir" option, and no default
            // directory is applied here.
            String systemsDirFile = opts.getOptionValue("systemsDir");

            File systemDir = new File(systemsDirFile, systemName);
            // A missing system returns early, before the product database is opened.
            if (!systemDir.exists()) {
                System.out.println("System not found:  " + systemDir);
                return null;
            }

            String system = systemDir.getAbsolutePath();
            File clipFile = new File(clipFileName);

            CopyRules rules = new CopyRules();

            rules.addRolesRule();
            rules.addOperatorsRule();
            rules.addOperatorGroupsRule();

            // The database must be open before the session and copy context are created.
            CoreDatabaseServer.open(system, true, true, CoreDatabaseServer.TOOLS_MODE);
            try (CoreDataSession dbSession = CoreDataSession.open()) {
                CopyContext cc = ProxyManager.createCopyContext(clipFile, rules, null, null);
                ProxyManager.copy(cc, dbSession);
            }
            System.out.println("Successfully exported operators to file: " + clipFile.getPath());
        }
        catch (Exception e) {
            System.out.println("Exception while creating Operators Clipping" + e);
        }
        // Runs after both a successful export and a caught exception, and closes the server only
        // if isDatabaseAvailable reports it open.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getExportOperatorClippingLambda()
    {
        return exportOperatorClippingAction;
    }

}
