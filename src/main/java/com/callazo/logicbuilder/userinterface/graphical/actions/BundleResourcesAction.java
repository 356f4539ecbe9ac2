/*
 * Opens the bundled-resources dialog for the control program currently in view. The dialog is
 * built on the first click that has a program and reused afterward; each click builds a fresh
 * ResourceEditor over the program's resource director, with the dialog as its third argument, and
 * shows the dialog with that editor in the current language.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.ResourceEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.BundledResourcesDialog;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class BundleResourcesAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

	private Window parent;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private InternationalizationLord internationalizationLord;
	private FrameParentHTMLViewer frameParentHTMLViewer;
	/**
	 * Null until the first click that finds a current program.
	 */
	private BundledResourcesDialog dialog;
	
	public BundleResourcesAction(Window parent, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord  internationalizationLord, FrameParentHTMLViewer   frameParentHTMLViewer ) {
		super(internationalizationLord.getCurrentApplicationLanguageInfo(), "bundled-resources-menu", "resources/toolbar/empty.gif", null, null, null);
		this.parent  = parent;
		this.controlProgramViewInfoLord  = controlProgramViewInfoLord;
		this.internationalizationLord = internationalizationLord;
		this.frameParentHTMLViewer = frameParentHTMLViewer;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		
		ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		
		// Without a current program neither the dialog nor an editor is created.
		if ( currentControlProgram == null) return;

		if ( dialog == null ) dialog = new BundledResourcesDialog(parent, internationalizationLord.getCurrentApplicationLanguageInfo(), frameParentHTMLViewer);
		
		// A new editor per click means each showing works on the program current at that moment,
		// even though the dialog is shared.
		ResourceEditor resourceEditor = new ResourceEditor(currentControlProgram.getResourceDirector(), currentControlProgram, dialog);
		
		dialog.show(resourceEditor, internationalizationLord.getCurrentApplicationLanguageInfo());
	}

}
