/*
 * Exports the current image map's overlay, named by the map itself, using the same factory, view
 * director and interaction setup as the image export action. When the factory returns no editor,
 * nothing is exported.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditor;
import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditorFactory;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.utilities.imageexport.ExportImageInteraction;

import java.awt.event.ActionEvent;

public class ExportOverLayAction extends AbstractBuilderAction
{
    public ExportOverLayAction(NodeImageAssociationUI ui)
    {
        super("image-association-file.export-overlay", ui.getTextLookup());
        this.ui = ui;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ImageMap map = ui.getOverlord().getImageMap();
        ExportImageEditor exportImageEditor = new ExportImageEditorFactory().create(map, ui.getViewDirector(), new ExportImageInteraction(ui.asComponent()));
        // The only difference from the image export is this step, which calls exportOverlay with
        // the map's overlay name.
        if (exportImageEditor != null)
            exportImageEditor.exportOverlay(map.getOverLayName());
    }

    private final NodeImageAssociationUI ui;
}
