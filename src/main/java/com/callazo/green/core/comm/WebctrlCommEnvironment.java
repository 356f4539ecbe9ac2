/*
 * Plugs the product's logging, configuration, feature flags and device identity into the comm
 * layer by handing four private adapters to CommEnvironment.init. Most adapters forward straight
 * to CJProduct and related product classes. The logger alone keeps state. It writes every message
 * to the comm file log and reports whether the message is the first of its calendar day. logError
 * uses that flag to pass at most one error per day to the log consumer, with text chosen by
 * modifyMessage.
 */
package com.callazo.green.core.comm;

import com.callazo.green.commbase.api.CommConfig;
import com.callazo.green.commbase.api.CommDeviceInfo;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommFeatures;
import com.callazo.green.commbase.api.ICommLogger;
import com.callazo.green.commbase.api.ILogConsumer;
import com.callazo.green.commbase.api.SystemHelper;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class WebctrlCommEnvironment
{
    public static void init(ILogConsumer logs)
    {
        // Each call builds new adapters, so the new logger starts with no day recorded.
        CommEnvironment.init(new CommLogger(logs), new CommConfigImpl(), new CommFeaturesImpl(), new CommDeviceInfoImpl());
    }

    private static class CommLogger implements ICommLogger
    {
        /**
         * The pattern holds only year, month, day and era, so two times format equally exactly
         * when they fall on the same calendar day.
         */
        private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G");
        /**
         * Time of the first message logged on the current day; null until the first message
         * arrives.
         */
        private Date last = null;
        private ILogConsumer logs;
        private FileLogger flog;

        CommLogger(ILogConsumer logs)
        {
            this.logs = logs;
            try
            {
                // If the comm file log cannot be opened, flog stays null; log then skips file
                // output but still tracks the day.
                flog = FileLogger.getLogger(FileLogger.COMM);
            }
            catch (IOException e)
            {
                logs.logError(0,"CommEnvironment: Failed to open 'comm.txt' error log");
            }
        }

        public void close()
        {
            logs.closeFiles();
        }

        public boolean log(String msg)
        {
            try
            {
                if (flog != null)
                    flog.println(msg);
            }
            catch(Exception e)
            {
                logs.logError(0,"CommEnvironment: Failed to write to 'comm.txt' error log");
            }
            Date now = new Date(System.currentTimeMillis());
            // Returns false for the first message of a new day and true for each later one. For
            // example, messages at 09:00 and 17:00 on one day return false then true, and one just
            // after midnight returns false again.
            if (last == null || !formatter.format(now).equals(formatter.format(last)))
            {
                // Updating last only here keeps it at the day's first message.
                last = now;
                return false;
            }
            return true;
        }

        public boolean log(int num, String msg)
        {
            return log(String.valueOf(num) + " " + msg);
        }

        public void logError(int num, String msg)
        {
            // Every error goes to the file log, but only the day's first reaches the consumer, and
            // then with the text from modifyMessage rather than msg.
            if (!log(num, msg))
                logs.logError(num, modifyMessage(num));
        }

        public void logInfo(int num, String msg)
        {
            // The day flag is ignored, so info messages never reach the consumer. They still mark
            // the day, so an earlier info message stops a later error that day from being
            // forwarded.
            log(num, msg);
        }

        public void writeBACnetDebugError(String msg, Throwable t)
        {
            log(msg);
            // Debug errors reach the consumer every time, whatever the day flag says.
            logs.writeBACnetDebugError(msg,t);
        }

        public void writeCMnetDebugError(String msg, Throwable t)
        {
            log(msg);
            logs.writeCMnetDebugError(msg,t);
        }

        public void writeCcnDebugError(String msg, Throwable t)
        {
            log(msg);
            logs.writeCcnDebugError(msg,t);
        }

        public void fatalError(String msg)
        {
            log(msg);
            logs.fatalError(msg);
        }

        @Override
        public void logFault(String msg, Throwable t)
        {
            // Faults bypass both the file log and the day tracking.
            CJProduct.logFault(msg, t);
        }
    }

    private static class CommConfigImpl implements CommConfig
    {
        public int getIntProperty(String name, int defaultValue)
        {
            return CJProduct.getIntProperty(name, defaultValue);
        }

        public String getCaptureFileName(String name, String defaultValue)
        {
            // Uses the same property lookup as getProperty.
            return CJProduct.getProperty(name, defaultValue);
        }

        public boolean getBoolProperty(String name, boolean defaultValue)
        {
            return CJProduct.getBooleanProperty(name, defaultValue);
        }

        public String getProperty(String name, String defaultValue)
        {
            return CJProduct.getProperty(name, defaultValue);
        }

        public void setProperty(String name, String value)
        {
            // Writes through the Properties object from CJProduct.getProperties, which
            // getStaticBindings also returns.
            CJProduct.getProperties().setProperty(name, value);
        }

        public java.io.File getCaptureDir()
        {
            return FileLogger.getCurrentLogDirectory();
        }

        public java.io.File getSimulatorDir()
        {
            return CJProductDirectories.getBaseDir();
        }

        public Properties getStaticBindings()
        {
            return CJProduct.getProperties();
        }

    }

    private static class CommFeaturesImpl implements CommFeatures
    {
        /**
         * All three must hold: a Linux OS, the Embedding feature, and an aopen.marker file in the
         * base directory.
         */
        public boolean isAOpen()
        {
            // AOpen is Embedding and is *nix based installation
            if (!SystemHelper.isOsLinux())
                return false;

            // Test: is embedding and has marker file.
            return Feature.Embedding.isSupported() && new File(CJProductDirectories.getBaseDir(), "aopen.marker").exists();
        }

        public boolean doesBACnetProtocol()
        {
            return CJProduct.doesBACnetProtocol();
        }

        public boolean doesBACnetEvents()
        {
            return CJProduct.doesBACnetEvents();
        }

        public boolean doesRnetListening()
        {
            // Returns the local access listening flag, the same value doesLocalAccessListening
            // gives.
            return CJProduct.doesLocalAccessListening();
        }

        public boolean doesLocalAccessListening()
        {
            return CJProduct.doesLocalAccessListening();
        }
    }

    private static class CommDeviceInfoImpl implements CommDeviceInfo
    {
        public String getDeviceName()
        {
            return CJProduct.getDistName();
        }

        public String getDeviceDescription()
        {
            return CJProduct.getDistProductNameWithVer();
        }

        public String getVendorNameInSystemLanguage()
        {
            String language = LanguageManager.getSystemLocale().getLanguage();
            return CJProduct.getVendorName(language);
        }

        public String getModelName()
        {
            String familyKey = CJProduct.getFamilyKey();
            // The family key and server revision are joined with no separator.
            return familyKey + CJProduct.getServerRevision();
        }

        public String getSoftwareVersion()
        {
            String baseBuildVersion = CJProduct.getBuildVersion();
            UpdateManager updateManager = UpdateManagerFactory.getSingletonInstance();

            // If reading the patch information throws, just leave out the patch number.
            try
            {
                final int numOfAppliedPatches = updateManager.getUpdateInfo().getUpdateInfoOfType(UpdateType.Patch).size();

                // The patch count is appended after a space only when above zero. For example,
                // build B with 3 patches gives B 3, and with no patches gives just B.
                return numOfAppliedPatches > 0 ? baseBuildVersion + " " + numOfAppliedPatches : baseBuildVersion;
            }
            catch (Exception e)
            {
                // Any failure while reading update info yields the bare build version.
                return baseBuildVersion;
            }
        }

        public int getVendorId()
        {
            return CJProduct.getVendorId();
        }
    }
    /* -------------------------------------------- Utility Methods ------------------------------------------------ */
    /*
    * Picks the message written to the alarm log for the given error number.
    * */
    private static String modifyMessage(int num)
    {
        // Numbers 10000 through 10003 get the BACnet/SC text; any other number, such as 42, gets
        // the general message.
        if (10000 == num || 10001 == num ||
                10003 == num || 10002 == num)
        {
            return "This is BACnet/SC connection related alarm. Check Connections page and comm.txt log file for details";
        }

        return "The system is experiencing communication difficulties. Please consult the log: comm.txt for details.";
    }
}
