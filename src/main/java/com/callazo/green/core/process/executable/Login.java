/*
 * Checks who the user is and then starts the gsh login shell for them, waiting until that shell
 * exits. The user is identified either by a "*"-prefixed token that resumes a verified UserSession
 * or by name and password. The password is prompted for with echo off when it is not given. A
 * password policy failure lets the user set a new password once and retry. On success the current
 * user becomes a new TelnetUserSession, console login and logoff are written to the audit log, and
 * the user session is closed after the shell ends.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.ui.UserSession;

import java.util.StringTokenizer;

@SuppressWarnings("unused")
public class Login extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType  = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType  = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Authenticate user and launch shell.";
        info.usage = "login [-s <sessionID>] [<username>] [<password>]\r\n<sessionID> specifies the number of an existing data session";
    }
    public static final CoreProcInfo getProcInfo() { return info;}

    public int commandMain() {
        boolean loggedIn = false;
        CoreNode location = null;
        int sessionId = -1;
        // Only developers may pick a data session with -s; the id is passed on to gsh, and -1 is
        // passed when none is given.
        if (nextStringArgIs("-s")){
            if (!CoreProduct.isDeveloper(getUser()))
            {
                stdout.println("-s option only allowed for developer");
                return 2;
            }
            sessionId = nextIntArg(-1);
        }
        String userName = nextStringArg(null);
        String userPassword = nextStringArg(null);

        // A name starting with "*" is read as "*<id>-<key>[-<sessionId>]"; for example "*12-abc-3"
        // gives id 12, key "abc" and session 3.
        if (userName != null && userName.startsWith("*"))
        {
            try
            {
                StringTokenizer strTok = new StringTokenizer(userName.substring(1),"-");
                int id = Integer.parseInt(strTok.nextToken());
                String verificationKey = strTok.nextToken();
                if (strTok.hasMoreTokens()){
                    sessionId = Integer.parseInt(strTok.nextToken());
                }
                UserSession oldUs = UserSession.getVerifiedSession(id, verificationKey);
                // The resumed user keeps the old session's operator, IP address and current
                // location; the location is later passed to gsh with -n.
                location = oldUs.getCurrentLocation();
                TelnetUserSession newUs = new TelnetUserSession(oldUs.getOperator(), oldUs.getIPAddress(), stderr);
                setUser(newUs);
                loggedIn = true;
            } catch (Exception ignore){}
        }
        if (!loggedIn){
            if (userName == null)
            {
                // With no name given, a developer is logged in as "administrator" with an empty
                // password and no prompt; any other user gets an empty name and is asked for a
                // password.
                if (CoreProduct.isDeveloper(getUser()))
                {
                    userName = "administrator";
                    userPassword = "";
                }
                else
                {
                    userName = "";
                }
            }

            if (userPassword == null){
                ctty.getWriter().print("password:");

                // Echo is turned off only around reading the password and then turned back on
                // before the newline is written.
                ctty.setEcho(false);
                userPassword = ctty.getReader().readLine();
                ctty.setEcho(true);

                ctty.getWriter().println();
            }

            try
            {
                try
                {
                    loginAndSetUserSession(userName, userPassword);
                }
                catch (PasswordPolicyException e)
                {
                    stdout.println(e.getMessage());
                    // A null result means the change was cancelled or failed, and the command
                    // exits with 2; otherwise the login is tried once more with the new password.
                    String newPassword = handlePasswordPolicyFailure(userName, e);
                    if (newPassword == null)
                        return 2;
                    else
                        loginAndSetUserSession(userName, newPassword); // retry the login with the new password
                }
            } catch (Exception e){
                try {
                    // Every failed login, including a failed retry after a password change, waits
                    // 3 seconds before the error is printed.
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {}
                stderr.println("couldn't login user: " + e.getMessage());
                stderr.println();
                return 2;
            }
        }

        try {
            String[] args;
            // Passes the chosen session id to gsh, and the resumed location as -n when a "*" token
            // was used.
            if (location != null) args = new String[]{"-gsh", "-s", String.valueOf(sessionId), "-n", location.toString()};
            else args = new String[] {"-gsh", "-s", String.valueOf(sessionId)};
            AuditLog.logComment(getUser().getOperator(), null, "Console Login", "");
            // Blocks until the shell process ends; only then are the logoff entry written and the
            // user session closed.
            exec("gsh", args, null).waitFor();
            AuditLog.logComment(getUser().getOperator(), null, "Console Logoff", "");
            getUser().close();
        } catch (CoreProcessNotFoundException e){
            stderr.println("Could not start login shell for user: " + e.getLocalizedMessage());
            // Each failure to start or wait for the shell closes the data session and returns 2.
            closeDataSession();
            return 2;
        } catch (CoreProcessCreationException e) {
            stderr.println("Could not start login shell for user: " + e.getLocalizedMessage());
            closeDataSession();
            return 2;
        } catch (InterruptedException e) {
            stderr.println("Interrupted while waiting for process to return!");
            closeDataSession();
            return 2;
        }

        return 0;
    }

    private String handlePasswordPolicyFailure(String userName, PasswordPolicyException e)
    {
        // Shows the policy text only when the policy is switched on; the new-password prompts
        // follow in either case.
        if (PasswordPolicyManager.getInstance().isPasswordPolicyEnabled())
        {
            stdout.println();
            stdout.println("Password Policy: ");
            stdout.println(PasswordPolicyManager.getInstance().getPasswordPolicyDescription());
            stdout.println();
        }

        ctty.getWriter().print("new password:");
        ctty.setEcho(false);
        String newPassword = ctty.getReader().readLine();
        ctty.setEcho(true);

        ctty.getWriter().print("confirm password:");
        ctty.setEcho(false);
        String confirmPassword = ctty.getReader().readLine();
        ctty.setEcho(true);

        ctty.getWriter().println();

        // A mismatch between the two entries cancels the change before any data session is opened.
        if (!newPassword.equals(confirmPassword))
        {
            stderr.println("new passwords do not match");
            return null;
        }

        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open(1);
            CoreNode operNode = Operator.getOperatorNode(session, userName);

            // The new password must pass the policy check before it is stored; a failure falls
            // into the catch below, which prints the error and returns null.
            PasswordPolicyManager.getInstance().validatePassword(operNode, userName, newPassword, false);

            operNode.evalAndSet("password", newPassword);
            // The stored password is marked as not temporary, and both fields are kept only once
            // the commit succeeds.
            operNode.evalAndSet("password_is_temporary", "false");

            session.commit();
        }
        catch (Exception ex)
        {
            stderr.println("Error changing password: " + ex.getMessage());
            stderr.println();
            return null;
        }
        finally
        {
            // The data session is closed on every path once it has been opened.
            if (session != null)
                session.close();
        }

        return newPassword;
    }

    private void loginAndSetUserSession(String userName, String userPassword) throws CJException {
        String fromWhere = "console login from " + ctty.getSourceAddress();
        // Fails with a CJException when the name and password are not accepted; the source address
        // of the terminal is passed as a description of where the login came from.
        Operator oper = Operator.getOperator(userName, userPassword, false, fromWhere);
        TelnetUserSession user = new TelnetUserSession(oper, ctty.getSourceAddress(), stderr);
        setUser(user);
    }
}
