package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A check box control that retrieves its data from a GQLPath source and can
 * optionally be forced.
 */
public class GQLCheckBoxControl extends CheckBoxControlBase implements Forceable {

    /**
     * Every path, including the force paths, is held in this helper; the control keeps only the
     * momentary path and the force flag.
     */
    private ForceableGQLPathUser forceableGQLPathUser = new ForceableGQLPathUser();
    private final static String MOMENTARY_PROPERTY = "/cs_momentary";
    private GQLPath momentaryGqlPath;
    private boolean enableForce;

    /**
     * Default constructor for JSON deserialization
     */
    public GQLCheckBoxControl() {

    }

    /**
     * Internal use only
     */
    GQLCheckBoxControl(String key, Location location, GQLPath gqlPath, boolean editable, boolean showSelected, boolean enableForce) {
        super(key, location, editable, showSelected);
        this.forceableGQLPathUser.setPath(gqlPath);
        // The flag is only stored here; the force paths are built later in collectPaths.
        this.setEnableForce(enableForce);
    }

    /**
     * copy control data
     */
    @Override
    public TouchViewControl copy() {
        GQLCheckBoxControl gqlCheckBoxControl = new GQLCheckBoxControl();
        super.copy(gqlCheckBoxControl);
        gqlCheckBoxControl.setEnableForce(this.isEnableForce());
        // Only the main path is copied; derived force and momentary paths stay null until the
        // copy's collectPaths runs.
        gqlCheckBoxControl.setPath(new GQLPath(this.getPath()));
        return gqlCheckBoxControl;
    }

    /**
     * Returns the path used by the check box control to fetch its value
     * @return the GQLPath used to get the check box value
     */
    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    public Path getPath() {
        return forceableGQLPathUser.getPath();
    }

    /**
     * Return the path's index to the list
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex() {
        return getPathIndex(forceableGQLPathUser.getPath());
    }

    /**
     * Gets the relinquish default GQLPath - a GQL path to the UINT of 1-16 that
     * represents the Priority Array index that is to be relinquished.
     * @return the rd GQLPath
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rdGQLP")
    public Path getRelinquishDefaultGQLPath() {
        return forceableGQLPathUser.getRelinquishDefaultGQLPath();
    }

    /**
     * A -1 index is left out of the JSON by the filter, so unresolved paths send no index.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("rdGQLP.index")
    public int getReliquishDefaultPathIndex() {
        return getPathIndex(forceableGQLPathUser.getRelinquishDefaultGQLPath());
    }

    /**
     * Gets the priority array path - a GQLPath to the Priority Array electrode
     * @return the priority array GQLPath
     */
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

    /**
     * Discovered momentary path - derived from the control's base path during
     * path collection when force is not enabled.  The derived momentary path
     * appends the property "/cs_momentary" to the base path
     * @return the discovered cs_momentary GQL path
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("momGQLP")
    public Path getMomentaryGQLPath() {
        return momentaryGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("momGQLP.index")
    public int getMomentaryGQLPathIndex() {
        return getPathIndex(momentaryGqlPath);
    }

    /**
     * Discovered path for Force Value - GQLPath + /force_value
     *
     * @return the path
     */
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

    /**
     * Discovered path for Force Level - GQLPath + /force_level
     *
     * @return the path
     */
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

    /**
     * Discovered path for Force Status - GQLPath + /force_status
     *
     * @return the path
     */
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
    public void setPath(Path path){
        forceableGQLPathUser.setPath(path);
    }

    /**
     * Returns the list of paths the checkbox control builder will try to discover.
     *
     * @return list of paths
     */
    @Override
    public List<Path> collectPaths() {

        // The helper clears and rebuilds its force paths, so this call has to come before any
        // force getter is read.
        List<Path> gqlPaths = forceableGQLPathUser.collectPaths(this.isEditable(), this.isEnableForce());
        // Reset first so a control that changed to forced, or lost its path, stops reporting an
        // old momentary path.
        this.momentaryGqlPath = null;
        // Momentary and force paths never both exist: momentary is added only when force is off.
        if (this.getPath() != null && getPath().hasPath() && !isEnableForce()) {
            // Example: a base path "p" yields "p/cs_momentary", added after the helper's paths.
            this.momentaryGqlPath = new GQLPath(((GQLPath)this.getPath()).fetchBasePath() + MOMENTARY_PROPERTY);
            gqlPaths.add(momentaryGqlPath);
        }

        return gqlPaths;
    }

    /**
     * Returns the path type stored in this control
     */
    @Override
    public Path.Type getPathType() {
        return forceableGQLPathUser.getPathType();
    }

    @Override
    public boolean hasErrors() {
        // Reports an error when the helper is missing, has no path, or its path is not valid.
        return (forceableGQLPathUser == null
                || !forceableGQLPathUser.hasPath()
                || !forceableGQLPathUser.isValidPath());
    }

    /**
     * The getter and setter share one JSON name, so the flag is written and read back under
     * "isForceable".
     */
    @Override
    @JsonProperty("isForceable")
    public boolean isEnableForce() {
        return enableForce;
    }

    @Override
    @JsonProperty("isForceable")
    public void setEnableForce(boolean enableForce) {
        this.enableForce = enableForce;
    }
}
