/*
 * Gives each operator of a system whose stored password is empty a supplied temporary password,
 * and marks that password as temporary. The lambda reads the system and temppw options and passes
 * them on. The method then starts the product, opens the system in tools mode, edits the operator
 * nodes in a data session, commits, and closes the server. Any failure is printed and rethrown as
 * a CJException that keeps the cause.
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

public class ResetEmptyPw
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> resetEmptyPwlambda = (args, opts) -> {
        String systemName = opts.getOptionValue("system");
        String tempPw = opts.getOptionValue("temppw");
        forceEmptyPasswordsAsTemp(systemName, tempPw);
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getResetEmptyPwlambda() { return resetEmptyPwlambda; }

    void forceEmptyPasswordsAsTemp(String systemName, String tempPw) throws CJException
    {
        try {

            CoreApp.initCJProduct();
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
            System.out.println("Opened system " + systemName+ " for forced password change on initial login.");
            try (CoreDataSession dbSession = CoreDataSession.open(1)) {
                List<CoreNode> operators = dbSession.getRoot().evalToNode("/trees/config/operators/operatorlist").getChildren();
                for (CoreNode operator : operators) {
                    // Only an empty string counts: an operator with password "abc" is left as is,
                    // while one with "" gets tempPw and the temporary flag set to true.
                    if (operator.evalToNode("password").getValueString().isEmpty()) {
                        operator.evalToNode("password").setValueString(tempPw);
                        operator.evalToNode("password_is_temporary").asBoolean().setValue(true);
                    }
                }
                // The session commit comes before the root session is written to the database, and
                // the server is closed only after both, still inside the try-with-resources block.
                dbSession.commit();
                CoreDataSession.getRootSession().commitRootToDB();
                CoreDatabaseServer.close();
            }
        }
        catch (Exception e) {
            System.out.println("Unable to force temporary passwords for system [" + systemName+ "]: " + e.getMessage());
            throw new CJException("Unable to force temporary passwords for system [" + systemName+ "]: " + e.getMessage(), e);
        }
    }

}
