/*
 * Builds a read-only wizard page that warns about a database version mismatch and how long a trend
 * upgrade may take, and offers an information dialog about the Trend Conversion Utility.
 * initialize stores the foundation step and then assembles one HTML document from several fragment
 * builders; three of them embed message text supplied by that step. The document is shown in a
 * non-editable JEditorPane. Link clicks in that pane come back to hyperlinkUpdate, and
 * button-state refreshes are handed to the wizard dialog.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.opendatabase.TrendUpgradeWarningStep;
import com.callazo.green.config.foundation.services.upgradedatabase.BackupDatabaseStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.TrendConversionUtilityInfoDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class TrendUpgradeWarningUIStep implements SwingWizardDialog.WizardStep, BackupDatabaseStep.StepInteraction, HyperlinkListener
{
    /**
     * Stays null until initialize runs, so getComponent returns null if it is called before then.
     */
    private JPanel mainPanel;
    private SwingWizardDialog wizardDialog;
    private TrendUpgradeWarningStep trendUpgradeWarningStep;
    /**
     * Built once in the constructor from the wizard's dialog and shown again on each link
     * activation rather than rebuilt.
     */
    private TrendConversionUtilityInfoDialog tcuInfoDialog;

    public TrendUpgradeWarningUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
        this.tcuInfoDialog = new TrendConversionUtilityInfoDialog(wizardDialog.getDialog());
    }

    /**
     * The field is set before setupUI because the HTML builders read their messages from it.
     */
    public void initialize(TrendUpgradeWarningStep trendUpgradeWarningStep)
    {
        this.trendUpgradeWarningStep = trendUpgradeWarningStep;
        setupUI();
    }

    private void setupUI()
    {
        // main panel
        mainPanel = new JPanel();
        // Children are stacked vertically inside a 10-pixel empty margin on every side.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // html editor
        JEditorPane editorPane = new JEditorPane("text/html", getPanelHtml().toString());
        // Makes the pane use its component font and foreground for text the HTML does not style,
        // so it matches the surrounding Swing controls.
        editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        editorPane.addHyperlinkListener(this);
        // JEditorPane fires hyperlink events only while it is not editable, so the utility link
        // depends on this call; it also stops the user changing the text.
        editorPane.setEditable(false);
        // Copying the panel's background lets the pane read as part of the page rather than as a
        // text box.
        editorPane.setBackground(mainPanel.getBackground());
        mainPanel.add(editorPane, BorderLayout.NORTH);
    }

    private StringBuilder getPanelHtml()
    {
        // Fragments are joined in display order: mismatch message, icon with sample warning,
        // estimates table, options with the link, utility description, then the Cancel or Next
        // instruction. The br tags between them supply the vertical spacing.
        final StringBuilder html = new StringBuilder("<html>");

        html.append(getVersionMismatchHtml());
        html.append("<br/>");
        html.append(getTrendSampleWarningHtml());
        html.append(getTableHtml());
        html.append("<br/><br/>");
        html.append(getTrendUpgradeOptionsHtml());
        html.append("<br/>");
        html.append(getTrendConversionUtilityDescriptionHtml());
        html.append("<br/>");
        html.append(getCancelToUseUtilityHtml());

        html.append("</html>");
        return html;
    }

    /**
     * The step's message is inserted without escaping, so any markup it contains is rendered as
     * HTML.
     */
    private String getVersionMismatchHtml()
    {
        return "<div>" +
               trendUpgradeWarningStep.getVersionMismatchMessage() +
               "</div>";
    }

    private StringBuilder getTrendSampleWarningHtml()
    {
        // The path is resolved from the classpath root; the image must be present, since
        // getResource returns null otherwise and url.toString() then throws NullPointerException.
        URL url = this.getClass().getResource("/resources/toolbar/about.gif");
        // A single-row, two-cell table puts the info icon to the left of the warning, with the
        // text aligned to the top of the cell.
        StringBuilder html = new StringBuilder("<table>");
        html.append("<tr>");
        html.append("<td><img src='").append(url.toString()).append("'/></td>");
        html.append("<td valign='top'>").append(trendUpgradeWarningStep.getTrendSampleWarningMessage()).append("</td>");
        html.append("</tr></table>");
        return html;
    }

    private StringBuilder getTableHtml()
    {
        // A fixed grid of three rows by five columns maps trend sample counts to upgrade time
        // estimates; none of these values come from the foundation step.
        StringBuilder html = new StringBuilder("<p style='font-weight:bold; font-size: 10px; text-align:center'>Trend Upgrade Time Estimates</p><br/>");
        html.append("<div align='center'>");

        // Zero spacing and collapsed borders let the per-cell borders below join into one grid.
        html.append("<table cellspacing='0' cellpadding='0' style='padding:0; margin:0; border-spacing:0; border-collapse:collapse;'>");
        html.append("<tr>");
        // Only this top-left cell draws all four sides; the other header cells leave out the left
        // border and the lower rows leave out the top border, because the neighbouring cell's
        // right or bottom border already draws that line.
        html.append("<td style='font-weight:bold; border:black solid 1px; padding-right:5px; padding-left:5px;'>Size<td/>");
        html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>Small<td/>");
        html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>Medium<td/>");
        html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>Large<td/>");
        html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>X-Large<td/>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td style='font-weight:bold; border-left:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px;'>Trend Samples<td/>");
        // The lt and gt entities let the less-than and greater-than signs display instead of being
        // read as tag delimiters.
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>&lt; 100M<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>100M - 500M<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>500M - 650M<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>&gt; 650M<td/>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td style='font-weight:bold; border-left:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px;'>Upgrade Time<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>&lt; 1 hour<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>1 - 4 hours<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>4 - 6 hours<td/>");
        html.append("<td style='border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>&gt; 6 hours<td/>");
        html.append("</tr>");
        html.append("</table>");
        html.append("</div>");

        return html;
    }

    private StringBuilder getTrendUpgradeOptionsHtml()
    {
        StringBuilder html = new StringBuilder("<div>");
        html.append("Trends must be converted either:<br/>");
        html.append(" &nbsp;&nbsp;&nbsp; - through this upgrade process, or<br/>");
        // The empty href still makes this an anchor that fires hyperlink events, and
        // hyperlinkUpdate opens the utility dialog without reading the target.
        html.append(" &nbsp;&nbsp;&nbsp; - prior to this upgrade using the <a href=''>Trend Conversion Utility</a>.");
        html.append("</div>");
        return html;
    }

    private StringBuilder getTrendConversionUtilityDescriptionHtml()
    {
        // The step's description is shown in gray beneath the upgrade options.
        StringBuilder html = new StringBuilder("<div style='color:gray; font-style:italics'>");
        html.append(trendUpgradeWarningStep.getTrendConversionUtilityDescription());
        html.append("</div>");
        return html;
    }

    private StringBuilder getCancelToUseUtilityHtml()
    {
        StringBuilder html = new StringBuilder("<div style='font-weight:bold'>");
        html.append("Click Cancel to leave and use the Trend Conversion Utility. Or, click Next to continue with the upgrade.");
        html.append("</div>");
        return html;
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_4.toString();
    }

    public void aboutToBeDisplayed()
    {
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    /**
     * Returns the step passed to initialize, or null before that call.
     */
    public WizardFoundationStep getWizardFoundationStep()
    {
        return trendUpgradeWarningStep;
    }

    public void saveCurrentStepValues()
    {
    }

    @Override
    public void updateNextPreviousAndCancelStates()
    {
        // The dialog decides which wizard buttons are enabled; this page adds no conditions of its
        // own.
        wizardDialog.enableButtonsAppropriately();
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Hover ENTERED and EXITED events also arrive here and are ignored. The URL is never read,
        // so every activated link in the pane opens the same dialog.
        if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            tcuInfoDialog.setVisible(true);
        }
    }
}
