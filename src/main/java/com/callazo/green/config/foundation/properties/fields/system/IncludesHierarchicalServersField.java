/*
 * Holds the boolean switch for whether hierarchical servers are used, loaded from HSUtil.isEnabled
 * and written back with HSUtil.setEnabled. Dependent fields register through
 * addValueChangedObserver. Each setValue informs those per-instance observers and also a static
 * observer list shared by the whole class, so a static observer hears changes from every instance.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldValueObserverLord;

/**
 * Indicates whether the enclosing system should define the remote hierarchical servers to use.
 *
 */
public class IncludesHierarchicalServersField extends AbstractBooleanEditorCoreNodeField {
	private FieldValueObserverLord observerLord = new FieldValueObserverLord();
	/**
	 * This list is shared by every instance and is not cleared by cleanup, so static observers
	 * must remove themselves.
	 */
	private static FieldValueObserverLord staticObserverLord = new FieldValueObserverLord();
	
	public IncludesHierarchicalServersField(boolean enabled) {
		super(enabled);
	}

	@Override
	public String getFieldName() {
		return "Includes Hierarchical Systems";
	}

	public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
		boolean isEnabled = HSUtil.isEnabled(coreNode.getSession());
		this.initialize(isEnabled, propertiesEditor);
	}

	public void setValue(boolean value) {
		// The super call runs first so that observers reading getValue see the new value. Both
		// lists are notified on each call.
		super.setValue(value);
		observerLord.notifyValueChange(this);
		staticObserverLord.notifyValueChange(this);
	}

	@Override
	public EditorFieldError save(CoreNode saveToNode) {
		HSUtil.setEnabled(saveToNode.getSession(), getValue());
		return null;
	}

	public void addValueChangedObserver(FieldValueObserverLord.ValueChangedObserver observer) {
		observerLord.addValueChangedObserver(observer);
	}

	public void removeValueChangedObserver(FieldValueObserverLord.ValueChangedObserver observer) {
		observerLord.removeValueChangedObserver(observer);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Clears only the per-instance observers and leaves the static list as it is.
		observerLord.removeAllObservers();
	}

	public static void addStaticValueChangedObserver(FieldValueObserverLord.ValueChangedObserver observer) {
		staticObserverLord.addValueChangedObserver(observer);
	}
	
	public static void removeStaticValueChangedObserver(FieldValueObserverLord.ValueChangedObserver observer) {
		staticObserverLord.removeValueChangedObserver(observer);
	}
}
