/*
 * Launches the external Equipment Builder program as a separate process from a menu item. The
 * launcher file is resolved once per action instance, and each invocation starts a new process
 * from its path without waiting for that process. If the process cannot be started, the stack
 * trace is printed and a localized error dialog appears over the application window.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Launches the Equipment Builder.
 */
@SuppressWarnings("serial")
public class EquipmentWizardAction extends InternationalizedAbstractAction {

	/**
	 * Field initializer, so the launcher location is fixed when the action is constructed, before
	 * the constructor body runs.
	 */
	File equipmentBuilderLauncher = SalamanderUtility.getEquipmentBuilderLauncherFile();
	private Application blockingParent;
	private InternationalizationLord internationalizationLord;
	
	
	public EquipmentWizardAction(Application blockingParent, InternationalizationLord internationalizationLord) {

        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "equipment-wizard-menu-item", "resources/toolbar/empty.gif", "equipment-wizard-mnemonic", null, null);
        
        this.blockingParent = blockingParent;
        this.internationalizationLord = internationalizationLord;
        
    }

    public void actionPerformed(ActionEvent e) {

    	launchEquipmentBuilder();
        
    }

	private void launchEquipmentBuilder() {
		
		try {
			
			// Passing the path as a one-element array makes it a single command token, so spaces
			// in the path do not split it into arguments.
			Runtime.getRuntime().exec(new String[] { this.equipmentBuilderLauncher.getPath() });
		
		} catch (IOException e) {
			
			e.printStackTrace();

			// The message text is looked up in the application language at failure time, not at
			// construction.
			String eqipmentBuilderUnableToLaunchAlertText = this.internationalizationLord.getCurrentApplicationLanguageInfo().getText("unable-to-launch-equipmentbuilder-error");
			
			JOptionPane.showMessageDialog(this.blockingParent.getWindow(), eqipmentBuilderUnableToLaunchAlertText,
					"", // TODO:   Localization
					JOptionPane.ERROR_MESSAGE);
			
		}
		
	}
	
}
