package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.group.GroupCollidableResults;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.CollisionIntersection;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Tests logic elements for overlap: first by bounding rectangles, then by each element's collision
 * rectangles.
 */
public class CollisionDetection
{
	public static class CollisionResults
	{
		public Collidable sourceCollidable;
		public Collidable destinationCollidable;

		public CollisionResults(Collidable sourceCollidable, Collidable destinationCollidable)
		{
			this.destinationCollidable = destinationCollidable;
			this.sourceCollidable = sourceCollidable;
		}

		public void highlight(Graphics2D g2d, float zoomFactor, Color color, ValueSetIdentifier identifier)
		{
			sourceCollidable.highlight(g2d, zoomFactor, color, identifier);
			destinationCollidable.highlight(g2d, zoomFactor, color, identifier);
		}

		public void addBoundsToDirtyRegion(RectangularDirtyRegion window)
		{
			for(Rectangle r : destinationCollidable.getCollisionRectangles())
			{
				window.add(r);
			}
			for(Rectangle r : sourceCollidable.getCollisionRectangles())
			{
				window.add(r);
			}
		}

		@Override
		public String toString()
		{
			return "Collision between\n" + sourceCollidable + " and\n" + destinationCollidable;
		}
	}

	/**
	 * Return the first collision between any collidable in the Source logic list and any collidable in the
	 * Destination logic list, or null if there is none.
	 */
	public static CollisionResults isColliding(final LogicList source, final LogicList destination)
	{
		SmallestRectangle smallestSourceRectangle = new SmallestRectangle();
		SmallestRectangle smallestDestinationRectangle = new SmallestRectangle();

		List<Collidable> sourceCollidables = getAllCollidables(source, smallestSourceRectangle);
		List<Collidable> destinationCollidables = getAllCollidables(destination, smallestDestinationRectangle);

		Rectangle sourceBounds = smallestSourceRectangle.getRectangle();
		Rectangle destinationBounds = smallestDestinationRectangle.getRectangle();

		// An empty list has null bounds and so can never collide.
		if(sourceBounds != null && destinationBounds != null && sourceBounds.intersects(destinationBounds))
		{
			if(destinationBounds.intersects(sourceBounds))
			{
				CollisionResults results = null;

				// compare all of the items in the source with all the items in the destination
				Iterator<Collidable> sourceIterator = sourceCollidables.iterator();
				// Stops at the first collision found. Groups come first in the list, then
				// microblocks, then wires and labels, so groups are reported first.
				while(sourceIterator.hasNext() && results == null)
				{
					Collidable source1 = sourceIterator.next();

					Iterator<Collidable> destinationIterator = destinationCollidables.iterator();
					while(destinationIterator.hasNext() && results == null)
					{
						Collidable dest = destinationIterator.next();
						results = isColliding(source1, dest);
					}
				}

				return results;
			}
		}

		return null;
	}

	/**
	 * Return the first collision between the Source collidable and any collidable in the
	 * Destination logic list, or null if there is none.
	 */
	public static CollisionResults isColliding(final Collidable source, final LogicList destination)
	{
		SmallestRectangle smallestDestinationRectangle = new SmallestRectangle();
		List<Collidable> destinationCollidables = getAllCollidables(destination, smallestDestinationRectangle);
		Rectangle destinationBounds = smallestDestinationRectangle.getRectangle();

		if(destinationBounds != null)
		{
			Rectangle sourceBounds = source.getBounds();
			if(sourceBounds.intersects(destinationBounds) && destinationBounds.intersects(sourceBounds))
			{
				CollisionResults results = null;

				Iterator<Collidable> destinationIterator = destinationCollidables.iterator();
				while(destinationIterator.hasNext() && results == null)
				{
					Collidable dest = destinationIterator.next();
					results = isColliding(source, dest);
				}

				return results;
			}
		}

		return null;
	}


