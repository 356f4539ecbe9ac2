/*
 * Edits the password for hierarchical servers and ties its behavior to an
 * IncludesHierarchicalServersField, which it observes from construction until cleanup. The field
 * is enabled only while that flag is true. Blank values fail validation only then, and save writes
 * only then. initialize reads the stored password through HSUtil, and every value set is trimmed
 * before it is stored.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractTextEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.TextEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

import java.util.EnumSet;

public class HierarchicalServerPasswordField extends AbstractTextEditorCoreNodeField implements TextEditorCoreNodeField, FieldValueObserverLord.ValueChangedObserver {
	private IncludesHierarchicalServersField includesHierarchicalServersField;
	
	/**
	 * The include field must be non-null, because it is dereferenced here and in validate, save,
	 * isEnabled and cleanup.
	 */
	public HierarchicalServerPasswordField(IncludesHierarchicalServersField includesHierarchicalServersField, boolean isEditable) {
		super(isEditable);
		this.includesHierarchicalServersField = includesHierarchicalServersField;
		this.includesHierarchicalServersField.addValueChangedObserver(this);
	}
	
	@Override
	public String getFieldName() {
		return "Heirarchical Server Password";
	}

	public EditorFieldError validate(String stringToValidate) {
		// Trimming means that whitespace alone, such as "   ", counts as blank. When the flag is
		// false, any string passes.
		if (this.includesHierarchicalServersField.getValue() && stringToValidate.trim().length() == 0) {
			return new BasicEditorFieldError("Blank passwords are not allowed.", ErrorLevel.Fatal);
		}
		
		return null;
	}

	@Override
	public boolean isValidCharacter(char c) {
		return true;
	}

	public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
		String password = null;
		
		try {
			password = HSUtil.getPassword(coreNode.getSession());
		} catch (CJDataValueException e) {
			// A password that cannot be read starts the editor empty, so validation reports it as
			// blank if servers are included.
			password = "";
		}
		this.initialize(password, propertiesEditor);
	}

	@Override
	public EditorFieldError save(CoreNode saveToNode) {
		// When the flag is false, the stored password is left untouched. This method returns null
		// in every case.
		if (this.includesHierarchicalServersField.getValue()) {
			String password = getValue();
			password = password.trim();
			HSUtil.setPassword(saveToNode.getSession(), password);
		}	
		return null;
	}

	@Override
	protected boolean setValueInternal(String newValue, boolean wasChangedViaSetValue) {		
		// Trimming here means getValue never has outer spaces: " abc " is stored as "abc".
		return super.setValueInternal(newValue.trim(), wasChangedViaSetValue);
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		// Unregisters this field so that the include field stops notifying it.
		this.includesHierarchicalServersField.removeValueChangedObserver(this);
	}

	public void valueChanged(EditorField editorField) {
		if (editorField == this.includesHierarchicalServersField) {
			// Validity depends on the flag, so a blank password that was valid becomes a fatal
			// error once the flag turns true.
			revalidate();
			editorFieldUIObserverLord.notifyStateUpdated();
		}
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && this.includesHierarchicalServersField.getValue();
	}

	@Override
	public boolean matchesCoreEditorFieldType(EnumSet coreEditorFieldTypes) {
		return false;
	}
}
