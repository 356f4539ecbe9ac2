/*
 * Converts logic-program wires to and from AWIRE/DWIRE elements of a JDOM tree. On write, the
 * joints become an absolute origin plus relative endpoints, and convert sets bits in the shared
 * direction field, which write zeroes first and then stores as DirFlags. On read, the endpoints
 * are made absolute and expanded with DirFlags, repeated points are removed, and the rest are
 * replayed through the wire definition's add editor. Wires read in one pass get numbered reference
 * names from a counter that readBeginning resets, so readBeginning should be called before each
 * load.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.HighlightableRectangle;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class WireReaderWriter implements XeikonDOMReaderWriter {

    private Foundation.ApplicationContext applicationContext;

    /**
     * Instance state that convert adds to, so it holds one wire's flags only because write resets
     * it before calling convert.
     */
    int direction = 0;

    /**
     * Incremented once for each wire that reaches the editor, including wires whose add then
     * fails.
     */
    private int referenceNameCounter;

    public WireReaderWriter(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void readBeginning() {
        referenceNameCounter = 0;
    }

    public void write(Element parent, Object data, LogicBlock logicBlock, SerializeErrorInteraction errorInteraction, MultiblockHeritageStack multiblockHeritageStack) {
        direction = 0;  // reset direction;
        Wire wire = (Wire) data;
        Element elem;
        // Any type other than ANALOG is written as DWIRE, and read turns any name other than AWIRE
        // back into BINARY.
        if (wire.getType() == Type.ANALOG) {
            elem = new Element("AWIRE");
        } else {
            elem = new Element("DWIRE");
        }

        // convert reads index 0, so the wire needs at least one joint; that first entry stays
        // absolute and becomes the Origin.
        List eikonPoints = convert(wire.getCopyOfJoints());


        Element origin = new Element("Origin");
        XeikonUtility.addPoint(origin, (Point) eikonPoints.get(0));

        Element extents = XeikonUtility.createExtents(wire.getBounds());

        Element points = new Element("Endpoints");
        XeikonUtility.addEndPoints(points, eikonPoints);

        Element dirFlags = new Element("DirFlags");
        dirFlags.setText(Integer.toString(direction));

        Element foreGrnd = new Element("Foreground");
        foreGrnd.setText("87");

        elem.addContent(origin);
        elem.addContent(extents);
        elem.addContent(foreGrnd);
        elem.addContent(points);
        elem.addContent(dirFlags);

        parent.addContent(elem);
    }

    /**
     * Steps through the joints two at a time and emits one relative point from each even-indexed
     * joint to the next one, so the odd-indexed corner joints are kept only as direction bits.
     * Example: joints (0,0),(0,5),(10,5),(10,9) set bit 0, since the corner (0,5) shares y 5 with
     * (10,5). The entries are (0,0), then a relative point to (10,5), then, because the count 4 is
     * even, a relative point from (10,5) to (10,9).
     */
    private List<Point> convert(List wirePoints) {

        List<Point> convertedPoints = new ArrayList<Point>();

        Point start = (Point) wirePoints.get(0);
        Point fin;

        convertedPoints.add(start);

        int counter = 0;

        for (int i = 2; i < wirePoints.size(); i += 2) {
            fin = (Point) wirePoints.get(i);
            Point medTest = (Point) wirePoints.get(i - 1);
            start = (Point) wirePoints.get(i - 2);
            // Bit counter is set when the middle joint lies on the far joint's row, so the pair
            // ends with a horizontal leg; a null middle joint leaves the bit clear.
            if ((medTest != null) && (medTest.y == fin.y)) {
                direction += Math.pow(2, counter);
            }
            convertedPoints.add(XeikonUtility.createRelativePoint(start, fin));
            start = fin;
            counter++;
        }
        // With an even count the last joint has an odd index, so the loop never reaches it; it is
        // added as a plain relative step with no direction bit.
        if (wirePoints.size() % 2 == 0) {
            convertedPoints.add(XeikonUtility.createRelativePoint(start, (Point) wirePoints.get(wirePoints.size() - 1)));
        }

        return convertedPoints;
    }

    /**
     * Reverses write: the endpoints are placed around Origin, convertEikonWire uses DirFlags to
     * restore the dropped corners, and the points go through an AddWireEditor as if the wire were
     * drawn by hand.
     */
    public void read(Element elem, ServiceDirector serviceDirector, AddService addService, Librarian librarian, ControlProgram controlProgram, DisplayedFieldEditorInfo fieldEditorInfo, EditorInteraction interaction, Modifiable modifiable, SerializeErrorInteraction errorInteraction, ResourceInputter inputter, MultiblockHeritageStack multiblockHeritageStack, BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {

        Element endPointsElem = elem.getChild("Endpoints");

        List endPtList = endPointsElem.getChildren("Endpoint");

        Element originElem = elem.getChild("Origin");

        Point originPt = XeikonUtility.getPoint(originElem);
        List<Point> relPoints = XeikonUtility.createRelativePoints(endPtList);
        List<Point> pts = XeikonUtility.createAbsolutePointList(originPt, relPoints);
        int directionFlags = XeikonUtility.getInt(elem.getChildText("DirFlags"));
        List<Point> eikonWirePoints = convertEikonWire(directionFlags, pts);

        // Duplicates are removed before the size check, so a wire that shrinks to a single point
        // is skipped.
        cleanupPoints(eikonWirePoints);

        // The wire is dropped silently: no error is reported and no reference name is used up.
        if (eikonWirePoints.size() < 2) {   // at least one segment
            return;
        }

        Type type;
        if ("AWIRE".equals(elem.getName())) {
            type = Type.ANALOG;
        } else {
            type = Type.BINARY;
        }

        WireDefinition wireDefinition = (WireDefinition) librarian.getDefinition("wire");
        AddWireEditor addWireEditor = (AddWireEditor) wireDefinition.createAddEditor(serviceDirector, false, null, controlProgram.getLogicBlock(), interaction, modifiable, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), applicationContext, controlProgram, controlProgram);
        // Names run prefix+0, prefix+1 and so on, in document order, until readBeginning resets
        // the counter.
        String refName = wireDefinition.getReferenceNamePrefix() + referenceNameCounter++;
        addWireEditor.setReferenceName(refName);
        addWireEditor.initializeType(type);
        Iterator it = eikonWirePoints.iterator();
        while (it.hasNext()) {
            Point curPt = (Point) it.next();
            addWireEditor.addJoint(curPt, false);
        }

        Wire wire = addWireEditor.requestToStopEditing();
        // A null result means the editor refused the wire; a warning with a rectangle around the
        // points is reported and loading goes on.
        if (wire == null) {
            SmallestRectangle smallestRectangle = new SmallestRectangle();
            smallestRectangle.sizeToAccomodate(eikonWirePoints);
            String errorMessage = MessageFormat.format(errorInteraction.getLanguageInfo().getText("Failed_to_add_0_wire"), new Object[]{type.toString()});
            ErrorHolder error = new ErrorHolder(errorMessage, ErrorLevel.WARNING);
            error.addSource(new HighlightableRectangle(smallestRectangle.getRectangle()), multiblockHeritageStack);
            errorInteraction.reportSerializationError(error);
        }
    }

    // removes consecutive duplicate points
    private void cleanupPoints(List<Point> points) {

        // Removes points in place through the iterator, and prev moves only on a kept point, so a
        // run of any length collapses. Example: (0,0),(0,0),(0,0),(5,0) becomes (0,0),(5,0). An
        // empty list is left as it is.
        Iterator<Point> it = points.iterator();
        Point prev = null;
        if (it.hasNext()) {
            prev = it.next();
        }
        Point cur;
        while (it.hasNext()) {
            cur = it.next();
            if (prev.equals(cur)) {
                it.remove();
            } else {
                prev = cur;
            }
        }

    }

    /**
     * Passes the absolute endpoints and the DirFlags mask to XeikonUtility.convertFromEikonWire.
     */
    public List<Point> convertEikonWire(int directionFlags, List eikonPoints) {

        return XeikonUtility.convertFromEikonWire(directionFlags, eikonPoints); // will be List<Point>
    }
}
