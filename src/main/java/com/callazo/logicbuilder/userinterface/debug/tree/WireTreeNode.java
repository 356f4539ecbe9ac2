/*
 * Presents a wire in the debug tree and draws it highlighted through the wire's own highlight call
 * for the current value set. Loading its children builds junction nodes (only when the debug
 * options show junctions), then a "Points (n)" group with one node per joint, then an optional
 * selection-hint node. The hint is fixed at construction and only changes the children list.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class WireTreeNode extends LogicBuilderDebugTreeNode {
    /**
     * Optional; it stays null when the three-argument constructor is used, and then no hint child
     * is added.
     */
    private SelectionHint hint;

    public WireTreeNode(Wire wire, boolean searchChildrenNormally, DebugTreeOptions info) {
        this(wire, null, searchChildrenNormally, info);
    }

    public WireTreeNode(Wire wire, SelectionHint hint, boolean searchChildrenNormally, DebugTreeOptions info) {
        super(wire, searchChildrenNormally, info);
        this.hint = hint;
    }

    public Wire getWire() {
        return (Wire) getUserObject();
    }

    public Icon getIcon() {
        return null;
    }


    public void paintDecoration(Graphics2D graphics, float scale, Color exempt, LanguageInfo language, ValueSetIdentifier currentValueSet) {
        getWire().highlight(graphics, scale, exempt, currentValueSet);
    }

    /**
     * Expandable only while the debug options show junctions.
     */
    public boolean isExpandable() {
        return getDebugOptions().showJunctions();
    }

    /**
     * Children keep a fixed order: junctions first, then the points group, then the hint node
     * last.
     */
    protected List loadChildren() {
        List children = new LinkedList();

        if (getDebugOptions().showJunctions()) {
            Iterator iterator = getWire().getJunctions().iterator();
            Junction junction;
            while (iterator.hasNext()) {
                junction = (Junction) iterator.next();
                JunctionTreeNode junctionTreeNode = new JunctionTreeNode(junction, false, getDebugOptions());
                children.add(junctionTreeNode);
            }
        }

        addPointChildren(children);

        if (hint != null) {
            SelectionHintTreeNode selectionHintTreeNode = new SelectionHintTreeNode(getWire(), hint, false, getDebugOptions());
            children.add(selectionHintTreeNode);
        }

        return children;
    }

    /**
     * Reads the joints once, so the count in the label matches the point nodes added under it:
     * three joints give "Points (3)" with three children. The point nodes hang from the group
     * node, not from this wire node.
     */
    private void addPointChildren(List children) {
        List joints = getWire().getCopyOfJoints();
        GenericTreeNode parentTreeNode = new GenericTreeNode("Points (" + joints.size() + ")", false, getDebugOptions());
        children.add(parentTreeNode);

        Iterator iterator = joints.iterator();
        Point point;
        while (iterator.hasNext()) {
            point = (Point) iterator.next();
            PointTreeNode pointTreeNode = new PointTreeNode(point, false, getDebugOptions());
            parentTreeNode.add(pointTreeNode);
        }
    }
}
