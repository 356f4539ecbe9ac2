/*
 * Contract for editor fields bound to a core node of type C: initialize loads the field from a
 * node, save writes it back and returns an error or null, and matchesCoreEditorFieldType lets
 * callers pick fields by type.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.EnumSet;

public interface EditorCoreNodeField<C extends CoreNode> extends EditorField
{
	String getFieldName();
    void initialize(C core, PropertiesCoreNodeEditor propertiesEditor);
    EditorFieldError save(C saveToNode);
    boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types);
}
