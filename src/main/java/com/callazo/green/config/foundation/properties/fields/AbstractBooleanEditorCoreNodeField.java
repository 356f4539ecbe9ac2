package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;

import java.util.EnumSet;

/**
 * This class should be used as super class by most {@link EditorCoreNodeField} implementations that edit
 * boolean values attached to a CoreNode.
 * <br><br>
 * Note that you your sub class constructor must call {@link BasicBooleanEditorField#BasicBooleanEditorField(boolean)}
 * so that this class knows if the field is editable.
 * @param <C> CoreNode type being edited.
 */
public abstract class AbstractBooleanEditorCoreNodeField<C extends CoreNode> extends BasicBooleanEditorField implements EditorCoreNodeField<C>
{

    /**
     * Create a representation of the boolean field that can be edited from a properties editor.
     *
     * @param enabled True if the user is allowed to edit the field (assuming other criteria has been met too).
     */
    protected AbstractBooleanEditorCoreNodeField(boolean enabled)
    {
        super(enabled);
    }

    /**
     * Boolean fields only answer searches that ask for the Other field type, so a search
     * restricted to Definition or Address never includes them.
     */
    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        return types.contains(CoreEditorFieldTypes.Other);
    }

    @Override
    public String toString()
    {
        // Debug form, e.g. a field named "Enabled" holding true reads as Enabled: 'true'; the
        // exact text depends on getValueAsString.
        return getFieldName() + ": '" + getValueAsString() + "'";
    }

}
