/*
 * Offers a choice of lighting panel type for a BACnet hardware device. The field is active only
 * while LightingConfigurable.getConfigurable returns a configurable for the device and its
 * device-type node; initLightingConfigurable sets that up, rebuilds the panel type choices,
 * selects the device's current type and notifies active-state observers when the configurable
 * object changes. initialize itself loads no value, so the selection comes from
 * initLightingConfigurable. save writes the chosen type through the configurable.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.configurable.LightingConfigurable;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ActiveFieldStateChangeObserverLord;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;

public class LightingField extends AbstractEnumerationEditorCoreNodeField<LightingConfigurable.PanelType, LightingField.PanelTypeChoice, CoreBACnetHWDevice>
{
	private AbstractDeviceTypeField deviceTypeField;
	LightingConfigurable.PanelType selectedPanelType;
	/**
	 * Null while inactive; isActive and save both test it.
	 */
	LightingConfigurable lightingConfigurable = null;

	public LightingConfigurable getLightingConfiguralbe() {
		return lightingConfigurable;
	}
	/**
	 * Choices rebuilt by buildPanelTypeList; buildChoiceList returns this same list.
	 */
	private List<PanelTypeChoice> panelTypeChoiceList = new ArrayList<PanelTypeChoice>();
	protected ActiveFieldStateChangeObserverLord activeFieldStateChangeObserverLord = new ActiveFieldStateChangeObserverLord();

	public void addActiveStateChangeObserver(ActiveFieldStateChangeObserverLord.ActiveStateChangeObserver activeStateChangeObserver)
	{
		activeFieldStateChangeObserverLord.addEditorFieldValueChangeObserver(activeStateChangeObserver);
	}
	public void removeActiveStateChangeObserver(ActiveFieldStateChangeObserverLord.ActiveStateChangeObserver activeStateChangeObserver)
	{
		activeFieldStateChangeObserverLord.removeEditorFieldValueChangeObserver(activeStateChangeObserver);
	}

	public class PanelTypeChoice implements EnumerationEditorField.EnumerationChoice<LightingConfigurable.PanelType>
	{
		private LightingConfigurable.PanelType panelType;

		public PanelTypeChoice( LightingConfigurable.PanelType panelType )
		{
			this.panelType = panelType;
		}

		@Override
		public LightingConfigurable.PanelType getValue()
		{
			return panelType;
		}

		@Override
		public String toString()
		{
			return panelType == null ? "" : panelType.toString();
		}
	}

	public LightingField(boolean enabled)
	{
		super(enabled);
	}

	/**
	 * False for a newly created device, as set by initLightingConfigurable.
	 */
	private boolean isConfirmed = false;

	public boolean isConfirmed(){
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed){
		this.isConfirmed = isConfirmed;
	}


	public boolean isActive(){
		return lightingConfigurable != null;
	}

	public void initLightingConfigurable( CoreBACnetHWDevice coreBACnetHWDevice, CoreNode deviceTypeNode )
	{
		LightingConfigurable newLightingConfigurable = LightingConfigurable.getConfigurable(coreBACnetHWDevice, deviceTypeNode);

		setConfirmed(!coreBACnetHWDevice.getNewlyCreated());

		// Compared by reference, so observers are notified only when a different configurable
		// object, or none, replaces the old one.
		boolean isChanged = lightingConfigurable != newLightingConfigurable;
		lightingConfigurable = newLightingConfigurable;

		if (isActive())
		{
			// The list is rebuilt before the available choices are reset, since buildChoiceList
			// hands back this list.
			buildPanelTypeList();
			try
			{
				LightingConfigurable.PanelType panelType = lightingConfigurable.getPanelType();

				resetAvailableChoices();

				// The device's current panel type is matched to a choice by display name, falling
				// back to the first choice; a CJException is printed and the rest of this step is
				// skipped.
				PanelTypeChoice value = getPanelTypeChoice(panelType);
				setValueInternal(value, true);
			}
			catch( CJException e )
			{
				e.printStackTrace();
			}
		}

		if (isChanged){
			activeStateChanged();
		}
	}

	public void activeStateChanged()
	{
		activeFieldStateChangeObserverLord.activeStateChanged();
	}

	public String getFieldName()
	{
		return null;
	}

	/**
	 * Looks up a choice whose text equals the panel type's display name; with no match it falls
	 * back to the first choice, and with an empty list it returns null.
	 */
	public PanelTypeChoice getPanelTypeChoice( LightingConfigurable.PanelType panelType )
	{
		if (!panelTypeChoiceList.isEmpty())
		{
			for (PanelTypeChoice panelTypeChoice : panelTypeChoiceList)
			{
				if (panelTypeChoice.toString().equals(panelType.getDisplayName()))
				{
					return panelTypeChoice;
				}
			}
			return panelTypeChoiceList.get(0);
		}
		else
		{
			return null;
		}
	}

	public void initialize(CoreBACnetHWDevice coreBACnetHWDevice, PropertiesCoreNodeEditor propertiesEditor)
    {
        // Passes a null internal value and does not read the device argument.
        super.initializeFromInternalValue(null, propertiesEditor);
    }

	public EditorFieldError save(CoreBACnetHWDevice saveToNode)
	{
		// When inactive nothing is saved. A failure is printed and returned as an error.
		if (lightingConfigurable != null)
		{
			try
			{
				// Writes the panel type of the currently selected choice to the given node.
				LightingConfigurable.PanelType type = getCurrentChoice().getValue();
				lightingConfigurable.setPanelType(saveToNode, type);
			}
			catch( CJException e )
			{
				e.printStackTrace();
				return new BasicEditorFieldError("Unable to save panel type");
			}
		}

		return null;
	}

	public PanelTypeChoice createChoiceFromTextualValue(String value)
	{
		// Text never becomes a choice here, in line with canEnterAnyValue returning false.
		return null;
	}

	public PanelTypeChoice createChoiceFromInternalValue(LightingConfigurable.PanelType panelType)
	{
		return new PanelTypeChoice(panelType);
	}

	protected void buildPanelTypeList()
    {
        // Replaced with a new list on each call rather than cleared, built from the configurable's
        // panel types.
        panelTypeChoiceList = new ArrayList<PanelTypeChoice>();

        if (isActive())
        {
            List<LightingConfigurable.PanelType> panelTypeList = lightingConfigurable.getPanelTypes();

            for (LightingConfigurable.PanelType panelType : panelTypeList)
            {
                panelTypeChoiceList.add(new PanelTypeChoice(panelType));
            }
        }
    }

    protected List<PanelTypeChoice> buildChoiceList()
    {
        return panelTypeChoiceList;
    }

    protected EditorFieldError validate()
    {
        // An inactive field (a device that is no lighting panel) offers nothing to choose.
        if (!isActive())
        {
            return null;
        }
        // An active field must hold a selection that is among the current choices.
        if (!containsChoice(getCurrentChoice()))
        {
            return new BasicEditorFieldError("Invalid choice");
        }

        return null;
    }

    public boolean canEnterAnyValue()
    {
        return false;
    }
}
