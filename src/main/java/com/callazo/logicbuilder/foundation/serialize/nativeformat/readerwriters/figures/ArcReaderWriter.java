/*
 * Serializes arc figures to and from JDOM elements in the native format. write stores the common
 * figure data through FigureReaderWriter and then adds three child elements holding the center,
 * starting and ending points. read looks up the "arc" definition and builds the figure through an
 * AddArcEditor, feeding it those three points in that order. It then applies the common figure
 * data to the result. Both directions use the same child element names, so renaming one on one
 * side means renaming it on the other.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

public class ArcReaderWriter
implements DOMReaderWriter {
    /**
     * Passed to readFigureBasics when read restores the common figure properties.
     */
    private PatternLord patternLord;
    /**
     * Handed to createAddEditor when read builds the arc editor.
     */
    private Foundation.ApplicationContext applicationContext;

    public ArcReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    public void write(Element parent, Object object, SerializeErrorInteraction sei, List<ValueSetIdentifier> variableValueSetIdentifiers)
    {
        ArcFigure figure = (ArcFigure) object;
        // The returned element is the arc's own node, and the three point children are added under
        // it rather than under parent.
        Element element = FigureReaderWriter.writeFigureBasics(parent, figure, "arc");

        figure.getEllipseBounds();

        writeOutPointElement(element, "center-point", figure.getCenter());
        writeOutPointElement(element, "starting-point", figure.getStartPoint());
        writeOutPointElement(element, "ending-point", figure.getEndPoint());
    }

    /**
     * Creates a child with the given name under parent and writes the point's coordinates onto
     * that child, not onto parent; the child is returned, though write ignores it.
     */
    private Element writeOutPointElement(Element parent, String name, Point point)
    {
        Element element = new Element(name);
        parent.addContent(element);

        NativeFormatConstants.writePoint(element, point);

        return element;
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     LogicBlock lb, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueLord,
                     SerializeErrorInteraction sei, ResourceInputter ri, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
                     GraphicPropertyService.GraphicInfo gInfo,
                     ControlProgram controlProgram)
    {
        // With no "arc" definition in the librarian, or no editor created from it, the element is
        // skipped without any error going through sei.
        Definition definition = librarian.getDefinition("arc");
        if(definition == null)
            return;
        AddArcEditor addArcEditor = (AddArcEditor) definition.createAddEditor(serviceDirector, false, null, lb,
                displayedFieldEditorInfo, displayedFieldEditorInfo, valueLord.getDefaultValueSetIdentifier(),
                resourceDirector, gInfo, applicationContext, null, controlProgram);
        if(addArcEditor == null)
            return;

        Point center = readPointElement(element, "center-point");
        Point starting = readPointElement(element, "starting-point");
        Point ending = readPointElement(element, "ending-point");

        // The order is center, then starting angle, then ending angle. setEndingAnglePoint is the
        // call that returns the ArcFigure, so it must come last, and its result is what receives
        // the common properties.
        addArcEditor.setCenterPoint(center, false);
        addArcEditor.setStartingAnglePoint(starting);
        ArcFigure af = addArcEditor.setEndingAnglePoint(ending);

        // Common properties can only be read once the figure exists, because they are applied to
        // af.
        FigureReaderWriter.readFigureBasics(element, af, patternLord);
    }


    private Point readPointElement(Element parent, String name)
    {
        // JDOM's getChild returns null when no child of that name exists, and that null is handed
        // to readPoint unchanged.
        Element element = parent.getChild(name);
        return NativeFormatConstants.readPoint(element);
    }
}
