/*
 * Holds a set of microblocks, wires, labels and figures as one unit and keeps two rectangles over
 * them. bounds is the smallest rectangle around every member and is used for point tests.
 * visualBounds is bounds grown on each side and is used for painting and dirty-region checks. Both
 * rectangles are built by the constructors and updated in place by updateBounds, so callers
 * holding them see later updates. Members can be copied into or removed from a LogicList.
 * Membership is answered per item, or as any overlap with a whole list.
 */
package com.callazo.logicbuilder.foundation.group;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A Group represents a collection of microblocks, wires, labels and figures which
 * are meant to be processed and treated together. It is painted as a dark area with a padlock image.
 */
public class Group
{
    private static final Color BACKGROUND_COLOR = new Color( 0x28, 0x28, 0x28 );
    /**
     * Loaded once for all groups from a path relative to the process working directory.
     */
    private static final Image LOCKED_IMAGE = new ImageIcon( "resources/logicbuilder/en/locked.png" ).getImage();
    /**
     * Margin added on every side of bounds to get visualBounds, and also the padlock's offset up
     * and left of visualBounds; for bounds (100, 50, 200, 80) visualBounds is (92, 42, 216, 96)
     * and the padlock is drawn at (84, 34).
     */
    private static final int LOCKED_IMAGE_OFFSET = 8; // in pixels

    private final List<Microblock> microblocks;
    private final List<Wire> wires;
    private final List<Label> labels;
    private final List<Figure> figures;
    private final Rectangle bounds = new Rectangle();
    private final Rectangle visualBounds = new Rectangle();

    public Group( LogicList logicList )
    {
        // Copies each list of the given LogicList, so later changes to that list do not alter the
        // group's members.
        this( new ArrayList<>( logicList.getMicroblocks() ),
              new ArrayList<>( logicList.getWires() ),
              new ArrayList<>( logicList.getLabels() ),
              new ArrayList<>( logicList.getFigures() ) );
    }

    public Group( List<Microblock> microblocks, List<Wire> wires, List<Label> labels, List<Figure> figures )
    {
        // These lists are kept as given, not copied, so the caller and the group share them.
        this.microblocks = microblocks;
        this.wires = wires;
        this.labels = labels;
        this.figures = figures;
        updateBounds();
    }

    /**
     * Must be called after members move or the lists change, as nothing else here recomputes the
     * rectangles.
     */
    public void updateBounds()
    {
        Rectangle smallestBounds = computeSmallestRectangle();
        // setBounds changes the existing rectangles rather than replacing them, which keeps the
        // objects returned by getBounds and getVisualBounds current.
        bounds.setBounds( smallestBounds );

        visualBounds.setBounds( smallestBounds );
        visualBounds.grow( LOCKED_IMAGE_OFFSET, LOCKED_IMAGE_OFFSET );
    }

    /**
     * Unions the bounds of every member across the four lists.
     */
    private Rectangle computeSmallestRectangle()
    {
        SmallestRectangle smallestRectangle = new SmallestRectangle();
        for( Microblock microblock : microblocks )
        {
            smallestRectangle.sizeToAccomodate( microblock.getBounds() );
        }

        for( Wire wire : wires )
        {
            smallestRectangle.sizeToAccomodate( wire.getBounds() );
        }

        for( Label label : labels )
        {
            smallestRectangle.sizeToAccomodate( label.getBounds() );
        }

        for( Figure figure : figures )
        {
            smallestRectangle.sizeToAccomodate( figure.getBounds() );
        }

        Rectangle rectangle = smallestRectangle.getRectangle();
        // No member produced a rectangle, for example a group whose lists are all empty, so a 10
        // by 10 rectangle at the origin is used instead.
        if( rectangle == null )
        {
            return new Rectangle( 0, 0, 10, 10 );
        }

        return rectangle;
    }

    /**
     * The getters return the group's own lists and rectangles, so changes made through them alter
     * the group directly.
     */
    public List<Microblock> getMicroblocks()
    {
        return microblocks;
    }

    public List<Wire> getWires()
    {
        return wires;
    }

    public List<Label> getLabels()
    {
        return labels;
    }

    public List<Figure> getFigures()
    {
        return figures;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }
    
    public Rectangle getVisualBounds()
    {
        return visualBounds;
    }
    
    public boolean contains( Wire wire )
    {
        return wires.contains( wire );
    }

    public boolean contains( Label label )
    {
        return labels.contains( label );
    }

    public boolean contains( Microblock microblock )
    {
        return microblocks.contains( microblock );
    }

    public boolean contains( Figure figure )
    {
        return figures.contains( figure );
    }

