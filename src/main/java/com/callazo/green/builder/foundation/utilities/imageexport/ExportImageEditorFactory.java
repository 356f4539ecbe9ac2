/*
 * Builds an ExportImageEditor either for the active view's focused image control or for a given
 * image map. The source is wrapped in an ExportableImageWrapper, and the editor gets a new
 * extractor, writer and filter factory along with the resource director of the view that is active
 * at call time.
 */
package com.callazo.green.builder.foundation.utilities.imageexport;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.utilities.imageexport.wrapper.ExportableImageWrapper;
import com.callazo.green.builder.foundation.utilities.imageexport.wrapper.ImageControlWrapper;
import com.callazo.green.builder.foundation.utilities.imageexport.wrapper.ImageMapWrapper;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;

import org.jetbrains.annotations.NotNull;

public class ExportImageEditorFactory {
    public ExportImageEditor create(ViewDirector viewDirector, ExportImageEditor.ExportImageEditorInteraction interaction) {
        View view = viewDirector.getActiveView();
        Control control = view.getFocusedControl();
        // Returns null instead of an editor when the focused control is not an ImageControl, so
        // callers must check the result before exporting.
        if (!(control instanceof ImageControl)) return null;
        ImageControlWrapper exportableImage = new ImageControlWrapper((ImageControl) control);
        return createEditor(viewDirector, interaction, exportableImage);
    }

    public ExportImageEditor create(ImageMap imageMap, ViewDirector viewDirector, ExportImageEditor.ExportImageEditorInteraction interaction) {
        ImageMapWrapper exportableImage = new ImageMapWrapper(imageMap);
        return createEditor(viewDirector, interaction, exportableImage);
    }

    @NotNull
    private ExportImageEditor createEditor(ViewDirector viewDirector, ExportImageEditor.ExportImageEditorInteraction interaction, ExportableImageWrapper exportableImage) {
        // The cast assumes the active view is a GraphicView; any other view type throws
        // ClassCastException here, in both create paths.
        ResourceDirector resourceDirector = ((GraphicView) viewDirector.getActiveView()).getResourceDirector();
        return new ExportImageEditor(new ImageInfoExtractor(), resourceDirector, exportableImage, interaction, new ImageWriterAbstraction(), new ImageFileFilterFactory());
    }
}
