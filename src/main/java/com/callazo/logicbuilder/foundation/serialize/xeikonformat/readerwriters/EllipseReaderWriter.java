package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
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
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.jdom.Element;

/**
 * Reads in or writes out an Ellipse or Circle figure.
 */
public class EllipseReaderWriter implements XeikonDOMReaderWriter {

    private PatternLord patternLord;
    private int referenceNameCounter;
    private Foundation.ApplicationContext applicationContext;

    public EllipseReaderWriter( PatternLord aPatternLord, Foundation.ApplicationContext anApplicationContext ) {
        patternLord = aPatternLord;
        applicationContext = anApplicationContext;
    }

    @Override
    public void readBeginning() {
        referenceNameCounter = 0;
    }

    /**
     * Creates Ellipse or Circle file format elements based on the specified figure. The element attributes and sub-elements are
     * retrieved from the figure.
     *
     * @param parentElement     the DOM element to add child elements to
     * @param figureObj         the figure to retrieve some attributes from
     * @param logicBlock        required interface pointer; not used
     * @param serializeErrorInteraction         required interface pointer; not used
     * @param multiblockHeritageStack   required interface pointer; not used
     *
     */
    @Override
    public void write(Element parentElement, Object figureObj, LogicBlock logicBlock,
                      SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
        EllipseFigure figure = (EllipseFigure) figureObj;
        // Every ellipse is written as a circle element; only the bounds in Extents keep the real
        // width and height.
        String circleType = figure.isFilled() ? "FCIRCLE" : "CIRCLE";

        Element circleElem = new Element(circleType);

        Element origin = new Element("Origin");
        XeikonUtility.addPoint(origin, getOrigin(figure));

        Element extents = XeikonUtility.createExtents(figure.getBounds());

        Element endPoints = new Element("Endpoints");

        Element radiusEndPoint = new Element("Endpoint");
        XeikonUtility.addPoint(radiusEndPoint, getEndPoint(figure));
        endPoints.addContent(radiusEndPoint);

        circleElem.addContent(origin);
        circleElem.addContent(extents);
        circleElem.addContent(endPoints);
        
        XeikonUtility.setColorsAndPattern(figure, circleElem);

        parentElement.addContent(circleElem);
    }

    /**
     * Returns the radius endpoint, relative to the origin, as written to the Xeikon file format.
     *
     * @param figure    the figure to get the endpoint from
     *
     * @return the endpoint
     */
    private Point getEndPoint(EllipseFigure figure) {
        Point endPoint = null;
        Rectangle bounds = figure.getBounds();

        // The radius comes from the width only, with integer division: width 21 gives 10.
        int radius = bounds.width / 2;

        // Stored relative to the origin, pointing right along the x axis.
        endPoint = new Point(radius, 0);

        return endPoint;
    }

    /**
     * Returns the origin (the center of the bounds) as written to the Xeikon file format.
     *
     * @param figure    the figure to get the origin from
     *
     * @return the ellipse figure's origin according to the Xeikon file format
     */
    private Point getOrigin(EllipseFigure figure) {
        Point origin = null;
        Rectangle bounds = figure.getBounds();

        // Integer halving rounds down: bounds (0, 0, 21, 11) give origin (10, 5).
        int x = bounds.width / 2 + bounds.x;
        int y = bounds.height / 2 + bounds.y;

        origin = new Point(x, y);

        return origin;
    }

    /**
     * Creates an ellipse with ellipse file format as defined by element and adds the new ellipse to canvas.
     *
     * @param element                       the DOM element to obtain attributes/elements from
     * @param serviceDirector               the service director passed to the add editor
     * @param addService                    required interface pointer; not used
     * @param librarian                     the librarian to get the ellipse definition from
     * @param multiblockHeritageStack       required interface pointer; not used
     * @param controlProgram                the ControlProgram
     * @param displayedFieldEditorInfo      required interface pointer; not used
     * @param editorInteraction                 the editor interaction passed to the add editor
     * @param interfaceModification           the modifiable passed to the add editor
     * @param serializeErrorInteraction             required interface pointer; not used
     * @param resourceInputter              required interface pointer; not used
     * @param bacnetoidHandler              required interface pointer; not used
     * @param valueSetIdentifier            the value set identifier passed to the add editor
     */
    @Override
    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     ControlProgram controlProgram, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                     EditorInteraction editorInteraction, Modifiable interfaceModification,
                     SerializeErrorInteraction serializeErrorInteraction, ResourceInputter resourceInputter,
                     MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler,
                     ValueSetIdentifier valueSetIdentifier) {
        Definition definition = librarian.getDefinition("ellipse");
        AddEllipseEditor addEllipseEditor = (AddEllipseEditor) definition.createAddEditor(serviceDirector, false, null,
                controlProgram.getLogicBlock(), editorInteraction, interfaceModification, valueSetIdentifier,
                controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, null, controlProgram );

        Element extentsElem = element.getChild("Extents");

        // getExtents can leave a corner null, and the equals call below then throws
        // NullPointerException.
        Extents extents = XeikonUtility.getExtents(extentsElem);

        // A zero-size extent makes no figure and leaves the reference counter unchanged.
        if (extents.topLeft.equals(extents.bottomRight)) {
            return;
        }

        addEllipseEditor.setReferenceName(definition.getReferenceNamePrefix() + referenceNameCounter ++);

        addEllipseEditor.setLocation(extents.topLeft, false);

        // The editor's ellipse is replaced by the exact file extents below, so its size here does
        // not matter.
        EllipseFigure ellipse = addEllipseEditor.createEllipse(extents.bottomRight, false, false);

        if ("FCIRCLE".equals(element.getName())) {
            ellipse.setFilled(true);
        }

        // Width and height are right minus left and bottom minus top, undoing createExtents: Left
        // 10, Right 40 gives width 30.
        Dimension size = new Dimension(extents.bottomRight.x - extents.topLeft.x, extents.bottomRight.y - extents.topLeft.y);
        Rectangle rect = new Rectangle(extents.topLeft, size);
        ellipse.setBounds( rect );
        XeikonUtility.setColorAndPattern( patternLord, ellipse, element);
    }
}
