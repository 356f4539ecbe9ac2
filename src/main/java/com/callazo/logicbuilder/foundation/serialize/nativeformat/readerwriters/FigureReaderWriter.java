/*
 * Sends figure serialization to one delegate per figure kind. Two maps are filled once at
 * construction: one keyed by concrete class, used by write, and one keyed by type string, used by
 * read. When no delegate matches, a WARNING is reported through the SerializeErrorInteraction and
 * the method returns normally; nothing is thrown. The static helpers write and restore the
 * attributes common to all figures. writeFigureBasics stores the type attribute that read later
 * dispatches on.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigure;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.figures.PolygonFigure;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.ArcReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.ConditionalFigureReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.EllipseReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.ImageReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.LineReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.PointReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.PolygonReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.RectangleReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures.TextReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class FigureReaderWriter implements DOMReaderWriter {

    /**
     * Keyed by exact runtime class, so a subclass of a registered figure class finds no delegate,
     * because write looks up getClass() and does not walk superclasses.
     */
    private HashMap<Class, DOMReaderWriter> readerWriterClassMap = new HashMap<Class, DOMReaderWriter>();
    /**
     * Keys are the values of the figure element's type attribute, so a figure written with a type
     * string missing from this map is reported as unknown when it is read back.
     */
    private HashMap<String, DOMReaderWriter> readerWriterTypeMap = new HashMap<String, DOMReaderWriter>();


    public FigureReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        initialize(patternLord, applicationContext);
    }

    private void initialize(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        // The shape delegates get the pattern lord so they can resolve pattern keys; the point and
        // image delegates below get only the application context.
        associateReaderWriter(new RectangleReaderWriter(patternLord, applicationContext), RectangleFigure.class, "rectangle");
        associateReaderWriter(new EllipseReaderWriter(patternLord, applicationContext), EllipseFigure.class, "ellipse");
        associateReaderWriter(new LineReaderWriter(patternLord, applicationContext), LineFigure.class, "line");
        associateReaderWriter(new ArcReaderWriter(patternLord, applicationContext), ArcFigure.class, "arc");
        associateReaderWriter(new PolygonReaderWriter(patternLord, applicationContext), PolygonFigure.class, "polygon");
        associateReaderWriter(new TextReaderWriter(patternLord, applicationContext), TextFigure.class, "text");

        associateReaderWriter(new PointReaderWriter(applicationContext), PointFigure.class, "point");
        associateReaderWriter(new ImageReaderWriter(applicationContext), ImageFigure.class, "image");
        associateReaderWriter(new ConditionalFigureReaderWriter(patternLord, applicationContext), ConditionalFigure.class, "conditional");
    }

    /**
     * The same instance goes into both maps, so a figure's class and its type string reach one
     * delegate; registering a class or type again replaces the earlier entry.
     */
    private void associateReaderWriter(DOMReaderWriter readerWriter, Class figureClass, String figureType) {
        readerWriterClassMap.put(figureClass, readerWriter);
        readerWriterTypeMap.put(figureType, readerWriter);
    }

    public void write(final Element parentElement, final Object objectToWrite, final SerializeErrorInteraction serializeErrorInteraction, final List<ValueSetIdentifier> valueSets) {
        // objectToWrite must be non-null, because getClass() on null throws NullPointerException
        // before any warning can be reported.
        DOMReaderWriter readerWriter = readerWriterClassMap.get(objectToWrite.getClass());
        // An unregistered class only gives a warning: the figure is skipped and nothing is added
        // to parentElement.
        if (readerWriter != null)
            readerWriter.write(parentElement, objectToWrite, serializeErrorInteraction, valueSets);
        else
            serializeErrorInteraction.reportSerializationError(new ErrorHolder(serializeErrorInteraction.getLanguageInfo().getText("unknown_figure_0", new Object[]{objectToWrite}), ErrorLevel.WARNING));
    }

    public void read(final Element figureElement, final ServiceDirector serviceDirector, final AddService addService, final Librarian librarian, final LogicBlock target, final DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord, final SerializeErrorInteraction serializeErrorInteraction, final ResourceInputter resourceInputter, final MultiblockHeritageStack heritage, final ResourceDirector resourceDirector, final LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo, ControlProgram controlProgram) {
        // A missing type attribute gives null, and HashMap.get(null) finds no delegate here, so
        // that case also ends in the unknown-figure warning.
        String figureType = figureElement.getAttributeValue("type");
        DOMReaderWriter readerWriter = readerWriterTypeMap.get(figureType);
        // This class only picks the delegate; every argument is passed on unchanged.
        if (readerWriter != null)
            readerWriter.read(figureElement, serviceDirector, addService, librarian, target, displayedFieldEditorInfo, valueSetIdentifierLord, serializeErrorInteraction, resourceInputter, heritage, resourceDirector, languageLocaleCorrelator, graphicInfo, controlProgram);
        else
            serializeErrorInteraction.reportSerializationError(new ErrorHolder(serializeErrorInteraction.getLanguageInfo().getText("unknown_figure_0", (Object[]) new String[]{figureType}), ErrorLevel.WARNING));

    }

    /**
     * A utility method called by the appropriate figure's ReaderWriter to write out generic information
     * about a figure.
     *
     * @param parentElement    the element to write out to
     * @param figure           the figure to write out characteristics about.
     * @param figureTypeString the type of the figure being written out.
     * @return the newly created figure element.
     */
    public static Element writeFigureBasics(Element parentElement, Figure figure, String figureTypeString) {
        // The reference name goes into the element through addElement, and the type attribute set
        // next is what read dispatches on.
        Element figureElement = NativeFormatConstants.addElement(parentElement, "figure", figure.getReferenceName(), null);
        figureElement.setAttribute("type", figureTypeString);
        // Written as literal true/false so that Boolean.valueOf in readFigureBasics parses it back
        // to the same value.
        figureElement.setAttribute("is_filled", (figure.isFilled()) ? "true" : "false");

        // Only the bounds' location goes through writePoint; width and height become plain integer
        // attributes, for example a 40 by 20 box writes width "40" and height "20".
        Rectangle bounds = figure.getBounds();
        NativeFormatConstants.writePoint(figureElement, bounds.getLocation());
        figureElement.setAttribute("width", Integer.toString(bounds.width));
        figureElement.setAttribute("height", Integer.toString(bounds.height));
        NativeFormatConstants.writeOutColor(figureElement, "foreground_color", figure.getForeground());
        NativeFormatConstants.writeOutColor(figureElement, "background_color", figure.getBackground());
        // A null pattern leaves out its key attribute, so reading that element later passes a null
        // key to the pattern lord.
        Pattern fillPattern = figure.getFillPattern();
        Pattern strokePattern = figure.getLinePattern();
        if (fillPattern != null)
            figureElement.setAttribute("fill_pattern_key", fillPattern.getKey());
        if (strokePattern != null)
            figureElement.setAttribute("line_pattern_key", strokePattern.getKey());
        return figureElement;
    }

    /**
     * A utility method called by the appropriate figure's ReaderWriter to read in generic information
     * about a figure.
     *
     * @param figureElement the element to read from
     * @param figure        the figure to fill with the read information (may be null)
     * @param patternLord   a pattern lord to use to get the patterns.
     */
    public static void readFigureBasics(Element figureElement, Figure figure, PatternLord patternLord) {
        // A null figure means the delegate has nothing to fill, so the element is ignored. Only
        // colors, patterns and the filled flag are restored here; bounds and reference name are
        // not read.
        if (figure == null)
            return;
        Color foregoundColor = NativeFormatConstants.readInColor(figureElement, "foreground_color");
        figure.setForeground(foregoundColor);
        Color backgoundColor = NativeFormatConstants.readInColor(figureElement, "background_color");
        figure.setBackground(backgoundColor);
        String fillPatternKey = figureElement.getAttributeValue("fill_pattern_key");
        String linePatternKey = figureElement.getAttributeValue("line_pattern_key");
        String isFilledText = figureElement.getAttributeValue("is_filled");
        // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute
        // (null) or any other text gives false.
        boolean isFilled = Boolean.valueOf(isFilledText);
        // Keys may be null when the writer left out a pattern; whatever the pattern lord returns
        // for a null or unknown key is set on the figure as it is.
        FillPattern fillPattern = patternLord.getFillPattern(fillPatternKey);
        StrokePattern strokePattern = patternLord.getStrokePattern(linePatternKey);
        figure.setLinePattern(strokePattern);
        figure.setFillPattern(fillPattern);
        figure.setFilled(isFilled);
    }
}
