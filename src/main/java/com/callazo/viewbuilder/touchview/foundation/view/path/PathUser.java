package com.callazo.viewbuilder.touchview.foundation.view.path;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * PathFactory reads getPathType to pick the validator and resource keys. The result must be
 * non-null, or those switches throw.
 */
public interface PathUser {
    /**
     * Retrieves the path from this path user.
     * @return Path/BACnetPath of this path user
     */
    Path getPath();

    /**
     * Sets the path for this path user.
     * @param path new path of this path user
     */
    void setPath(Path path);

    /**
     * Collects all the internally used paths of this path user -- Useful for:
     * <ol>
     *     <li>Checking paths against a microblock map for errors,</li>
     *     <li>Fetching the values out of these paths.</li>
     * </ol>
     * @return List of relevant paths for this path user
     */
    List<Path> collectPaths();

    /**
     * Indicates which path type this path user uses
     * @return GQL or BACnet
     */
    @JsonIgnore
    Path.Type getPathType();
}
