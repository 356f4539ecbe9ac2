/*
 * Serializes ellipse figures in the native format. write stores only the common figure data
 * through FigureReaderWriter and adds nothing ellipse-specific. read expects a point plus integer
 * width and height attributes on the element and turns them into the two opposite corners of the
 * bounding box. It builds the figure through an AddEllipseEditor and then applies the common
 * figure data to it.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

public class EllipseReaderWriter
implements DOMReaderWriter {
    /**
     * Passed to readFigureBasics when read restores the common figure properties.
     */
    private PatternLord patternLord;
    private Foundation.ApplicationContext applicationContext;

    public EllipseReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    public void write(Element parent, Object object, SerializeErrorInteraction sei, List<ValueSetIdentifier> variableValueSetIdentifiers)
    {
        Figure figure = (Figure) object;
        FigureReaderWriter.writeFigureBasics(parent, figure, "ellipse");
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     LogicBlock lb, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueLord,
                     SerializeErrorInteraction sei, ResourceInputter ri, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
                     GraphicPropertyService.GraphicInfo gInfo,
                     ControlProgram controlProgram)
    {
        // If the "ellipse" definition is missing, or no editor can be created from it, the element
        // is dropped without reporting anything through sei.
        Definition definition = librarian.getDefinition("ellipse");
        if(definition == null)
            return;
        AddEllipseEditor addEditor = (AddEllipseEditor) definition.createAddEditor(serviceDirector, false, null, lb,
                displayedFieldEditorInfo, displayedFieldEditorInfo, valueLord.getDefaultValueSetIdentifier(),
                resourceDirector, gInfo, applicationContext, null, controlProgram);
        if(addEditor == null)
            return;

        String sWidth = element.getAttributeValue("width");
        String sHeight = element.getAttributeValue("height");
        // Integer.parseInt throws NumberFormatException when an attribute is absent (null) or not
        // a whole number. Nothing here catches it, so it propagates to the caller before any
        // figure is created.
        int width = Integer.parseInt(sWidth);
        int height = Integer.parseInt(sHeight);
        Point startingPoint = NativeFormatConstants.readPoint(element);
        // The stored point is the top-left corner, and the size is added to get the opposite
        // corner. For example, a point of (10, 20) with width 30 and height 40 gives an ending
        // point of (40, 60).
        Point endingPoint = new Point(startingPoint.x + width, startingPoint.y + height);
        // The location must be set before createEllipse, because createEllipse is given only the
        // ending corner.
        addEditor.setLocation(startingPoint, false);
        EllipseFigure figure = addEditor.createEllipse(endingPoint, false, false);

        // Common properties are applied to the newly created figure after its geometry is fixed.
        FigureReaderWriter.readFigureBasics(element, figure, patternLord);
    }
}
