/*
 * Editor for one discovered object group, built around a single name field. Saving pushes the
 * editor fields into the group through PropertiesEditorUtility.saveEditorFields. Only if this was
 * requested at construction does it then tell the grouping editor that the group was modified.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUtility;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;

/**
 * Editor for DiscoveredObjectGroup
 * 
 *
 */
public class GroupPropertiesEditor extends AbstractCancelablePropertiesEditor <SelfSavingEditorField<DiscoveredObjectGroup>> {
	private GroupNameField groupNameField;
	/**
	 * When true, a successful save is announced through fireGroupModified; when false, save sends
	 * no notice.
	 */
	private boolean fireGroupModifiedMessage;
	private DiscoveredObjectGroup group;
	private DiscoveredObjectsGroupingEditor discoveredObjectsEditor;
	
	public GroupPropertiesEditor(boolean isEditable, boolean fireGroupModifiedMessage, 
			                     DiscoveredObjectGroup group, DiscoveredObjectsGroupingEditor discoveredObjectsEditor) {
		super(isEditable);
		
		this.fireGroupModifiedMessage = fireGroupModifiedMessage;
		this.group = group;
		this.discoveredObjectsEditor = discoveredObjectsEditor;
		
		// The same grouping editor is handed to the name field, which uses it to find a clashing
		// group name on save.
		groupNameField = new GroupNameField(isEditable, discoveredObjectsEditor);
		groupNameField.initialize(group.getName(), this);
	}
	
	public DiscoveredObjectGroup getGroup()
	{
		return group;
	}
	
	public GroupNameField getGroupNameField()
	{
		return groupNameField;
	}

	@Override
	protected boolean saveSettings() {
		// A failed field save stops here and returns false, before any group-modified notice can
		// be sent.
		if (!PropertiesEditorUtility.saveEditorFields(editorFields, group))
			return false;
		
		if (fireGroupModifiedMessage)
			discoveredObjectsEditor.fireGroupModified(group);
		
		return true;
	}

}
