/*
 * Shows a running upgrade's progress on a wizard page and lets the user save the resulting status
 * log to a text file. The UpgradeProgressStep drives the page through StepInteraction callbacks:
 * upgrade and version-section boundaries, messages, state text and percent complete. Most of these
 * hand their Swing work to the event dispatch thread with invokeLater, so queued updates run in
 * call order. Status lines go to a StatusComponent, which is a tree of version sections until a
 * failure swaps it for a text view holding the exception message. Every ending (failed, cancelled
 * or successful) passes through upgradeComplete, which refreshes the wizard buttons, enables Save
 * Status and disables the status view.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.IndeterminateProgressIndicator;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.upgradedatabase.UpgradeProgressStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.UpgradeStatusTree;
import com.callazo.green.config.utility.SimpleFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class UpgradeProgressUIStep implements SwingWizardDialog.WizardStep, UpgradeProgressStep.StepInteraction
{
	private JPanel mainPanel;

	private JLabel progressText;
	private IndeterminateProgressIndicator progressIcon;

	private JProgressBar progressBar;

	private JPanel statusPanel;
	/**
	 * Starts as the tree view and is replaced only inside setStatusComponent, on the event
	 * dispatch thread.
	 */
	private StatusComponent statusComponent;

	private JButton saveStatusButton;

	private SwingWizardDialog wizardDialog;
	private UpgradeProgressStep upgradeStatusStep;

	/**
	 * Target version of the most recent section. It starts empty, so the first call with a
	 * non-empty target opens a section.
	 */
	private String lastToVersion = "";

	/**
	 * Unlike initialize, the constructor builds the whole UI, so components exist before any
	 * callback arrives.
	 */
	public UpgradeProgressUIStep(SwingWizardDialog wizardDialog)
	{
		this.wizardDialog = wizardDialog;

		setupUI();
	}

	public void initialize(UpgradeProgressStep upgradeStatusStep)
	{
		this.upgradeStatusStep = upgradeStatusStep;
	}

	private void setupUI()
	{
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel progressTextPanel = new JPanel();
		// Axis 0 is BoxLayout.X_AXIS. The glue on both sides centres the label and pushes the
		// indicator to the right.
		progressTextPanel.setLayout(new BoxLayout(progressTextPanel, 0));

		progressText = new JLabel();
		progressTextPanel.add(Box.createHorizontalGlue());
		progressTextPanel.add(progressText);
		progressTextPanel.add(Box.createHorizontalGlue());

		progressIcon = new IndeterminateProgressIndicator(1000, 30);
		progressTextPanel.add(progressIcon);

		JPanel progressBarPanel = new JPanel();
		progressBarPanel = new JPanel();
		progressBarPanel.setLayout(new BoxLayout(progressBarPanel, 0));
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		// The bar stays indeterminate until the first reportPercentComplete call switches it to a
		// percentage.
		progressBar.setIndeterminate(true);
		progressBarPanel.add(progressBar);

		statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
		statusComponent = new StatusTreeComponent();
		statusPanel.add(statusComponent.getComponent());

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, 0));
		saveStatusButton = new JButton("Save Status...");
		saveStatusButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The button stays disabled while an upgrade runs and is enabled only in upgradeComplete.
		saveStatusButton.setEnabled(false);
		saveStatusButton.addActionListener(new ActionListener()
		                                   {
			                                   public void actionPerformed(ActionEvent event)
			                                   {
				                                   onSaveStatusButton();
			                                   }
		                                   }
		);
		buttonPanel.add(saveStatusButton);
		buttonPanel.add(Box.createHorizontalGlue());

		mainPanel.add(progressTextPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		mainPanel.add(progressBarPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		mainPanel.add(statusPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		mainPanel.add(buttonPanel);
	}

	/**
	 * Lets the user pick a file, forces a .txt extension, writes the current status view and
	 * closes the writer even if writing throws.
	 */
	private void onSaveStatusButton()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.addChoosableFileFilter(new SimpleFileFilter("txt", "Text Files"));
		chooser.setApproveButtonText("Save");
		chooser.setCurrentDirectory(upgradeStatusStep.getUpgradedSystem());

		int res = chooser.showOpenDialog(wizardDialog.getDialog());
		if (res == JFileChooser.APPROVE_OPTION)
		{
			String fileName = chooser.getSelectedFile().getPath();
			// The check is case-insensitive, so "LOG.TXT" is kept as is while "status" becomes
			// "status.txt".
			if (!fileName.toLowerCase().endsWith(".txt"))
				fileName += ".txt";
			PrintWriter outWriter = getPrintWriter(fileName);
			// If the file cannot be opened, the save is abandoned without any message to the user.
			if (outWriter == null)
				return;
			try
			{
				statusComponent.write(outWriter);
			}
			finally
			{
				outWriter.close();
			}
		}
	}

	// Returns null if the file cannot be opened for writing.
	private static PrintWriter getPrintWriter(String filePathAndName)
	{
		File outFile = new File(filePathAndName);
		try
		{
			// FileNotFoundException is an IOException, so an unopenable path ends in the catch
			// below. An existing file is truncated.
			return new PrintWriter(new FileOutputStream(outFile));
		}
		catch(IOException exception)
		{
			return null;
		}
	}

	public WizardFoundationStep getWizardFoundationStep()
	{
		return upgradeStatusStep;
	}

	public void updateNextPreviousAndCancelStates()
	{
		wizardDialog.enableButtonsAppropriately();
	}

	public void saveCurrentStepValues()
	{
	}

	public void aboutToBeDisplayed()
	{
		// This resets the page each time it is shown: Save is disabled again and the status view
		// is re-enabled.
		saveStatusButton.setEnabled(false);
		statusComponent.start();
	}

	public Component getComponent()
	{
		return mainPanel;
	}

	@Override
	public String getHelpID()
	{
		return HelpLinks.HELP_LINK_3.toString();
	}

	/**
	 * The text view is swapped in before upgradeComplete so that complete() disables the new view
	 * and Save writes the exception message. Both steps run on the calling thread rather than
	 * through invokeLater.
	 */
	public void upgradeFailed(Exception e)
	{
		progressText.setText("Upgrade failed");
		// getMessage may return null, and JTextArea accepts null as empty text.
		setStatusComponent(new StatusTextComponent(e.getMessage()));
		upgradeComplete();
	}

	// Swaps the status view on the event dispatch thread, waiting for it to finish.
	private void setStatusComponent(final StatusComponent comp)
	{
		try
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					// The old component must be removed through the field before the field is
					// reassigned, or it would stay in the panel.
					statusPanel.remove(statusComponent.getComponent());
					statusComponent = comp;
					statusPanel.add(statusComponent.getComponent());
					mainPanel.revalidate();
				}
			};
			// invokeAndWait throws an Error when called on the event dispatch thread, so in that
			// case the swap runs directly.
			if (SwingUtilities.isEventDispatchThread())
				runnable.run();
			else
				SwingUtilities.invokeAndWait(runnable);
		}
		catch(InterruptedException e)
		{
			// If the wait is interrupted or the swap throws, the trace is printed and the old view
			// may still be showing.
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	public void upgradeCanceled()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressText.setText("Upgrade cancelled");
				upgradeComplete();
			}
		}
		);
	}

	public void upgradeSuccessful()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressText.setText("Upgrade complete");
				upgradeComplete();
			}
		}
		);
	}

	private void upgradeComplete()
	{
		wizardDialog.enableButtonsAppropriately();
		saveStatusButton.setEnabled(true);
		statusComponent.complete();
	}

	/**
	 * The version arguments are unused here; only the indicator animation starts.
	 */
	public void beginUpgrade(String fromVersion, String toVersion)
	{
		if (progressIcon != null)
			progressIcon.start();
	}

	public void endUpgrade()
	{
		// invokeLater keeps call order, so this close runs after any section additions already
		// queued.
		statusComponent.closeCurrentVersionSection();
		if (progressIcon != null)
			progressIcon.stop();
	}

	/**
	 * A minor call with a null target adds a section without closing the previous one and leaves
	 * lastToVersion unchanged. Otherwise a new target closes the current section and opens one.
	 * For example, a database call from 5.0 to 6.0 adds "Processing 5.0 to 6.0 database tasks". A
	 * following system call also to 6.0 adds nothing, so its messages go into that same section.
	 */
	public synchronized void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion)
	{
		if (isMinor && toVersion == null)
			statusComponent.addVersionSection("Processing minor " + (forDb ? "database" : "system") + " tasks");
		else if (!lastToVersion.equals(toVersion))
		{
			statusComponent.closeCurrentVersionSection();
			statusComponent.addVersionSection("Processing " + fromVersion + " to " + toVersion +
											  (forDb ? " database" : " system") + " tasks");
			lastToVersion = toVersion;
		}
	}

	public void endVersionUpgrade()
	{
	}

	public synchronized void beginImportData()
	{
		statusComponent.addVersionSection("Importing upgrade data");
	}

	public synchronized void endImportData()
	{
		statusComponent.closeCurrentVersionSection();
	}

	public void reportMessage(final String msg)
	{
		statusComponent.reportMessage(msg);
	}


	/**
	 * Coloured messages go to the tree's root, not to the current version section.
	 */
	public void reportMessage(final String msg, final Color color)
	{
		statusComponent.reportMessage(msg, color);
	}

	public synchronized void reportStateChange(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressText.setText(message);
			}
		}
		);
	}

	public void reportProgress()
	{
		if (progressIcon != null)
			progressIcon.tickle();
	}

	/**
	 * Values outside 0 to 100 are clamped by the bar's model, so 120 shows as 100.
	 */
	public void reportPercentComplete(final int percentComplete)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressBar.setIndeterminate(false);
				progressBar.setValue(percentComplete);
			}
		}
		);
	}

	/**
	 * This is the contract both views share. The text view gives no-op bodies to the section and
	 * message calls it does not display.
	 */
	private interface StatusComponent
	{
		JComponent getComponent();

		void write(PrintWriter writer);

		void start();

		void complete();

		void addVersionSection(String desc);

		void closeCurrentVersionSection();

		void reportMessage(String msg);

		void reportMessage(String msg, Color color);
	}

	/**
	 * This view is used only after a failure. Its section and message methods do nothing, so
	 * callbacks that arrive later are dropped.
	 */
	public class StatusTextComponent implements StatusComponent
	{
		private JTextArea textArea;
		private JScrollPane scrollPane;

		public StatusTextComponent(String msg)
		{
			textArea = new JTextArea(msg);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		public JComponent getComponent()
		{
			return scrollPane;
		}

		public void write(PrintWriter writer)
		{
			writer.println(textArea.getText());
		}

		public void start()
		{
		}

		public void complete()
		{
			// Disabling the area greys out the failure text once the upgrade has ended.
			textArea.setEnabled(false);
		}

		public void addVersionSection(String desc)
		{
		}

		public void closeCurrentVersionSection()
		{
		}

		public void reportMessage(String msg)
		{
		}

		public void reportMessage(String msg, Color color)
		{
		}
	}

	/**
	 * This view forwards each change to an UpgradeStatusTree. Tree changes are queued with
	 * invokeLater, so they keep their call order and run on the event dispatch thread.
	 */
	public class StatusTreeComponent implements StatusComponent
	{
		private UpgradeStatusTree statusTree = new UpgradeStatusTree();

		public JComponent getComponent()
		{
			return statusTree;
		}

		public void write(PrintWriter writer)
		{
			// The saved file holds whatever writeTree outputs for the sections and messages
			// gathered so far.
			statusTree.writeTree(writer);
		}

		public void start()
		{
			statusTree.setEnabled(true);
		}

		public void complete()
		{
			statusTree.setEnabled(false);
		}

		public synchronized void addVersionSection(final String desc)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					statusTree.addVersionSection(desc);
				}
			});
		}

		public synchronized void closeCurrentVersionSection()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					statusTree.closeCurrentVersionSection();
				}
			});
		}

		public synchronized void reportMessage(final String msg)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					statusTree.addMessageToCurrentVersionSection(msg);
				}
			});
		}

		public synchronized void reportMessage(final String msg, final Color color)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					statusTree.addMessageToRoot(msg, color);
				}
			});
		}
	}
}
