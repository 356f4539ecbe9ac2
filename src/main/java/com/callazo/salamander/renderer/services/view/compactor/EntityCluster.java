/*
 * Groups a list of ViewEntityLocation objects and records, when built, the bounding rectangle of
 * those not marked removed. After the entities have been moved, centerEntitiesOnOriginalBounds
 * recomputes the bounds and shifts every non-removed entity so the new bounds share the recorded
 * center. The list is held by reference, so removals or moves made through it by other code change
 * what both calculations see.
 */
package com.callazo.salamander.renderer.services.view.compactor;

import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

public class EntityCluster
{
    /**
     * Captured once in the constructor and never recomputed, so every centering call aims at this
     * rectangle's center.
     */
    private Rectangle originalBounds;
    private List<ViewEntityLocation> entities;

    public EntityCluster(List<ViewEntityLocation> entities)
    {
        this.entities = entities;
        originalBounds = calculateSmallestRectangle();
    }

    /**
     * Entities whose hasBeenRemoved is true are skipped, so they neither widen the bounds nor get
     * moved later.
     */
    private Rectangle calculateSmallestRectangle()
    {
        SmallestRectangle smallestRectangle = new SmallestRectangle();
        for (Iterator<ViewEntityLocation> viewEntityLocationIterator = entities.iterator(); viewEntityLocationIterator.hasNext(); ) {
            ViewEntityLocation entity = viewEntityLocationIterator.next();
            if (!entity.hasBeenRemoved())
                smallestRectangle.sizeToAccomodate(entity.getViewEntity().getExtents());
        }
        return smallestRectangle.getRectangle();
    }

    public void centerEntitiesOnOriginalBounds()
    {
        Point centerOffset = getCenterOffsetFromOriginalBounds();
        // Null means one of the two rectangles was null, and the entities are left where they are.
        if (centerOffset == null) {
            System.out.println("Cannot center entities.");
            return;
        }
        if (centerOffset.x == 0 && centerOffset.y == 0)
            return;
        for (Iterator<ViewEntityLocation> iterator = entities.iterator(); iterator.hasNext(); ) {
            ViewEntityLocation entity = iterator.next();
            if (!entity.hasBeenRemoved())
                entity.moveBy(centerOffset.x, centerOffset.y);
        }
    }

    private Point getCenterOffsetFromOriginalBounds()
    {
        Rectangle newBounds = calculateSmallestRectangle();
        if (newBounds == null || originalBounds == null)
            return null;
        double originalCenterX = originalBounds.getCenterX();
        double originalCenterY = originalBounds.getCenterY();
        double newCenterX = newBounds.getCenterX();
        double newCenterY = newBounds.getCenterY();
        // The offset is original minus new center, truncated toward zero: an original center (50,
        // 40) and new center (45.5, 40) give (4, 0), so entities move 4 right and end half a pixel
        // short.
        return new Point((int)(originalCenterX - newCenterX), (int)(originalCenterY - newCenterY));
    }

	@Override
    public String toString()
    {
        return ViewEntityLocation.toDebugString(entities, 0, false);
    }

    public Rectangle getOriginalBounds()
    {
        return originalBounds;
    }

    public List<ViewEntityLocation> getEntities()
    {
        return entities;
    }
}
