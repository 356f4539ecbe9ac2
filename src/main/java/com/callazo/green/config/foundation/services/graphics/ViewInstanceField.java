/*
 * Checks that a view's instance name is unique among the views attached to a ViewFieldEditor. Both
 * paths end in validateViewUniquenessInternal: the inherited reference-name validation, through
 * the inner validator, and direct calls to validateUniqueness. That method walks the editor's
 * attached views and skips the one being edited. The editor and the edited view are fixed at
 * construction, so the attached-view list is read fresh on every check.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ReferenceNameField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class ViewInstanceField extends ReferenceNameField {
    /**
     * Compared by reference, not equals, so only this exact object is excluded from the clash
     * check.
     */
    private ViewFieldEditor.EditableViewInfo viewInfoBeingEdited;
    private ViewFieldEditor editor;

    public ViewInstanceField(final boolean editable, ViewFieldEditor.EditableViewInfo viewInfo, ViewFieldEditor editor) {
        super(editable);
        this.viewInfoBeingEdited = viewInfo;
        this.editor = editor;
    }

    @Override
    protected ReferenceNameValidator createReferenceNameValidator() {
        // Passes false for global names, matching allowsGlobalReferenceNames.
        return new ViewInstanceReferenceNameValidator(getFieldName(), false);
    }

    private class ViewInstanceReferenceNameValidator extends ReferenceNameValidator {

        public ViewInstanceReferenceNameValidator(final String fieldName, final boolean allowsGlobalReferenceNames) {
            super(fieldName, allowsGlobalReferenceNames);
        }

        @Override
        public EditorFieldError validateAmoungSiblings(final String referenceName, Object siblingObject, final boolean global) {
            // The sibling object and global flag are ignored; uniqueness is judged only against
            // the editor's attached views.
            return validateViewUniquenessInternal(referenceName);
        }
    }

    @Override
    protected String getFieldName() {
        return "View Instance";
    }

    @Override
    protected boolean allowsGlobalReferenceNames() {
        return false;
    }

    @Override
    public EditorFieldError validateUniqueness() {
        // Kept in the inherited error field as well as returned, so later error reads see the
        // latest result.
        error = validateViewUniquenessInternal(getValue());
        return error;
    }

    private EditorFieldError validateViewUniquenessInternal(String checkInstance) {
        for (ViewFieldEditor.EditableViewInfo viewInfo : editor.getAttachedViews()) {
            // Without this skip, a view would always clash with its own unchanged instance name.
            if (viewInfo == viewInfoBeingEdited) {
                continue;
            }

            final String existingViewInstance = viewInfo.getViewInfo().getInstance();
            // The comparison is case-sensitive and calls equals on checkInstance, so checkInstance
            // must not be null; a view whose instance is null simply never matches.
            if (checkInstance.equals(existingViewInstance)) {
                return new BasicEditorFieldError("Instance should be unique. '" + checkInstance + "' is already in use.");
            }
        }

        return null;
    }

}
