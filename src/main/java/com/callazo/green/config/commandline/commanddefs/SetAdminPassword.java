/*
 * Sets the administrator password of a named system from the system and adminpw options. It starts
 * the product, opens the system in tools mode and lets Operator assign the password within a data
 * session. It then commits that session, writes the root session to the database and closes the
 * server.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreApp;

public class SetAdminPassword
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setAdminPwlambda = (args, opts) -> {
        setAdminPassword(opts.getOptionValue("system"), opts.getOptionValue("adminpw"));
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetAdminPwlambda() { return setAdminPwlambda; }

    void setAdminPassword(String systemName, String adminPw) throws CJException
    {
        try {
            CoreApp.initCJProduct();
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
            System.out.println("Opened system " + systemName + " for admin user updates.");
            try (CoreDataSession dbSession = CoreDataSession.open(1)) {
                Operator.assignAdminPassword(dbSession, adminPw);
                dbSession.commit();
                CoreDataSession.getRootSession().commitRootToDB();
                CoreDatabaseServer.close();
            }
        }
        catch (Exception e) {
            // Any exception along the way, including from opening or committing, is printed and
            // then rethrown as a CJException that carries the original cause and the system name.
            System.out.println("Unable to update admin user for system [" + systemName + "]: " + e.getMessage());
            throw new CJException("Unable to update admin user for system [" + systemName + "]: " + e.getMessage(), e);
        }
    }

}
