/*
 * A numeric control that binds its value through a ForceableGQLPathUser helper. The helper
 * supplies the main path, the related relinquish-default, priority-array, force-value, force-level
 * and force-status paths, path collection and validation. Each path getter is paired with an index
 * getter serialised under "<key>.index", and a NegativeOneFilter value filter decides whether that
 * index is written. Jackson builds instances with the no-argument constructor, while the package
 * constructor passes display settings to NumberControlBase and then stores the path and force
 * flag. The editable and force flags steer both collectPaths and fetchBorderWidth.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.NumberControlLimits;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GQLNumberControl extends NumberControlBase implements Forceable {
    /**
     * Created at field initialisation, so a control built by the JSON constructor still has a
     * helper for every getter to delegate to.
     */
    private ForceableGQLPathUser forceableGQLPathUser      = new ForceableGQLPathUser();
    /**
     * Defaults to false for JSON-created instances. It is serialised as "isForceable" through the
     * annotated accessor pair at the end of the class.
     */
    private boolean enableForce;

    //For Json
    public GQLNumberControl() {}

    GQLNumberControl(String id, Location location, GQLPath gqlPath, NumberControlLimits limits, Float scalingFactor,
                     boolean showUnits, BACnetEngineeringUnits previewUnits, boolean editable, boolean enableForce) {

        // The base class receives everything except the path and the force flag, which belong to
        // this class and are stored after the super call.
        super(id, location, limits, scalingFactor, showUnits, previewUnits, editable);

        this.forceableGQLPathUser.setPath(gqlPath);
        this.setEnableForce(enableForce);
    }

    @Override
    public TouchViewControl copy() {
        GQLNumberControl copy = new GQLNumberControl();
        // Base state is copied onto the fresh instance first. The path and force flag are private
        // to this class, so they are set separately below.
        super.copy(copy);

        // Builds a new GQLPath from the current path instead of handing the same object to the
        // copy.
        copy.setPath(new GQLPath(getPath()));
        copy.setEnableForce(isEnableForce());

        return copy;
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    public Path getPath() {
        return forceableGQLPathUser.getPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex()  {
        // The index comes from the inherited getPathIndex(Path), applied to whichever path the
        // helper currently holds.
        return getPathIndex(forceableGQLPathUser.getPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rdGQLP")
    public Path getRelinquishDefaultGQLPath() {
        return forceableGQLPathUser.getRelinquishDefaultGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("rdGQLP.index")
    public int getRelinquishDefaultPathIndex() {
        return getPathIndex(forceableGQLPathUser.getRelinquishDefaultGQLPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("paGQLP")
    public Path getPriorityArrayGQLPath() {
        return forceableGQLPathUser.getPriorityArrayGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("paGQLP.index")
    public int getPriorityArrayGQLPathIndex() {
        return getPathIndex(forceableGQLPathUser.getPriorityArrayGQLPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fvGQLP")
    public Path getForceValueGQLPath() {
        return forceableGQLPathUser.getForceValueGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("fvGQLP.index")
    public int getForceValueGQLPathIndex() {
        return getPathIndex(forceableGQLPathUser.getForceValueGQLPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("flGQLP")
    public Path getForceLevelGQLPath() {
        return forceableGQLPathUser.getForceLevelGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("flGQLP.index")
    public int getForceLevelGQLPathIndex() {
        return getPathIndex(forceableGQLPathUser.getForceLevelGQLPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fsGQLP")
    public Path getForceStatusGQLPath() {
        return forceableGQLPathUser.getForceStatusGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("fsGQLP.index")
    public int getForceStatusGQLPathIndex() {
        return getPathIndex(forceableGQLPathUser.getForceStatusGQLPath());
    }

    @Override
    public void setPath(Path path) { forceableGQLPathUser.setPath(path); }

    /**
     * Passing both flags lets the helper choose which of its extra paths join the main one. A
     * read-only, unforced control and an editable, forced one can therefore return lists of
     * different length.
     */
    @Override
    public List<Path> collectPaths() { return forceableGQLPathUser.collectPaths(isEditable(), isEnableForce()); }

    @Override
    public Path.Type getPathType() { return forceableGQLPathUser.getPathType(); }

    @Override
    public boolean hasErrors() {
        // Short-circuit order matters: the validity check runs only after the null check and the
        // hasPath check have passed.
        return  forceableGQLPathUser == null ||
                !forceableGQLPathUser.hasPath() || !forceableGQLPathUser.isValidPath();
    }

    @Override
    public int fetchBorderWidth() {
        // Example: read-only and not forceable gives 1; editable only gives 2; forceable only
        // gives 1 + 2 = 3; editable and forceable gives 2 + 2 = 4.
        int borderWidth = 1;

        if (isEditable()) borderWidth = 2;
        if (isEnableForce()) borderWidth += 2;

        return borderWidth;
    }

    @Override
    @JsonProperty("isForceable")
    public boolean isEnableForce() { return enableForce; }

    @Override
    @JsonProperty("isForceable")
    public void setEnableForce(boolean enableForce) { this.enableForce = enableForce;  }
}
