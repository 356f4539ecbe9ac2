package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;

import java.util.Collection;

/**
 * Helpers over the fields of properties editors.
 */
public class PropertiesEditorUtility
{
    /**
     * One showing of an editor to the user.
     */
    public interface EditAction<E extends PropertiesEditor>
    {
        /**
         * @return false if the user cancelled
         */
        boolean performEdit(E editor);
    }

    private PropertiesEditorUtility()
    {
    }

    /**
     * Shows the editor again as long as the user accepts it with a fatal error.
     *
     * @return true if the user accepted values without a fatal error, false if cancelled
     */
    public static <E extends PropertiesEditor> boolean editUntilValidOrCanceled(E editor, EditAction<E> editAction)
    {
        // There is no limit on rounds: the loop ends only on cancel or on values with no fatal
        // error. A Warning counts as valid.
        while (true)
        {
            if (!editAction.performEdit(editor))
                return false;
            // getMostSevereError recomputes from the fields, so it sees what the user just
            // entered.
            if (editor.getMostSevereError() != ErrorLevel.Fatal)
                return true;
        }
    }

    public static boolean hasMadeChanges(Collection<? extends EditorField> editorFields)
    {
        for (EditorField field : editorFields)
            if (field.hasMadeChanges())
                return true;
        // An empty collection gives false.
        return false;
    }

    /**
     * Saves each changed field to the target, stopping at the first fatal error.
     *
     * @return false if a field reported a fatal error
     */
    public static <T> boolean saveEditorFields(Collection<? extends SelfSavingEditorField<T>> editorFields, T target)
    {
        for (SelfSavingEditorField<T> field : editorFields)
        {
            // Unchanged fields are not written to the target.
            if (!field.hasMadeChanges())
                continue;
            EditorFieldError error = field.save(target);
            // Only Fatal stops the loop. Fields saved before the failing one stay saved, so the
            // target may end up partly updated.
            if (error != null && error.getErrorLevel() == ErrorLevel.Fatal)
                return false;
        }
        return true;
    }

    /**
     * @return one line per field with an error: the field (its toString names it and its value)
     *         and the error
     */
    public static String dumpErrors(Collection<? extends EditorField> editorFields)
    {
        StringBuilder builder = new StringBuilder();
        for (EditorField field : editorFields)
        {
            EditorFieldError error = field.getError();
            if (error != null)
                builder.append(field).append(": ").append(error.getErrorLevel()).append(" ").append(error.getMessage()).append('\n');
        }
        // Each line ends with '\n'. With no errors the result is an empty string.
        return builder.toString();
    }
}
