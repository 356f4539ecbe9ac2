/*
 * Field that edits a core node's list of source tree rules, keeping them in a SourceTreeRulesCache
 * until save writes them to a node in the saving session. Adding or editing a rule opens a
 * temporary BasicPropertiesEditor with a rule-type field and parent and child name fields sharing
 * it. The values are copied back into the rule only if the edit is accepted. Each change sets
 * hasMadeChanges and notifies value observers. The validator given to the cache and to new rules
 * reuses the two name fields' static checks.
 */
package com.callazo.green.config.foundation.services.sourcetree;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractGenericEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.sourcetree.SourceTreeRuleContext;
import com.callazo.green.sourcetree.SourceTreeRulesCache;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUtility;

import java.util.EnumSet;
import java.util.List;

public class SourceTreeRulesEditor extends AbstractGenericEditorCoreNodeField<CoreNode> {
    private boolean hasMadeChanges = false;

    /**
     * Returns nothing to its caller; when either pattern fails the checks for the given type, it
     * only asks the UI to refresh its state.
     */
    private SourceTreeRuleContext.SourceTreeRuleValidator validator = (parentRefNamePattern, childRefNamePattern, ruleType) -> {
        EditorFieldError parentReferenceNameError = ParentMicroblockReferenceNameField.validate(parentRefNamePattern, ruleType);
        EditorFieldError childReferenceNameError = ChildMicroblockReferenceNameField.validate(childRefNamePattern, ruleType);

        boolean hasErrors = (parentReferenceNameError != null) || (childReferenceNameError != null);

        if (hasErrors) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
    };

    private SourceTreeRulesCache sourceTreeRulesCache = new SourceTreeRulesCache(validator);

    public SourceTreeRulesEditor(boolean enabled) {
        super(enabled);
    }

    public String getFieldName() {
        return "Source Tree Rules";
    }

    /**
     * Loads the rules of the edited node into the cache; the propertiesEditor argument is not
     * used.
     */
    @Override
    public void initialize(CoreNode originalEditedNode, PropertiesCoreNodeEditor propertiesEditor) {
        sourceTreeRulesCache.initialize(originalEditedNode);
    }

    public boolean doesThisNodeSupportsSourceRules() {
        return sourceTreeRulesCache.doesThisNodeSupportsSourceRules();
    }

    public int size() {
        return sourceTreeRulesCache.size();
    }

    public SourceTreeRuleContext getRuleAt(int index) {
        return sourceTreeRulesCache.getRuleAt(index);
    }

    public void addRule(EditSourceRuleInteraction editSourceRuleInteraction) {
        if (!isEnabled()) return;

        if (!sourceTreeRulesCache.doesThisNodeSupportsSourceRules()) {
            return;
        }

        // Starts with empty patterns and POLLSTER preselected. The rule joins the cache only after
        // the edit is accepted, so a canceled add leaves the list unchanged.
        SourceTreeRuleContext rule = new SourceTreeRuleContext("", "", RuleType.POLLSTER, validator);

        if (!editRuleInternal(rule, editSourceRuleInteraction)) {
            return;
        }

        sourceTreeRulesCache.addRule(rule);
        hasMadeChanges = true;
        editorFieldValueChangeObserverLord.notifyValueChanged();
    }

    public void removeRules(int indicesOfRulesToRemove[]) {
        // Indices are resolved to rule objects first; the list overload then applies the enabled
        // check.
        List<SourceTreeRuleContext> rulesToRemove = sourceTreeRulesCache.findRulesToRemove(indicesOfRulesToRemove);
        removeRules(rulesToRemove);
    }

    public void removeRules(List<SourceTreeRuleContext> rulesToRemove) {
        if (!isEnabled()) {
            return;
        }

        // Observers are notified only when the cache reports a removal.
        if (sourceTreeRulesCache.removeRules(rulesToRemove)) {
            hasMadeChanges = true;
            editorFieldValueChangeObserverLord.notifyValueChanged();
        }
    }

    /**
     * Always null; patterns are checked in the rule editor and by the validator.
     */
    protected EditorFieldError validate() {
        return null;
    }

    public boolean hasMadeChanges() {
        return hasMadeChanges;
    }

