package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractGenericEditorField;

import java.util.EnumSet;

/**
 * This class should be used as super class of implementations that edit values attached to a CoreNode and the
 * subtle features of another class are not needed.  Examples of when you might want to think about not using this
 * are covered in the {@link EditorCoreNodeField} comments.
 *
 * <br><br>
 * This class is derived from {@link AbstractGenericEditorField} with some reasonable normal defaults for
 * handling CoreNodes.
 *
 * @param <C> CoreNode type being edited.

 */
public abstract class AbstractGenericEditorCoreNodeField<C extends CoreNode> extends AbstractGenericEditorField implements EditorCoreNodeField<C>
{

    /**
     * Constructs a field and establishes if the field is enabled or not.
     *
     * @param isEnabled Will be enabled if true and the save can be completed, and the node being edited is not
     *                  read-only.
     */
    protected AbstractGenericEditorCoreNodeField(boolean isEnabled)
    {
        super(isEnabled);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Generic fields are classed as Other for type-restricted searches.
        return types.contains(CoreEditorFieldTypes.Other);
    }

}
