/*
 * Converts text figures to and from elements of the native XML format. Writing stores the shared
 * figure basics under the tag "text" and then adds font name, size, style, the text, its direction
 * and background transparency as attributes on the element writeFigureBasics returns. Reading
 * reverses this through an add editor from the "text-figure" definition: it creates the figure at
 * the stored point, then sets its glyph set, text, optional direction, shared basics and
 * transparency.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.figures;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters.FigureReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

/**
 * Read and write a text figure.
 */
public class TextReaderWriter implements DOMReaderWriter
{

    //================================ INTERNALS ============================

    private PatternLord patternLord;
    /**
     * Used only by read, where it is passed to createAddEditor; the pattern lord above goes to
     * readFigureBasics.
     */
    private Foundation.ApplicationContext applicationContext;

    /**
     * Create a new instance of {@code TextReaderWriter}
     * @param patternLord The pattern lord to get patterns from ids in the native file.
     * @param applicationContext The application context for this reader writer.
     */
    public TextReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext)
    {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

     //==================== DOM READER WRITER METHODS ===========================

    /**
      * {@inheritDoc}
     */
    @Override
    public void write(Element parentElement, Object object, SerializeErrorInteraction errorInteraction,
                      List<ValueSetIdentifier> causeValueSets)
    {
        TextFigure textFigure = (TextFigure)object;
        // writeFigureBasics returns the element it created, and all text-specific attributes below
        // are added to that element.
        Element textElement = FigureReaderWriter.writeFigureBasics(parentElement, textFigure, "text");
        GlyphSet glyphSet = textFigure.getGlyphSet();
        textElement.setAttribute("font", glyphSet.getName());
        // Size and style are written as decimal integers so read can turn them back with
        // Integer.parseInt.
        textElement.setAttribute("font-size", Integer.toString(glyphSet.getSize()));
        textElement.setAttribute("font-style", Integer.toString(glyphSet.getStyle()));
        textElement.setAttribute("text", textFigure.getText());
        textElement.setAttribute("text-direction", textFigure.getDirection());
        // Written as "true" or "false", the form JDomUtility.getAttributeAsBoolean reads back in
        // read.
        textElement.setAttribute("is-background-transparent", Boolean.toString(textFigure.isBackgroundTransparent()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void read(Element objectElement, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock parent, DisplayedFieldEditorInfo descriptionDFEInfo, ValueSetIdentifierLord valueSetIdLord, SerializeErrorInteraction errorInteraction, ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack, ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo, ControlProgram parentProgram)
    {
        // The definition key "text-figure" differs from the "text" type written in write; a
        // missing definition skips the element without reporting an error.
        Definition definition = librarian.getDefinition("text-figure");
        if(definition == null)
        {
            return;
        }
        // The cast throws ClassCastException if the definition's add editor is not an
        // AddTextEditor.
        AddTextEditor editor = (AddTextEditor)definition.createAddEditor(serviceDirector, false, null, parent,
                descriptionDFEInfo, descriptionDFEInfo, valueSetIdLord.getDefaultValueSetIdentifier(), resourceDirector,
                graphicInfo, applicationContext, null, parentProgram);
        if(editor == null)
        {
            return;
        }
        editor.setReferenceName(objectElement.getAttributeValue("reference-name"));
        Point textLocation = NativeFormatConstants.readPoint(objectElement);
        // The figure is created at the stored point first, and every later setter works on this
        // returned instance.
        TextFigure text = editor.createText(textLocation, false);
        String fontName = objectElement.getAttributeValue("font");
        String fontSizeString = objectElement.getAttributeValue("font-size");
        String fontStyleString = objectElement.getAttributeValue("font-style");
        String direction = objectElement.getAttributeValue("text-direction");
        // The order of the arguments is style then size, unlike the attribute order; for example
        // font-size "12" and font-style "1" give getGlyphSet(font, 1, 12). A missing size or style
        // throws NumberFormatException.
        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(fontName, Integer.parseInt(fontStyleString),
                                                                    Integer.parseInt(fontSizeString));
        text.setGlyphSet(glyphSet);
        String textString = objectElement.getAttributeValue("text");
        text.setText(textString);
        // Direction is optional: an element without text-direction keeps whatever direction
        // createText gave the figure.
        if(direction != null)
        {
            text.setDirection(direction);
        }
        FigureReaderWriter.readFigureBasics(objectElement, text, patternLord);
        // A missing attribute reads as false, so the background is not transparent.
        boolean isBackgroundTransparent = JDomUtility.getAttributeAsBoolean(objectElement, "is-background-transparent", false);
        text.setBackgroundTransparent(isBackgroundTransparent);
    }
}
