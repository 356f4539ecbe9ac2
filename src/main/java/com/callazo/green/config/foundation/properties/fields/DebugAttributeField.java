/*
 * Edits one raw attribute of a core node as text, adding a decoded form after ids, node types,
 * tree and category values and link targets. initialize reads the raw value,
 * generateHumanReadableValue builds the shown text, and setValue or setRawValue replace the raw
 * value and rebuild it. Because the attribute name can be changed, save clears the name held at
 * load time before writing under the current one.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

public class DebugAttributeField extends AbstractTextEditorCoreNodeField<CoreNode>
		implements SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria> {
	/**
	 * Name at construction, kept apart from attribute so a rename can be spotted and the old entry
	 * cleared by save or remove.
	 */
	private NodeAttribute originalNodeAttribute;
	private NodeAttribute attribute;

	private String originalRawValue;
	private String rawValue;

	private CoreNode coreNode;

	public DebugAttributeField(boolean isEnabled, NodeAttribute nodeAttribute) {
		super(isEnabled);
		this.attribute = nodeAttribute;
		this.originalNodeAttribute = nodeAttribute;
	}

	@Override
	public String getFieldName() {
		return attribute.toString();
	}

	public EditorFieldError validate(String value) {
		return null;
	}

	public boolean isValidCharacter(char character) {
		return true;
	}

	@Override
	public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
		this.coreNode = coreNode;
		originalRawValue = coreNode.getAttribute(attribute);
		rawValue = originalRawValue;

		String humanReadableValue = generateHumanReadableValue();
		initialize(humanReadableValue, propertiesEditor);
	}

	private String generateHumanReadableValue() {
		String humanReadable;
		try {
			// Null or non-numeric raw text can make the parse calls here throw
			// NumberFormatException.
			humanReadable = getHumanReadableAttributeValue(coreNode, attribute, rawValue);
		} catch (NumberFormatException e) {
			// Text that cannot be parsed has no decoding; save reports whether the node accepts it.
			humanReadable = null;
		}

		String value;
		// A null or empty decoding shows the raw value alone; a raw value of 42 that decodes to
		// abc shows as "42 (abc)".
		if (humanReadable == null || (humanReadable.equals(""))) {
			value = rawValue;
		} else {
			value = rawValue + " (" + humanReadable + ")";
		}

		return value;
	}

	public static String getHumanReadableAttributeValue(CoreNode node, NodeAttribute attribute, String rawValue) {
		// Ids get a decoded form only when CoreDbid reports them as computed; other ids show raw.
		if (attribute == CoreNodeConstants.DBID || attribute == CoreNodeConstants.PARENT_DBID) {
			long dbid = Long.parseLong(rawValue);
			if (CoreDbid.isComputedDbid(dbid)) {
				return CoreDbid.toString(dbid);
			} else {
				return null;
			}
		} else if (attribute == CoreNodeConstants.NODE_TYPE) {
			return NodeType.toString((short) Integer.parseInt(rawValue));
		} else if (attribute == CoreNodeConstants.TREES) {
			return TreeType.getDisplayNameForDebugPurposesOnly(Integer.parseInt(rawValue));
		} else if (attribute == CoreNodeConstants.CHILDREN_CATS) {
			return NodeType.getCategoriesForDebugPurposes(Integer.parseInt(rawValue));
		} else if (LinkTable.hasLinkAttribute(node, attribute)) {
			String linkedToDbid = node.getDbNodeData().getString(attribute, null);

			if (rawValue.equals(linkedToDbid)) {
				return null;
			} else {
				return linkedToDbid;
			}
		} else {
			return null;
		}
	}

	@Override
	public EditorFieldError save(CoreNode saveToNode) {
		boolean hadAnError = (error != null);

		// Writes only when enabled and the value or the attribute name changed; otherwise the
		// prior error is returned unchanged.
		if ((isEnabled()) && !(areEqual(rawValue, originalRawValue) && (originalNodeAttribute == attribute))) {
			if (originalNodeAttribute != attribute) {
				// On a rename the old name is cleared so the value is not kept under both names.
				saveToNode.clearAttribute(originalNodeAttribute);
			}

			try {
				if (attribute.equals(CoreNodeConstants.REFERENCE_NAME)) {
					saveToNode.setReferenceName(rawValue);
				} else {
					saveToNode.setAttribute(attribute, rawValue);
				}
				error = null;
			} catch (CJDataValueException e) {
				e.printStackTrace();

				error = new BasicEditorFieldError("Illegal Value: " + e.getMessage());
			}
		}

		// Notifies when an error exists now or did before, so a cleared error also refreshes the
		// UI.
		if ((error != null) || hadAnError) {
			editorFieldUIObserverLord.notifyStateUpdated();
		}

		return error;
	}

	/**
	 * Null-safe: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean areEqual(String string1, String string2) {
		if ((string1 == null) || (string2 == null)) {
			return (string2 == string1);
		} else {
			return string1.equals(string2);
		}
	}

	public String getRawValue() {
		return rawValue;
	}

	/**
	 * A disabled field refuses the change and returns false. The base class gets the decorated
	 * display text, while rawValue keeps the plain value that save writes.
	 */
	public boolean setRawValue(String value) {
		if (!isEnabled()) {
			return false;
		}

		rawValue = value;
		String humanReadableToDisplay = generateHumanReadableValue();
		return super.setValue(humanReadableToDisplay);
	}

	@Override
	public boolean setValue(String value) {
		return setRawValue(value);
	}

	public String getNodeAttributeName() {
		return attribute.toString();
	}

	public NodeAttribute getNodeAttribute() {
		return attribute;
	}

	public void setNodeAttribute(NodeAttribute nodeAttribute) {
		this.attribute = nodeAttribute;
	}

	@Override
	public boolean hasMadeChanges() {
		return !(areEqual(originalRawValue, rawValue) && (originalNodeAttribute == attribute));
	}

	/**
	 * Clears the attribute name held at load time, not one set later by setNodeAttribute.
	 */
	public void remove(CoreNode nodeToRemoveFrom) {
		nodeToRemoveFrom.clearAttribute(originalNodeAttribute);
	}
}
