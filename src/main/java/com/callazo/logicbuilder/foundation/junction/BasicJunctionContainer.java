/*
 * Holds an ordered list of junctions for one container, optionally limited to a single junction,
 * and finds them by exact point, by distance, or by a shared container. isConnectedTo reads
 * connectivity from the junctions, so it sees a link only when a junction held here also lists the
 * other container. The label, terminator, input, type and highlight methods throw
 * RuntimeException. getBounds merges the bounds of the held junctions.
 */
package com.callazo.logicbuilder.foundation.junction;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.ObjectType;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BasicJunctionContainer implements JunctionContainer
{
	private List<Junction> junctions = new LinkedList<Junction>();
	/**
	 * Set once in the constructor; when false, adding a second distinct junction makes addJunction
	 * throw.
	 */
	private boolean allowsMultipleJunctions;

    private static ObjectType TYPE = new ObjectType()
	{

	};

    public ObjectType getObjectType()
    {
        return TYPE;
    }

    public BasicJunctionContainer(boolean allowsMultipleJunctions)
	{
		this.allowsMultipleJunctions = allowsMultipleJunctions;
	}

	public List<Junction> getJunctions()
	{
		return junctions;
	}

	public void addJunction(Junction junction)
	{
		// A junction already in the list is skipped before the single-junction check, so adding
		// the only junction again never throws.
		if( junctions.contains(junction) == false )
		{
			if( allowsMultipleJunctions == false )
			{
				// if multiple junctions are not allowed there should be no existing junctions
				if( junctions.size() >= 1 )
				{
					throw new RuntimeException( "This Junction Container cannot have multiple junctions!" );
				}
			}
			junctions.add(junction);
		}
	}

	public void removeJunction(Junction junction)
	{
		junctions.remove(junction);
	}

	public Junction getJunctionAt(Point location)
	{
		Junction junction = null;
		// Stops at the first junction whose location equals location exactly; an empty list or no
		// match leaves null.
		for(Iterator<Junction> iter = junctions.iterator(); iter.hasNext() && junction==null;)
		{
			junction = iter.next();
			if( junction.getJunctionLocation().equals(location) == false )
			{
				junction = null;
			}
		}
		return junction;
	}

	public Point getJunctionLocation(Point location, double bias)
	{
		Point foundPoint = null;

		// Returns the first match in list order, not the nearest; a distance equal to bias still
		// matches. Example: with bias 5 and junctions at distances 7, 3 and 1, the junction at 3
		// is returned.
		for(Iterator iter = junctions.iterator(); iter.hasNext() && foundPoint==null;)
		{
			Junction junction = (Junction)iter.next();

			foundPoint = junction.getJunctionLocation();
			double distance = foundPoint.distance(location);

			if( distance > bias )
			{
				foundPoint = null;
			}
		}
		return foundPoint;
	}

	public boolean isConnectedTo(JunctionContainer soughtJunctionContainer)
	{
		boolean foundIt = false;

		// loop through each of this junction container junctions
		for(Iterator<Junction> iter = junctions.iterator(); iter.hasNext() && !foundIt;)
		{
			Junction junction = iter.next();

			// Only direct sharing counts: a container reachable only through a chain of further
			// junctions is not found.
			foundIt = junction.hasJunctionContainer(soughtJunctionContainer);
		}

		return foundIt;
	}

	public boolean isTerminator()
	{
		throw new RuntimeException( "BasicJunctionContainer.isTerminator() should never be called.");
	}

	public boolean isLabel()
	{
		throw new RuntimeException("BasicJunctionContainer.isLabel() should never be called.");
	}

	public List getEquivalentLabels()
	{
		throw new RuntimeException("BasicJunctionContainer.getEquivalentLabels() should never be called.");
	}

	public boolean isInput()
	{
		throw new RuntimeException("BasicJunctionContainer.isInput() should never be called.");
	}

	public boolean hasType()
	{
		throw new RuntimeException("BasicJunctionContainer.hasType() should never be called.");
	}

	public Type getType()
	{
		throw new RuntimeException("BasicJunctionContainer.getType() should never be called.");
	}

	public String toString()
	{
		return "JunctionContainer: " + junctions.size() + " junctions";
	}

	public void highlight( Graphics2D g, float scale, Color color, ValueSetIdentifier identifier )
	{
		throw new RuntimeException("BasicJunctionContainer.highlight() should never be called.");
	}

	public void strongerHighlight(Graphics2D g, float scale, Color color, ValueSetIdentifier identifier )
	{
		throw new RuntimeException("BasicJunctionContainer.highlight() should never be called.");
	}

	public Rectangle getBounds()
	{
		// Each junction's bounds widens the rectangle; with no junctions the result is
		// SmallestRectangle's empty state.
		SmallestRectangle rectangle = new SmallestRectangle();

		for(Iterator iter = junctions.iterator(); iter.hasNext();)
		{
			Junction junction = (Junction)iter.next();

			rectangle.sizeToAccomodate( junction.getBounds() );
		}

		return rectangle.getRectangle();
	}
}
