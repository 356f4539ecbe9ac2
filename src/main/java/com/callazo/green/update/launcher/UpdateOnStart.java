/*
 * Applies pending updates at program start, checking each update file for update authority before
 * it is applied, and reports through the process exit status whether anything was applied. Logging
 * is on only when a file named launcherlog exists in the working directory; the static initializer
 * then opens an appending log file, and otherwise log() does nothing.
 */
package com.callazo.green.update.launcher;

import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateOnStart {
    /**
     * Set once by the static initializer and left null when logging is off, which log() checks
     * before writing.
     */
    private static PrintStream updateLog = null;

    static {
        File logfile = new File("launcherlog");

        try {
            if (logfile.exists()) {
                // log file is named after this JVM's process name
                String processName = ManagementFactory.getRuntimeMXBean().getName();
                // Opened in append mode with autoflush, so each println reaches the file at once
                // and earlier runs' entries are kept.
                updateLog = new PrintStream(new FileOutputStream(processName + "_update.log", true), true);

            }
        } catch (FileNotFoundException e) {
            // If the log file cannot be opened, messages go to standard error instead.
            updateLog = System.err;
        }
    }

    public static void log(String msg){
        if (updateLog != null){
            // The hh pattern gives a 12-hour clock hour with no AM/PM marker, followed by
            // milliseconds.
            DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss:SSS");
            String time = dateFormat.format(new Date());
            msg = time + " " + msg;
            updateLog.println(msg);
        }
    }

    /**
     * @param unused ignored.
     * @return <code>true</code> if any updates were applied.
     *
     */
    public static boolean executeMain(String[] unused){
        log("Apply pending update starting");
        UpdateManager updateManager = UpdateManagerFactory.getSingletonInstance();
        // The update manager calls this check with each update file; throwing SecurityException
        // rejects that update.
        boolean rval = updateManager.applyPendingUpdates(file -> {
            try {
                String logMsg = "Examining update " + file.getName();
                log(logMsg);
                if (!SecuritySupport.getInstance().verifyAuthorized(Authority.UPDATE, file)) {
                    throw new SecurityException("Unauthorized update");
                }
            } catch (IOException e) {
                log("Unexpected IO error " + e.getMessage());
                // An IO failure during verification is handled the same way as a failed
                // authorization.
                throw new SecurityException("Unexpected IO error", e);
            }
        });

        log("leaving executeMain rval=" + rval);
        return rval;

    }

    public static void main(String[] args){
        boolean appliedUpdate = executeMain(args);
        // For example, applying one or more updates gives exit status 90 and applying none gives
        // 0, so a calling script can tell the cases apart.
        int status = appliedUpdate ? 90 : 0;
        // remember, status is set so that:
        // 0 <= status <= 255

        log("Application exit status=" + status + " , appliedUpdate=" + appliedUpdate);

        System.exit(status);

    }


}
