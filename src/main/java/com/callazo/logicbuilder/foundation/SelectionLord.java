/*
 * Holds the current selection on top of a LogicListInstance. Figures, wires, labels and
 * microblocks go into the inherited lists, receptacles into a separate list, and an optional
 * SelectionHint can be kept per wire. Every add method skips an item already present but always
 * makes it the focused object, so the last item added is the one drawn with green handles.
 * Painting is handed to a SelectionPainter, by default one that draws cyan handles on every
 * selected item and then the focused one. copyTo and addAll carry the focus, receptacles and hints
 * along with the inherited lists.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SelectionLord extends LogicListInstance {
    public static final Color SELECTION_HANDLE_COLOR = Color.cyan;
    public static final Color FOCUSED_HANDLE_COLOR = Color.green;
    public static final Color SELECTION_RECTANGLE_COLOR = Color.white;


    /**
     * The wrapper itself is never replaced; the Selectable it holds may be null.
     */
    private FocusedObject focusedObject = new FocusedObject();

    private SelectionPainter selectionPainter = null;

    private List receptacles = new LinkedList();

    /**
     * Maps a Wire to the SelectionHint given when it was last added. Entries are dropped by
     * addWire without a hint, removeWireHint, validateHints and clear.
     */
    private HashMap wireHints = new HashMap();

    public SelectionLord(SelectionPainter painter) {
        this.selectionPainter = painter;
    }

    public SelectionLord() {
        this.selectionPainter = new DefaultSelectionPainter();
    }

    public void clear() {
        super.clear();
        focusedObject.setFocused(null);
        receptacles.clear();
        wireHints.clear();
    }

    /**
     * Focus is dropped whatever was removed, even if the focused item was not in the given list.
     * Receptacles and wire hints are left as they are.
     */
    public void removeAll(LogicList list) {
        super.removeAll(list);
        focusedObject.setFocused(null);
    }

    public void addLabel(Label label) {
        if (!getLabels().contains(label)) {
            super.addLabel(label);
        }
        focusedObject.setFocused(label);
    }

    public void addWire(Wire wire){
        // Adding a wire without a hint also drops any hint stored for it earlier.
        addWire(wire,null);
    }

    public void addWire(Wire wire, SelectionHint hint) {
        if (!getWires().contains(wire)) {
            super.addWire(wire);
        }
        focusedObject.setFocused(wire);

        if (hint != null) {
            wireHints.put(wire, hint);
        } else {
            wireHints.remove(wire);
        }
    }

    public SelectionHint getWireHint(Wire wire){
       return (SelectionHint)wireHints.get(wire);
    }

    public void removeWireHint(Wire wire){
        wireHints.remove(wire);
    }

    /**
     * Each selected wire's hint is checked by calling getJoint on its selected point with 0 as the
     * second argument; wires without a hint are skipped. Hints for wires no longer in the
     * selection are not visited here.
     */
    public void validateHints() {
        Iterator it = getWires().iterator();
        while (it.hasNext()) {
            Wire next = (Wire) it.next();
            SelectionHint hint = getWireHint(next);
            if (hint != null && next.getJoint(hint.getSelectedPoint(), 0d) == null) {
                // the hinted point no longer lies on a joint of the wire
                wireHints.remove(next);
            }
        }

    }

    public void addFigure(Figure figure) {
        if (!getFigures().contains(figure)) {
            super.addFigure(figure);
        }
        focusedObject.setFocused(figure);
    }

    public void addMicroblock(Microblock microblock) {
        if (!getMicroblocks().contains(microblock)) {
            super.addMicroblock(microblock);
        }
        focusedObject.setFocused(microblock);
    }

    public void addReceptacle(Receptacle r) {
        if (!receptacles.contains(r)) {
            receptacles.add(r);
        }
        focusedObject.setFocused(r);
    }

    public List getReceptacles() {
        return receptacles;
    }

    public boolean isEmpty() {
        // Receptacles live outside the inherited lists, so they must be counted here too.
        return super.isEmpty() && (receptacles.isEmpty());
    }

    public Selectable getFocusedObject() {
        return focusedObject.selectable;
    }

    public void setFocusedObject(Selectable selectable) {
        // Sets focus directly, without adding the item to any list, so the focused object need not
        // be part of the selection.
        this.focusedObject.selectable = selectable;
    }

    public void paint(Graphics2D g2, float zoomFactor, DirtyRegion clipping, ValueSetIdentifier linkedValuesIdentifier) {
        selectionPainter.paint(g2, zoomFactor, this, clipping, linkedValuesIdentifier);
    }

    public SelectionPainter getSelectionPainter() {
        return selectionPainter;
    }

    /**
     * The recipient's focus is overwritten, even with null. Receptacles are appended without the
     * duplicate check that addReceptacle applies, and each hint replaces any the recipient held
     * for the same wire.
     */
    public void copyTo(SelectionLord recipient) {
        super.copyTo(recipient);
        recipient.focusedObject.selectable = focusedObject.selectable;
        recipient.receptacles.addAll(receptacles);

        Iterator it = wireHints.keySet().iterator();
        while (it.hasNext()) {
            final Object wire =  it.next();
            final Object hint = wireHints.get(wire);
            recipient.wireHints.put(wire,hint);
        }


    }


    public interface SelectionPainter {
        public void paint(Graphics2D g2, float zoomFactor, SelectionLord list, DirtyRegion clipping, ValueSetIdentifier identifier);
    }

    /**
     * A non-static inner class, so it can only be created through a SelectionLord instance, as the
     * no-argument constructor does.
     */
    public class DefaultSelectionPainter implements SelectionPainter {

        public void paint(Graphics2D g2, float zoomFactor, SelectionLord list, DirtyRegion clipping, ValueSetIdentifier linkedValuesIdentifier) {
            LanguageInfo languageInfo = linkedValuesIdentifier.getLanguageInfo();
            Iterator it = list.getFigures().iterator();

            while (it.hasNext()) {
                Figure next = (Figure) it.next();
                next.paintHandles(g2, zoomFactor, SELECTION_HANDLE_COLOR, languageInfo);
            }

            it = list.getWires().iterator();
            while (it.hasNext()) {
                Wire nextWire = (Wire) it.next();
                nextWire.paintHandles(g2, zoomFactor, SELECTION_HANDLE_COLOR, languageInfo);
            }

            it = list.getLabels().iterator();
            while (it.hasNext()) {
                Label label = (Label) it.next();
                label.paintHandles(g2, zoomFactor, SELECTION_HANDLE_COLOR, languageInfo);
            }

            it = list.getMicroblocks().iterator();
            while (it.hasNext()) {
                Microblock microblock = (Microblock) it.next();
                microblock.paintHandles(g2, zoomFactor, SELECTION_HANDLE_COLOR, languageInfo);
            }

            // The focused object is painted last, so its green handles cover the cyan ones already
            // drawn for the same item.
            list.focusedObject.paint(g2, zoomFactor, clipping, linkedValuesIdentifier);
        }

    }


    private interface Focused extends Paintable {

    }

    /**
     * Paints handles only when something is focused. Its toString gives "none" otherwise, which
     * shows in SelectionLord's toString.
     */
    private class FocusedObject implements Focused {
        private Selectable selectable;

        public void setFocused(Selectable selectable) {
            this.selectable = selectable;
        }


        public void paint(Graphics2D g2, float zoomFactor, DirtyRegion clipping, ValueSetIdentifier identifier) {
            if (selectable != null) {
                selectable.paintHandles(g2, zoomFactor, FOCUSED_HANDLE_COLOR, identifier.getLanguageInfo());
            }
        }

        public String toString() {
            if (selectable != null) {
                return selectable.toString();
            } else {
                return "none";
            }
        }
    }

    public void addAll(LogicList other) {
        // Copying from another SelectionLord goes through copyTo, so the focus, receptacles and
        // hints come along. Any other list contributes only the inherited items.
        if (other instanceof SelectionLord) {
            SelectionLord shouldBeCopied = (SelectionLord) other;
            shouldBeCopied.copyTo(this);
        } else {
            super.addAll(other);
        }
    }

    public String toString() {
        StringBuffer st = new StringBuffer();
        st.append("Focused Object: " + focusedObject + "\n");
        st.append(super.toString());
        st.append("\nWire Hints: " + wireHints.size());
        return st.toString();
    }

}
