/*
 * Runs a system database upgrade as a standalone process and reports its state by rewriting a
 * progress file in key=value form. main takes the progress file path, an optional system directory
 * and an optional verbose flag. runUpgrade then initializes the product, reads the system from the
 * saved settings if none was given, and opens the database read-only to compare versions. Only
 * when the versions differ does it run the in-place upgrade. ProgressReporter receives callbacks
 * from the upgrade and turns its step counts into the percentage written with each message.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreDatabaseVersionException;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreSettingsManager;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class EmbeddedUpgrade
{
    public static void main(String[] args)
    {
        String system = null;
        Boolean stdoutLogging = false;

        // args[0] is the progress file path, args[1] is the system directory, and an args[2] of
        // exactly "verbose" also echoes messages to standard output.
        if (args.length > 1)
            system = args[1];

        if (args.length > 2 && args[2].equals("verbose"))
            stdoutLogging = true;

        runUpgrade(args[0], system, stdoutLogging);

        // The exit status is fixed at 100 once runUpgrade returns; success or failure is reported
        // only through the progress file.
        System.exit(100);
    }

    public static void runUpgrade(String progressFilePath, String system, boolean stdoutLogging)
    {
        final ProgressFile progressFile = new ProgressFile(progressFilePath);

        try
        {
            // If product initialization fails, an error entry is written and the run stops before
            // any system is touched.
            CoreApp.initCJProduct();
        }
        catch (Exception initEx)
        {
            progressFile.writeMessage(ProgressMessageType.Error, 0,
                    "Unable to open initialize upgrade process: ", initEx);

            return;
        }

        // With no system given, the system string comes from the loaded core settings. A
        // configuration error ends the run with an error entry.
        if (system == null)
        {
            try
            {
                CoreSettingsManager settings = new CoreSettingsManager();
                settings.loadConfig();

                system = settings.getSystemString();
            }
            catch (AbstractSettingsManager.CJConfigurationException e)
            {
                progressFile.writeMessage(ProgressMessageType.Error, 0,
                            "Unable to open system to upgrade", e);

                return;
            }
        }

        UpgradeProgressReporter reporter = new ProgressReporter(progressFile, stdoutLogging);

        try
        {
            // The upgrade runs under a service user session named "Upgrade", and only when
            // checkUpgradeRequired finds a version mismatch. Any Throwable, including Errors, is
            // written to the progress file as an error at 0 percent.
            if (checkUpgradeRequired(system))
                UpgradeUtility.upgradeSystemInPlace(system, new ServiceUserSession("Upgrade"), reporter);
        }
        catch (Throwable t)
        {
            progressFile.writeMessage(ProgressMessageType.Error, 0, t.getMessage(), t);
        }
        finally
        {
            // This closes a database that the upgrade left open. The check skips close when
            // nothing is open.
            if(CoreDatabaseServer.isDatabaseAvailable())
                CoreDatabaseServer.close();
        }
    }

    /**
     * Checks whether the database of the given system is at a different version
     * level than the running product and therefore needs an upgrade.
     * @param system system directory
     * @return true if an upgrade is required
     */
    private static boolean checkUpgradeRequired(String system) throws CJException
    {
        try
        {
            try
            {
                UpgradeUtility.DbVersions dbVersions = UpgradeUtility.findDbVersions(system);

                String upgradeMessage = "FROM (systemVersion=[" + dbVersions.fromVersion
                        + "] subversion=[" + dbVersions.fromSubVersion
                        + "] productVersion=[" + dbVersions.fromVersionNumber + "])"
                        + " TO (systemVersion=[" + CJProduct.getServerRevision()
                        + "] subversion=[" + Core.getSubVersion()
                        + "] productVersion=[" + CJProduct.getVersion() + "])";

                System.out.println("Starting upgrade: " + upgradeMessage);

                // Opened read-only only for the version check; the finally block below closes it
                // again before runUpgrade makes the upgrade call.
                CoreDatabaseServer.open(system, false, true, CoreDatabaseServer.READ_ONLY_MODE);

                try
                {
                    // If checkDbVersion returns normally, the versions match and no upgrade runs.
                    // A CoreDatabaseVersionException means they differ; it is swallowed on purpose
                    // so the method falls through to true.
                    CoreDatabaseServer.checkDbVersion();

                    String msg = "Skipping upgrade at same version level: " + upgradeMessage;

                    System.out.println(msg);

                    return false;
                }
                catch (CoreDatabaseVersionException e) {}

                return true;
            }
            catch (CJException e)
            {
                throw e;
            }
        }
        finally
        {
            // nothing is open when the system could not be found or opened
            if (CoreDatabaseServer.isDatabaseAvailable())
                CoreDatabaseServer.close();
        }
    }

    /**
     * The lowercased constant name becomes the type= value in the progress file.
     */
    private enum ProgressMessageType
    {
        Error, Progress, Success
    }

    private static final class ProgressFile
    {
        private final File file;

        private ProgressFile(String filename)
        {
            this.file = new File(filename);
        }

        public void writeMessage(ProgressMessageType type, int percentComplete, String message)
        {
            this.writeMessage(type, percentComplete, message, null);
        }

        /**
         * The FileWriter truncates the file on each call, so the file holds only the latest
         * message, followed by a stack trace when one is given. An IOException is printed and
         * otherwise ignored, so failing to report progress does not abort the upgrade.
         */
        public void writeMessage(ProgressMessageType type, int percentComplete, String message, Throwable t)
        {
            try
            {
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));

                pw.println("type=" + type.name().toLowerCase());
                pw.println("segmentname=restoredb");
                pw.println("message=" + message);
                pw.println("progress=" + percentComplete);
                // println of "\r\n" writes an empty line after the header lines, which separates
                // them from any stack trace.
                pw.println("\r\n");

                if(t != null)
                    t.printStackTrace(pw);

                pw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static final class ProgressReporter implements UpgradeProgressReporter
    {
        private ProgressFile progressFile;
        private String fromVersion;
        private String toVersion;
        /**
         * numSteps and curStep count top-level steps. subStepsActive, numSubSteps and curSubStep
         * track one nested group of steps inside the current top-level step.
         */
        private int numSteps;
        private int curStep;
        private boolean subStepsActive = false;
        private int numSubSteps, curSubStep;
        /**
         * curMessage and curMessageTime keep the last real message for the reminders in
         * reportProgress. lastUpdateTime throttles those reminders.
         */
        private long curMessageTime;
        private String curMessage;
        private long lastUpdateTime;
        private boolean stdoutLogging;

        private ProgressReporter(ProgressFile progressFile, boolean stdoutLogging)
        {
            this.progressFile = progressFile;
            this.stdoutLogging = stdoutLogging;
        }

        private int getStepsCompletedPercent()
        {
            int stepsCompleted = 0;

            if (this.numSteps > 0)
            {
                // A sub-step group fills one top-level step's share. For example, with 10 steps
                // and curStep 3 the result is 30; with 4 sub-steps and curSubStep 2, the group
                // adds 2*100/4/10 = 5, giving 35.
                stepsCompleted = (int)Math.round((double)this.curStep * 100/this.numSteps);

                if (this.subStepsActive && this.numSubSteps > 0)
                    stepsCompleted += Math.round((double)this.curSubStep * 100/this.numSubSteps/this.numSteps);
            }

            return stepsCompleted;
        }

        public synchronized void beginUpgrade(String fromVersion, String toVersion)
        {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;

            this.reportMessage("Starting upgrade from version [" + fromVersion + "] to version [" + toVersion + "]");
        }

        public void endUpgrade() {}

        public void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion) {}

        public void endVersionUpgrade() {}

        public void beginImportData() {}

        public void endImportData() {}

        public synchronized void addSteps(int numSteps)
        {
            // The first call sets the top-level count. Any later call made while steps exist
            // starts a sub-step group instead and replaces any group already in progress. For
            // example, addSteps(10) and then addSteps(4) gives 10 steps and 4 sub-steps.
            if (this.numSteps > 0)
            {
                this.subStepsActive = true;
                this.numSubSteps = numSteps;
            }
            else
                this.numSteps += numSteps;
        }

        public synchronized void stepComplete()
        {
            if(this.subStepsActive)
            {
                this.curSubStep++;

                // The group closes on the call that takes curSubStep past numSubSteps. That call
                // clears the group and advances the top-level step.
                if(this.curSubStep > this.numSubSteps)
                {
                    this.subStepsActive = false;
                    this.curSubStep = 0;
                    this.numSubSteps = 0;
                    this.curStep++;
                }
            }
            else
                this.curStep++;
        }

        public synchronized void endingOperation()
        {
            // Written as a success entry with the current percentage; the percentage is not forced
            // to 100.
            String msg = "Finished upgrading from " + this.fromVersion + " to " + this.toVersion;

            this.progressFile.writeMessage(
                    ProgressMessageType.Success, this.getStepsCompletedPercent(), msg);

            if(stdoutLogging)
                System.out.println(msg);
        }

        public synchronized void reportMessage(String msg)
        {
            // Updating both times restarts the reminder clock that reportProgress measures from.
            this.lastUpdateTime = System.currentTimeMillis();
            this.curMessageTime = this.lastUpdateTime;
            this.curMessage = msg;

            this.progressFile.writeMessage(
                    ProgressMessageType.Progress, this.getStepsCompletedPercent(), msg);

            if(stdoutLogging)
                System.out.println(msg);
        }

        public synchronized void reportMessage(String msg, Color color)
        {
            this.reportMessage(msg);
        }

        public synchronized void reportStateChange(int toSegment)
        {
            // segment 4 is the saving segment
            if(toSegment == 4)
            {
                String msg = "Saving changes to the database";

                this.progressFile.writeMessage(
                        ProgressMessageType.Progress, this.getStepsCompletedPercent(), msg);

                if(stdoutLogging)
                    System.out.println(msg);
            }
        }

        public synchronized void reportStateChange(String segmentName) {}

        public synchronized void reportProgress()
        {
            /* only log progress messages every 5 seconds */
            if(System.currentTimeMillis() - this.lastUpdateTime < 5000)
                return;

            String msg = null;

            this.lastUpdateTime = System.currentTimeMillis();

            // timeDiff is the time since the last real message. At 20 s it appends "
            // [progressing...]", at 45 s " [still progressing...]" and at 90 s " [this may take
            // awhile...]"; under 15 s nothing is written. lastUpdateTime is reset even when
            // nothing is written, so the check runs at most once every 5 seconds.
            long timeDiff = this.lastUpdateTime - this.curMessageTime;

            if(timeDiff >= 15000 && timeDiff < 30000)
                msg = " [progressing...]";
            else if(timeDiff >= 30000 && timeDiff < 60000)
                msg = " [still progressing...]";
            else if(timeDiff >= 60000)
                msg = " [this may take awhile...]";

            if(msg != null)
            {
                this.progressFile.writeMessage(
                        ProgressMessageType.Progress, this.getStepsCompletedPercent(), this.curMessage + msg);

                if (stdoutLogging)
                    System.out.println(this.curMessage + msg);
            }
        }

        public boolean hasCancelled()
        {
            return false; // no way to cancel through this interface
        }

        public synchronized void operationHasBeenCanceled()
        {
            String msg = "Upgrade was cancelled";

            // Cancellation is reported as an error entry at 0 percent.
            this.progressFile.writeMessage(
                    ProgressMessageType.Error, 0, msg);

            if(stdoutLogging)
                System.out.println(msg);
        }
    }

}
