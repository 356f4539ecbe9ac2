package com.callazo.logicbuilder.foundation.junction;

import com.callazo.logicbuilder.foundation.interfaces.ObjectType;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.LinkedList;
import java.util.List;

public class BasicJunction implements Junction
{
	/**
	 * A junction may sit in several containers, and a container lists its junctions; both sides
	 * hold the link, so callers keep them in step.
	 */
	private List<JunctionContainer> junctionContainers = new LinkedList<JunctionContainer>();

    private Stroke HIGHLIGHT_STRONG_STROKE = new BasicStroke(2.0f);

    private Point point = null;

    /**
     * One shared type instance marks every BasicJunction.
     */
    private static ObjectType TYPE = new ObjectType()
	{

	};

    public ObjectType getObjectType()
    {
        return TYPE;
    }

    public BasicJunction(Point point)
	{
		this.point = point;
	}

	/**
	 * Registers only on this side; the container's own junction list is not updated here.
	 */
	public BasicJunction(Point point, JunctionContainer junctionContainer)
	{
		this.point = point;
		junctionContainers.add(junctionContainer);
	}

	/**
	 * Walks every container this junction belongs to and returns each other junction found there
	 * once, excluding this one.
	 */
	public List<Junction> getRelatedJunctions()
	{
		List<Junction> relatedJunctions = new LinkedList<Junction>();

		for(JunctionContainer junctionContainer : junctionContainers)
		{
			// get the junctions connected to this junction
			// This is done through the junction container in this junction
			for(Junction relatedJunction : junctionContainer.getJunctions())
			{
				// add this related junction as long as it is not this object
				if( relatedJunction != this )
				{
					// and as long as it is not already in the list of related junctions
					if( relatedJunctions.contains(relatedJunction)==false )
					{
						relatedJunctions.add(relatedJunction);
					}
				}
			}
		}

		return relatedJunctions;
	}

	/**
	 * This method adds a junction container to this junction. If the junction
	 * container is already in this junction the junction container will not be
	 * added/duplicated.
	 *
	 * @param junctionContainer JunctionContainer to be added to this junction
	 */
	public void addJunctionContainer(JunctionContainer junctionContainer)
	{
		// The check keeps a container from being listed twice, which would double it in the
		// related-junction walk.
		if( junctionContainers.contains( junctionContainer ) == false )
		{
			this.junctionContainers.add(junctionContainer);
		}
	}

	public void removeJunctionContainer(JunctionContainer junctionContainer)
	{
		this.junctionContainers.remove(junctionContainer);
	}

	public boolean hasJunctionContainer(JunctionContainer junctionContainer)
	{
		return this.junctionContainers.contains(junctionContainer);
	}

	public Point getJunctionLocation()
	{
		return point;
	}

	/**
	 * Mutates the Point held here, so anyone else holding that same Point object sees the move.
	 */
	public void setJunctionLocation(int x, int y)
	{
		point.setLocation(x,y);
	}

	public List<JunctionContainer> getJunctionContainers()
	{
		// Returns the live list, so changes made through it affect this junction directly.
		return junctionContainers;
	}

	/**
	 * Junctions count as equal when their locations are equal; a junction with a null location is
	 * never equal. These overloads do not override Object.equals.
	 */
	public boolean equals(Junction junction)
	{
		boolean areEqual = false;
		Point otherPoint = junction.getJunctionLocation();
		if( otherPoint != null )
		{
			areEqual = otherPoint.equals(this.getJunctionLocation());
		}

		return areEqual;
	}

	public boolean equals(Point otherPoint)
	{
		boolean areEqual = false;
		if( otherPoint != null )
		{
			areEqual = otherPoint.equals(this.getJunctionLocation());
		}

		return areEqual;
	}

	public String toString()
	{
		return "Junction (" + getJunctionLocation().x + ", " + getJunctionLocation().y + ") " + junctionContainers.size() + " containers";
	}

	// GUI

	public void highlight(Graphics2D g, float scale, Color color, ValueSetIdentifier identifier)
	{
		Point p = getJunctionLocation();
		g.setColor(color);
		// Fills a 5x5 square centred on the point, from p-2 to p+2.
		g.fillRect(p.x-2, p.y-2, 5, 5);
	}

    public void strongerHighlight(Graphics2D g, float scale, Color color, ValueSetIdentifier identifier )
    {
        Point p = getJunctionLocation();
		g.setColor(color);
        // The previous stroke is restored afterwards so later painting is not drawn with the thick
        // stroke.
        Stroke oldStroke = g.getStroke();
        g.setStroke(HIGHLIGHT_STRONG_STROKE);
		// Circle of radius 10 centred on the junction.
		g.drawOval( p.x-10, p.y-10, 20, 20);
        g.setStroke(oldStroke);
    }

    public Rectangle getBounds()
	{
		Point p = getJunctionLocation();
		// A 9x9 box centred on the point (p-4 to p+4), slightly larger than the 5x5 highlight.
		return new Rectangle( p.x -4, p.y-4, 9, 9);
	}
}
