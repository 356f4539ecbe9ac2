package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.points.PointEditorUtility;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.CoreNodeReferenceNameValidator;
import com.callazo.green.config.foundation.properties.fields.TextEditorCoreNodeField;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ReferenceNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import java.util.EnumSet;

/**
 * The reference name for the point.
 * <p/>
 * It may be edited only when the field was created editable and the point allows its reference name to be edited.
 * Saving renames the point in the equipment definition.
 */
public class PointReferenceNameField extends ReferenceNameField implements TextEditorCoreNodeField<CoreNode>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria> {
    @Override
    public String toString() {
        return "Reference Name: "+getValue() + dumpErrorForDebugPurposes();
    }

    private boolean isNew;
    /**
     * This keeps the editability given at construction, because initialize later overwrites the
     * enabled state with the point's own rule.
     */
    private boolean originallyWasEditable;
    private boolean isPhantom;

    /**
     * Creates a new instance.
     * @param isNew          Whether or not the point is new
     * @param isEditable     Whether or not this property can be edited
     */
    public PointReferenceNameField(boolean isNew, boolean isEditable) {
        super(isEditable);
        this.isNew = isNew;
        originallyWasEditable = isEditable;
    }

    /**
     * Creates the validator used for this field's reference name.
     * @return the appropriate reference name validator
     */
    protected ReferenceNameValidator createReferenceNameValidator() {
        // The validator is created with the field name, so its messages can name the field.
        return new CoreNodeReferenceNameValidator(getFieldName(), true);
    }

    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // editable only if the point allows it and the field was created editable
        boolean isReferenceNameEditable = PointEditorUtility.isPointReferenceNameEditable(coreNode) && originallyWasEditable;

        // The field is enabled only when both conditions hold. For example, a point that allows
        // renaming still stays disabled if the field was created read only.
        setEnabled(isReferenceNameEditable);
        String referenceName = coreNode.getReferenceName();
        initialize(referenceName, propertiesEditor);
    }

    public String getFieldName() {
        return "Reference Name";
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        // A disabled field writes nothing and reports no error.
        if (!isEnabled()) {
            return null;
        }

        boolean previousHadAnError = error != null;

        String referenceName = getValue();

        // Full validation runs against the target node before anything is renamed. Any validation
        // error skips the rename.
        error = referenceNameValidator.validateReferenceNameFully(referenceName, saveToNode);

        if (error == null) {
            try {
                CoreNode myEquipment = saveToNode.findMyEquipment();
                CoreEquipmentNode equipmentDefinitionNode = (CoreEquipmentNode) myEquipment;
                // equipment in this category keeps its definition in an attribute
                if (equipmentDefinitionNode.isInCategory(2105344)) {
                    equipmentDefinitionNode = (CoreEquipmentNode) myEquipment.getCoreNodeAttribute(CoreNode.DEFINITION);
                }
                EquipmentDefinitionBuilder builder = new EquipmentDefinitionBuilder(saveToNode.getSession());
                // The rename goes from the value shown at initialize to the current value. It is
                // applied to the definition, not to the point node directly.
                builder.renameCBForPhantom(equipmentDefinitionNode, getOriginalValue(), getValue());
            } catch (Exception e) {
                e.printStackTrace();
                // This error is returned without being stored in error and without notifying
                // observers.
                return new BasicEditorFieldError("Internal error. Failed to save reference name.");
            }
        }

        // Observers are notified on a new error, or when a previous error has just been cleared.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> coreEditorFieldTypes) {
        return coreEditorFieldTypes.contains(CoreEditorFieldTypes.ReferenceName);
    }

    @Override
    public BasicTextMatchingResults matches(BasicTextSearchCriteria basicTextSearchCriteria) {
        // A result is returned only when the criteria allow searching this field and its text
        // matches. Otherwise null means no match.
        if (basicTextSearchCriteria.shouldSearch(this) &&
                (basicTextSearchCriteria.isTextuallyAMatch(getValue()))) {
            return new BasicTextMatchingResults(getFieldName(), getValue());
        }
        return null;
    }
}
