/*
 * Command-line action that opens a named system's database in tools mode, writes one supplied
 * default password into each operator under the operator list, and flags each of those passwords
 * as temporary. The lambda reads the "system" and "defaultuserpw" options and hands them to
 * forceTempPassword. That method initializes the product before opening the database, edits the
 * operator nodes inside a data session, commits the session and then the root session to the
 * database, and closes the server. A failure is printed to the console and rethrown wrapped in
 * CJException.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreApp;

import java.util.List;

public class ForceTempPassword {

    /**
     * The raw argument array is ignored; only the parsed options are read, and the command returns
     * null when it succeeds.
     */
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> forceTempPwlambda =
            (args, opts) -> {
                forceTempPassword(opts.getOptionValue("system"), opts.getOptionValue("defaultuserpw"));
                return null;
            };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getForceTempPwlambda() {
        return forceTempPwlambda;
    }

    /**
     * Sets every operator's password to the given default password and marks it as temporary,
     * so it has to be changed on the next login.
     * @throws CJException an unhandled exception occurred.
     */
    void forceTempPassword(String systemName, String defaultUserPw) throws CJException {
        try {
            // Init system
            CoreApp.initCJProduct();

            boolean bReadOnly = true;
            boolean bCompressOnInit = true;
            CoreDatabaseServer.open(systemName, bReadOnly, bCompressOnInit, CoreDatabaseServer.TOOLS_MODE);
            System.out.println("Opened system " + systemName + " for forced password change on initial login.");
            try (CoreDataSession dbSession = CoreDataSession.open(1)) {
                // Get all operators
                List<CoreNode> operators = dbSession.getRoot().evalToNode("/trees/config/operators/operatorlist").getChildren();

                // Make all passwords temp
                for (CoreNode operator : operators) {
                    // The same default value goes to every operator. With an empty operator list
                    // the loop does nothing, but both commits and the close still run.
                    operator.evalToNode("password").setValueString(defaultUserPw);
                    operator.evalToNode("password_is_temporary").asBoolean().setValue(true);
                }
                // The session's edits are committed first, then the root session is written to the
                // database, and only then is the server closed.
                dbSession.commit();
                CoreDataSession.getRootSession().commitRootToDB();
                CoreDatabaseServer.close();
            }
        }
        catch (Exception e) {
            // The message printed here is the same text carried by the rethrown CJException, which
            // keeps the original exception as its cause.
            System.out.println("Unable to force temporary passwords for system [" + systemName + "]: " + e.getMessage());
            throw new CJException("Unable to force temporary passwords for system [" + systemName + "]: " + e.getMessage(), e);
        }
    }
}
