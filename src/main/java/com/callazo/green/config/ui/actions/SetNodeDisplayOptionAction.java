/*
 * Toggles one typical property as a node-display decorator from a checkable menu item, then
 * refreshes the frame title and the tree view. On construction it registers as an observer of both
 * the database and the display options and starts disabled. Each notification recomputes
 * enablement, which requires the display options to be active and a database to be loaded.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.NodeDisplayOptions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class SetNodeDisplayOptionAction extends AbstractAction
										implements NodeDisplayOptions.OptionsChangedObserver,
												   DatabaseLord.DatabaseObserver
{
	private ConfigMainFrame configMainFrame;
	private SiteBuilderController siteBuilderController;
	TypicalProperty typicalProperty;

	public TypicalProperty getTypicalProperty() {
		return typicalProperty;
	}

	public SetNodeDisplayOptionAction(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController,
									  TypicalProperty typicalProperty)
	{
		super(typicalProperty.getName());
		this.configMainFrame = configMainFrame;
		this.siteBuilderController = siteBuilderController;
		this.typicalProperty = typicalProperty;

		// Observing both sources lets enablement follow database load and unload as well as option
		// changes.
		siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
		siteBuilderController.getNodeDisplayOptions().addOptionsChangedObserver(this, true);
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		// The source must be an AbstractButton, or the cast throws; its selected state already
		// reflects the click, so selected means add the decorator.
		AbstractButton menuItem = (AbstractButton)e.getSource();
		if (menuItem.isSelected()) {
			siteBuilderController.getNodeDisplayOptions().addDecorator(typicalProperty);
		}
		else {
			siteBuilderController.getNodeDisplayOptions().removeDecorator(typicalProperty);
		}
		// The wait cursor brackets only the title and tree refresh, after the decorator set has
		// changed.
		siteBuilderController.getStatusBar().beginWaitCursor();
		configMainFrame.updateTitle();
		siteBuilderController.getTreeViewLord().visuallyUpdate();
		siteBuilderController.getStatusBar().endWaitCursor();
	}

	public void optionsChanged() {
		// Both conditions are needed; for example, active options with no database loaded leave
		// the action disabled.
		if (!siteBuilderController.getNodeDisplayOptions().isActive()) {
			setEnabled(false);
		}
		else {
			if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) {
				setEnabled(false);
			}
			else {
				setEnabled(true);
			}
		}
	}

	public void databaseLoaded() {
		// A load alone does not enable it; the action stays disabled while the display options are
		// inactive.
		if (siteBuilderController.getNodeDisplayOptions().isActive()) {
			setEnabled(true);
		}
	}

	public void databaseUnloaded() {
		setEnabled(false);
	}

	/**
	 * Saving changes neither condition, so enablement is left as is.
	 */
	public void databaseSaved() {
	}
}
