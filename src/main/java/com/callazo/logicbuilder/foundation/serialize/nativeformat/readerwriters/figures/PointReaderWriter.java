/*
 * Serializes point figures without the shared FigureReaderWriter helpers. write creates a "figure"
 * element carrying the figure's reference name, with type "point", a filled flag, the top-left of
 * its bounds and its foreground colour. read builds the figure at the stored location through an
 * AddPointEditor and then sets its foreground colour. read restores neither the filled flag nor
 * any other figure property.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.AddPointEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.jdom.Element;

public class PointReaderWriter
implements DOMReaderWriter {
    /**
     * Passed to createAddEditor when read builds the point editor.
     */
    private Foundation.ApplicationContext applicationContext;

    public PointReaderWriter(Foundation.ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock lb,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueLord, SerializeErrorInteraction sei,
                     ResourceInputter ri, MultiblockHeritageStack heritage, ResourceDirector resourceDirector,
                     LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo gInfo,
                     ControlProgram controlProgram)
    {
        // If the "point" definition is missing or no editor is created, the element is skipped
        // with nothing reported.
        Definition definition = librarian.getDefinition("point");
        if(definition == null)
            return;
        AddPointEditor addEditor = (AddPointEditor) definition.createAddEditor(serviceDirector, false, null, lb,
                displayedFieldEditorInfo, displayedFieldEditorInfo, valueLord.getDefaultValueSetIdentifier(),
                resourceDirector, gInfo, applicationContext, null, controlProgram);
        if(addEditor == null)
            return;

        // This is the location write took from the top-left corner of the figure's bounds.
        Point finalLocation = NativeFormatConstants.readPoint(element);

        // setFinalLocation both places the point and returns the created figure, so the colour can
        // only be set after this call.
        PointFigure pointFigure = addEditor.setFinalLocation(finalLocation, false);
        // Read from the same "foreground_color" attribute name that write uses, so the two names
        // must stay in step.
        Color foreColor = NativeFormatConstants.readInColor(element, "foreground_color");
        pointFigure.setForeground(foreColor);
    }

    public void write(Element parent, Object object, SerializeErrorInteraction sei, List<ValueSetIdentifier> variableValueSetIdentifiers)
    {
        PointFigure pointFigure = (PointFigure) object;
        // The figure's reference name is passed along with the element name, and the last argument
        // is null.
        Element element = NativeFormatConstants.addElement(parent, "figure", pointFigure.getReferenceName(), null);
        element.setAttribute("type", "point");
        // Written as the literal strings "true" or "false".
        element.setAttribute("is_filled", pointFigure.isFilled() ? "true" : "false");
        Rectangle rectangle = pointFigure.getBounds();
        NativeFormatConstants.writePoint(element, rectangle.getLocation());
        NativeFormatConstants.writeOutColor(element, "foreground_color", pointFigure.getForeground());
    }
}
