/*
 * Compiles the JSP cache through build targets chosen in a dialog. doWhat shows checkboxes for the
 * common pages and, when a database is loaded, for the system pages; the OK button starts disabled
 * and is enabled while at least one box is ticked. doIt turns the choice into target names,
 * putting the system directory name after the system target. It then starts a
 * CompileJspCacheWorker thread alongside an OutputReader thread. The reader animates the status
 * bar while the worker is alive, then shows the worker's error text or a success message.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.CompileJspCacheWorker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class RebuildJspCacheAction
		extends AbstractAction
		implements AbstractEnableDisableLord.Enableable
{
	private static final CJTrace trace = new CJTrace(RebuildJspCacheAction.class);
	private Window parent;
	private SiteBuilderController siteBuilderController;

	public RebuildJspCacheAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Compile JSP Cache");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		doIt();
	}

	// possible values for doWhat()
	private final int NEITHER = 0x0;
	/**
	 * Bit flags combined with bitwise OR; BOTH is 0x1 | 0x2 = 3, so doWhat's result can be
	 * compared against these four values directly.
	 */
	private final int SYSTEM_ONLY = 0x1;
	private final int COMMON_ONLY = 0x2;
	private final int BOTH = SYSTEM_ONLY | COMMON_ONLY;

	// constant defining the ant targets to be called
	private final String COMMON_TASK = "jspc_common";
	/**
	 * Ant target names passed to CompileJspCacheWorker as entries of its argument array.
	 */
	private final String SYSTEM_TASK = "jspc_system";

	// The name and path of the buildfile
	private final String buildFile = CJProductDirectories.getBinDir().getAbsolutePath() +
			File.separator + "lib" + File.separator + "jspbuild.xml";

	// provides access to the Ok button on the jDialog
	private Object okButtonReference = null;

	/**
	 * Called after the action has been requested by user
	 */
	private void doIt()
	{
		// Here is the whole process
		ArrayList<String> args = new ArrayList<String>();

		// When no target is chosen, including after Cancel, no threads are started.
		int value = doWhat();
		if(value == NEITHER)
			return;

		if(value == SYSTEM_ONLY)
		{
			args.add(SYSTEM_TASK);
			args.add(Core.getSystemDirectory().getName());
		}
		else if(value == COMMON_ONLY)
		{
			args.add(COMMON_TASK);
		}
		else if(value == BOTH)
		{
			args.add(COMMON_TASK);
			args.add(SYSTEM_TASK);
			args.add(Core.getSystemDirectory().getName()); // folder pairs with SYSTEM_TASK
		}

		// The array is sized to the list so toArray fills it in place; for BOTH it holds three
		// entries: the common target, the system target and the system directory name.
		String[] theArgs = new String[args.size()];

		CompileJspCacheWorker worker = new CompileJspCacheWorker(args.toArray(theArgs));
		OutputReader reader = new OutputReader(worker);

		// The reader polls worker.isAlive(), so the worker is started first; a thread that has not
		// been started is not alive, and the reader would go straight to its result dialog.
		worker.start();
		reader.start();
	}

	/**
	 * Used to ascertain which Build method is requested by the user
	 * @return NEITHER, SYSTEM_ONLY, COMMON_ONLY or BOTH
	 */
	private int doWhat()
	{
		boolean loaded = siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded();
		// The system option exists only with a loaded database; otherwise this checkbox is null,
		// and every later use checks loaded or null first.
		final JCheckBox allSystemCheckBox = loaded ? new JCheckBox("All System JSPs") : null;
		final JCheckBox commonCheckBox = new JCheckBox(ConfigResource.IDS_WEBCTRL_COMMON_JSPS);

		if(allSystemCheckBox != null)
		{
			allSystemCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// Both listeners apply the same rule: OK is enabled when at least one checkbox
					// is ticked and disabled when none is. They rely on seekOkButton having set
					// okButtonReference before the dialog is shown.
					if(!commonCheckBox.isSelected() && (allSystemCheckBox == null || !allSystemCheckBox.isSelected()))
					{
						((JButton) okButtonReference).setEnabled(false);
					}
					else
					{
						((JButton) okButtonReference).setEnabled(true);
					}
				}
			});
		}
		commonCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if(!commonCheckBox.isSelected() && (allSystemCheckBox == null || !allSystemCheckBox.isSelected()))
				{
					((JButton) okButtonReference).setEnabled(false);
				}
				else
				{
					((JButton) okButtonReference).setEnabled(true);
				}
			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		if(loaded)
			panel.add(ComponentUtility.getCheckBoxPanel(allSystemCheckBox, false));
		panel.add(ComponentUtility.getCheckBoxPanel(commonCheckBox, false));

		HelpLinks.HelpButton helpButton = new HelpLinks.HelpButton("Help");
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				HTMLViewer.runViewer(HelpLinks.HELP_LINK_36.toString(), parent);
			}
		});

		Object[] option = new Object[]{"OK", "Cancel", helpButton};
		// Custom options replace the default buttons, so pane.getValue() later returns the chosen
		// option string rather than an integer.
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, option);
		java.awt.Component[] components = pane.getComponents();
		// Must run before the dialog is shown, so OK starts disabled and the listeners have a
		// button to toggle.
		seekOkButton(components);

		JDialog dialog = pane.createDialog(null, "Compile JSP Cache");
		dialog.setVisible(true);
		// setVisible blocks because the dialog is modal, so dispose runs only after the user
		// closes it.
		dialog.dispose();

		// Cancel or closing the window returns NEITHER; otherwise the checkbox states decide.
		if(pane.getValue() == null || pane.getValue().equals("Cancel"))
			return NEITHER;

		int result = 0;

		// The loaded test also guards the null system checkbox. Example: with no database and
		// common ticked, result is 0 | 2 = 2, COMMON_ONLY.
		if(loaded && allSystemCheckBox.isSelected())
			result = result | SYSTEM_ONLY;
		if(commonCheckBox.isSelected())
			result = result | COMMON_ONLY;

		return result;        // 00, 01, 10, 11
		//   none, sys, common, both
	}

	/**
	 * Iterate through the DialogPanel hierarchy until the Ok button is found
	 *
	 * @param components the child components of the JOptionPane
	 */
	private void seekOkButton(java.awt.Component[] components)
	{
		// Searches depth-first through nested panels; break leaves only the current level's loop,
		// so panels at outer levels may still be searched.
		for(java.awt.Component ind : components)
		{
			if(ind instanceof JPanel)
			{
				// traverse down the hierarchy
				seekOkButton(((JPanel) ind).getComponents());
			}
			else if(ind instanceof JButton)
			{
				if(((JButton) ind).getText().equalsIgnoreCase("OK"))
				{
					okButtonReference = (JButton) ind;
					((JButton) ind).setEnabled(false);    // by default we should disable the button
					break;
				}
			}
		}
	}

	/**
	 * Runs until the worker thread ends, then reports the outcome; state selects the spinner
	 * character shown next.
	 */
	class OutputReader extends Thread
	{
		CompileJspCacheWorker in = null;
		private int state = 0;

		public OutputReader(CompileJspCacheWorker in)
		{
			this.in = in;
		}

		public void run()
		{
			try
			{
				while(in.isAlive())
				{
					siteBuilderController.getStatusBar().setStatusText(generateText());
					// An interruption here lands in the catch below and ends the polling, and the
					// result dialog is still shown.
					sleep(300);    // one third of a second
				}
			}
			catch(Exception e)
			{
				trace.error("", e);
			}

			String errMsg = in.getErrorMessage();
			String msg;
			// Any non-empty error text takes the place of the success message.
			if(errMsg.length() >= 1)
				msg = errMsg;
			else
				msg = "JSP Compile completed successfully.";

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			JTextArea textArea = new JTextArea(100, 100);
			textArea.setText(msg);
			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setPreferredSize(new Dimension(600, 200));
			panel.add(scrollPane);

			// The dialog's answer is ignored; either button just closes it.
			JOptionPane.showOptionDialog(parent, panel, "Compile JSP Cache", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

			siteBuilderController.getStatusBar().setStatusText("Complete");
		}

		private String generateText()
		{
			String msg = "Compiling JSP pages";

			switch(state)
			{
				case 0:
					msg += " |";
					break;
				case 1:
					msg += " /";
					break;
				case 2:
					msg += " -";
					break;
				case 3:
					msg += " \\";
					break;
			}

			// Cycles 0, 1, 2, 3, 0, so the status shows |, /, -, \ in turn; at 300 ms per poll a
			// full turn takes 1.2 seconds.
			if(state < 3)
				state++;
			else
				state = 0;

			return msg;
		}
	}
}
