/*
 * Binds a multi-state control to one GQL path held by an EditableGQLPathUser, and derives from it
 * three sibling paths for state text, number of states and the momentary flag. collectPaths builds
 * the list for discovery: the path user's own paths first, then the three derived ones. The
 * derived paths live only in fields that collectPaths sets, so their getters return null until it
 * has run on a control with a path, and JSON output skips them while null. Copying and the error
 * check use the main path alone.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * GQLMultiStateControl - A multi-state control whose value, state text, number
 * of states and momentary flag come from GQL paths.
 */
public class GQLMultiStateControl extends MultiStateControlBase {

    /**
     * Holds the main path and supplies the relinquish default and priority array paths; every path
     * getter and setter here delegates to it.
     */
    private EditableGQLPathUser editableGQLPathUser = new EditableGQLPathUser();
    /**
     * Suffixes appended to the main path's base path; with a base path B, the state text path
     * becomes B/state_text.
     */
    private final static String STATE_TEXT_PROPERTY = "/state_text";
    private final static String NUMBER_OF_STATES_PROPERTY = "/number_of_states";
    private final static String MOMENTARY_PROPERTY = "/cs_momentary";
    /**
     * Derived paths, recomputed on each collectPaths call and left null when the control has no
     * path.
     */
    private GQLPath stateTextGqlPath;
    private GQLPath numberOfStatesGqlPath;
    private GQLPath momentaryGqlPath;

    /**
     * Default constructor
     */
    public GQLMultiStateControl() {

    }

    /**
     * Package-private; the given path is stored in the path user, not in a field of this class.
     */
    GQLMultiStateControl(String id, Location location, GQLPath gqlPath, boolean editable) {
        super(id, location, editable);
        this.editableGQLPathUser.setPath(gqlPath);
    }

    @Override
    public List<Path> collectPaths() {
        // TODO: MSC - what happens when a user customizes the multi-state?

        List<Path> gqlPaths = editableGQLPathUser.collectPaths(this.isEditable());

        // Cleared first so that a path removed since the previous call does not leave stale
        // derived paths behind to be serialized.
        stateTextGqlPath = null;
        numberOfStatesGqlPath = null;
        momentaryGqlPath = null;

        // derive and add valid paths that we depend on (only if the control has a path)
        if (getPath() != null && getPath().hasPath()) {
            // Each derived path is built from the main path's base path, so the main path must be
            // a GQLPath or the cast fails.
            stateTextGqlPath  = new GQLPath(((GQLPath)this.getPath()).fetchBasePath() + STATE_TEXT_PROPERTY);
            numberOfStatesGqlPath = new GQLPath(((GQLPath)this.getPath()).fetchBasePath() + NUMBER_OF_STATES_PROPERTY);
            momentaryGqlPath = new GQLPath(((GQLPath)this.getPath()).fetchBasePath() + MOMENTARY_PROPERTY);
            // Appended after the path user's own paths, so the list returned by
            // editableGQLPathUser.collectPaths must accept additions.
            gqlPaths.add(stateTextGqlPath);
            gqlPaths.add(numberOfStatesGqlPath);
            gqlPaths.add(momentaryGqlPath);
        }

        return gqlPaths;
    }

    @Override
    public Path.Type getPathType() {
        return editableGQLPathUser.getPathType();
    }

    @Override
    public boolean validateLanguageValue(String value) {
        // TODO: validate that there are "value" number of localized text values in the language portfolio - iffy sometimes
        return true;
    }

    /**
     * Copies base properties and the main path only; the copy's derived paths stay null until its
     * own collectPaths runs.
     */
    @Override
    public TouchViewControl copy() {
        GQLMultiStateControl multiStateControl = new GQLMultiStateControl();
        super.copy(multiStateControl);
        multiStateControl.setPath(new GQLPath(this.getPath()));
        return multiStateControl;
    }

    @Override
    public void setPath(Path path) {
        editableGQLPathUser.setPath(path);
    }

    /**
     * Serialized as GQLP and left out of JSON when no path is set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    @Override
    public Path getPath() {
        return editableGQLPathUser.getPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex() {
        return getPathIndex(editableGQLPathUser.getPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rdGQLP")
    public Path getRelinquishDefaultGQLPath() {
        return editableGQLPathUser.getRelinquishDefaultGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("rdGQLP.index")
    public int getReliquishDefaultPathIndex() {
        return getPathIndex(editableGQLPathUser.getRelinquishDefaultGQLPath());
    }

    /**
     * Non-null only after collectPaths has run on a control with a path.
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

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("paGQLP")
    public Path getPriorityArrayGQLPath() {
        return editableGQLPathUser.getPriorityArrayGQLPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("paGQLP.index")
    public int getPriorityArrayGQLPathIndex() {
        return getPathIndex(editableGQLPathUser.getPriorityArrayGQLPath());
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("stGQLP")
    public GQLPath getStateTextGqlPath() {
        return stateTextGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("stGQLP.index")
    public int getStateTextGqlPathIndex() {
        return getPathIndex(stateTextGqlPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("nosGQLP")
    public GQLPath getNumberOfStatesGqlPath() {
        return numberOfStatesGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("nosGQLP.index")
    public int getNumberOfStatesGqlPathIndex() {
        return getPathIndex(numberOfStatesGqlPath);
    }

    /**
     * Reports an error when the path user is absent, holds no path, or holds a path it judges
     * invalid; derived paths play no part.
     */
    @Override
    public boolean hasErrors() {
        return (editableGQLPathUser == null
                || !editableGQLPathUser.hasPath()
                || !editableGQLPathUser.isValidPath());
    }
}
