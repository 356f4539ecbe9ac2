/*
 * Builds a properties editor for a point node out of ten fields: names, description, point number,
 * expander, analog input type, minimum and maximum values, resolution and notations. The
 * constructor first hands the node, session manager, edit flag and affected-node set to the
 * superclass. It then creates each field with the same edit flag and adds it, loads every field
 * from the node, and refreshes the error state. Getters expose single fields to callers. The save
 * hook passes the working node and the affected-node set to PointEditorUtility for point
 * post-processing.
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

public class PulseToAnalogOutputPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
    /**
     * Each field below is assigned only once, in the constructor, and after that is reached only
     * through its getter.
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

    public PulseToAnalogOutputPropertiesEditor(final CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
                                        boolean isEditable, boolean isNew, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                        final AffectedNodes affectedNodes) {

        // Java requires the superclass call to come first; it receives affectedNodes, which the
        // save hook later reads back as an inherited field.
        super(editedNode, sessionManager, isEditable, affectedNodes);
        this.isNew = isNew;

        displayNameField = new PointDisplayNameField(isEditable);
        add(displayNameField);
        // The reference-name field is the only one here that also receives isNew besides the edit
        // flag.
        referenceNameField = new PointReferenceNameField(isNew, isEditable);
        add(referenceNameField);
        descriptionField = new DescriptionField(isEditable);
        add(descriptionField);
        // The second argument is true here, as in TimedLocalOverridePropertiesEditor, while
        // PulseWidthOutputPropertiesEditor passes false for its point-number field.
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

        // Placed after every add call, so loading values from editedNode covers the full set of
        // fields.
        initializeEditorFields(editorFields, editedNode);
        // Called once the fields hold the node's values, so the editor's error state matches what
        // was just loaded.
        errorStatusChanged();
    }

    /**
     * The declared return type is the broader DisplayNameCoreNodeField; this compiles because
     * PointDisplayNameField is assignable to it, and callers see only that type's members.
     */
    @SuppressWarnings("unused")
    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    /**
     * Unlike the display-name getter, this one returns the concrete point type, so callers get its
     * point-specific members.
     */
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
     * Only the working node and the inherited affectedNodes are passed to the utility, and its
     * boolean result is returned unchanged as the result of this hook.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode) {
        return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
    }
}
