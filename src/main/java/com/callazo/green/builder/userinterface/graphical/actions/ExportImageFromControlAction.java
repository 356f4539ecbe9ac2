/*
 * Exports an image of a control in the current view. Each invocation asks a factory for an editor
 * built from the view director and a dialog interaction parented on the given component, and runs
 * the export only when an editor comes back.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditor;
import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditorFactory;
import com.callazo.green.builder.userinterface.graphical.utilities.imageexport.ExportImageInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class ExportImageFromControlAction
		extends InternationalizedAbstractAction
{
	private Component parent;

	private ViewDirector viewDirector;

	public ExportImageFromControlAction(final Component parent,
			final LanguageInfo lookup,
			final ViewDirector viewDirector)
	{
		super(lookup, "export-image-from-control");

		this.parent = parent;

		this.viewDirector = viewDirector;

	}

	public void actionPerformed(ActionEvent e) {
		ExportImageEditor exportImageEditor=new ExportImageEditorFactory().create(viewDirector, new ExportImageInteraction(parent));
		// When the factory returns null, the action ends without showing anything.
		if(exportImageEditor != null) {
			exportImageEditor.exportImage();
		}
	}
}
