/*
 * A text-toggle control bound through a ForceableGQLPathUser, plus three derived paths for
 * inactive text, active text and momentary state. Each derived path is the main path's
 * fetchBasePath() result with a fixed suffix appended. The derived paths are filled in only inside
 * collectPaths and rebuilt from the current path on each call. Until then, their getters return
 * null and their index getters receive null. The editable and force flags decide which helper
 * paths are collected, and the force flag also suppresses the momentary path. Border width grows
 * with both flags.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GQLTextToggleControl extends TextToggleControlBase implements Forceable {
    private ForceableGQLPathUser forceableGQLPathUser = new ForceableGQLPathUser();

    /**
     * These suffixes are appended directly to the base path string, so each one starts with a
     * slash.
     */
    private static final String ACTIVE_TEXT_PROPERTY = "/state_text/active_text";
    private static final String INACTIVE_TEXT_PROPERTY = "/state_text/inactive_text";
    private static final String MOMENTARY_PROPERTY = "/cs_momentary";

    /**
     * These fields hold state recomputed by collectPaths. They are not set by any constructor or
     * by copy().
     */
    private GQLPath inactiveTextGqlPath;
    private GQLPath activeTextGqlPath;
    private GQLPath momentaryGqlPath;

    /**
     * Defaults to false for JSON-created instances and is serialised as "isForceable".
     */
    private boolean enableForce;

    //For Json
    public GQLTextToggleControl() { }

    GQLTextToggleControl(String id, Location location, GQLPath gqlPath, boolean editable, boolean enableForce) {

        super(id, location, editable);

        this.forceableGQLPathUser.setPath(gqlPath);
        // The path goes to the helper, while the force flag is kept in this class.
        this.setEnableForce(enableForce);
    }

    @Override
    public TouchViewControl copy() {
        GQLTextToggleControl copy = new GQLTextToggleControl();
        // Only the main path and force flag are copied. The copy's derived paths stay null until
        // its own collectPaths runs.
        super.copy(copy);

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
        return getPathIndex(forceableGQLPathUser.getPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rdGQLP")
    public Path getRelinquishDefaultGQLPath() {
        return forceableGQLPathUser.getRelinquishDefaultGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("rdGQLP.index")
    public int getReliquishDefaultPathIndex() {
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
    @JsonProperty("momGQLP")
    public Path getMomentaryGQLPath() {
        // Non-null only after a collectPaths call that found a usable main path while force was
        // disabled.
        return this.momentaryGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("momGQLP.index")
    public int getMomentaryGQLPathIndex() {
        return getPathIndex(this.momentaryGqlPath);
    }

    @Override
    public List<Path> collectPaths() {
        // The helper's list is extended in place, so the derived paths always come after the
        // helper's paths.
        List <Path> gqlPaths = forceableGQLPathUser.collectPaths(isEditable(), isEnableForce());

        // Reset first so that removing the main path, or turning force on, leaves no stale derived
        // paths from an earlier call.
        inactiveTextGqlPath = null;
        activeTextGqlPath = null;
        momentaryGqlPath = null;

        // Derived paths are built only when the main path exists and reports hasPath(). Otherwise
        // all three stay null and only the helper's paths are returned.
        if (forceableGQLPathUser.getPath() != null && forceableGQLPathUser.getPath().hasPath()) {
            // Example: if fetchBasePath() returns B, the inactive-text path is B +
            // "/state_text/inactive_text" and the active-text path is B +
            // "/state_text/active_text".
            inactiveTextGqlPath = new GQLPath(((GQLPath)getPath()).fetchBasePath() + INACTIVE_TEXT_PROPERTY);
            activeTextGqlPath = new GQLPath(((GQLPath)getPath()).fetchBasePath() + ACTIVE_TEXT_PROPERTY);

            gqlPaths.add(inactiveTextGqlPath);
            gqlPaths.add(activeTextGqlPath);

            // The momentary path (B + "/cs_momentary") is added only when the control is not
            // forceable, so a forceable toggle has just the two text paths beyond the helper's.
            if (!isEnableForce()) {
                momentaryGqlPath = new GQLPath(((GQLPath)getPath()).fetchBasePath() + MOMENTARY_PROPERTY);
                gqlPaths.add(momentaryGqlPath);
            }
        }

        // Resulting order is the helper paths, then inactive text, then active text, then
        // momentary when added.
        return gqlPaths;
    }

    @Override
    public Path.Type getPathType()  { return forceableGQLPathUser.getPathType(); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("itGQLP")
    public GQLPath getInactiveTextGqlPath() {
        // Null until collectPaths has run with a usable main path, and so omitted from JSON under
        // NON_NULL.
        return inactiveTextGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("itGQLP.index")
    public int getInactiveTextGqlPathIndex() {
        return getPathIndex(inactiveTextGqlPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("atGQLP")
    public GQLPath getActiveTextGqlPath() {
        return activeTextGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("atGQLP.index")
    public int getActiveTextGqlPathIndex() {
        return getPathIndex(activeTextGqlPath);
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

    @Override
    public boolean hasErrors() {
        // Only the main path is validated. The derived text and momentary paths do not affect the
        // error state.
        return  forceableGQLPathUser == null ||
                !forceableGQLPathUser.hasPath() ||
                !forceableGQLPathUser.isValidPath();
    }

    @Override
    public int fetchBorderWidth() {
        // Example: not editable and not forceable gives 1; editable only gives 2; forceable only
        // gives 3; editable and forceable gives 4.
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