    /**
     * Tests the tight bounds, not visualBounds, so a point in the padded margin or on the padlock
     * is outside the group.
     */
    public boolean contains( Point point )
    {
        return bounds.contains( point );
    }

    /**
     * True as soon as one item of any type in the list is a member, not only when all of them are.
     */
    public boolean contains( LogicList logicList )
    {
        for( Microblock microblock : logicList.getMicroblocks() )
        {
            if( microblocks.contains( microblock ) )
            {
                return true;
            }
        }

        for( Label label : logicList.getLabels() )
        {
            if( labels.contains( label ) )
            {
                return true;
            }
        }

        for( Wire wire : logicList.getWires() )
        {
            if( wires.contains( wire ) )
            {
                return true;
            }
        }

        for( Figure figure : logicList.getFigures() )
        {
            if( figures.contains( figure ) )
            {
                return true;
            }
        }

        return false;
    }

    public void addToLogicList( LogicList logicList )
    {
        // Adds only members the list does not yet hold, compared by equals, so calling this twice
        // adds nothing the second time.
        logicList.addMicroblocks( removeDuplicates( microblocks, logicList.getMicroblocks() ) );
        logicList.addWires( removeDuplicates( wires, logicList.getWires() ) );
        logicList.addLabels( removeDuplicates( labels, logicList.getLabels() ) );
        logicList.addFigures( removeDuplicates( figures, logicList.getFigures() ) );
    }

    private <T> List<T> removeDuplicates( List<T> source, List<T> possibleDuplicates )
    {
        // Works on a copy so removeAll does not strip items from the group's own list.
        List<T> copy = new ArrayList<>( source );
        copy.removeAll( possibleDuplicates );
        return copy;
    }

    /**
     * Removes every member of this group from the given list, type by type.
     */
    public void removeFromLogicList( LogicList logicList )
    {
        logicList.removeMicroblocks( microblocks );
        logicList.removeWires( wires );
        logicList.removeLabels( labels );
        logicList.removeFigures( figures );
    }

    public void paint( Graphics2D graphics, DirtyRegion dirtyRegion )
    {
        // Skips painting when neither the padded area nor the padlock lies in the region being
        // redrawn.
        if( intersects( dirtyRegion ) )
        {
            paint( graphics );
        }
    }

    private boolean intersects( DirtyRegion dirtyRegion )
    {
        if( dirtyRegion == null )
        {
            // A null region means the whole surface is being redrawn.
            return true;
        }

        if( dirtyRegion.intersects( visualBounds ) )
        {
            return true;
        }

        // the padlock that gets drawn can be a bit wider than the other bounds
        // the dirty region might be redrawing because of the padlock hence we need to also consider it as a dirty region if possible
        Rectangle lockedImageBounds = new Rectangle( visualBounds.x - LOCKED_IMAGE_OFFSET, visualBounds.y - LOCKED_IMAGE_OFFSET, LOCKED_IMAGE.getWidth( null ), LOCKED_IMAGE.getHeight( null ) );
        return dirtyRegion.intersects( lockedImageBounds );
    }

    private void paint( Graphics2D graphics )
    {
        // The background is filled first so the padlock is drawn over it, with the padlock's
        // top-left corner lying LOCKED_IMAGE_OFFSET outside visualBounds.
        graphics.setColor( BACKGROUND_COLOR );
        graphics.fill( visualBounds );

        graphics.drawImage( LOCKED_IMAGE, visualBounds.x - LOCKED_IMAGE_OFFSET, visualBounds.y - LOCKED_IMAGE_OFFSET, null );
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();

        // Each count is written only when its list is non-empty; with 3 microblocks, 1 label and
        // bounds (10, 20, 30, 40) the result is "Microblocks: 3 Labels: 1 bounds: 10, 20 ( 30, 40
        // )", and a leading space appears when there are no microblocks.
        if( !microblocks.isEmpty() )
        {
            stringBuilder.append( "Microblocks: " ).append( microblocks.size() );
        }

        if( !wires.isEmpty() )
        {
            stringBuilder.append( " Wires: " ).append( wires.size() );
        }

        if( !labels.isEmpty() )
        {
            stringBuilder.append( " Labels: " ).append( labels.size() );
        }

        if( !figures.isEmpty() )
        {
            stringBuilder.append( " Figures: " ).append( figures.size() );
        }

        String boundsText = bounds.x + ", " + bounds.y + " ( " + bounds.width + ", " + bounds.height + " )";
        stringBuilder.append( " bounds: " ).append( boundsText );

        return stringBuilder.toString();
    }
}
