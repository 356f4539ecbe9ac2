package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;

/**
 * Field of type String
 *
 * @param <C> the type of node
 */
public interface TextEditorCoreNodeField<C extends CoreNode> extends EditorCoreNodeField<C>
{
    /**
     * Returns whether the value actually changed.
     */
    public boolean setValue( String s );


    public String getValue();

    /**
     * Lets a field reject single characters as they are typed.
     */
    public boolean isValidCharacter( char c );
}
