/*
 * Holds at most one GQLPath for a control and answers path queries about it. setPath accepts only
 * GQLPath instances and keeps one only when it reports hasPath(), so the field is either null or a
 * path that had a path when it was assigned. collectPaths and hasErrors repeat those checks before
 * using the field.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class GQLPathUser implements PathUser {
    private GQLPath gqlPath;

    // For JSON
    public GQLPathUser() {}

    public GQLPathUser(GQLPath gqlPath) { setPath(gqlPath); }

    @Override
    @JsonProperty("GQLP")
    public Path getPath() { return gqlPath; }

    @Override
    public void setPath(Path path) {
        // Cleared first, so a null argument or a path without a path leaves nothing stored.
        gqlPath = null;

        if (path != null) {
            // A non-GQL path throws a RuntimeException, and any previous path has already been
            // cleared by then.
            if (!(path instanceof GQLPath))
                throw new RuntimeException("Illegal assignment.  Argument must be type GQLPath.");

            if (path.hasPath()) gqlPath = (GQLPath)path;
        }
    }

    public boolean hasPath() {
        return gqlPath != null && gqlPath.hasPath();
    }

    @JsonIgnore
    public boolean isValidPath() {
        // There is no null guard here, so callers must check hasPath() first, as hasErrors does.
        return gqlPath.isValidPath();
    }

    @Override
    public Path.Type getPathType() { return Path.Type.GQL; }

    @Override
    public List<Path> collectPaths() {
        // Each call returns a new list with zero or one entry.
        ArrayList<Path> allPaths = new ArrayList<>();

        if (gqlPath != null && gqlPath.hasPath()) allPaths.add(gqlPath);

        return allPaths;
    }

    public boolean hasErrors() {
        return gqlPath == null ||  !gqlPath.hasPath() || !gqlPath.isValidPath();
    }
}
