/*
 * Holds the generated layout of a composite shape: an ordered list of child layouts plus a size
 * and an offset. ComplexLayoutDefinition.generate creates it, adds one child per visible child
 * definition and sets its size; painting and lookup pass straight through to the children in the
 * order they were added.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComplexLayout implements ShapeLayout
{
    /**
     * Starts empty; generate replaces it with the size of the rectangle that encloses every
     * visible child's bounds.
     */
    private Dimension shapeSize = new Dimension();
    private Point offset = new Point();
    private ComplexLayoutDefinition complexLayoutDefinition;
    /**
     * Order is paint order, so a child added later is drawn over the ones before it.
     */
    private List<ShapeLayout> shapeLayouts = new ArrayList<ShapeLayout>();

    public ComplexLayout(ComplexLayoutDefinition complexLayoutDefinition)
    {
        this.complexLayoutDefinition = complexLayoutDefinition;
    }


    public void setOffset(Point p)
    {
        offset = p;
    }

    public Point getOffset()
    {
        return offset;
    }

    public void setSize(Dimension size)
    {
        shapeSize = size;
    }

    public Dimension getSize()
    {
        return shapeSize;
    }

    public void addShapeLayout(ShapeLayout shapeInstance)
    {
        shapeLayouts.add(shapeInstance);
    }

    public List<ShapeLayout> getShapeLayouts()
    {
        // Returns the live list, so changes made by a caller alter this layout.
        return shapeLayouts;
    }

    public void paint(Graphics2D graphics, Point location, LanguageInfo languageInfo)
    {
        // Every child gets the same location, so each child places itself relative to that one
        // point.
        for(ShapeLayout shapeInstance : shapeLayouts)
            shapeInstance.paint(graphics, location, languageInfo);
    }

    public LayoutDefinition getDefinition()
    {
        return complexLayoutDefinition;
    }

    /**
     * Asks each child in turn and stops at the first non-null answer, which makes this a
     * depth-first search; the result is null when nothing matches or the list is empty.
     */
    public ShapeLayout getShapeLayout(LayoutDefinition shapeDefinition)
    {
        ShapeLayout soughtShapeLayout = null;
        Iterator<ShapeLayout> i = shapeLayouts.iterator();
        while(i.hasNext() && soughtShapeLayout == null)
        {
            ShapeLayout lookingAtShapeLayout = i.next();
            soughtShapeLayout = lookingAtShapeLayout.getShapeLayout(shapeDefinition);
        }
        return soughtShapeLayout;
    }
}
