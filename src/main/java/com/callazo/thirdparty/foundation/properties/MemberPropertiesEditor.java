/*
 * Editor for one member of a discovered object group. It builds display name, reference name and
 * symbol fields from the member's generator object info. The reference name field is wired to the
 * display name field so that it can follow it. A view of the underlying discovered object is
 * created only on request. Saving writes all fields into the member, then tells the grouping
 * editor that this one member changed.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUtility;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.symbols.SymbolLord;

public class MemberPropertiesEditor extends AbstractCancelablePropertiesEditor <SelfSavingEditorField<DiscoveredObjectGroupMember>> {
	private DiscoveredObjectGroupMember member;
	private DiscoveredObjectsGroupingEditor discoveredObjectsEditor;
	private LanguageInfo applicationLanguageInfo;
	private MemberReferenceNameField referenceNameField;
	private MemberDisplayNameField displayNameField;
	private MemberSymbolField symbolField;
	private ExtendedObjectPropertiesEditor objectPropertiesEditor;
	private DevicePropertiesEditor devicePropertiesEditor;

	public MemberPropertiesEditor(boolean isEditable, SymbolLord symbolLord,
			                      DiscoveredObjectGroupMember member,
			                      DiscoveredObjectsGroupingEditor discoveredObjectsEditor, 
			                      LanguageInfo applicationLanguageInfo) {
		super(isEditable);
		this.member = member;
		this.discoveredObjectsEditor = discoveredObjectsEditor;
		this.applicationLanguageInfo = applicationLanguageInfo;
		
		// The display name field must exist first: the reference name field takes it in its
		// constructor and compares against its value during initialize.
		displayNameField = new MemberDisplayNameField(isEditable);
		displayNameField.initialize(member.getGeneratorObjectInfo().getDisplayName(), this);
		
		referenceNameField = new MemberReferenceNameField(isEditable, displayNameField);
		referenceNameField.initialize(member.getGeneratorObjectInfo().getReferenceName(), this);
		
		// The symbol field offers only symbols compatible with the discovered object's type, and
		// the stored symbol is loaded as an internal value rather than as text.
		symbolField = new MemberSymbolField(isEditable, symbolLord, member.getDiscoveredObject().getObjectType(), applicationLanguageInfo);
		symbolField.initializeFromInternalValue(member.getGeneratorObjectInfo().getSymbol(), this);
	}
	
	public DiscoveredObjectGroupMember getMember()
	{
		return member;
	}
	
	public MemberReferenceNameField getReferenceNameField()
	{
		return referenceNameField;
	}
	
	public MemberDisplayNameField getDisplayNameField()
	{
		return displayNameField;
	}
	
	public MemberSymbolField getSymbolField()
	{
		return symbolField;
	}
	
	/**
	 * Built on first request and reused afterwards, from the member's discovered object and the
	 * application language.
	 */
	public ExtendedObjectPropertiesEditor getObjectPropertiesEditor()
	{
		if (objectPropertiesEditor == null)
			objectPropertiesEditor = new ExtendedObjectPropertiesEditor(member.getDiscoveredObject(), applicationLanguageInfo);
		return objectPropertiesEditor;
	}

	@Override
	protected boolean saveSettings() {
		// If any field fails to save, false is returned and no members-modified notice is fired.
		if (!PropertiesEditorUtility.saveEditorFields(editorFields, member))
			return false;
		
		// The notice carries a list holding just this member.
		discoveredObjectsEditor.fireGroupMembersModified(ListUtil.createList(member));
		
		return true;
	}

}
