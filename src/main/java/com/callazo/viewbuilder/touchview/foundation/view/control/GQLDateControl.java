package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * GQLDateControl - A date control whose value comes from a GQL path.
 */
public class GQLDateControl extends DateControlBase {

    /**
     * The gql contained within the control.
     */
    private EditableGQLPathUser editableGQLPathUser = new EditableGQLPathUser();


    /**
     * Default constructor.
     */
    public GQLDateControl() { 
    }

    /**
     * Package-private, so only code in this package can build a control with a path already set.
     */
    GQLDateControl(String controlId, Location location, GQLPath controlPath, boolean useSystemDate, boolean editable) {
        super(controlId, location, useSystemDate, editable);
        editableGQLPathUser.setPath(controlPath);
    }

    /**
     * Returns the path used by the control to display the value.
     *
     * @return the GQLPath used to get the date value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    @Override
    public Path getPath() {
        return editableGQLPathUser.getPath();
    }

    /**
     * Return the path's index to the list
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex() {
        return getPathIndex(editableGQLPathUser.getPath());
    }

    /**
     * Gets the relinquish default GQLPath - a GQL path to the UINT of 1-16 that
     * represents the Priority Array index that is to be relinquished.
     *
     * @return the rd GQLPath
     */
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
     * Gets the priority array path - a GQLPath to the Priority Array electrode
     *
     * @return the priority array GQLPath
     */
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

    @Override
    public void setPath(Path path){
         editableGQLPathUser.setPath(path);
    }

    /**
     * Returns the list of paths the DateControl control builder will try to
     * discover
     *
     * @return list of paths
     */
    @Override
    public List<Path> collectPaths() {
        // The editable flag is passed through, so what the helper collects depends on it.
        return editableGQLPathUser.collectPaths(isEditable());
    }

    /**
     * Returns the path type stored in this control.
     */
    @Override
    public Path.Type getPathType() {
        return editableGQLPathUser.getPathType();
    }

    @Override
    public TouchViewControl copy() {
        // Only the path is copied here; the base class handles its own fields through super.copy.
        GQLDateControl gqlDateControl = new GQLDateControl();

        // copy base class properties
        super.copy(gqlDateControl);

        // copy our local properties
        gqlDateControl.setPath(new GQLPath(this.getPath()));
        return  gqlDateControl;
    }

    @Override
    public boolean hasErrors() {
        // A control that uses the system date never reports path errors, even with no path set.
        return !this.getUseSystemDate() && editableGQLPathUser.hasErrors();
    }
}
