/*
 * Builds a properties editor for a point node with the same ten fields as the pulse-to-analog
 * editor: names, description, point number, expander, analog input type, value limits, resolution
 * and notations. The order of work is fixed. The superclass setup comes first, then each field is
 * created with the shared edit flag and added, then all fields are loaded from the node together,
 * and last the error state is recomputed. Getters give callers single fields. Saving ends in
 * PointEditorUtility, which receives the working node and the affected-node set and decides the
 * hook's boolean result.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.AnalogInputTypeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.ExpanderField;
import com.callazo.green.config.foundation.properties.fields.point.MaximumValueField;
import com.callazo.green.config.foundation.properties.fields.point.MinimumValueField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointNumberField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.config.foundation.properties.fields.point.ResolutionField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class TimedLocalOverridePropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
    /**
     * Every field here gets its value only in the constructor; the getters return these same
     * instances.
     */
    private PointDisplayNameField displayNameField;
    private PointReferenceNameField referenceNameField;
    private DescriptionField descriptionField;
    private PointNumberField inputNumberField;
    private ExpanderField expanderField;
    private AnalogInputTypeField inputTypeField;
    private MinimumValueField minimumValueField;
    private MaximumValueField maximumValueField;
    private ResolutionField resolutionField;
    private NotationsField notationsField;

    private boolean isNew;

    public TimedLocalOverridePropertiesEditor(final CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
                                        boolean isEditable, boolean isNew, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                        final AffectedNodes affectedNodes) {

        // The superclass call has to come first and keeps affectedNodes, which
        // doExtraSaveWorkInSaveSession later passes on.
        super(editedNode, sessionManager, isEditable, affectedNodes);
        this.isNew = isNew;

        displayNameField = new PointDisplayNameField(isEditable);
        add(displayNameField);
        // Of all the fields, only the reference name is also given isNew.
        referenceNameField = new PointReferenceNameField(isNew, isEditable);
        add(referenceNameField);
        descriptionField = new DescriptionField(isEditable);
        add(descriptionField);
        // True is passed here as the second argument, matching the pulse-to-analog editor and
        // differing from the pulse-width output editor's false.
        inputNumberField = new PointNumberField(isEditable, true);
        add(inputNumberField);
        expanderField = new ExpanderField(isEditable);
        add(expanderField);
        inputTypeField = new AnalogInputTypeField(isEditable);
        add(inputTypeField);
        minimumValueField = new MinimumValueField(isEditable);
        add(minimumValueField);
        maximumValueField = new MaximumValueField(isEditable);
        add(maximumValueField);
        resolutionField = new ResolutionField(isEditable);
        add(resolutionField);
        notationsField = new NotationsField(isEditable);
        add(notationsField);

        // Runs after the last field is added, so initialization from editedNode reaches all ten
        // fields.
        initializeEditorFields(editorFields, editedNode);
        // Called after loading so the editor's error state is computed from the node's values, not
        // from fields that were never filled.
        errorStatusChanged();
    }

    /**
     * The field's concrete point type is hidden behind DisplayNameCoreNodeField, which it must be
     * assignable to for this to compile.
     */
    @SuppressWarnings("unused")
    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    @SuppressWarnings("unused")
    public PointReferenceNameField getReferenceNameField() {
        return referenceNameField;
    }

    @SuppressWarnings("unused")
    public DescriptionField getDescriptionField() {
        return descriptionField;
    }

    @SuppressWarnings("unused")
    public PointNumberField getInputNumberField() {
        return inputNumberField;
    }

    @SuppressWarnings("unused")
    public ExpanderField getExpanderField() {
        return expanderField;
    }

    @SuppressWarnings("unused")
    public AnalogInputTypeField getInputTypeField() {
        return inputTypeField;
    }

    @SuppressWarnings("unused")
    public MinimumValueField getMinimumValueField() {
        return minimumValueField;
    }

    @SuppressWarnings("unused")
    public MaximumValueField getMaximumValueField() {
        return maximumValueField;
    }

    @SuppressWarnings("unused")
    public ResolutionField getResolutionField() {
        return resolutionField;
    }

    @SuppressWarnings("unused")
    public NotationsField getNotationsField() {
        return notationsField;
    }

    /**
     * Uses the same shared point post-processing as the other point editors; the working node and
     * inherited affectedNodes go in, and the boolean result comes straight back.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode) {
        return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
    }
}
