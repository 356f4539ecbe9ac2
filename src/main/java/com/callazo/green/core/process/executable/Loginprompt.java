/*
 * Runs the login prompt loop on a terminal: after an optional start delay it prints a welcome
 * banner, reads a user name, and hands it to loginUser, which starts another program. The loop
 * only ends when the terminal input reports "(eof)" or the process is aborted. loginUser runs nsh
 * or login for the user, or shuts the application down on a developer "qq" line. Each program runs
 * and returns before the prompt appears again.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CommandLineUtils;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.File;

@SuppressWarnings("unused")
public class Loginprompt extends CoreProcess {
    private static final CJTrace trace = new CJTrace(Loginprompt.class);
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType  = CoreProcInfo.USERTYPE_SYSTEM;
        info.helpType  = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "The host for each login session - prompts user for login name.";
        info.usage = "loginprompt           prompts the user for name and password\r\n" +
"+loginprompt <delay>   delays for <delay> milliseconds before prompting";
    }
    public static final CoreProcInfo getProcInfo() { return info;}

    public int main() {
        String userName;
        int delay = 0;
        try{
            // The delay is taken from the second element of args, in milliseconds; a value that is
            // not a number is reported and 0 is used.
            if (args.length > 1)
            {
                delay = Integer.parseInt(args[1]);
            }
        } catch (NumberFormatException e){
            stderr.println("invlid delay value, using 0");
        }
        delay(delay);

        for (;;) {
            // Checked once per prompt, so an abort request ends the loop before the next banner.
            checkAbort();
            File systemFile = Core.getSystemDirectory();
            // With no system directory the banner shows "<no database>"; otherwise it shows the
            // directory's name in quotes.
            String sysName = (systemFile == null) ? "<no database>" : '"' + systemFile.getName() + '"';
            stdout.println("Welcome to " + sysName + " running on host \"" + CJProduct.getHostName() + '"');
            stdout.print("login:");

            userName = stdin.readLine();
            // "(eof)" is the text the reader gives when the terminal has no more input; the loop
            // then ends with 0.
            if (userName == "(eof)") {
                if (trace.detail)
                    trace.info(toString() + " controlTerminal went dry - closing.");
                return 0;
            }
            loginUser(userName);
        }
    }

    public void loginUser(String userName) {
        if (userName.length() == 0) {
            // An empty name starts nsh when no database is available, or login with no name for
            // developers; for others it does nothing, and the prompt is shown again.
            if (!CoreDatabaseServer.isDatabaseAvailable()) {
                simpleExec("nsh", new String[]{"-nsh"});
            } else if (CoreProduct.isDeveloper(getUser())) {
                simpleExec("login", new String[]{"login"});
            }
            return;
        } else if (userName.equalsIgnoreCase("-nsh")) {
            // After nsh returns, control goes on past this chain, so login is also run with "-nsh"
            // as the user name.
            simpleExec("nsh", new String[]{"-nsh"});
        } else if (userName.startsWith("qq") && CoreProduct.isDeveloper(getUser())) {
            String cmdLine[] = CommandLineUtils.splitArgs(userName);
            if (cmdLine[0].equals("qq")) {
                // Example: "qq" gives the exit code for "", and "qq restart" gives the one for
                // "restart"; a null code skips shutdown, and the line is then passed on to login
                // as a user name.
                CoreApp.ExitCode exitCode = Shutdown.getExitCode((cmdLine.length <= 1) ? "" : cmdLine[1]);
                if (exitCode != null) {
                    CoreApp.shutdown(exitCode);
                    return;
                }
            }
        }

        if (trace.detail) trace.info("logging in the user " + userName);
        // A non-empty name is passed to login as its user name argument, and login then asks for
        // the password.
        simpleExec("login", new String[]{"login", userName});
        if (trace.detail) trace.info("login returned");
    }
 }
