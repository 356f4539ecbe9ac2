/*
 * Upgrade step that converts the JSP pages under the system graphics/lvl5 directory so their CSS
 * passes a CSS 3 validator. It does nothing if that directory is missing. Otherwise a converter
 * walks the directory and reports through an inner adapter that sends plain messages to the trace
 * log and console and error lines to the upgrade reporter. Any exception aborts the upgrade, while
 * an invalid result only produces a red warning.
 */
package com.callazo.green.core.upgrade.sr17.step;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.css.standards.StandardsModeConverter;
import com.callazo.green.core.ui.css.standards.UpdateReporter;
import com.callazo.green.core.ui.css.standards.UpdateResult;
import com.callazo.green.core.ui.css.validations.CSS3Validator;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.io.File;

/**
 * Post upgrade step that upgrades front page jsps to be CSS 3 compliant
 */
public class UpdateFrontPageJspStep implements Step
{
    private static final CJTrace trace = new CJTrace(UpdateFrontPageJspStep.class);

    @Override
    public void execute()
    {
        File systemDir = Core.getSystemDirectory();
        // Built before the try block, so the upgrade context reporter is looked up even when the
        // graphics directory is absent.
        UpgradeContextReporter reporter = new UpgradeContextReporter(trace);
        try
        {
            File graphicsDirectory = new File(systemDir, "graphics/lvl5");
            if (!graphicsDirectory.exists())
                return;
            else
            {
                final String startMsg = "Starting JSP Upgrade on directory: " + graphicsDirectory.getAbsolutePath();
                reporter.updateConsole(startMsg);
            }

            StandardsModeConverter updater = new StandardsModeConverter(new CSS3Validator());
            updater.setUpdateReporter(reporter);
            UpdateResult result = updater.upgradeFilesInDirectory(graphicsDirectory);

            reporter.updateConsole("The upgrade process has modified " + result.getFileCount() + " files!");

            // An invalid result does not stop the upgrade; it is only reported in red.
            if (!result.isValid())
                reporter.updateError("Upgrading FrontPage JSP files encountered errors - some files may have not been updated!");
        }
        catch (Exception e)
        {
            throw new UpgradeFailedException(e.getMessage(), e);
        }
        // Reached only when the directory existed and no exception was thrown.
        reporter.updateConsole("Upgrading of JSPs to CSS 3 compliance is complete.");
    }


    /**
     * Adapts the converter's reporting interface: updateMessage goes to the trace log, while
     * console and error text go to the upgrade progress reporter, errors in red.
     */
    private class UpgradeContextReporter implements UpdateReporter
    {
        private CJTrace tracer;
        private UpgradeProgressReporter reporter;

        public UpgradeContextReporter(CJTrace trace)
        {
            this.tracer = trace;
            this.reporter = UpgradeUtility.getUpgradeContext().getReporter();
        }

        @Override
        public void updateMessage(String text)
        {
            tracer.info(text);
        }

        public void updateConsole(String text)
        {
            reporter.reportMessage(text);
        }

        public void updateError(String text)
        {
            reporter.reportMessage(text, Color.RED);
        }
    }
}
