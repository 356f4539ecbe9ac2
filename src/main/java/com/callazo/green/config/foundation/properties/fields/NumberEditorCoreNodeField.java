/*
 * Declares a text field on a node that can also be set and read as an int.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;

/**
 *
 * @param <C> the type of node
 */
public interface NumberEditorCoreNodeField<C extends CoreNode> extends TextEditorCoreNodeField<C>
{
    public void setValue( int n );


    public int getNumericValue();


    public String getFieldName();
}
