/*
 * Serializes line figures, which are polylines built from an ordered list of points. write stores
 * the common figure data and one JOINT child per point. read looks up the line definition and
 * feeds each JOINT to an AddLineEditor in document order. Once all points are added it creates the
 * figure and applies the common figure data to it. The element tag and definition name come only
 * from getTag and getDefinitionName, so a subclass can reuse this logic for another polyline
 * figure by overriding them.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LineReaderWriter
implements DOMReaderWriter {
    /**
     * Passed to readFigureBasics when read restores the common figure properties.
     */
    private PatternLord patternLord;
    private Foundation.ApplicationContext applicationContext;

    public LineReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    /**
     * Element tag passed to writeFigureBasics; read does not use it.
     */
    protected String getTag()
    {
        return "line";
    }

    /**
     * Name that read looks up in the librarian. Like getTag it is protected, and the two can be
     * overridden independently.
     */
    protected String getDefinitionName()
    {
        return "line";
    }

    public void write(Element parent, Object object, SerializeErrorInteraction sei, List<ValueSetIdentifier> variableValueSetIdentifiers)
    {
        LineFigure figure = (LineFigure) object;
        Element element = FigureReaderWriter.writeFigureBasics(parent, (Figure) object, getTag());

        // Points are written in the order the list yields them, which is the order read adds them
        // back; a line with no points gets no JOINT children.
        Iterator i = figure.getCopyOfPoints().iterator();
        while(i.hasNext())
        {
            Point p = (Point) i.next();
            Element pointElement = new Element("JOINT");
            element.addContent(pointElement);
            NativeFormatConstants.writePoint(pointElement, p);
        }
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     LogicBlock lb, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueLord,
                     SerializeErrorInteraction sei, ResourceInputter ri, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
                     GraphicPropertyService.GraphicInfo gInfo,
                     ControlProgram controlProgram)
    {
        Definition definition = librarian.getDefinition(getDefinitionName());
        // If the definition is missing or no editor is created, the element is skipped and nothing
        // is reported.
        if(definition == null)
            return;

        AddLineEditor addEditor = (AddLineEditor) definition.createAddEditor(serviceDirector, false, null, lb,
                displayedFieldEditorInfo, displayedFieldEditorInfo, valueLord.getDefaultValueSetIdentifier(),
                resourceDirector, gInfo, applicationContext, null, controlProgram);
        if(addEditor == null)
            return;

        // The editor is switched into serializing mode before any point is added, so every
        // addPoint below runs in that mode.
        addEditor.setSerializing(true);

        // JDOM's getChildren returns only direct children named JOINT, in document order, and that
        // order defines the shape of the line.
        Iterator i = element.getChildren("JOINT").iterator();
        while(i.hasNext())
        {
            Element e = (Element) i.next();
            Point p = NativeFormatConstants.readPoint(e);
            addEditor.addPoint(p, false);
        }

        // createFigure is called only after every point is in the editor, and the common
        // properties are applied to the figure it returns.
        LineFigure lineFigure = addEditor.createFigure();
        FigureReaderWriter.readFigureBasics(element, lineFigure, patternLord);
    }
}
