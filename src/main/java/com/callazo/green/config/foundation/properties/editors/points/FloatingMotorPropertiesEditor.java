/*
 * Builds the properties editor for a floating motor point, whose two outputs are stored in child
 * nodes named "Open" and "Close". It adds the common name, description and notations fields, plus
 * minimum, maximum and resolution fields that act on the edited node itself. It also adds two sets
 * of output number, expander and output type fields. Private subclasses redirect each set's
 * initialize and save to the matching child, so the same field types used for a plain binary
 * output edit the motor's two sub-points. After all thirteen fields are added they are initialized
 * together, and saving hands the motor node to PointEditorUtility for download marking.
 */
package com.callazo.green.config.foundation.properties.editors.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.point.BinaryOutputTypeField;
import com.callazo.green.config.foundation.properties.fields.point.DescriptionField;
import com.callazo.green.config.foundation.properties.fields.point.ExpanderField;
import com.callazo.green.config.foundation.properties.fields.point.MaximumValueField;
import com.callazo.green.config.foundation.properties.fields.point.MinimumValueField;
import com.callazo.green.config.foundation.properties.fields.point.PointDisplayNameField;
import com.callazo.green.config.foundation.properties.fields.point.PointNumberField;
import com.callazo.green.config.foundation.properties.fields.point.PointReferenceNameField;
import com.callazo.green.config.foundation.properties.fields.point.ResolutionField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class FloatingMotorPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreNode>
{
	/**
	 * Reference names of the two child nodes that the Ex fields read from and write to.
	 */
	private static final String OPEN = "Open";
	private static final String CLOSE = "Close";

	private PointDisplayNameField displayNameField;
	private PointReferenceNameField referenceNameField;
	private DescriptionField descriptionField;
	private NotationsField notationsField;

	private PointNumberFieldEx openOutputNumberField;
	private ExpanderFieldEx openExpanderField;
	private BinaryOutputTypeFieldEx openOutputTypeField;

	private PointNumberFieldEx closeOutputNumberField;
	private ExpanderFieldEx closeExpanderField;
	private BinaryOutputTypeFieldEx closeOutputTypeField;

	private MinimumValueField minimumValueField;
	private MaximumValueField maximumValueField;
	private ResolutionField resolutionField;
	private boolean isNew;

	public FloatingMotorPropertiesEditor(CoreNode editedNode,
										 PropertiesEditorSessionManager sessionManager,
										 boolean isEditable,
										 boolean isNew,
										 ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
										 AffectedNodes affectedNodes)
	{
		super(editedNode, sessionManager, isEditable, affectedNodes);
		this.isNew = isNew;

		displayNameField = new PointDisplayNameField(isEditable);
		add(displayNameField);

		referenceNameField = new PointReferenceNameField(isNew, isEditable);
		add(referenceNameField);

		descriptionField = new DescriptionField(isEditable);
		add(descriptionField);

		notationsField = new NotationsField(isEditable);
		add(notationsField);

		// Each trio below is built with the same child name, so all three open fields load from
		// and save to the "Open" child and all three close fields use the "Close" child.
		openOutputNumberField = new PointNumberFieldEx(isEditable, false, OPEN);
		add(openOutputNumberField);

		openExpanderField = new ExpanderFieldEx(isEditable, OPEN);
		add(openExpanderField);

		openOutputTypeField = new BinaryOutputTypeFieldEx(isEditable, OPEN);
		add(openOutputTypeField);

		closeOutputNumberField = new PointNumberFieldEx(isEditable, false, CLOSE);
		add(closeOutputNumberField);

		closeExpanderField = new ExpanderFieldEx(isEditable, CLOSE);
		add(closeExpanderField);

		closeOutputTypeField = new BinaryOutputTypeFieldEx(isEditable, CLOSE);
		add(closeOutputTypeField);

		// These three fields are plain rather than Ex, so they read and write the motor node
		// itself rather than one of its children.
		minimumValueField = new MinimumValueField(isEditable);
		add(minimumValueField);

		maximumValueField = new MaximumValueField(isEditable);
		add(maximumValueField);

		resolutionField = new ResolutionField(isEditable);
		add(resolutionField);

		//noinspection unchecked
		initializeEditorFields(editorFields, editedNode);
		// Called last, after every field holds values loaded from the motor node or its two
		// children.
		errorStatusChanged();
	}

	public DisplayNameCoreNodeField getDisplayNameField()
	{
		return displayNameField;
	}

	public PointReferenceNameField getReferenceNameField()
	{
		return referenceNameField;
	}

	public DescriptionField getDescriptionField()
	{
		return descriptionField;
	}

	public NotationsField getNotationsField()
	{
		return notationsField;
	}

	public MinimumValueField getMinimumValueField()
	{
		return minimumValueField;
	}

	public MaximumValueField getMaximumValueField()
	{
		return maximumValueField;
	}

	public ResolutionField getResolutionField()
	{
		return resolutionField;
	}

	public PointNumberFieldEx getOpenOutputNumberField()
	{
		return openOutputNumberField;
	}

	public ExpanderFieldEx getOpenExpanderField()
	{
		return openExpanderField;
	}

	public BinaryOutputTypeFieldEx getOpenOutputTypeField()
	{
		return openOutputTypeField;
	}

	public PointNumberFieldEx getCloseOutputNumberField()
	{
		return closeOutputNumberField;
	}

	public ExpanderFieldEx getCloseExpanderField()
	{
		return closeExpanderField;
	}

	public BinaryOutputTypeFieldEx getCloseOutputTypeField()
	{
		return closeOutputTypeField;
	}

	@Override
	public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreNode workingNode)
	{
		// The motor node, not its Open or Close child, is passed on. PointEditorUtility finds the
		// equipment from it, marks that equipment with TaskSet.PARAM_DOWN and, when the equipment
		// is a phantom, adds the control-program users to affectedNodes.
		return PointEditorUtility.doPostEditingPointProcess(workingNode, affectedNodes);
	}

	/**
	 * Output number field bound to one named child. With extraReferenceName "Open",
	 * initialize(motor) becomes super.initialize(motor.getChild("Open")), and save does the same
	 * lookup on the node it is given.
	 */
	private class PointNumberFieldEx extends PointNumberField
	{
		private String extraReferenceName;

		public PointNumberFieldEx(boolean enabled, boolean isInput, String extraReferenceName)
		{
			// isInput is passed straight through; the subclass changes only which node initialize
			// and save receive.
			super(enabled, isInput);
			this.extraReferenceName = extraReferenceName;
		}

		@Override
		public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
		{
			CoreNode realNode = null;
			try
			{
				realNode = coreNode.getChild(extraReferenceName);
			}
			catch (CoreNotFoundException e)
			{
				e.printStackTrace();
			}
			super.initialize(realNode, propertiesEditor);
		}

		@Override
		public EditorFieldError save(CoreNode saveToNode)
		{
			// The child is looked up again on saveToNode instead of reusing the node from
			// initialize, so the field writes to whichever node the save is given.
			CoreNode realNode = null;
			try
			{
				realNode = saveToNode.getChild(extraReferenceName);
			}
			catch (CoreNotFoundException e)
			{
				e.printStackTrace();
			}
			return super.save(realNode);
		}
	}

	/**
	 * Expander counterpart of PointNumberFieldEx, with the same child lookup by extraReferenceName
	 * in both initialize and save.
	 */
	private class ExpanderFieldEx extends ExpanderField
	{
		private String extraReferenceName;

		public ExpanderFieldEx(boolean enabled, String extraReferenceName)
		{
			super(enabled);
			this.extraReferenceName = extraReferenceName;
		}

		@Override
		public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
		{
			CoreNode realNode = null;
			try
			{
				realNode = coreNode.getChild(extraReferenceName);
			}
			catch (CoreNotFoundException e)
			{
				e.printStackTrace();
			}
			super.initialize(realNode, propertiesEditor);
		}

		@Override
		public EditorFieldError save(CoreNode saveToNode)
		{
			CoreNode realNode = null;
			try
			{
				realNode = saveToNode.getChild(extraReferenceName);
			}
			catch (CoreNotFoundException e)
			{
				e.printStackTrace();
			}
			return super.save(realNode);
		}
	}

	/**
	 * Output type counterpart of PointNumberFieldEx, redirecting initialize and save to the child
	 * named by extraReferenceName in the same way.
	 */
	private class BinaryOutputTypeFieldEx extends BinaryOutputTypeField
	{
		private String extraReferenceName;

		public BinaryOutputTypeFieldEx(boolean enabled, String extraReferenceName)
		{
			super(enabled);
			this.extraReferenceName = extraReferenceName;
		}

		@Override
		public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
		{
			CoreNode realNode = null;
			try
			{
				realNode = coreNode.getChild(extraReferenceName);
			}
			catch (CoreNotFoundException e)
			{
				e.printStackTrace();
			}
			super.initialize(realNode, propertiesEditor);
		}

		@Override
		public EditorFieldError save(CoreNode saveToNode)
		{
			CoreNode realNode = null;
			try
			{
				realNode = saveToNode.getChild(extraReferenceName);
			}
			catch (CoreNotFoundException e)
			{
				e.printStackTrace();
			}
			return super.save(realNode);
		}
	}
}
