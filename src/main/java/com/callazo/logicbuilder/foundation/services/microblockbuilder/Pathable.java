package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * The Pathable interface is implemented for objects that have paths that need to be fixed.
 */
public interface Pathable {
    /**
     * @return The object's path.
     */
    public Path getPath();

    /**
     * Sets the object's path.
     * @param newPath The new path.
     */
    public void setPath(Path newPath);
}
