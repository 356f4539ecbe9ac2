/*
 * Implements a builtin command that forcibly ends another user's session. It reads a numeric id
 * from the first argument, looks up the matching UserSession and closes it unless its UI type is
 * "jedi". Every outcome, including errors, returns 0, so callers see a failure only through the
 * printed message.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.ui.UserSession;

public class Logoffuser  extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {return info;}

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 105;


        info.description = "Forces a user to log off.  Uses the login id shown by the whoson manual command.";
        info.usage = "logoffuser id";
    }

    /*
            Command methods
    */

    public int builtinMain()
    {
        // -1 is the "no id" sentinel. A parse failure leaves it unchanged, so an explicit argument
        // of -1 is also reported as bad or missing.
        int      userId  = -1;
        UserSession  targetSession;

        try {
            String userIdString = nextStringArg("");
            userId = Integer.parseInt( userIdString );
        }
        catch (Throwable e) {
            // just ignore exceptions
        }

        if (userId == -1) {
            stdout.println("Bad or missing user id argument");
            return 0;
        }

        try {
            // Find the session based on the user id
            targetSession = UserSession.findSession(userId);
        }
        catch (CJInvalidSessionException e) {
            stdout.println("Cannot find user logged in with id '" + userId + "'");
            return 0;
        }

        // A session whose UI type is "jedi" is reported and left open; every other session is
        // closed.
        if (targetSession.getUIType().equals("jedi")) {
            stdout.println("Cannot log off a SiteBuilder user session");
        } else {
            targetSession.close();
        }

        return 0;
    }

}
