/*
 * Holds the contents of one logic diagram as four separate element lists (wires, labels,
 * microblocks, figures) plus a groupings object, and keeps a bounding rectangle covering them and
 * the page. Adding an element only widens the bounds, while removing one rebuilds them from
 * scratch through calculateSmallestRectangle, which walks every element through visitElements.
 * Microblocks that report isMultiblock are also kept in a second list, so nested logic lists can
 * be reached for flat lookups and recursive visits. Painting, printing, visiting and test-setup
 * generation all walk the lists in a fixed category order, and in painting that order is also the
 * drawing order.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Groupings;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorWithMultiblocks;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicListInstance implements LogicList
{
    /**
     * The getters hand out these list objects themselves, so changes a caller makes through them
     * bypass both bounds tracking and the multiblock list.
     */
    private List<Wire> wires;
    private List<Label> labels;
    private List<Microblock> microblocks;
    private List<Figure> figures;
    /**
     * Painted first, beneath every element; clear, addAll, removeAll and copyTo handle groups
     * through this object alongside the element lists.
     */
    private Groupings groupings = new Groupings();
    /**
     * Covers the page rectangle and every element as of the last recomputation; additions widen
     * it, removals replace it with a newly built rectangle, and only recalcuateBounds overwrites
     * it in place.
     */
    private Rectangle bounds;
    /**
     * Set to 1000 by 1000 in both constructors; calculateSmallestRectangle(true) always covers the
     * area from the origin to this size.
     */
    private Dimension pageSize;
    /**
     * Subset of microblocks holding only entries whose isMultiblock returned true when added;
     * every add and remove path for microblocks updates both lists together.
     */
    private List<Multiblock> multiblocks;

    public LogicListInstance()
    {
        wires = new ArrayList<Wire>();
        labels = new ArrayList<Label>();
        microblocks = new ArrayList<Microblock>();
        figures = new ReorderableList();
        pageSize = new Dimension(1000, 1000);
        // Starting bounds equal the page rectangle at the origin, so the first element added
        // inside the page leaves them unchanged.
        bounds = new Rectangle(new Point(0, 0), pageSize);
        multiblocks = new ArrayList<Multiblock>();
    }

    /**
     * Each single-element constructor first runs the no-argument constructor, so the lists and
     * page-sized bounds exist before the element's add method widens the bounds for it.
     */
    public LogicListInstance(Microblock microblock)
    {
        this();
        addMicroblock(microblock);
    }

    public LogicListInstance(Label label)
    {
        this();
        addLabel(label);
    }

    public LogicListInstance(Wire wire)
    {
        this();
        addWire(wire);
    }

    public LogicListInstance(Figure figure)
    {
        this();
        addFigure(figure);
    }

    /**
     * Copies each list into a new ArrayList, so both instances hold the same element objects, but
     * later adds or removes on one do not change the other's lists. The bounds rectangle is
     * duplicated as given rather than recomputed, and the page size is set to 1000 by 1000 instead
     * of being taken from the source.
     */
    public LogicListInstance(LogicList toCopy)
    {
        this.wires = new ArrayList<Wire>(toCopy.getWires());
        this.labels = new ArrayList<Label>(toCopy.getLabels());
        this.microblocks = new ArrayList<Microblock>(toCopy.getMicroblocks());
        this.figures = new ArrayList<Figure>(toCopy.getFigures());
        this.pageSize = new Dimension(1000, 1000);
        this.bounds = new Rectangle(toCopy.getBounds());
        this.multiblocks = new ArrayList<Multiblock>(toCopy.getMultiblocks());
        this.groupings = new Groupings(toCopy.getGroupings());
    }

    /**
     * Draws back to front: groupings, then figures, wires, labels and finally microblocks, so
     * microblocks appear over everything else. A null dirtyRegion means every element is drawn;
     * otherwise each helper skips elements whose bounds do not intersect it.
     */
    public void paint(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        groupings.paint(g, dirtyRegion);
        paintFigures(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        paintWires(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        paintLabels(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        paintMicroblocks(g, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * Printing leaves out groupings and calls print on figures and labels, but reuses the paint
     * helpers for wires and microblocks; the back-to-front order is the same as in paint.
     */
    public void print(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        printFigures(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        paintWires(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        printLabels(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        paintMicroblocks(g, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    private void printLabels(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        for (Label label : labels)
        {
            Rectangle bounds = label.getBounds();
            // Elements wholly outside the dirty region are skipped without being called; every
            // paint and print helper applies the same test.
            if (dirtyRegion != null && !dirtyRegion.intersects(bounds)) continue;
            label.print(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        }
    }

    private void printFigures(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        for (Figure figure : figures)
        {
            Rectangle bounds = figure.getBounds();
            if (dirtyRegion != null && !dirtyRegion.intersects(bounds)) continue;
            figure.print(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        }
    }

    private void paintMicroblocks(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        for (Microblock microblock : microblocks)
        {
            Rectangle bounds = microblock.getBounds();
            if (dirtyRegion != null && !dirtyRegion.intersects(bounds)) continue;
            microblock.paint(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        }
    }

    private void paintWires(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        for (Wire wire : wires)
        {
            Rectangle bounds = wire.getBounds();
            if (dirtyRegion != null && !dirtyRegion.intersects(bounds)) continue;
            wire.paint(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        }
    }

    private void paintLabels(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        for (Label label : labels)
        {
            Rectangle bounds = label.getBounds();
            if (dirtyRegion != null && !dirtyRegion.intersects(bounds)) continue;
            label.paint(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        }
    }

    private void paintFigures(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {
        for (Figure figure : figures)
        {
            Rectangle bounds = figure.getBounds();
            if (dirtyRegion != null && !dirtyRegion.intersects(bounds)) continue;
            figure.paint(g, zoomFactor, dirtyRegion, valueSetIdentifier);
        }
    }

    /**
     * Only widens the bounds through calculateBounds and never narrows them; the list does not
     * reject a wire that is already present.
     */
    public void addWire(Wire wire)
    {
        wires.add(wire);
        calculateBounds(wire.getBounds());
    }

    public void removeWire(Wire wire)
    {
        wires.remove(wire);
        // Removal can shrink the occupied area, so the bounds are rebuilt from the page and all
        // remaining elements. This replaces the bounds object, so a Rectangle obtained earlier
        // from getBounds no longer follows this list.
        bounds = calculateSmallestRectangle(true);
    }

    public List<Wire> getWires()
    {
        return wires;
    }

    /**
     * Linear search returning the first wire whose reference name equals referenceName exactly,
     * case-sensitive, or null; the loop condition stops once a match is held. referenceName must
     * not be null, since equals is called on it. getLabel and getFigure work the same way.
     */
    public Wire getWire(String referenceName)
    {
        Wire wire = null;
        for (Iterator<Wire> iterator = wires.iterator(); iterator.hasNext() && wire == null;)
        {
            wire = iterator.next();
            if (!referenceName.equals(wire.getReferenceName()))
            {
                wire = null;
            }
        }
        return wire;
    }

    /**
     * The WithoutBoundsCalculation variants only remove; callers that remove several categories
     * use them and recompute once at the end, as removeAll does.
     */
    public void removeWires(List wires)
    {
        removeWiresWithoutBoundsCalculation(wires);
        bounds = calculateSmallestRectangle(true);
    }

    public void removeWiresWithoutBoundsCalculation(List wires)
    {
        this.wires.removeAll(wires);
    }

    /**
     * Entries are cast one at a time, so a list holding anything other than Wire objects fails
     * with ClassCastException at that entry, after the earlier ones were already added.
     */
    public void addWires(List wires)
    {
        for (Object aWire : wires)
        {
            Wire wire = (Wire) aWire;
            addWire(wire);
        }
    }

    public void addLabel(Label label)
    {
        labels.add(label);
        calculateBounds(label.getBounds());
    }

    public void removeLabel(Label label)
    {
        labels.remove(label);
        bounds = calculateSmallestRectangle(true);
    }

    public void removeLabels(List<Label> labels)
    {
        this.labels.removeAll(labels);
        bounds = calculateSmallestRectangle(true);
    }

    public void addLabels(List labels)
    {
        for (Object aLabel : labels)
        {
            Label label = (Label) aLabel;
            addLabel(label);
        }
    }

    /**
     * Private counterpart used by removeAll, which recomputes the bounds itself after all
     * categories are removed.
     */
    private void removeLabelsWithoutBoundsCalculation(List labels)
    {
        this.labels.removeAll(labels);
    }

    public List<Label> getLabels()
    {
        return labels;
    }

    public Label getLabel(String referenceName)
    {
        Label label = null;
        for (Iterator<Label> iterator = labels.iterator(); iterator.hasNext() && label == null;)
        {
            label = iterator.next();
            if (!referenceName.equals(label.getReferenceName()))
            {
                label = null;
            }
        }
        return label;
    }

    /**
     * A multiblock goes into both lists; the bounds are widened by the multiblock's own rectangle
     * only, not by the contents of its nested list.
     */
    public void addMicroblock(Microblock microblock)
    {
        microblocks.add(microblock);
        if (microblock.isMultiblock())
        {
            multiblocks.add((Multiblock) microblock);
        }
        calculateBounds(microblock.getBounds());
    }

    public void addMicroblocks(List microblocks)
    {
        for (Object microblock1 : microblocks)
        {
            Microblock microblock = (Microblock) microblock1;
            addMicroblock(microblock);
        }
    }

    public void removeMicroblock(Microblock microblock)
    {
        removeMicroblockWithoutBoundsCalculation(microblock);
        bounds = calculateSmallestRectangle(true);
    }

    private void removeMicroblockWithoutBoundsCalculation(Microblock microblock)
    {
        // A null microblock is ignored here, so removeMicroblock(null) only recomputes the bounds.
        if (microblock == null)
        {
            return;
        }
        microblocks.remove(microblock);
        if (microblock.isMultiblock())
        {
            multiblocks.remove(microblock);
        }
    }

    public void removeMicroblocks(List microblocks)
    {
        removeMicroblocksWithoutBoundsCalculation(microblocks);
        bounds = calculateSmallestRectangle(true);
    }

    public void removeMicroblocksWithoutBoundsCalculation(List microblocks)
    {
        // Removing the whole argument from both lists keeps multiblocks a subset without checking
        // isMultiblock for each entry.
        multiblocks.removeAll(microblocks);
        this.microblocks.removeAll(microblocks);
    }

    public List<Microblock> getMicroblocks()
    {
        return microblocks;
    }

    public List<Microblock> getMicroblocksAsFlatList()
    {
        return getAllMicroblocks(microblocks);
    }

    /**
     * Depth-first, pre-order flattening through nested multiblocks: each microblock is followed at
     * once by everything inside it. For [A, M, D] where multiblock M contains [B, C], the result
     * is [A, M, B, C, D]. A new list is built on every call.
     */
    private List<Microblock> getAllMicroblocks(List<Microblock> microblocks)
    {
        List<Microblock> allMicroblocks = new ArrayList<Microblock>();
        for (Microblock microblock : microblocks)
        {
            allMicroblocks.add(microblock);
            if (microblock.isMultiblock())
            {
                allMicroblocks.addAll(getAllMicroblocks(((Multiblock)microblock).getLogicBlock().getLogicList().getMicroblocks()));
            }
        }
        return allMicroblocks;
    }
    
    public void addFigure(Figure figure)
    {
        // Figures without bounds are dropped without notice, since calculateBounds needs a
        // rectangle to compare against.
        if (figure.getBounds() == null)
        {
            return;
        }
        figures.add(figure);
        calculateBounds(figure.getBounds());
    }

    public void removeFigure(Figure figure)
    {
        figures.remove(figure);
        bounds = calculateSmallestRectangle(true);
    }

    public List<Figure> getFigures()
    {
        return figures;
    }

    public Figure getFigure(String referenceName)
    {
        Figure figure = null;
        for (Iterator<Figure> iterator = figures.iterator(); iterator.hasNext() && figure == null;)
        {
            figure = iterator.next();
            if (!referenceName.equals(figure.getReferenceName()))
            {
                figure = null;
            }
        }
        return figure;
    }

    public void removeFigures(List figures)
    {
        removeFiguresWithoutBoundsCalculation(figures);
        bounds = calculateSmallestRectangle(true);
    }

    public void removeFiguresWithoutBoundsCalculation(List figures)
    {
        this.figures.removeAll(figures);
    }

    public void addFigures(List figures)
    {
        for (Object aFigure : figures)
        {
            Figure figure = (Figure) aFigure;
            addFigure(figure);
        }
    }

    /**
     * Empties every list and all groups, but leaves bounds as they were; recalcuateBounds resets
     * them to the page area.
     */
    public void clear()
    {
        microblocks.clear();
        multiblocks.clear();
        wires.clear();
        labels.clear();
        figures.clear();
        getGroupings().clear();
    }

    /**
     * Removes each category without recomputing, then rebuilds the bounds once after all removals.
     */
    public void removeAll(LogicList logicList)
    {
        removeMicroblocksWithoutBoundsCalculation(logicList.getMicroblocks());
        removeWiresWithoutBoundsCalculation(logicList.getWires());
        removeFiguresWithoutBoundsCalculation(logicList.getFigures());
        removeLabelsWithoutBoundsCalculation(logicList.getLabels());
        getGroupings().removeGroups(logicList.getGroupings().getGroups());
        bounds = calculateSmallestRectangle(true);
    }

    /**
     * Goes through the public add methods, so bounds widen per element and multiblocks are
     * registered; groups are added last.
     */
    public void addAll(LogicList sourceLogicList)
    {
        addMicroblocks(sourceLogicList.getMicroblocks());
        addWires(sourceLogicList.getWires());
        addFigures(sourceLogicList.getFigures());
        addLabels(sourceLogicList.getLabels());
        getGroupings().addGroups(sourceLogicList.getGroupings().getGroups());
    }

    /**
     * Groupings are not considered, so a list that holds only groups counts as empty.
     */
    public boolean isEmpty()
    {
        return wires.isEmpty() && microblocks.isEmpty() && figures.isEmpty() && labels.isEmpty();
    }

    /**
     * Unlike getMicroblock(long), this searches the flattened list, so microblocks inside nested
     * multiblocks are found too. Matching ignores case, and the first hit in pre-order wins. A
     * null name returns null before any search.
     */
    public Microblock getMicroblock(String referenceName)
    {
        if (referenceName == null)
        {
            return null;
        }
        referenceName = referenceName.toLowerCase();
        Microblock microblock = null;
        for (Iterator<Microblock> iterator = getMicroblocksAsFlatList().iterator(); iterator.hasNext() && microblock == null;)
        {
            microblock = iterator.next();
            if (!referenceName.equalsIgnoreCase(microblock.getReferenceName()))
            {
                microblock = null;
            }
        }
        return microblock;
    }

    /**
     * Uses setRect on the existing rectangle instead of replacing it, so references returned
     * earlier by getBounds see the new values.
     */
    public void recalcuateBounds()
    {
        Rectangle newBounds = calculateSmallestRectangle(true);
        bounds.setRect(newBounds);
    }

    /**
     * A new rectangle covering both the current bounds and the element is built only when the
     * element is not already contained; an element already inside leaves the bounds object
     * untouched.
     */
    private void calculateBounds(Rectangle bounds)
    {
        if (!this.bounds.contains(bounds))
        {
            SmallestRectangle smallestRectangle = new SmallestRectangle();
            smallestRectangle.sizeToAccomodate(this.bounds);
            smallestRectangle.sizeToAccomodate(bounds);
            this.bounds = smallestRectangle.getRectangle();
        }
    }

    /**
     * With alwaysIncludePageSize true, the result is made to accommodate the origin and the
     * page-size corner as well as every element; with false, only the elements count.
     */
    public Rectangle calculateSmallestRectangle(boolean alwaysIncludePageSize)
    {
        final SmallestRectangle smallestRectangle = new SmallestRectangle();
        if (alwaysIncludePageSize)
        {
            smallestRectangle.sizeToAccomodate(new Point(0, 0));
            smallestRectangle.sizeToAccomodate(pageSize.width, pageSize.height);
        }
        // 15 = microblocks, labels, wires and figures
        visitElements(15,
                      new LogicListVisitor()
                      {
                          public void visitingMicroblock(Microblock microblock)
                          {
                              smallestRectangle.sizeToAccomodate(microblock.getBounds());
                          }

                          public void visitingWire(Wire wire)
                          {
                              smallestRectangle.sizeToAccomodate(wire.getBounds());
                          }

                          public void visitingLabel(Label label)
                          {
                              smallestRectangle.sizeToAccomodate(label.getBounds());
                          }

                          public void visitingFigure(Figure figure)
                          {
                              smallestRectangle.sizeToAccomodate(figure.getBounds());
                          }
                      }
        );
        Rectangle rectangle = smallestRectangle.getRectangle();
        // If nothing was accommodated (a false flag and an empty list), SmallestRectangle gives no
        // rectangle, and a 10 by 10 rectangle at the origin is returned instead, so callers never
        // receive null.
        if (rectangle == null)
        {
            rectangle = new Rectangle(0, 0, 10, 10);
        }
        return rectangle;
    }

    /**
     * Returns the live field. recalcuateBounds changes this object in place, while every other
     * recomputation assigns a new one.
     */
    public Rectangle getBounds()
    {
        return bounds;
    }

    // visitWhat bits: 1 = microblocks, 2 = labels, 4 = wires, 8 = figures
    public void visitElements(int visitWhat, LogicListVisitor logicListVisitor)
    {
        // Categories run in the fixed order figures, wires, labels, microblocks, whatever bits are
        // set; for example, visitWhat 5 (4 plus 1) visits all wires, then all microblocks. Only
        // this list's own elements are visited, not those inside multiblocks.
        if ((visitWhat & 8) != 0)
        {
            for (Iterator iterator = figures.iterator(); iterator.hasNext();)
            {
                Figure figure = (Figure) iterator.next();
                logicListVisitor.visitingFigure(figure);
            }
        }
        if ((visitWhat & 4) != 0)
        {
            for (Iterator iterator = wires.iterator(); iterator.hasNext();)
            {
                Wire wire = (Wire) iterator.next();
                logicListVisitor.visitingWire(wire);
            }
        }
        if ((visitWhat & 2) != 0)
        {
            for (Iterator iterator = labels.iterator(); iterator.hasNext();)
            {
                Label label = (Label) iterator.next();
                logicListVisitor.visitingLabel(label);
            }
        }
        if ((visitWhat & 1) != 0)
        {
            for (Iterator iterator = microblocks.iterator(); iterator.hasNext();)
            {
                Microblock microblock = (Microblock) iterator.next();
                logicListVisitor.visitingMicroblock(microblock);
            }
        }
    }

    // bit 0x10 additionally descends into the logic lists of nested multiblocks
    public void visitElementsAndMultiblocks(int visitWhat, LogicListVisitorWithMultiblocks logicListVisitor)
    {
        // Same bits and order as visitElements, but each callback also receives this list, which
        // tells the visitor which nesting level an element belongs to.
        if ((visitWhat & 8) != 0)
        {
            for (Iterator iterator = figures.iterator(); iterator.hasNext();)
            {
                Figure figure = (Figure) iterator.next();
                logicListVisitor.visitingFigure(this, figure);
            }
        }
        if ((visitWhat & 4) != 0)
        {
            for (Iterator iterator = wires.iterator(); iterator.hasNext();)
            {
                Wire wire = (Wire) iterator.next();
                logicListVisitor.visitingWire(this, wire);
            }
        }
        if ((visitWhat & 2) != 0)
        {
            for (Iterator iterator = labels.iterator(); iterator.hasNext();)
            {
                Label label = (Label) iterator.next();
                logicListVisitor.visitingLabel(this, label);
            }
        }
        if ((visitWhat & 1) != 0)
        {
            for (Iterator iterator = microblocks.iterator(); iterator.hasNext();)
            {
                Microblock microblock = (Microblock) iterator.next();
                logicListVisitor.visitingMicroblock(this, microblock);
            }
        }
        // The same mask is passed down, so descent repeats at every nesting level, and all of this
        // list's elements are visited before any nested one. With 0x11, a multiblock is first
        // reported as a microblock here, and its contents follow afterwards.
        if ((visitWhat & 0x10) != 0)
        {
            for (Iterator<Multiblock> multiblockIterator = multiblocks.iterator(); multiblockIterator.hasNext();)
            {
                Multiblock multiblock = multiblockIterator.next();
                multiblock.getLogicBlock().getLogicList().visitElementsAndMultiblocks(visitWhat, logicListVisitor);
            }
        }
    }

    /**
     * keepVisiting is checked before every element, including the first of each category, so once
     * it returns false no further callback happens in any remaining category.
     */
    public void visitElementsCancelable(int visitWhat, LogicListVisitorCancelable logicListVisitor)
    {
        if ((visitWhat & 8) != 0)
        {
            for (Iterator iterator = figures.iterator(); iterator.hasNext() && logicListVisitor.keepVisiting();)
            {
                Figure figure = (Figure) iterator.next();
                logicListVisitor.visitingFigure(figure);
            }
        }
        if ((visitWhat & 4) != 0)
        {
            for (Iterator iterator = wires.iterator(); iterator.hasNext() && logicListVisitor.keepVisiting();)
            {
                Wire wire = (Wire) iterator.next();
                logicListVisitor.visitingWire(wire);
            }
        }
        if ((visitWhat & 2) != 0)
        {
            for (Iterator iterator = labels.iterator(); iterator.hasNext() && logicListVisitor.keepVisiting();)
            {
                Label label = (Label) iterator.next();
                logicListVisitor.visitingLabel(label);
            }
        }
        if ((visitWhat & 1) != 0)
        {
            for (Iterator iterator = microblocks.iterator(); iterator.hasNext() && logicListVisitor.keepVisiting();)
            {
                Microblock microblock = (Microblock) iterator.next();
                logicListVisitor.visitingMicroblock(microblock);
            }
        }
    }

    public boolean contains(Microblock microblock)
    {
        return microblocks.contains(microblock);
    }

    public boolean contains(Figure figure)
    {
        return figures.contains(figure);
    }

    /**
     * Figures are ignored here, so a list holding only figures has no logic items, although
     * isEmpty would report it as not empty.
     */
    public boolean containsNoLogicItems()
    {
        return microblocks.size() == 0 && labels.size() == 0 && wires.size() == 0;
    }

    public List<Multiblock> getMultiblocks()
    {
        return multiblocks;
    }

    public boolean contains(Label label)
    {
        return labels.contains(label);
    }

    public boolean contains(Wire wire)
    {
        return wires.contains(wire);
    }

    /**
     * Recomputes the bounds including the page instead of reading the stored field, then reports
     * corners and size; a rectangle at x=10, y=20 with width 30 and height 40 prints "Bounds: (10,
     * 20, 40, 60) [w=30, h=40]".
     */
    public String getDebugInfo()
    {
        StringBuilder stringBuilder = new StringBuilder();
        Rectangle bounds = calculateSmallestRectangle(true);
        if (bounds == null)
        {
            bounds = new Rectangle();
        }
        stringBuilder.append("Bounds: (").append(bounds.x).append(", ").append(bounds.y).append(", ").append(bounds.x + bounds.width).append(", ").append(
                bounds.y + bounds.height).append(") [w=").append(bounds.width).append(
                ", h=").append(bounds.height).append("]\n");
        stringBuilder.append("# Microblocks: ").append(microblocks.size()).append("\n");
        stringBuilder.append("# Wires: ").append(wires.size()).append("\n");
        stringBuilder.append("# Labels: ").append(labels.size()).append("\n");
        stringBuilder.append("# Figures: ").append(figures.size()).append("\n");
        return stringBuilder.toString();
    }

    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Microblocks: ").append(getMicroblocks().size());
        stringBuilder.append("\nWires: ").append(getWires().size());
        stringBuilder.append("\nLabels: ").append(getLabels().size());
        stringBuilder.append("\nFigures: ").append(getFigures().size());
        stringBuilder.append("\nGroups: ").append(groupings.size()).append("\n");
        return stringBuilder.toString();
    }

    /**
     * Pushes every element into destinationList through its add methods, so the destination's
     * bounds and multiblock tracking update. This list is unchanged, and both lists then share the
     * same element objects.
     */
    public void copyTo(LogicList destinationList)
    {
        destinationList.addMicroblocks(getMicroblocks());
        destinationList.addWires(getWires());
        destinationList.addFigures(getFigures());
        destinationList.addLabels(getLabels());
        destinationList.getGroupings().addGroups(groupings.getGroups());
    }

    /**
     * Counts only top-level elements of the four categories; nested multiblock contents and groups
     * are not included.
     */
    public int size()
    {
        return wires.size() + labels.size() + microblocks.size() + figures.size();
    }

    /**
     * Dispatches on runtime type in the order Wire, Label, Microblock, Figure; an object of any
     * other type, or null, yields false.
     */
    public boolean contains(Object object)
    {
        if (object instanceof Wire)
        {
            return contains((Wire) object);
        }
        if (object instanceof Label)
        {
            return contains((Label) object);
        }
        if (object instanceof Microblock)
        {
            return contains((Microblock) object);
        }
        if (object instanceof Figure)
        {
            return contains((Figure) object);
        }
        return false;
    }

    /**
     * Microblocks are emitted in the parent block's edit order, then wires, labels and figures in
     * list order. The generators write through interaction. The local buffer receives only one
     * newline per non-empty category and is handed to interaction after all generators have run,
     * for example "\n\n" when only microblocks and wires exist.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock)
    {
        StringBuffer buffer = new StringBuffer();
        List<Microblock> microblockListInEditOrder = generateMicroblocksInEditOrder(parentLogicBlock);
        generateCode(testFoundationName, microblockListInEditOrder, buffer, logicBlockName, interaction, parentLogicBlock);
        generateCode(testFoundationName, getWires(), buffer, logicBlockName, interaction, parentLogicBlock);
        generateCode(testFoundationName, getLabels(), buffer, logicBlockName, interaction, parentLogicBlock);
        generateCode(testFoundationName, getFigures(), buffer, logicBlockName, interaction, parentLogicBlock);
        interaction.addString(buffer.toString());
    }

    /**
     * Keeps the parent's edit order but only the entries this list contains; a microblock of this
     * list that is absent from the edit order is left out.
     */
    private List<Microblock> generateMicroblocksInEditOrder(LogicBlock parentLogicBlock)
    {
        List<Microblock> resultingMicroblocks = new ArrayList<Microblock>();
        for (Microblock microblock : parentLogicBlock.getEditOrder())
        {
            if (contains(microblock))
            {
                resultingMicroblocks.add(microblock);
            }
        }
        return resultingMicroblocks;
    }

    /**
     * Every entry must implement TestSetupGenerator, or the cast fails at that entry after earlier
     * entries have already generated their code.
     */
    private void generateCode(String testFoundationName, List testSetupGenerators, StringBuffer buffer, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock)
    {
        boolean addedAnything = false;
        for (Iterator iterator = testSetupGenerators.iterator(); iterator.hasNext();)
        {
            TestSetupGenerator testGenerator = (TestSetupGenerator) iterator.next();
            testGenerator.generateTestSetupCode(testFoundationName, logicBlockName, interaction, parentLogicBlock);
            addedAnything = true;
        }
        if (addedAnything)
        {
            buffer.append("\n");
        }
    }

    /**
     * Searches only the top-level microblocks, not nested ones, and returns the first with a
     * matching unique ID, or null.
     */
    public Microblock getMicroblock(long uniqueID)
    {
        for (Microblock microblock : microblocks)
        {
            if (microblock.getUniqueID() == uniqueID)
            {
                return microblock;
            }
        }
        return null;
    }

    public Groupings getGroupings()
    {
        return groupings;
    }
}
