/*
 * Exports the current image map's image through an editor from ExportImageEditorFactory. The
 * factory gets the map, the view director and an ExportImageInteraction tied to the UI's
 * component. When the factory returns no editor, nothing is exported.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditor;
import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditorFactory;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.utilities.imageexport.ExportImageInteraction;

import java.awt.event.ActionEvent;

public class ExportImageAction extends AbstractBuilderAction {
    public ExportImageAction(NodeImageAssociationUI ui) {
        super("image-association-file.export-image", ui.getTextLookup());
        this.ui = ui;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        ImageMap map = ui.getOverlord().getImageMap();
        // A new factory and interaction are created on each invocation, so nothing from an earlier
        // export is kept in this action.
        ExportImageEditor exportImageEditor = new ExportImageEditorFactory().create(map, ui.getViewDirector(), new ExportImageInteraction(ui.asComponent()));
        if (exportImageEditor != null)
            exportImageEditor.exportImage();
    }

    private NodeImageAssociationUI ui;
}
