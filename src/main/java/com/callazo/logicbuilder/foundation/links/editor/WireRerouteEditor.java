/*
 * Drives one rerouting session for a wire and the wires and labels that follow it. move turns the
 * requested location into an offset from the wire's current bounds origin and passes that offset
 * and the affected area to the main rerouter, then to each tag-along label, then to each tag-along
 * wire. paint, intersects and compare read the main rerouter's editable wire. save collects undo
 * tokens, and buildAffectedItems registers each original object once.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * wrapper for a wire that's capable of rerouting
 */
public class WireRerouteEditor implements Paintable, CollisionIntersection {

    private final WireRerouter wireRerouter;
    private final List<LabelTagAlongRerouter> tagAlongLabelRerouters;
    private final List<WireTagAlongRerouter> tagAlongWireRerouters;

    public WireRerouteEditor(WireRerouter wireRerourter, List<LabelTagAlongRerouter> tagAlongLabelRerouters, List<WireTagAlongRerouter> tagAlongWireRerouters) {
        this.wireRerouter = wireRerourter;
        this.tagAlongLabelRerouters = tagAlongLabelRerouters;
        this.tagAlongWireRerouters = tagAlongWireRerouters;
    }

    public void move(Wire wire, Point translatedLocation, Rectangle affectedBounds) {
        // The offset is the bounds origin minus the target, so moving from (10,10) to (15,12)
        // gives (-5,-2); every rerouter receives this same sign convention.
        Point offset = new Point(wire.getBounds().getLocation().x - translatedLocation.x,
                wire.getBounds().getLocation().y - translatedLocation.y);
        
        wireRerouter.reroute(offset, affectedBounds);

        moveTagAlongLabels(offset, affectedBounds);

        rerouteTagAlongWires(offset, affectedBounds);
    }

    protected void rerouteTagAlongWires(Point offset, Rectangle affectedBounds) {
        for (WireTagAlongRerouter tagAlong : tagAlongWireRerouters)
            tagAlong.reroute(offset, affectedBounds);
    }

    protected  void moveTagAlongLabels(Point offset, Rectangle affectedBounds) {
        for (LabelTagAlongRerouter tagAlong : tagAlongLabelRerouters)
            tagAlong.reroute(offset, affectedBounds);
    }

    @Override
    public void paint(Graphics2D g2d, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetInfo) {

        // The main wire is painted first, and the tag-along wires are drawn over it.
        wireRerouter.getEditableWire().paint(g2d, valueSetInfo.getLanguageInfo());

        // draw the tag alongers
        for (WireTagAlongRerouter aTagAlong : tagAlongWireRerouters) {
            aTagAlong.getEditableWire().paint(g2d, valueSetInfo.getLanguageInfo());
        }


    }

    public void buildAffectedItems(LogicList affectedItems) {

        // The contains checks stop an object from being added a second time when the list already
        // holds it.
        final Wire originalWire = wireRerouter.getEditableWire().getOriginalWire();
        if (!affectedItems.contains(originalWire))
            affectedItems.addWire(originalWire);

        for(WireTagAlongRerouter aReroute : tagAlongWireRerouters) {
             if (!affectedItems.contains(aReroute.getEditableWire().getOriginalWire()))
                 affectedItems.addWire(aReroute.getEditableWire().getOriginalWire());
        }

        for(LabelTagAlongRerouter tagAlong : tagAlongLabelRerouters) {
            if (!affectedItems.contains(tagAlong.getLabel()))
                affectedItems.addLabel(tagAlong.getLabel());
        }
       
    }

    /**
     * Appends the main wire's token first, then one token per tag-along wire, then one per label,
     * into the caller's lists, following the order of the rerouter lists.
     */
    public void save(List<Wire.WireJointsToken> previousValueWireJointTokens, List<Label.LabelToken> previousValueLabelTokens) {
        previousValueWireJointTokens.add(wireRerouter.save());

        for (WireTagAlongRerouter tagAlong : tagAlongWireRerouters) {
            previousValueWireJointTokens.add(tagAlong.save());
        }

        for (LabelTagAlongRerouter tagAlong : tagAlongLabelRerouters) {
            previousValueLabelTokens.add(tagAlong.getToken());
        }
    }

    /**
     * Only the label tag-alongs receive a cancel call here; the wire rerouters get none.
     */
    public void cancel() {
        for (LabelTagAlongRerouter tagAlong : tagAlongLabelRerouters) {
            tagAlong.cancel();
        }
    }


    public String compare(Point[] expectedPoints)
    {
        return wireRerouter.getEditableWire().compare(expectedPoints);
    }

    @Override
    public Collidable intersects(Rectangle areaToCheck) {
        return wireRerouter.intersects(areaToCheck);
    }
}
