/*
 * Final wizard page that reports how an import or export ended, using the canceled and error state
 * on the shared LibraryInfo. Each time it is shown it rebuilds the message and disables Previous
 * and Cancel, leaving finishing as the only way out.
 */
package com.callazo.green.config.utility.library;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LastStep implements StepInterface
{
    protected StepManager stepManager = null;
    protected LibraryInfo info = null;
    private boolean isExport;
    private JLabel messageLabel = new JLabel();

    public LastStep(boolean isExport, StepManager stepManager, LibraryInfo info)
    {
        this.isExport = isExport;
        this.stepManager = stepManager;
        this.info = info;
    }

    public boolean start()
    {
        return true;
    }

    public boolean displayed()
    {
        // The message is rebuilt on every display, so it reflects the state at the time the page
        // is shown.
        setMessage();
        stepManager.enablePreviousButton(false);
        stepManager.enableCancelButton(false);
        return true;
    }

    public boolean finish()
    {
        return true;
    }

    public JPanel getPanel()
    {
        JPanel panel = new JPanel();
        panel.add(messageLabel);
        return panel;
    }

    public SwingWorker getWorker()
    {
        return null;
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_5.toString();
    }

    public boolean isDynamicStep()
    {
        return false;
    }

    public boolean isCancelable()
    {
        return false;
    }

    public boolean cancel()
    {
        return true;
    }

    private void setMessage()
    {
        String message;
        // A cancel takes precedence over any recorded error.
        if(info.wasCanceled())
        { message = isExport ? "Export canceled. The library entry was not created." : "Import canceled. No changes were made to the database."; }
        else
        {
            message = getPortType();
            if(info.hasErrorOccurred())
            {
                message = isExport ? (message + " failed. The entry was not added to the library file.") :
                                     (message + " failed. No changes were made to the database.");
                // The stored error text follows the summary after blank lines.
                message = message + "\n\n\nDetails:\n" + info.getError();
            }
            else
            { message = message + " successful."; }
        }
        message = ComponentUtility.breakUpTextIntoLines(message, messageLabel.getFontMetrics(messageLabel.getFont()), 400);
        message = ComponentUtility.getHTMLFormattedString(message, messageLabel.getFont());
        messageLabel.setText(message);
    }

    private String getPortType()
    {
        return isExport ? "Export" : "Import";
    }
}
