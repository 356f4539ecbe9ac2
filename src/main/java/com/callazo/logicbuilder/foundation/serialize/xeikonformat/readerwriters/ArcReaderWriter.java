package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

/**
 * Reads in or writes out an Arc or Pie figure.
 */
public class ArcReaderWriter implements XeikonDOMReaderWriter
{
    private PatternLord patternLord;
    private Foundation.ApplicationContext applicationContext;
    /**
     * Numbers the reference names given to arcs read from one file; readBeginning resets it so
     * each read starts at 0.
     */
    private int referenceNameCounter = 0;
    
    public ArcReaderWriter( PatternLord aPatternLord, Foundation.ApplicationContext anApplicationContext )
    {
        patternLord = aPatternLord;
        applicationContext = anApplicationContext;
    }

    @Override
    public void readBeginning()
    {
        referenceNameCounter = 0;
    }

    /**
     * Creates Arc or Pie file format elements based on the specified figure. The element attributes and sub-elements are
     * retrieved from the figure.
     *
     * @param parentElement     the DOM element to add child elements to
     * @param figureObj         the figure to retrieve some attributes from
     * @param logicBlock        required interface pointer; not used
     * @param serializeErrorInteraction         required interface pointer; not used
     * @param multiblockHeritageStack     required interface pointer; not used
     */
    @Override
    public void write(Element parentElement, Object figureObj, LogicBlock logicBlock,
                      SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritageStack) {

        ArcFigure arcFigure = (ArcFigure) figureObj;
        
        // A filled arc is stored as a pie ("FPIE"); read tells the two apart by this element name.
        String arcType = arcFigure.isFilled() ? "FPIE" : "ARC";

        Element arcElement = new Element(arcType);

        createOriginAndExtents(arcElement, arcFigure);
        createEndPoints(arcElement, arcFigure);
        XeikonUtility.setColorsAndPattern(arcFigure, arcElement);

        parentElement.addContent(arcElement);
    }

    /**
     * Creates an origin and an extents element for the Eikon file
     *
     * @param arcElement    The "ARC" or "FPIE" element that is being constructed
     * @param arcFigure         The arc figure
     */
    protected void createOriginAndExtents(Element arcElement, ArcFigure arcFigure)
    {
        Element origin = new Element("Origin");

        XeikonUtility.addPoint(origin, arcFigure.getCenter());

        Element extents = XeikonUtility.createExtents(arcFigure.getBounds());

        arcElement.addContent(origin);
        arcElement.addContent(extents);
    }

    /**
     * Creates endpoints element based on the arcFigure's start and end points.  This creates an Element of the following format:
     *
     * <Endpoints>
     *   <Endpoint>
     *   <Endpoint>
     * </Endpoints>
     *
     * @param arcElement    the element to add the endpoints to
     * @param arcFigure     the arcFigure to get endpoints coordinates from
     */
    protected void createEndPoints(Element arcElement, ArcFigure arcFigure) {
        Element endPoints = new Element("Endpoints");
        
        // The first endpoint is the start point relative to the center and the second is the end
        // point relative to the start, matching the chained offsets createAbsolutePointList
        // expects on read.
        Point relCenter = XeikonUtility.createRelativePoint(arcFigure.getCenter(), arcFigure.getStartPoint());
        Point relEnd = XeikonUtility.createRelativePoint(arcFigure.getStartPoint(), arcFigure.getEndPoint());

        Element point0 = new Element("Endpoint");
        XeikonUtility.addPoint(point0, relCenter);

        Element point1 = new Element("Endpoint");
        XeikonUtility.addPoint(point1, relEnd);

        endPoints.addContent(point0);
        endPoints.addContent(point1);

        arcElement.addContent(endPoints);
    }

    /**
     * Creates an arc with arc file format as defined by element and adds the new arc to canvas.
     *
     * @param element       The DOM element to obtain attributes/elements from
     * @param serviceDirector           the service director passed to the add editor
     * @param addService                required interface pointer; not used
     * @param librarian                 the librarian to get the arc definition from
     * @param multiblockHeritageStack           required interface pointer; not used
     * @param bacnetoidHandler          required interface pointer; not used
     * @param controlProgram            the control program
     * @param displayedFieldEditorInfo  required interface pointer; not used
     * @param editorInteraction         the editor interaction passed to the add editor
     * @param interfaceModification      the modifiable passed to the add editor
     * @param serializeErrorInteraction required interface pointer; not used
     * @param resourceInputter      required interface pointer; not used
     * @param valueSetIdentifier        the value set identifier passed to the add editor
     */
    @Override
    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian,
                     ControlProgram controlProgram, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                     EditorInteraction editorInteraction, Modifiable interfaceModification,
                     SerializeErrorInteraction serializeErrorInteraction, ResourceInputter resourceInputter,
                     MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler,
                     ValueSetIdentifier valueSetIdentifier) {

        String elemName = element.getName();
        boolean isFilled = elemName.equals("FPIE");

        Definition definition = librarian.getDefinition("arc");
        AddArcEditor addArcEditor = (AddArcEditor) definition.createAddEditor(serviceDirector, false, null,
                    controlProgram.getLogicBlock(), editorInteraction, interfaceModification, valueSetIdentifier,
                    controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, null, controlProgram);

        // The counter advances only when an arc element is read, even if createArc later returns
        // null.
        addArcEditor.setReferenceName(definition.getReferenceNamePrefix() + referenceNameCounter ++);

        ArcFigure arcFigure = createArc(addArcEditor, element, isFilled);

        // Colors are applied only when an arc was actually built.
        if(arcFigure != null) {
            XeikonUtility.setColorAndPattern( patternLord, arcFigure, element);
        }
    }

    /**
     * Creates an arc by modifying the AddArcEditor, but does not cause it to be added to the canvas.
     *
     * @param addArcEditor  the AddArcEditor to use
     * @param element       the element from the file format to obtain attributes from
     * @param isFilled      flag indicating if the arc is filled in or not
     * @return the created arc figure, or null if the element has fewer than two endpoints
     */
    protected ArcFigure createArc( AddArcEditor addArcEditor, Element element, boolean isFilled ) {

        // An element with no Endpoints child makes this a NullPointerException.
        Element elemEndPoints = element.getChild("Endpoints");

        List endPointList = elemEndPoints.getChildren("Endpoint");

        if (endPointList.size() < 2) {
            return null;
        }

        Element origin = element.getChild("Origin");
        // A missing or unparsable Origin gives null here, and createAbsolutePointList then fails
        // copying it.
        Point originPoint = XeikonUtility.getPoint(origin);

        List relEndPoints = XeikonUtility.createRelativePoints(endPointList);
        // Index 0 is the center, 1 the start-angle point, 2 the end-angle point, so the
        // two-endpoint check above keeps index 2 in range.
        List absoluteEndPoints = XeikonUtility.createAbsolutePointList(originPoint, relEndPoints);

        Point startAngPoint = (Point) absoluteEndPoints.get(1);
        Point endAngPoint = (Point) absoluteEndPoints.get(2);

        // Order matters: the center and starting angle must be set before setEndingAnglePoint,
        // which returns the figure.
        addArcEditor.setCenterPoint(originPoint, false);
        addArcEditor.setStartingAnglePoint(startAngPoint);
        addArcEditor.setFilled(isFilled);
        ArcFigure figure = addArcEditor.setEndingAnglePoint(endAngPoint);
        return figure;
    }
}
