/*
 * Walks the graph formed by each ViewEntityLocation's six neighbor lists depth first, handing each
 * reachable entity to the callback once. Each public overload creates a fresh visited list that is
 * shared across the whole walk. An entity reachable from several starting entities, or through a
 * cycle of neighbors, is therefore reported only at its first encounter.
 */
package com.callazo.salamander.renderer.services.view.compactor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntityVisitor
{
	public void visitEntities(ViewEntityLocation startingEntity, EntityVisitorInteraction visitor)
	{
		List<ViewEntityLocation> alreadyVisitedEntities = new ArrayList<>();
		visitEntitiesInternal(startingEntity, visitor, alreadyVisitedEntities);
	}

	public void visitEntities(List<ViewEntityLocation> startingEntities, EntityVisitorInteraction visitor)
	{
		// A list of entities already visited and passed to visitor.
		// This list is needed, because there is a possibility to get into a visit loop.
		List<ViewEntityLocation> alreadyVisitedEntities = new ArrayList<>();
		visitEntitiesInternal(startingEntities, visitor, alreadyVisitedEntities);
	}

	/**
	 * The entity is marked and reported before its neighbors are explored, so callbacks run in
	 * pre-order; neighbor lists go top, bottom, right, left, front, back, each fully recursed
	 * before the next.
	 */
	private void visitEntitiesInternal(ViewEntityLocation entity, EntityVisitorInteraction visitor,
		List<ViewEntityLocation> alreadyVisitedEntities)
	{
		// contains compares with equals and scans the list, so each check costs time proportional
		// to the number of entities already visited.
		if (alreadyVisitedEntities.contains(entity))
		{
			return;
		}
		alreadyVisitedEntities.add(entity);
		visitor.visitEntity(entity);

		visitEntitiesInternal(entity.getTopNeighbors(), visitor, alreadyVisitedEntities);
		visitEntitiesInternal(entity.getBottomNeighbors(), visitor, alreadyVisitedEntities);
		visitEntitiesInternal(entity.getRightNeighbors(), visitor, alreadyVisitedEntities);
		visitEntitiesInternal(entity.getLeftNeighbors(), visitor, alreadyVisitedEntities);
		visitEntitiesInternal(entity.getFrontNeighbors(), visitor, alreadyVisitedEntities);
		visitEntitiesInternal(entity.getBackNeighbors(), visitor, alreadyVisitedEntities);
	}

	private void visitEntitiesInternal(List<ViewEntityLocation> entities, EntityVisitorInteraction visitor,
		List<ViewEntityLocation> alreadyVisitedEntities)
	{
		for (Iterator<ViewEntityLocation> viewEntityLocationIterator = entities.iterator(); viewEntityLocationIterator.hasNext(); ) {
			ViewEntityLocation viewEntityLocation = viewEntityLocationIterator.next();
			visitEntitiesInternal(viewEntityLocation, visitor, alreadyVisitedEntities);
		}
	}

	public interface EntityVisitorInteraction
	{
		void visitEntity(ViewEntityLocation entity);
	}
}
