/*
 * Converts rectangle figures to and from elements of the native XML format. Writing hands the
 * figure to FigureReaderWriter.writeFigureBasics under the type from getFigureType. Reading looks
 * up a definition by getFigureDefinitionName, asks it for an add editor, and drives that editor
 * from a start point to an end point derived from the stored width and height, then applies the
 * shared figure attributes. Both name methods are protected, so a subclass can reuse this logic
 * under other names.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

/**
 * Read and write a rectangle.
 */
public class RectangleReaderWriter implements DOMReaderWriter
{

    //======================== INTERNALS ====================================

    private PatternLord patternLord;
    /**
     * Used only by read, where it is passed to createAddEditor; the pattern lord above is likewise
     * used only by read, in readFigureBasics.
     */
    private Foundation.ApplicationContext applicationContext;

    /**
     * Create a new instance of a {@code RectangleReaderWriter}
     * @param patternLord The pattern lord to assist in creating objects from ids.
     * @param applicationContext The application context for this reader writer.
     */
    public RectangleReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    //========================== DOMREADERWRITER METHODS ===========================

    /**
      * {@inheritDoc}
     */
    @Override
    public void write(Element parentElement, Object object, SerializeErrorInteraction errorInteraction,
                      List<ValueSetIdentifier> causeValueSets)
    {
        // The cast throws ClassCastException for anything but a RectangleFigure, and nothing is
        // added here beyond what writeFigureBasics writes.
        FigureReaderWriter.writeFigureBasics(parentElement, ((RectangleFigure)object), getFigureType());
    }

    /**
     * Get the figure type
     * @return "rectangle".
      */
    protected String getFigureType()
    {
        // Passed as the figure type to writeFigureBasics when writing.
        return "rectangle";
    }

    /**
     * Get the name of the rectangle definition.
     * @return "rectangle".
     */
    protected String getFigureDefinitionName()
    {
        // Used as the key for librarian.getDefinition in read.
        return "rectangle";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void read(Element objectElement, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock parent, DisplayedFieldEditorInfo descriptionDFEInfo, ValueSetIdentifierLord valueSetIdLord, SerializeErrorInteraction errorInteraction, ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo, ControlProgram parentProgram)
    {
        Definition definition = librarian.getDefinition(getFigureDefinitionName());
        // With no definition the element is skipped silently: no figure is created and
        // errorInteraction is not told.
        if(definition == null)
        {
            return;
        }
        // The same descriptionDFEInfo is passed for two parameters and the value set is always the
        // default one from valueSetIdLord; the result is cast, so a definition whose add editor is
        // not an AddRectangleEditor throws ClassCastException.
        AddRectangleEditor editor = (AddRectangleEditor)definition.createAddEditor(serviceDirector, false,
                null, parent, descriptionDFEInfo, descriptionDFEInfo, valueSetIdLord.getDefaultValueSetIdentifier(),
                resourceDirector, graphicInfo, applicationContext, null, parentProgram);
        if(editor == null)
        {
            return;
        }
        // Set before any location is given, so the name is on the editor before the figure is
        // created.
        editor.setReferenceName(objectElement.getAttributeValue("reference-name"));
        String widthString = objectElement.getAttributeValue("width");
        String heightString = objectElement.getAttributeValue("height");
        // Integer.parseInt throws NumberFormatException if either attribute is missing (null) or
        // not a decimal integer, so a malformed element aborts the read.
        int width = Integer.parseInt(widthString);
        int height = Integer.parseInt(heightString);
        Point startPoint = NativeFormatConstants.readPoint(objectElement);
        // The end corner is the start plus the size, for example start (10, 20) with width 30 and
        // height 40 gives end (40, 60); a negative width or height puts the end left of or above
        // the start.
        Point endPoint = new Point(startPoint.x + width, startPoint.y + height);
        editor.setStartingLocation(startPoint, false);
        // The starting location must be set first, because setEndingLocation is the call that
        // returns the finished RectangleFigure.
        RectangleFigure figure = editor.setEndingLocation(endPoint, false, false);
        // Shared attributes are read only after the figure exists, since readFigureBasics needs
        // the figure instance to apply them to.
        FigureReaderWriter.readFigureBasics(objectElement, figure, patternLord);
    }
}
