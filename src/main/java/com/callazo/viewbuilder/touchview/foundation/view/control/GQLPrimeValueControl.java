/*
 * A prime value control bound to a single GQLPath through a GQLPathUser. It carries only the main
 * path, with no editable or force paths. Display settings go to PrimeValueControlBase, while path
 * access, collection, type and error checks all delegate to the helper. The path is serialised as
 * "GQLP", with an index under "GQLP.index" subject to NegativeOneFilter.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GQLPrimeValueControl extends PrimeValueControlBase {
    /**
     * Initialised eagerly, so the JSON constructor path also has a helper to delegate to.
     */
    private GQLPathUser gqlPathUser = new GQLPathUser();

    //For Json
    public GQLPrimeValueControl() {}

    GQLPrimeValueControl(String id, Location location, GQLPath gqlPath,
                         boolean showUnits, BACnetEngineeringUnits previewUnits) {
        super(id, location, showUnits, previewUnits);

        // The helper drops a path for which hasPath() is false and throws a RuntimeException for a
        // path that is not a GQLPath.
        this.gqlPathUser.setPath(gqlPath);
    }

    @Override
    public TouchViewControl copy() {
        GQLPrimeValueControl copy = new GQLPrimeValueControl();
        super.copy(copy);

        // Builds a new GQLPath from this control's path for the copy, rather than sharing the same
        // object.
        copy.setPath(new GQLPath(getPath()));

        return copy;
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    public Path getPath() {
        return gqlPathUser.getPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex()  {
        return getPathIndex(gqlPathUser.getPath());
    }

    @Override
    public void setPath(Path path) { gqlPathUser.setPath(path); }

    /**
     * Returns zero or one path, because the helper adds the path only when it is present and
     * reports hasPath().
     */
    @Override
    public List<Path> collectPaths() { return gqlPathUser.collectPaths(); }

    @Override
    public Path.Type getPathType()  { return gqlPathUser.getPathType(); }

    @Override
    public boolean hasErrors() {
        // hasPath is checked before isValidPath because GQLPathUser.isValidPath dereferences the
        // stored path without a null check.
        return  gqlPathUser == null ||
                !gqlPathUser.hasPath() ||
                !gqlPathUser.isValidPath();
    }
}
