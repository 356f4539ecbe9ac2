/*
 * Flips the node-display options' active flag from a menu item or a keyboard accelerator, then
 * refreshes the title and the tree view. It observes the database and is enabled only while one is
 * loaded. keyPressed matches the accelerator itself and calls actionPerformed with a null event,
 * which skips the menu-item update.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.ConfigResource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class SetNodeDisplayOptionEnableAction extends AbstractAction
										      implements KeyListener,
												         DatabaseLord.DatabaseObserver {
	private ConfigMainFrame configMainFrame;
	private SiteBuilderController siteBuilderController;

	public SetNodeDisplayOptionEnableAction(ConfigMainFrame configMainFrame,
									  SiteBuilderController siteBuilderController,
									  String actionItemText) {
		super(actionItemText);
		this.configMainFrame = configMainFrame;
		this.siteBuilderController = siteBuilderController;

		siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
		setEnabled(false);
	}


	public void actionPerformed(ActionEvent e) {
		// Captured before the toggle; the new state is its inverse.
		boolean active = siteBuilderController.getNodeDisplayOptions().isActive();
		// e is null when triggered from the keyboard accelerator
		if (e != null && e.getSource() instanceof AbstractButton) {
			AbstractButton menuItem = (AbstractButton)e.getSource();
			// The checkmark is set to the inverse of the prior state, so it matches the flag set
			// below.
			if (isEnabled()) {
				if (active) {
					menuItem.setSelected(false);
				}
				else {
					menuItem.setSelected(true);
				}
			}
		}
		// The flag flips whether or not the event came from a button; for example, true becomes
		// false.
		if (active) {
			siteBuilderController.getNodeDisplayOptions().setActive(false);
		}
		else {
			siteBuilderController.getNodeDisplayOptions().setActive(true);
		}
		siteBuilderController.getStatusBar().beginWaitCursor();
		configMainFrame.updateTitle();
		siteBuilderController.getTreeViewLord().visuallyUpdate();
		siteBuilderController.getStatusBar().endWaitCursor();
	}

	public void databaseLoaded() {
		setEnabled(true);
	}

	public void databaseUnloaded() {
		setEnabled(false);
	}

	public void databaseSaved() {
	}

	public void keyPressed(KeyEvent event) {
		// Both must match exactly, so a press with any extra modifier key does not trigger the
		// toggle.
		if (event.getModifiers() == ConfigResource.IDS_MENU_DISPLAY_ENABLE_ACCELERATOR.getModifiers() &&
			event.getKeyCode() == ConfigResource.IDS_MENU_DISPLAY_ENABLE_ACCELERATOR.getKeyCode()) {
			actionPerformed(null);
		}
	}

	/**
	 * Only key presses trigger the toggle; release and typed events are ignored.
	 */
	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}
}
