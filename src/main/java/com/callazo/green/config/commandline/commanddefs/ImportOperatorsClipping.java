/*
 * Command-line action that merges the roles, operators and operator groups from a clipping file
 * into an existing system. The lambda initializes the product and checks that the system directory
 * (systemsDir joined with system) and the clipping file both exist. It then builds paste rules and
 * a conflict handler that reports to the console, and creates the paste context. Only after that
 * does it open the database in tools mode, paste inside a data session and commit. Exceptions are
 * caught and printed instead of rethrown, so the caller always gets null, and the database is
 * closed afterwards whenever it is still available.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyManager;

import java.io.File;

/**
 * Import an operator clipping file.
 */
public class ImportOperatorsClipping {

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> ImportOperatorClippingLambda =
            (args, opts) -> {

        try {
            //Initialize CJProduct
            CoreApp.initCJProduct();

            //Read command line arguments
            String clipFileName = opts.getOptionValue("clipFile");
            String systemName = opts.getOptionValue("system");
            String systemsDirFile = opts.getOptionValue("systemsDir");

            // If systemsDir is null, File uses the system name alone as a relative path.
            File systemDir = new File(systemsDirFile, systemName);

            //Verify system exists
            if(!systemDir.exists()){
                System.out.println("System not found:  " + systemDir);
                // These early returns happen before the database is opened, so they skip the close
                // check at the end with nothing left open.
                return null;
            }

            // The absolute path, not the bare system name, is what CoreDatabaseServer.open
            // receives.
            String system = systemDir.getAbsolutePath();

            //Verify clipping file exists
            File clippingFile = new File(clipFileName);
            if(!clippingFile.exists()){
                System.out.println("Clipping file not found:  " + clipFileName);
                return null;
            }

            //Create paste rules (roles/operators/operator groups)
            PasteRules pasteRules = new PasteRules();
            // Only these three categories are taken from the clipping.
            pasteRules.addRule(PasteRules.ROLES);
            pasteRules.addRule(PasteRules.OPERATORS);
            pasteRules.addRule(PasteRules.OPERATOR_GROUPS);

            //Create paste conflict handler
            ProxyConflict conflictHandler = new ProxyConflict(){

                // The handler only prints conflicts and problems; it throws nothing itself, so the
                // success message can still print after conflicts were reported.
                @Override
                public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {
                    System.out.println("Found confict (" + code.toString() + "):  Node " + node + " had \"" + oldValue + "\" changed to \"" + newValue + "\"");
                }

                @Override
                public void problemFound(ProxyConflictConstant code, CoreNode node, String message) {
                    System.out.println("Found problem (" + code.toString() + "):  Node " + node + " " + message);
                }
            };

            //Create paste context
            PasteContext pasteContext = ProxyManager.createPasteContext(clippingFile, pasteRules, conflictHandler, null);

            //Open the system to be edited
            boolean bReadOnly = true;
            boolean bCompressOnInit = true;
            // The paste context is already built from the clipping file at this point, so problems
            // reading the clipping show up before the database is opened.
            CoreDatabaseServer.open(system, bReadOnly, bCompressOnInit, CoreDatabaseServer.TOOLS_MODE);

            try(CoreDataSession session = CoreDataSession.open(1)){

                //Attempt to merge operator clipping into current system
                ProxyManager.create(pasteContext, session);

                //Commit the changes
                session.commit();
                // The session commit comes before the root session is written to the database. The
                // session is closed when the try block exits.
                CoreDataSession.getRootSession().commitRootToDB();
            }

            System.out.println("Successfully imported operators clipping: " + clippingFile.getPath());
        } catch (Exception e){
            // After printing, execution falls through to the close check, so a failure after the
            // database was opened still closes it.
            System.out.println("Exception while importing Operators Clipping" + e);
        }

        //Close database
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception>  getImportOperatorClippingLambda() {
        return ImportOperatorClippingLambda;
    }
}
