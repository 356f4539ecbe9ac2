/*
 * Lets a hardware device's driver be chosen from a list of control programs. initialize must run
 * first: it takes the device from the edited node's parent and its default driver definition
 * pattern, which buildChoiceList and validate then use. The choices come from
 * ControlProgramService, given that pattern and the current driver's definition name and phantom
 * flag.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.utility.TreeValidationUtility;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import java.util.List;

public class DriverField extends AbstractControlProgramField
{
	/**
	 * Default driver definition pattern of the parent device, set in initialize.
	 */
	private String defautlDriverFileName;
	private static final ReferenceNameValidator referenceNameValidator =
		new ReferenceNameValidator("Driver", false);
	private CoreHWDevice deviceNode;

	public DriverField(CoreDataSession originalSession, boolean isNewNode, boolean isEditable, AffectedNodes affectedNodes,
	                   ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction)
	{
		super(originalSession, isNewNode, isEditable, affectedNodes, setControlProgramInteraction, referenceNameValidator);
	}

	@Override
	public String getFieldName()
	{
		return "Driver";
	}

	@Override
	public void initialize(CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
	{
		// The cast requires the edited node's parent to be a CoreHWDevice.
		deviceNode = (CoreHWDevice)coreNode.getParent();
		defautlDriverFileName = deviceNode.getDefaultDriverDefinitionPattern();
		super.initialize(coreNode, propertiesEditor);
	}

	protected List<AbstractControlProgramField.ControlProgramChoice> buildChoiceList()
	{
		CoreEquipmentNode driver = deviceNode.getDriver();
		String currentDefinitionName = driver.getDefinitionName();
		boolean currentIsPhantom = driver.isPhantom();
		return ControlProgramService.getAvailableDriverChoices(defautlDriverFileName, currentDefinitionName, currentIsPhantom);
	}

	@Override
	protected EditorFieldError validate()
	{
		EditorFieldError error = super.validate();

		// For an existing node the chosen driver is also checked against the device's networks; a
		// failure there replaces any error from the base check, and when it passes the base result
		// is returned.
		if (!isNewNode)
		{
			String driverName = getValueOfCurrentChoice();
			try
			{
				TreeValidationUtility.validateNetworks(deviceNode, driverName);
			}
			catch( TreeValidationUtility.TreeValidationException e)
			{
				return new BasicEditorFieldError(e.getMessage());
			}
		}

		return error;

	}
}