    public EditorFieldError save(CoreNode correspondingCoreNodeInSessionToSaveTo) {
        // Remembered so that clearing an earlier error still triggers a UI update below, even when
        // this save succeeds.
        boolean previousHadAnError = error != null;
        error = null;

        // Returns null here without saving, since error was just cleared.
        if (!isEnabled() || !sourceTreeRulesCache.doesThisNodeSupportsSourceRules()) {
            return error;
        }

        try {
            sourceTreeRulesCache.saveSourceTreeRulesToCore(correspondingCoreNodeInSessionToSaveTo);
        } catch (Exception e) {
            error = new BasicEditorFieldError("Failed to save Source Tree Rules");
        }

        if ((error != null) || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }

    public SourceTreeRuleContext getRule(String parentMicroblockReferenceName, String childMicroblockReferenceName, RuleType ruleType) {
        return sourceTreeRulesCache.getRule(parentMicroblockReferenceName, childMicroblockReferenceName, ruleType);
    }

    public void editRule(SourceTreeRuleContext ruleToEdit, EditSourceRuleInteraction editSourceRuleInteraction) {
        // hasMadeChanges is set inside editRuleInternal; here only the observers are told.
        if (editRuleInternal(ruleToEdit, editSourceRuleInteraction)) {
            editorFieldValueChangeObserverLord.notifyValueChanged();
        }
    }

    private boolean editRuleInternal(SourceTreeRuleContext ruleToEdit, EditSourceRuleInteraction editSourceRuleInteraction) {
        if (!isEnabled()) {
            return false;
        }

        if (ruleToEdit == null) {
            return false;
        }

        BasicPropertiesEditor ruleEditor =  new BasicPropertiesEditor(isEnabled());

        // All three fields share this type field. It is initialized first because the parent field
        // reads its current choice during initialize.
        DataTargetTypeField dataTargetTypeField = new DataTargetTypeField();
        ParentMicroblockReferenceNameField parentMicroblockReferenceNameField = new ParentMicroblockReferenceNameField(dataTargetTypeField);
        ChildMicroblockReferenceNameField childMicroblockReferenceNameField = new ChildMicroblockReferenceNameField(dataTargetTypeField);

        dataTargetTypeField.initializeFromInternalValue(ruleToEdit.getRuleType(), ruleEditor);
        parentMicroblockReferenceNameField.initialize(ruleToEdit.getParentReferenceNamePattern(), ruleEditor);
        childMicroblockReferenceNameField.initialize(ruleToEdit.getChildReferenceNamePattern(), ruleEditor);

        // Lets the editor recompute its error state once every field holds its starting value.
        ruleEditor.errorStatusChanged();

        // Hands the editor and fields to the UI through editUntilValidOrCanceled; cleanup runs
        // whatever the result.
        boolean result = PropertiesEditorUtility.editUntilValidOrCanceled(ruleEditor, propertiesEditor -> editSourceRuleInteraction.edit(propertiesEditor, parentMicroblockReferenceNameField, childMicroblockReferenceNameField, dataTargetTypeField));
        ruleEditor.cleanup();

        if (!result) {
            return false;
        }

        // Copied only after acceptance, so a rejected edit leaves the rule as it was.
        ruleToEdit.setParentReferenceNamePattern(parentMicroblockReferenceNameField.getValue());
        ruleToEdit.setChildReferenceNamePattern(childMicroblockReferenceNameField.getValue());
        ruleToEdit.setRuleType(dataTargetTypeField.getValueOfCurrentChoice());
        hasMadeChanges = true;
        return true;
    }

    /**
     * Returns false for any set of field types.
     */
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> fieldTypes) {
        return false;
    }

    /**
     * Supplied by the UI to show the temporary editor with its three fields; editRuleInternal
     * calls it through editUntilValidOrCanceled.
     */
    public static interface EditSourceRuleInteraction {
        boolean edit(PropertiesEditor propertiesEditor, ParentMicroblockReferenceNameField parentMicroblockReferenceNameField, ChildMicroblockReferenceNameField childMicroblockReferenceNameField, DataTargetTypeField dataTypeField);
    }

}
