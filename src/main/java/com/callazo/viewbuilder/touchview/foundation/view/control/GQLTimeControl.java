/*
 * Serves a time control whose value comes from a GQL path, with all path state held in one
 * EditableGQLPathUser helper. The main path, the relinquish-default path and the priority-array
 * path are exposed as JSON properties, each with an index property. Each index comes from the
 * inherited getPathIndex, and NegativeOneFilter decides whether it is left out. When the control
 * uses system time, path errors are ignored.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GQLTimeControl extends TimeControlBase {

    /**
     * Single owner of every path this control reports; each getter and setter below delegates
     * here.
     */
    private EditableGQLPathUser editableGQLPathUser = new EditableGQLPathUser();

    public GQLTimeControl() {
    }

    /**
     * Package-private; the path goes straight into the helper after the base class stores the id,
     * location and flags.
     */
    GQLTimeControl(String controlId, Location location, GQLPath gqlPath, boolean useSystemTime, boolean editable) {
        super(controlId, location, useSystemTime, editable);
        editableGQLPathUser.setPath(gqlPath);
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    public Path getPath() {
        return editableGQLPathUser.getPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex() {
        // Each index property pairs with its path property and is written only when
        // NegativeOneFilter does not match it.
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
    public void setPath(Path path) {
        editableGQLPathUser.setPath(path);
    }
    
    @Override
    public List<Path> collectPaths() {
        // Passes the editable flag so the helper can choose which of its paths to return.
        return editableGQLPathUser.collectPaths(isEditable());
    }

    @Override
    public Path.Type getPathType() {
        return editableGQLPathUser.getPathType();
    }

    @Override
    public TouchViewControl copy() {
        GQLTimeControl copy = new GQLTimeControl();
        // Base-class fields are filled first, then the path is set from a new GQLPath built from
        // this control's path, so the copy holds its own path object.
        super.copy(copy);
        copy.setPath(new GQLPath(getPath()));
        return copy;
    }

    @Override
    public boolean hasErrors() {
        // With system time on, no path is read, so a missing or invalid path does not count as an
        // error.
        return getUseSystemTime() ? false : editableGQLPathUser.hasErrors();
    }
}
