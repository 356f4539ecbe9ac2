/*
 * Runs the library import as a wizard progress step on a SwingWorker, using the controller's
 * database session. When the worker finishes, a successful import refreshes the tree view for the
 * library's node. In every case the session is then committed and the step ends. cancel() asks the
 * user once through a modal dialog and marks the library container as canceled on Yes. If the
 * import finishes while that dialog is open, the dialog is changed into a completion notice.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.library.AbstractProgressStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportProgressStep extends AbstractProgressStep
{
	private ConfirmCancelDialog confirmDialog;
	/**
	 * Holds the user's first answer; later cancel() calls return this value without asking again.
	 */
	private boolean canceled = true;
	private ConfigMainFrame configMainFrame;
	private LibraryEntryOverlord overlord;

	public ImportProgressStep(ConfigMainFrame configMainFrame, StepManager stepManager,
	                          LibraryEntryOverlord overlord, LibraryInfo libraryContainer)
	{
		super(stepManager, libraryContainer);
		this.configMainFrame = configMainFrame;
		this.overlord = overlord;
		overlord.setFeedback(this);
	}

	protected void doIt()
	{
		SwingWorker worker = new SwingWorker(this)
		{
			public Object construct()
			{
				// Returns TRUE when the import succeeds; on failure it calls endingOperation
				// before returning FALSE.
				if (overlord.importFromLibrary(libraryContainer,
				                               configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord()
					                               .getSession()))
				{
					return Boolean.TRUE;
				}
				else
				{
					endingOperation();    // Step ends even when error occurs.
					return Boolean.FALSE;
				}
			}

			public void finished()
			{
				// Reads the value that construct returned; the tree view is refreshed only after a
				// successful import.
				if ((Boolean)getValue() == true)
				{
					// pass the parentNode that this subtree should fall under.
					updateViews(libraryContainer.getNode());
				}

				if (confirmDialog != null)
				{
					confirmDialog.nevermind();  // the import finished while the cancel confirmation was open.
				}
				// The commit and the ending of the step happen after a failed import as well.
				configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession().commit();
				realEndingOperation();  // Ends even when error occurs.
			}
		};
		worker.start();
	}

	private void updateViews(CoreNode parentNode)
	{
		configMainFrame.getSiteBuilderController().getTreeViewLord().updateNode(parentNode);
	}

	public boolean cancel()
	{
		// only ask once; later calls return the first answer
		if (confirmDialog == null)
		{
			confirmDialog = new ConfirmCancelDialog();
			canceled = confirmDialog.show(stepManager.getWizardDialog());
			if (canceled)
			{
				// Only a Yes answer marks the container as canceled; No leaves it unmarked and
				// makes cancel() return false.
				libraryContainer.setWasCanceled();
			}
		}
		return canceled;
	}

	/**
	 * Modal yes/no dialog confirming that the library import should be canceled.
	 */
	private class ConfirmCancelDialog
	{
		JDialog dialog;
		JLabel questionLabel;
		JButton yesButton, noButton;

		/**
		 * Stays false if the dialog is closed without pressing a button, so closing the window
		 * counts as No.
		 */
		boolean confirmed = false;

		public boolean show(JDialog parent)
		{
			setupUI(parent);
			dialog.setSize(new Dimension(400, 400));
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);  // blocks until dismissed, since the dialog is modal.
			return confirmed;
		}

		private void setupUI(JDialog parent)
		{
			// Modal, with the wizard dialog as owner, so setVisible in show blocks until the
			// dialog is disposed.
			dialog = new JDialog(parent, true);
			dialog.setTitle("Confirm Canceling Library Import");

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);

			questionLabel = new JLabel();
			questionLabel.setText(ComponentUtility
				                      .getHTMLFormattedString("Are you sure you want to cancel?",
				                                              questionLabel.getFont()));
			questionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(questionLabel);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

			yesButton = new JButton("Yes");
			noButton = new JButton("No");

			yesButton.setAlignmentX(Component.LEFT_ALIGNMENT);
			noButton.setAlignmentX(Component.LEFT_ALIGNMENT);

			buttonPanel.add(yesButton);
			buttonPanel.add(noButton);

			panel.add(buttonPanel);
			dialog.getContentPane().add(panel);

			setupListeners();
		}

		private void setupListeners()
		{
			yesButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// confirmed is set within the same event, before the blocked show call resumes
					// and reads it.
					dialog.dispose();
					confirmed = true;
				}
			});

			noButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					dialog.dispose();
					confirmed = false;
				}
			});
		}

		/**
		 * Called from finished while the question may still be showing; disabling Yes leaves only
		 * Continue, which answers No so that cancel() returns false.
		 */
		public void nevermind()
		{
			questionLabel.setText(ComponentUtility.getHTMLFormattedString(
				"The operation has completed before you could confirm cancellation. Import Complete.\n" +
					"\n" +
					"Hit Continue.", questionLabel.getFont()));
			yesButton.setEnabled(false);
			noButton.setText("Continue");
		}
	}
}