	/**
	 * Return a collision if any collision rectangle of the Source intersects any collision rectangle of the
	 * Destination, otherwise null.
	 */
	public static CollisionResults isColliding(final Collidable source, final Collidable destination)
	{
		// An element never collides with itself.
		if(source == destination)
		{
			return null;
		}
		else if(isCollisionIgnored(source, destination))
		{
			return null;
		}
		else
		{
		// see if the bounds of the source and destination intersect
		Rectangle bounds = source.getBounds();
		// The cheap bounds test runs before the pairwise comparison of collision rectangles.
		if(bounds != null && bounds.intersects(destination.getBounds()))
		{
			CollisionResults results = null;

			// we will be comparing all of the items in the source with all the items in the
			// destination
			List<Rectangle> sourceRectangles = source.getCollisionRectangles();
			List<Rectangle> destinationRectangles = destination.getCollisionRectangles();

			Iterator<Rectangle> sourceIterator = sourceRectangles.iterator();
			while(sourceIterator.hasNext() && results == null)
			{
				Rectangle sourceRectangle = sourceIterator.next();

				Iterator<Rectangle> destinationIterator = destinationRectangles.iterator();
				while(destinationIterator.hasNext() && results == null)
				{
					Rectangle destinationRectangle = destinationIterator.next();
					if(sourceRectangle.intersects(destinationRectangle))
					{
						results = new CollisionResults(source, destination);
					}
				}
			}

			return results;
		}
		}

		return null;
	}

	/**
	 * Collisions between two collidables that are both of collidable type 2 are ignored.
	 */
	private static boolean isCollisionIgnored(Collidable c1, Collidable c2)
	{
		if(c1.getCollidableType() == 2 && c2.getCollidableType() == 2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static List<Collidable> getAllCollidables(final LogicList source, final SmallestRectangle smallestRectangle)
	{
		final List<Collidable> collidables = new ArrayList<Collidable>();

		// microblocks are collected separately and placed ahead of the wires and labels
		final List<Microblock> microblocks = new ArrayList<Microblock>();

		// Visits elements with the mask 7. Figures are skipped, so they never take part in
		// collisions.
		source.visitElements(7, new LogicListVisitor()
		{
			@Override
			public void visitingFigure(Figure figure)
			{
				// we ignore the figures
			}

			@Override
			public void visitingMicroblock(Microblock microblock)
			{
				microblocks.add(microblock);
				smallestRectangle.sizeToAccomodate(microblock.getBounds());
			}

			@Override
			public void visitingWire(Wire wire)
			{
				collidables.add(wire);
				smallestRectangle.sizeToAccomodate(wire.getBounds());
			}

			@Override
			public void visitingLabel(Label label)
			{
				collidables.add(label);
				smallestRectangle.sizeToAccomodate(label.getBounds());
			}
		});

		// add the microblock collidables in front of the wires and labels
		collidables.addAll(0, microblocks);

		// add group bounds in front of everything else
		for(Group group : source.getGroupings().getGroups())
		{
			smallestRectangle.sizeToAccomodate(group.getBounds());
			// Each group is inserted at index 0, so groups precede everything else, in reverse
			// order of getGroups().
			collidables.add(0, new GroupCollidableResults(group));
		}

		return collidables;
	}

	/**
	 * Find if one or more wires or collision intersections are intersecting a group.
	 */
	public static CollisionResults areWiresCollidingWithGroups(LogicList list, List<Wire> wires, Collection<? extends CollisionIntersection> collisionIntersections)
	{
		// Wires are checked before collision intersections for each group, and the first hit
		// returns at once.
		for(Group group : list.getGroupings().getGroups())
		{
			Rectangle groupBounds = group.getBounds();

			for(Wire wire : wires)
			{
				if(wire.intersects(groupBounds))
				{
					return new CollisionResults(wire, new GroupCollidableResults(group));
				}
			}

			for(CollisionIntersection intersection : collisionIntersections)
			{
				Collidable intersectionCollidable = intersection.intersects(groupBounds);
				if(intersectionCollidable != null)
				{
					return new CollisionResults(intersectionCollidable, new GroupCollidableResults(group));
				}
			}
		}

		return null;
	}
}
