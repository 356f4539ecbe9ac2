package com.callazo.green.directaccess;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

/**
 * An interface used by other internal interfaces that needs access to the node address routines.
 */
public interface CoreNodeLocationInternal extends LocationInternal {
    /**
     * Returns the corenode for this location. May return null if the location does not have a backing
     * corenode for some reason (such as because the provided dataSession is invalid).
     *
     * @param dataSession the corenode data session
     * @return the corenode for this location or null
     */
    CoreNode getNode(CoreDataSession dataSession);

    /**
     * Returns the node for this location in the current corenode data session.
     *
     * @return the corenode for this location
     */
    @NotNull
    CoreNode getNode();

    /**
     * Returns the database id of the node backing this location or DbId.NULL_DBID if there is no
     * corenode for this location (for example, if the location doesn't exist).
     *
     * @return database id of the node for this location or DbId.NULL_DBID
     */
    long getDbid();
}
