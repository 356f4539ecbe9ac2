/*
 * Builds a properties editor for a point node out of ten fields: names, description, point number,
 * expander, analog output type, value limits, resolution and notations. The superclass receives
 * the node, session manager, edit flag and affected-node set. Then each field is created with that
 * edit flag and added, all fields are loaded from the node in one call, and the error state is
 * refreshed. Getters return single fields. On save, the hook defers to PointEditorUtility, passing
 * the working node and the affected-node set, and returns its outcome.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.AnalogOutputTypeField;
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

public class PulseWidthOutputPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode> {
    /**
     * These fields are set only in the constructor and are handed out unchanged by the matching
     * getters.
     */
    private PointDisplayNameField displayNameField;
    private PointReferenceNameField referenceNameField;
    private DescriptionField descriptionField;
    private PointNumberField outputNumberField;
    private ExpanderField expanderField;
    private AnalogOutputTypeField outputTypeField;
    private MinimumValueField minimumValueField;
    private MaximumValueField maximumValueField;
    private ResolutionField resolutionField;
    private NotationsField notationsField;

    private boolean isNew;

    public PulseWidthOutputPropertiesEditor(final CoreNode editedNode, PropertiesEditorSessionManager sessionManager,
                                        boolean isEditable, boolean isNew, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                        final AffectedNodes affectedNodes) {

        // This has to be the first statement; affectedNodes handed over here is the same inherited
        // field the save hook passes on later.
        super(editedNode, sessionManager, isEditable, affectedNodes);
        this.isNew = isNew;

        displayNameField = new PointDisplayNameField(isEditable);
        add(displayNameField);
        // isNew goes only to the reference-name field; every other field is built from the edit
        // flag alone.
        referenceNameField = new PointReferenceNameField(isNew, isEditable);
        add(referenceNameField);
        descriptionField = new DescriptionField(isEditable);
        add(descriptionField);
        // False is passed as the second argument here, while the pulse-to-analog and
        // timed-override editors pass true to their point-number fields.
        outputNumberField = new PointNumberField(isEditable, false);
        add(outputNumberField);
        expanderField = new ExpanderField(isEditable);
        add(expanderField);
        // An output-type field takes the place of the analog input-type field that the other
        // ten-field editors use.
        outputTypeField = new AnalogOutputTypeField(isEditable);
        add(outputTypeField);
        minimumValueField = new MinimumValueField(isEditable);
        add(minimumValueField);
        maximumValueField = new MaximumValueField(isEditable);
        add(maximumValueField);
        resolutionField = new ResolutionField(isEditable);
        add(resolutionField);
        notationsField = new NotationsField(isEditable);
        add(notationsField);

        // Comes after the last add so that every field, notations included, is loaded from
        // editedNode.
        initializeEditorFields(editorFields, editedNode);
        // Refreshes the error state only after loading, so it reflects the node's current values.
        errorStatusChanged();
    }

    /**
     * Returns the point display-name field through its broader DisplayNameCoreNodeField type,
     * which is valid because the point field is assignable to it.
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
    public PointNumberField getOutputNumberField() {
        return outputNumberField;
    }

    @SuppressWarnings("unused")
    public ExpanderField getExpanderField() {
        return expanderField;
    }

    @SuppressWarnings("unused")
    public AnalogOutputTypeField getOutputTypeField() {
        return outputTypeField;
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
     * Delegates entirely to the shared point utility with the working node and inherited
     * affectedNodes, and returns the utility's boolean as is.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode) {
        return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
    }
}
