/*
 * Reference name field for a group member that can follow the member's display name. On
 * initialize, if the stored reference name equals the name generated from the current display
 * name, it puts an observer on the display name field. That observer regenerates this field's
 * value on each display name change. Any call to setValue removes that observer, so from then on
 * the reference name no longer follows. Saving writes the name into the member, then recomputes
 * the duplicated-reference-name flag for every member of the parent group.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ReferenceNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;

import java.util.HashMap;
import java.util.List;

/**
 * Member ReferenceName field.
 *
 */
public class MemberReferenceNameField extends ReferenceNameField implements SelfSavingEditorField<DiscoveredObjectGroupMember> {
	private MemberDisplayNameField memberDisplayNameField;
	/**
	 * Observer on the display name field while the two fields are linked; it stays null if the
	 * link was never made.
	 */
	private EditorField.EditorFieldValueChangeObserver synchronizationValueChangeObserver;

	public MemberReferenceNameField(boolean editable, MemberDisplayNameField memberDisplayNameField) {
		super(editable);
		this.memberDisplayNameField = memberDisplayNameField;
	}

	@Override
	protected String getFieldName() {
		return "Reference Name";
	}
	
	@Override
	public void initialize(String originalValue, PropertiesEditor propertiesEditor) {
		super.initialize(originalValue, propertiesEditor);
		enableSynchronizationWithDisplayName();
	}
	
	@Override
	public boolean setValue(String newValue) {
		// Removing the observer before storing the value makes a direct edit end the link for
		// good.
		memberDisplayNameField.removeEditorFieldValueChangeObserver(synchronizationValueChangeObserver);
		return super.setValue(newValue);
	}
	
	/**
	 * Returns null whatever the duplicate check finds; duplicates are recorded as flags on the
	 * members, not as a field error.
	 */
	public EditorFieldError save(DiscoveredObjectGroupMember member)
	{
		String referenceName = getValue();
		member.getGeneratorObjectInfo().setReferenceNameInternal(referenceName);
		// Runs after the new name is stored, so the check sees this member's updated reference
		// name.
		validateDuplicateReferenceNames(member.getParentGroup());

		return null;
	}
	
	/**
	 * Example: if the display name generates exactly the stored reference name, the fields are
	 * linked and the observer is added; if the stored reference name differs from the generated
	 * one, no observer is added and the two fields stay independent.
	 */
	private void enableSynchronizationWithDisplayName() {
		String referenceName = getValue();
		String generatedReferenceName = referenceNameValidator.generateReferenceNameBasedOnText(memberDisplayNameField.getValue(), false); 
		
		if (referenceName.equals(generatedReferenceName)) {
			synchronizationValueChangeObserver = new EditorField.EditorFieldValueChangeObserver() {
				@Override
				public void valueChanged() {
					String generatedReferenceName = referenceNameValidator
							.generateReferenceNameBasedOnText(memberDisplayNameField.getValue(), false);
					setValueInternal(generatedReferenceName, false);
				}
			};
			
			memberDisplayNameField.addEditorFieldValueChangeObserver(synchronizationValueChangeObserver);
		}
	}
	
	/**
	 * Two passes: the first clears each member's flag and groups members by reference name, and
	 * the second flags each member of any group larger than one. For example, members named A, B,
	 * A leave both A members flagged and B clear.
	 */
	private void validateDuplicateReferenceNames(final DiscoveredObjectGroup parentGroup) {
		final HashMap<String, List<DiscoveredObjectGroupMember>> referenceNameToMemberMap =
				new HashMap<String, List<DiscoveredObjectGroupMember>>();
		
		ListUtil.forEach(parentGroup.getMembers(), new ListUtil.Operation<DiscoveredObjectGroupMember>() {
			public void operate(DiscoveredObjectGroupMember member) {
				
				member.setDuplicatedReferenceNameInternal(false);
				String referenceName = member.getGeneratorObjectInfo().getReferenceName();
				ListUtil.putMapValueInList(referenceNameToMemberMap, referenceName, member);
			}
		});
		
		ListUtil.forEach(referenceNameToMemberMap.keySet(), new ListUtil.Operation<String>() {
			public void operate(String referenceName) {
				List<DiscoveredObjectGroupMember> groupMemberList = referenceNameToMemberMap.get(referenceName);
				if (groupMemberList.size() > 1) {
					ListUtil.forEach(groupMemberList, new ListUtil.Operation<DiscoveredObjectGroupMember>() {
						public void operate(DiscoveredObjectGroupMember member) {
							member.setDuplicatedReferenceNameInternal(true);
						}
					});
				}
			}			
		});
	}
}
