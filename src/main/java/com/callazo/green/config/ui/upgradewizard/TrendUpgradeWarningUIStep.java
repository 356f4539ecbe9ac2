/*
 * Builds the wizard page that warns the user about converting trend samples during an upgrade. The
 * page is one read-only HTML editor pane. Its markup is put together from several StringBuilder
 * fragments: an icon beside the step's warning message, a fixed table of sample counts against
 * estimated upgrade times, the two ways to convert, the step's utility description and a closing
 * instruction. The fragments read text from the TrendUpgradeWarningStep, so initialize must run
 * before getComponent is useful. The class also listens to its own pane's links and opens the
 * Trend Conversion Utility info dialog when one is clicked.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.upgradedatabase.BackupDatabaseStep;
import com.callazo.green.config.foundation.services.upgradedatabase.TrendUpgradeWarningStep;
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
	 * Stays null until initialize calls setupUI, so getComponent returns null before then.
	 */
	private JPanel mainPanel;
	private SwingWizardDialog wizardDialog;
	private TrendUpgradeWarningStep trendUpgradeWarningStep;
	/**
	 * Created once in the constructor with the wizard's dialog as its owner, then reused for every
	 * link click.
	 */
	private TrendConversionUtilityInfoDialog tcuInfoDialog;

	public TrendUpgradeWarningUIStep(SwingWizardDialog wizardDialog)
	{
		this.wizardDialog = wizardDialog;
		tcuInfoDialog = new TrendConversionUtilityInfoDialog(wizardDialog.getDialog());
	}

	/**
	 * The step is stored before setupUI because the HTML builders read its warning message and
	 * description while the markup is built.
	 */
	public void initialize(TrendUpgradeWarningStep trendUpgradeWarningStep)
	{
		this.trendUpgradeWarningStep = trendUpgradeWarningStep;

		setupUI();
	}

	private void setupUI()
	{
		mainPanel = new JPanel();
		// BoxLayout ignores the BorderLayout.NORTH constraint passed when the pane is added below,
		// so the pane is simply the panel's only child.
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JEditorPane editorPane = new JEditorPane("text/html", getPanelHtml().toString());
		// With this property the pane uses the component's font and foreground for unstyled text
		// instead of the HTML kit's defaults.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
		// A JEditorPane fires hyperlink activation events only while it is not editable, so this
		// listener depends on the setEditable(false) call that follows.
		editorPane.addHyperlinkListener(this);
		editorPane.setEditable(false);
		// Matching the panel background makes the HTML read as part of the page rather than as a
		// text box.
		editorPane.setBackground(mainPanel.getBackground());
		mainPanel.add(editorPane, BorderLayout.NORTH);
	}

	/**
	 * Sections are concatenated in display order inside one html element, with line breaks between
	 * them.
	 */
	private StringBuilder getPanelHtml()
	{
		StringBuilder html = new StringBuilder("<html>");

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

	private StringBuilder getTrendSampleWarningHtml()
	{
		// getResource returns null when the image is not on the classpath, and url.toString() then
		// throws a NullPointerException while the page is being built.
		URL url = this.getClass().getResource("/resources/toolbar/about.gif");

		StringBuilder html = new StringBuilder("<table>");
		html.append("<tr>");
		html.append("<td>").append("<img src='").append(url.toString()).append("'/>").append("</td>");
		// The step's message is inserted as markup, so any HTML in it is rendered.
		html.append("<td valign='top'>").append(trendUpgradeWarningStep.getTrendSampleWarningMessage()).append("</td>");
		html.append("</tr></table>");

		return html;
	}

	/**
	 * In the first row only the first cell has all four borders, and each later cell draws top,
	 * right and bottom. In later rows the cells draw only right and bottom, plus left in the first
	 * column. Shared edges are therefore drawn once.
	 */
	private StringBuilder getTableHtml()
	{
		StringBuilder html = new StringBuilder("<p style='font-weight:bold; font-size: 10px; text-align:center'>Trend Upgrade Time Estimates</p><br/>");

		html.append("<div align='center'>");
		html.append("<table cellspacing='0' cellpadding='0' style='padding:0; margin:0; border-spacing:0; border-collapse:collapse;'>");
		html.append("<tr>");
		html.append("<td style='font-weight:bold; border:black solid 1px; padding-right:5px; padding-left:5px;'>Size<td/>");
		html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>Small<td/>");
		html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>Medium<td/>");
		html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>Large<td/>");
		html.append("<td style='font-weight:bold; border-top:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px; text-align:center;'>X-Large<td/>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td style='font-weight:bold; border-left:black solid 1px; border-right:black solid 1px; border-bottom:black solid 1px; padding-right:5px; padding-left:5px;'>Trend Samples<td/>");
		// The entity escapes are needed so the pane shows "< 100M" instead of reading it as a tag.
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

		html.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- through this upgrade process, or<br/>");

		// The href is empty because hyperlinkUpdate ignores the link target and only opens the
		// utility dialog.
		html.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- prior to this upgrade using the <a href=''>Trend Conversion Utility</a>.");

		html.append("</div>");

		return html;
	}

	private StringBuilder getTrendConversionUtilityDescriptionHtml()
	{
		StringBuilder html = new StringBuilder("<div style='color:gray; font-style:italics'>");

		// The description is appended as markup inside the grey wrapper div.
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

	@Override
	public String getHelpID()
	{
		return HelpLinks.HELP_LINK_4.toString();
	}

	/**
	 * Nothing to refresh: the content is fixed once initialize has built it.
	 */
	public void aboutToBeDisplayed()
	{
	}

	public Component getComponent()
	{
		return mainPanel;
	}

	public WizardFoundationStep getWizardFoundationStep()
	{
		return trendUpgradeWarningStep;
	}

	/**
	 * The page has no inputs, so there is nothing to save.
	 */
	public void saveCurrentStepValues()
	{
	}

	public void updateNextPreviousAndCancelStates()
	{
		wizardDialog.enableButtonsAppropriately();
	}

	// Clicking the Trend Conversion Utility link shows its info dialog.
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		// Hover events (ENTERED and EXITED) reach this method too but are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			tcuInfoDialog.setVisible(true);
	}
}
