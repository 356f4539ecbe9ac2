package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;

import java.awt.Rectangle;

/**
 * Finds a {@link Collidable} that intersects the given bounds.
 */

public
interface CollisionIntersection
{
    /**
     * Returns the Collidable overlapping bounds, if there is one.
     */
    public Collidable intersects( Rectangle bounds );
}
