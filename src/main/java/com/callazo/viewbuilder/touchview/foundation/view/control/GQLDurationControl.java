package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.DurationFormat;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * GQLDurationControl - A duration control whose value comes from a GQL path.
 */
public class GQLDurationControl extends DurationControlBase {
    /**
     * The gql contained within the control.
     */
    private EditableGQLPathUser editableGQLPathUser = new EditableGQLPathUser();

    /**
     * Default constructor.
     */
    public GQLDurationControl() { 
    }

    /**
     * Unlike the date control, this constructor is public.
     */
    public GQLDurationControl(String controlId, Location location, GQLPath controlPath
            , boolean editable, DurationFormat durationFormat
            , ScalingFactor microblockUnits) {
        super(controlId, location, editable, durationFormat, microblockUnits);
        editableGQLPathUser.setPath(controlPath);
    }


    /**
     * Returns the path used by the control to display the value.
     *
     * @return the GQLPath used to get the duration value.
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
     * Returns the list of paths the DurationControl control builder will try to
     * discover
     *
     * @return list of paths
     */
    @Override
    public List<Path> collectPaths() {
        // This control derives no extra paths; the collected list is exactly what the helper
        // returns for the editable flag.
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
        GQLDurationControl gqlDurationControl = new GQLDurationControl();

        // copy base class properties
        super.copy(gqlDurationControl);

        // copy our local properties
        gqlDurationControl.setPath(new GQLPath(this.getPath()));
        return  gqlDurationControl;
    }

    @Override
    public boolean hasErrors() {
        // Any one of these three conditions marks the control as having errors.
        return (editableGQLPathUser == null
                || !editableGQLPathUser.hasPath()
                || !editableGQLPathUser.isValidPath());
    }
}
