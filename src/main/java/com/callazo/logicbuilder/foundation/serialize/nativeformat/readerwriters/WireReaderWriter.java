/*
 * Converts wires between native-format elements and live Wire objects. Writing emits a "wire"
 * element carrying the reference name and type, plus one JOINT child holding x and y for each
 * joint. Reading rebuilds the wire the way an interactive add would: it gets an add editor from
 * the library's "wire" definition, marks it as serializing, gives it its names and type, feeds in
 * each joint in document order, then asks it to finish. Wires the editor flags as needing
 * post-serialization optimization are gathered per logic list in a WireOptimizeTracker that the
 * caller passes in and processes later.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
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
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class WireReaderWriter
{
    /**
     * Handed to every add editor created while reading.
     */
    Foundation.ApplicationContext applicationContext;

    public WireReaderWriter(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService,
        Librarian librarian, LogicBlock lb, DisplayedFieldEditorInfo dfei,
        ValueSetIdentifierLord valueSetIdentifierLord, SerializeErrorInteraction seis,
        ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
        ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator,
        GraphicPropertyService.GraphicInfo graphicInfo, WireOptimizeTracker wo,
        ControlProgram controlProgram, Set<String> peerReferenceNames) {

        String referenceName = element.getAttributeValue("reference-name");
        String typeStr = element.getAttributeValue("type");
        Type type = Type.getType(typeStr);

        WireDefinition wd = (WireDefinition) librarian.getDefinition("wire");
        AddWireEditor addWireEditor = (AddWireEditor)wd.createAddEditor(serviceDirector, false, null, lb, dfei, dfei, valueSetIdentifierLord.getDefaultValueSetIdentifier(), resourceDirector, graphicInfo, applicationContext, null, controlProgram);

        // The editor is put into serializing mode and given its peer reference names and its own
        // name before the type and joints are fed in.
        addWireEditor.setSerializingIn(true);
        addWireEditor.setPeerReferenceNames(peerReferenceNames);
        addWireEditor.setReferenceName(referenceName);

        addWireEditor.specifyType(type);
        readJoints(element, addWireEditor, lb, seis, heritage, wo);
    }

    @SuppressWarnings("unchecked")
    private void readJoints(Element element, AddWireEditor addWireEditor, LogicBlock lb,
        SerializeErrorInteraction seis, MultiblockHeritageStack heritage, WireOptimizeTracker wo) {
        Iterator<Element> itty = element.getChildren("JOINT").iterator();
        while (itty.hasNext())
        {
            Element jointElement = itty.next();
            Point p = NativeFormatConstants.readPoint(jointElement);
            // Joints are added in the order the JOINT elements appear, which is the order write
            // emits them, so the path is rebuilt in sequence.
            addWireEditor.addJoint(p, false);
        }

        // A null result means the editor could not build a wire from the given type and joints. A
        // warning is then reported in place of a wire, and nothing is added to the tracker.
        Wire wire = addWireEditor.requestToStopEditing();

        if (wire == null)
        {
            ErrorHolder error = new ErrorHolder("Failed to create wire.", ErrorLevel.WARNING);
            // No wire exists at this point, so the highlight area is recomputed from the JOINT
            // elements themselves. It is attached only when a rectangle comes back.
            Rectangle r = getWireBounds(element);
            if (r!=null) {
                error.addSource(new HighlightableRectangle(r), heritage);
            }
            seis.reportSerializationError(error);
        } else {
            // Only wires the editor marks are recorded, keyed by the logic list of the block being
            // read.
            if(addWireEditor.requiresPostSerializationOptimization()) {
                wo.addWire(wire, lb.getLogicList());
            }
        }
    }

    /**
     * Creates the bounding rectangle of the wire's joints.
     *
     * @param element Element for the wire
     */
    @SuppressWarnings("unchecked")
    private Rectangle getWireBounds(Element element)
    {
        // The rectangle is grown to accommodate each joint point in turn.
        SmallestRectangle r = new SmallestRectangle();
        Iterator<Element> itty = element.getChildren("JOINT").iterator();
        while(itty.hasNext()) {
            Element lci = itty.next();
            Point pt    = NativeFormatConstants.readPoint(lci);
            r.sizeToAccomodate(pt);
        }
        return r.getRectangle();
    }

    public void write(Element rootElement, Object element, SerializeErrorInteraction seis, List<ValueSetIdentifier> referencedValueSets) {
        // The element must be a Wire, or the cast throws ClassCastException.
        Wire wire = (Wire)element;

        Element el = NativeFormatConstants.addElement(rootElement, "wire", wire.getReferenceName(), null);
        // read passes this string to Type.getType, so the two must correspond.
        el.setAttribute("type", wire.getType().toString());
        addPoints(el, wire);
    }

    @SuppressWarnings("unchecked")
    private void addPoints(Element rootElement, Wire wire) {
        // Iterates a copy of the joints, so the wire's own joint list is not walked directly.
        Iterator<Point> itty = wire.getCopyOfJoints().iterator();

        while (itty.hasNext())
        {
            Point p = itty.next();

            Element lciElement = new Element("JOINT");
            rootElement.addContent(lciElement);
            // Coordinates are written as decimal integers and read back by
            // NativeFormatConstants.readPoint.
            lciElement.setAttribute("x", Integer.toString(p.x));
            lciElement.setAttribute("y", Integer.toString(p.y));
        }
    }

    /**
     * Groups wires by logic list for processing after loading. Because it uses a HashMap, the
     * order in which logic lists are returned is not defined.
     */
    public static class WireOptimizeTracker {
        private HashMap<LogicList, List<Wire>> map;

        public WireOptimizeTracker() {
            map = new HashMap<LogicList, List<Wire>>();
        }

        public void addWire(Wire wire, LogicList ll) {
            // A list is created the first time a logic list is seen. Adding the same wire twice
            // stores it twice.
            List<Wire> wires = map.get(ll);
            if(wires==null) {
                wires = new ArrayList<Wire>();
                map.put(ll, wires);
            }
            wires.add(wire);
        }

        /**
         * Returns the map's live key view, so wires added later show up in it.
         */
        public Set<LogicList> getLogicLists() { return map.keySet(); }

        /**
         * Returns null for a logic list that never had a wire added.
         */
        public List<Wire> getWiresForLogicList(LogicList ll) { return map.get(ll); }
    }
}
