/*
 * Converts rectangle figures to and from Xeikon XML elements. write emits an FRECT element for a
 * filled figure or RECT otherwise, containing Origin, Extents, colors and pattern, and an
 * Endpoints child. read builds a rectangle through the "rectangle" definition's add editor from
 * the two corners of the Extents element, marks it filled when the tag is FRECT, and then applies
 * colors and pattern. referenceNameCounter persists across read calls and gives each rectangle a
 * numbered reference name. readBeginning resets it, so calling it before a batch of reads restarts
 * the numbering at zero.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.Extents;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;

import org.jdom.Element;

/*
<?xml version="1.0" encoding="windows-1252"?>
- <FRECT>
  <Origin x="121" y="581" />
  <Extents w="79" h="71" />
  <Rotation angle="0" x="0" y="0" />
  <Pen width="1" style="0">
   <Color flags="0">
    <Gdi color="-20434928" />
    <Rgb color="#688050" />
   </Color>
  </Pen>
  <Color flags="0">
   <Gdi color="x" />
   <Rgb color="#RRGGBB" />
  </Color>
  <Style>1</Style>
  <Density>255</Density>
  <Pattern index="6" />
  <Endpoints>
   <Endpoint x="81" y="73" />
  </Endpoints>
 </FRECT>
*/
public class RectangleReaderWriter implements XeikonDOMReaderWriter {
    private PatternLord patternLord;
    /**
     * Appended to the definition's reference name prefix. It is incremented once per read, before
     * the null check on the created figure, so a read that creates no rectangle still uses up a
     * number.
     */
    private int referenceNameCounter;
    private Foundation.ApplicationContext applicationContext;

    public RectangleReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    public void readBeginning() {
        referenceNameCounter = 0;
    }

    /**
     * The object must be a RectangleFigure, or the cast throws ClassCastException. The children
     * are added in a fixed order: Origin, Extents, then colors and pattern, then Endpoints.
     */
    public void write(Element parentElement, Object object, LogicBlock logicBlock, SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
        RectangleFigure figure = (RectangleFigure) object;

        // read sets the filled flag only for FRECT, so a RECT element reads back as an unfilled
        // rectangle.
        String rectType = figure.isFilled() ? "FRECT" : "RECT";

        Element rectElem = new Element(rectType);
        Element origin = new Element("Origin");
        XeikonUtility.addPoint(origin, figure.getBounds().getLocation());
        Element extents = XeikonUtility.createExtents(figure.getBounds());

        Element endPoints = new Element("Endpoints");
        Element endPoint = new Element("Endpoint");
        // The Endpoint holds the bounds' width and height rather than an absolute corner, so
        // bounds of 79 by 71 are written as x="79" y="71".
        XeikonUtility.addPoint(endPoint, new Point(figure.getBounds().width, figure.getBounds().height));
        endPoints.addContent(endPoint);

        rectElem.addContent(origin);
        rectElem.addContent(extents);

        // Called after Extents and before Endpoints, so the color and pattern children sit between
        // them in the written element.
        XeikonUtility.setColorsAndPattern(figure, rectElem);

        rectElem.addContent(endPoints);

        parentElement.addContent(rectElem);
    }

    public void read(Element element,
                     ServiceDirector serviceDirector,
                     AddService addService,
                     Librarian librarian, ControlProgram controlProgram,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo,
                     EditorInteraction interaction,
                     Modifiable modifiable,
                     SerializeErrorInteraction serializeErrorInteraction,
                     ResourceInputter resourceInputter,
                     MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler,
                     ValueSetIdentifier valueSetIdentifier) {

        Definition definition = librarian.getDefinition("rectangle");

        final AddRectangleEditor editor = (AddRectangleEditor) definition.createAddEditor(serviceDirector,
                false, null, controlProgram.getLogicBlock(), interaction, modifiable, valueSetIdentifier,
                controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext,
                controlProgram, controlProgram);
        // Post-increment, so the first rectangle read after readBeginning is named with the prefix
        // followed by 0.
        editor.setReferenceName(definition.getReferenceNamePrefix() + referenceNameCounter++);

        Element extentsElement = element.getChild("Extents");
        // Position and size on read come only from the Extents child. Origin and Endpoints are not
        // consulted here.
        Extents extents = XeikonUtility.getExtents(extentsElement);

        editor.setStartingLocation(extents.topLeft, false);
        // The start corner must be set before the end corner. A null return means no figure was
        // created, and the read stops before touching colors.
        RectangleFigure rectangle = editor.setEndingLocation(extents.bottomRight, false, false);
        if (rectangle == null)
            return;

        final String FRECT = "FRECT";
        String elementName = element.getName();
        // The tag name alone decides filling, and the comparison is case-sensitive.
        if (FRECT.equals(elementName)) {
            rectangle.setFilled(true);
        }

        // Colors and pattern are read from the same element and applied to the new rectangle.
        XeikonUtility.setColorAndPattern(patternLord, rectangle, element);
    }
}
