/*
 * Developer command that either upgrades a named system in place or controls upgrade debug
 * breakpoints. The breakpoint listener is held in a static field, so break, step and release from
 * separate invocations share one state. break installs the listener, step needs it, and release
 * removes it and clears the field. The upgrade path gives UpgradeUtility a fresh session and a
 * reporter that echoes version, import and message events to this command's output.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.upgrade.UpgradeException;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;

public class Upgrade
extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Upgrade debugging tools";
        info.usage = "upgrade <systemname>................................upgrade the named system\r\nupgrade break.......................................enable upgrade breakpoints\r\nupgrade step........................................step to the next breakpoint\r\nupgrade release.....................................disable upgrade breakpoints";
    }

    /**
     * Non-null exactly while breakpoints are enabled through this command; shared by every
     * invocation.
     */
    private static UpgradeUtility.BreakpointListener myListener = null;

    public int commandMain() {
        // Any word other than break, step or release, including the empty default, is taken as the
        // name of the system to upgrade.
        String arg = this.nextStringArg("");
        if (arg.equals("break")) {
            Upgrade.initBreakListener(this.stdout);
        } else if (arg.equals("step")) {
            if (myListener == null) {
                this.stdout.println("must enable breakpoints before stepping");
            } else {
                UpgradeUtility.DO_NOT_USE_stepDebugBreakpoint();
            }
        } else if (arg.equals("release")) {
            if (myListener == null) {
                this.stdout.println("upgrade breakpoints not enabled");
            } else {
                UpgradeUtility.DO_NOT_USE_disableDebugBreakpoints(myListener);
                // Cleared only after disabling, so a later break can install a new listener.
                myListener = null;
            }
        } else {
            ServiceUserSession uSession = new ServiceUserSession("upgrade-command");
            // Only the version, import and message callbacks print. Colored messages are marked
            // with ** and their color is dropped.
            UpgradeProgressReporter reporter = new UpgradeProgressReporter(){

                public void beginUpgrade(String fromVersion, String toVersion) {
                }

                public void endUpgrade() {
                }

                public void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion) {
                    Upgrade.this.stdout.println("Beginning " + fromVersion + " to " + toVersion + (forDb ? " database" : " system") + " tasks.");
                }

                public void endVersionUpgrade() {
                }

                public void beginImportData() {
                    Upgrade.this.stdout.println("Importing upgrade data.");
                }

                public void endImportData() {
                }

                public void reportMessage(String msg) {
                    Upgrade.this.stdout.println("    " + msg);
                }

                public void reportMessage(String msg, Color color) {
                    Upgrade.this.stdout.println(" ** " + msg);
                }

                public void reportStateChange(int oldState) {
                }

                public void reportStateChange(String desc) {
                }

                public void reportProgress() {
                }

                public void addSteps(int steps) {
                }

                public void stepComplete() {
                }

                public void endingOperation() {
                }

                // Never reports a cancel, so this command never asks the upgrade to stop.
                public boolean hasCancelled() {
                    return false;
                }

                public void operationHasBeenCanceled() {
                }
            };
            try {
                UpgradeUtility.upgradeSystemInPlace(arg, uSession, reporter);
            }
            catch (UpgradeException e) {
                // A failure prints the exception text and its details, then returns 2.
                this.stderr.println("Exception during upgrade: " + e);
                this.showException(e);
                return 2;
            }
        }
        return 0;
    }

    /**
     * Synchronized on the class so that two concurrent break commands cannot both install a
     * listener. The listener keeps the output writer of the invocation that enabled it, so
     * breakpoint messages go there even when later commands step.
     */
    private static synchronized void initBreakListener(final CoreWriter stdout) {
        if (myListener != null) {
            stdout.println("upgrade breakpoints already enabled");
        } else {
            myListener = new UpgradeUtility.BreakpointListener(){

                @Override
                public void message(String msg) {
                    stdout.println(msg);
                }
            };
            UpgradeUtility.DO_NOT_USE_enableDebugBreakpoints(myListener);
        }
    }
}
