/*
 * Text field for a group member's display name; its value is not checked here, and saving copies
 * it into the member's generator object info. MemberReferenceNameField listens to this field so a
 * generated reference name can follow it.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.DisplayNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;

/**
 * Member DisplayName field.
 * Display name is not validated.
 */
public class MemberDisplayNameField extends DisplayNameField implements SelfSavingEditorField<DiscoveredObjectGroupMember> {
	@Override
	public String toString() {
		return "Display Name: " + getValue() + dumpErrorForDebugPurposes();
	}

	public MemberDisplayNameField(boolean enabled) {
		super("Display Name", enabled);
	}

	@Override
	public String getFieldName() {
		return "Display Name";
	}
	
	/**
	 * Always returns null, so saving the display name never reports an error.
	 */
	public EditorFieldError save(DiscoveredObjectGroupMember member)
	{
		String referenceName = getValue();
		member.getGeneratorObjectInfo().setDisplayName(referenceName);

		return null;
	}
}
