package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.trace.ExampleFileFilter;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.ConfigErrorDialog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.CheckoutHelper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdom.JDOMException;

/**
 * This class encapsulates a Swing Action to import the checkout information. It presents a file selector dialog to the
 * user and passes the chosen file to the CheckoutHelper object.
 *
 * @see AbstractEnableDisableLord.Enableable
 * @see AbstractAction
 * @see CheckoutHelper
 */

public class ImportCheckoutInfoAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private final static CJTrace trace = new CJTrace(ImportCheckoutInfoAction.class);

	private SiteBuilderController siteBuilderController;
	private Window parent;


	public ImportCheckoutInfoAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Import Checkout Information");

		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	/**
	 *  Passes the parent window to the file chooser to use.
	 *
	 * @param e This action event.  This is not used
	 */

	public void actionPerformed(ActionEvent e)
	{
		// Every path out of this method after this point must end the wait cursor.
		siteBuilderController.getStatusBar().beginWaitCursor();
		// Filled by the import with per-item problems that do not stop the import.
		List errorsFound = new ArrayList();
		CoreDataSession session = siteBuilderController.getFoundation().getDatabaseLord().getSession();
		boolean exception = false;
		String msg = "";

		// open the chooser
		JFileChooser chooser = new JFileChooser(Core.getSystemDirectory());
		chooser.addChoosableFileFilter(new ExampleFileFilter("xml", "Checkout Files"));
		chooser.setApproveButtonText("Select");

		// get the result
		File xmlFile = null;
		// Cancelling the chooser skips the import and only ends the wait cursor.
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
		{
			xmlFile = chooser.getSelectedFile();

			//import checkout information from file
			try
			{
				CheckoutHelper.doImport(xmlFile, errorsFound, session);
			}
			catch(FileNotFoundException ex)
			{
				msg = "Can not find XML file:"+ex.getMessage();
				exception = true;
			}
			catch(IOException ex)
			{
				msg = "Error opening XML file:"+ex.getMessage();
				exception = true;
			}
			catch (CJException ex) {
				msg = "Unable to import checkout information:"+ex.getMessage();
				exception = true;
			}
			catch (JDOMException ex) {
				msg = "Unable to import checkout information:"+ex.getMessage();
				exception = true;
			}
			// A failure that aborts the import shows a single error and returns before anything is
			// committed.
			if(exception)
			{
				if(trace.general)
					trace.error(msg);
				JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
				siteBuilderController.getStatusBar().endWaitCursor();
				return;
			}
			// if we have error messages, display them
			if (errorsFound.size() > 0) {
				ConfigErrorDialog dialog = new ConfigErrorDialog(parent, siteBuilderController.getUserSession());
				dialog.addMessageList(errorsFound);
				dialog.showDialog();
			}
			// Commits only when the import actually changed nodes.
			if(session.hasModifiedNode())
			{
				session.commit();
			}
			siteBuilderController.getStatusBar().endWaitCursor();

			// if there were no error messages, display a success message
			if(errorsFound.size()==0 && !exception)
			{
				JOptionPane.showMessageDialog(parent, "Import of checkout information was successful.",
					"Import Successful.", JOptionPane.PLAIN_MESSAGE);
			} 
		}
		// Also reached after the success path, where the cursor was already ended.
		siteBuilderController.getStatusBar().endWaitCursor();
	}
}
