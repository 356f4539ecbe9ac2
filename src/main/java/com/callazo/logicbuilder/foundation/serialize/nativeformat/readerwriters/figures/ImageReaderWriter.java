/*
 * Serializes image figures in the native format, where the picture itself is kept outside the
 * element and looked up by key. write records the top-left location, file name and key, and always
 * marks the image as embedded. read rejects non-embedded elements with a warning; otherwise it
 * fetches the image from the ResourceInputter by key and builds the figure through an
 * AddImageEditor. A missing image is replaced by a small placeholder, so the figure still appears
 * and the reported warning can point to it.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.HighlightableRectangle;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ImageNotFoundError;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.jdom.Element;

public class ImageReaderWriter
implements DOMReaderWriter {
    /**
     * Passed to createAddEditor when read builds the image editor.
     */
    private Foundation.ApplicationContext applicationContext;

    public ImageReaderWriter(Foundation.ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public void write(Element parent, Object object, SerializeErrorInteraction sei, List<ValueSetIdentifier> variableValueSetIdentifiers)
    {
        ImageFigure imageFigure = (ImageFigure) object;
        // Unlike the arc, ellipse and line writers, this one builds the element by hand instead of
        // using FigureReaderWriter. Only the location, file name, key and embedded flag are
        // stored.
        Element element = new Element("figure");
        Rectangle rectangle = imageFigure.getBounds();
        NativeFormatConstants.writePoint(element, rectangle.getLocation());
        element.setAttribute("type", "image");
        element.setAttribute("file-name", imageFigure.getImageName());
        element.setAttribute("key", imageFigure.getImageKey());
        // Always "true", which is the only value read accepts; anything else takes the
        // linked-image error path.
        element.setAttribute("embedded", "true");
        parent.addContent(element);
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     LogicBlock lb, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueLord,
                     SerializeErrorInteraction sei, ResourceInputter ri, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
                     GraphicPropertyService.GraphicInfo gInfo,
                     ControlProgram controlProgram)
    {
        // The check below ignores case, so "TRUE" also passes. A missing attribute gives null,
        // which never equals "true", so it is treated as a linked image.
        String embeddedString = element.getAttributeValue("embedded");
        String filename = element.getAttributeValue("file-name");
        Point p = NativeFormatConstants.readPoint(element);
        if(!"true".equalsIgnoreCase(embeddedString))
        {
            // No figure is created on this path, so the error is located by a 20 by 20 rectangle
            // at the stored point. The element is then skipped.
            ErrorHolder errorHolder = new ErrorHolder("Failed to load image: " + filename,
                    "Internal error. Linked images are not supported.", ErrorLevel.WARNING);
            errorHolder.addSource(new HighlightableRectangle(p.x, p.y, 20, 20), heritage);
            sei.reportSerializationError(errorHolder);
            return;
        }

        // The definition is created directly here instead of being looked up in the librarian, as
        // the other readers do.
        Definition definition = new ImageFigureDefinition();
        AddImageEditor addEditor = (AddImageEditor) definition.createAddEditor(serviceDirector, false, null, lb,
                displayedFieldEditorInfo, displayedFieldEditorInfo, valueLord.getDefaultValueSetIdentifier(),
                resourceDirector, gInfo, applicationContext, null, controlProgram);

        String key = element.getAttributeValue("key");
        // Any exception while loading the image or creating the figure is reported as a warning
        // and does not propagate out of read.
        try
        {
            BufferedImage bi = ri.getImage(key);
            if(bi == null)
            {
                // A 20 by 20 placeholder from the image reader in the xeikonformat package stands
                // in for the missing picture. It is registered under the same key and file name,
                // so the figure is still created at the stored point.
                bi = com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.ImageReaderWriter.createFakeImage(new Dimension(20, 20));
                addEditor.setImage(key, bi, filename);
                ImageFigure ff = addEditor.createImage(p, false);


                // The message comes from the localized "image-0-could-not-be-loaded" text with the
                // file name as its argument. The error is attached to the placeholder figure so
                // that figure can be highlighted.
                String prefix = sei.getLanguageInfo().getText("image-0-could-not-be-loaded",
                        new Object[]{ filename });
                ImageNotFoundError error = new ImageNotFoundError(prefix, null, ErrorLevel.WARNING);
                error.addSource(ff, heritage);
                sei.reportSerializationError(error);
            }
            else
            {
                // setImage must come before createImage, which places the figure at the stored
                // point using the image just set.
                addEditor.setImage(key, bi, filename);
                addEditor.createImage(p, false);
            }
        }
        catch (Exception e)
        {
            sei.reportSerializationError(new ErrorHolder(e, ErrorLevel.WARNING));
        }
    }
}
