/*
 * A radio button control whose binding is held by an EditableGQLPathUser. It exposes the main,
 * relinquish-default and priority-array paths, each paired with an index getter for JSON output
 * filtered by NegativeOneFilter. The value, editable and showSelected settings go to
 * RadioButtonControlBase through a public constructor, and Jackson uses the no-argument one.
 * collectPaths passes the editable flag so the helper can choose which related paths to include.
 * The class has no force flag, no force paths and no border-width override.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GQLRadioButtonControl extends RadioButtonControlBase {
    /**
     * Created at field initialisation so every delegating getter has a target, even on instances
     * built for JSON.
     */
    private EditableGQLPathUser editableGQLPathUser = new EditableGQLPathUser();

    //For JSON
    public GQLRadioButtonControl() { }

    public GQLRadioButtonControl(String id, Location location, GQLPath gqlPath, String value, boolean editable,
                                 boolean showSelected) {

        super(id, location, value, editable, showSelected);

        // The path is stored in the helper only after the base class has recorded the other
        // settings.
        this.editableGQLPathUser.setPath(gqlPath);
    }

    @Override
    public TouchViewControl copy() {
        GQLRadioButtonControl copy = new GQLRadioButtonControl();
        // Base state is copied first. The path lives in the helper, which the base copy does not
        // reach, so it is set on the copy afterwards from a newly built GQLPath.
        super.copy(copy);

        copy.setPath(new GQLPath(getPath()));

        return copy;
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    public Path getPath() {
        return editableGQLPathUser.getPath();
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("GQLP.index")
    public int getPathIndex()  {
        // Each index getter runs the inherited getPathIndex(Path) on its own path.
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
        // Written under the JSON key "rdGQLP.index" from the annotation, whatever the method is
        // called.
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
    public void setPath(Path path) { editableGQLPathUser.setPath(path); }

    /**
     * The editable flag is the only input here, so the set of collected paths changes with
     * isEditable().
     */
    @Override
    public List<Path> collectPaths() { return editableGQLPathUser.collectPaths(isEditable()); }

    @Override
    public Path.Type getPathType()  { return editableGQLPathUser.getPathType(); }

    @Override
    public boolean hasErrors() {
        // Only the main path is tested; the relinquish-default and priority-array paths do not
        // affect the error state.
        return  editableGQLPathUser == null ||
                !editableGQLPathUser.hasPath() ||
                !editableGQLPathUser.isValidPath();
    }
}
