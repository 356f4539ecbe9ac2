/*
 * Edits a CMnet device's MAC_ADDRESS as a number from 0 to 255, and modules may not use address 1.
 * validate checks only the text. save checks that the address is unique among the devices on its
 * network before writing it, and notifies observers when an error appears or clears.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DeviceAddressField extends AbstractNumberEditorCoreNodeField<CoreCMnetHWDevice>
{
    public static final int CMNET_MINIMUM = 0;
    public static final int CMNET_MAXIMUM = 255;
    /**
     * Set by initialize. validate depends on it, so the module rule only applies after initialize
     * has run.
     */
    private boolean isModule = false;

    public DeviceAddressField(boolean isEnabled)
    {
        super(isEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "Address";
    }

    @Override
    public void initialize(CoreCMnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        String port = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        // node type 301 is a module
        isModule = coreNode.getNodeType() == 301;
        initialize(port, propertiesEditor);
    }

    public EditorFieldError validate(String macAddress)
    {
        return validateCMnetMACAddressContent(macAddress);
    }

    /**
     * Null, blank or padded text such as " 5" fails parseInt and gets the range message. "256" and
     * "-1" fail the range check, and "1" fails only for a module.
     */
    private EditorFieldError validateCMnetMACAddressContent(String macAddress)
    {
        int number;
        try
        {
            number = Integer.parseInt(macAddress);
        }
        catch (NumberFormatException e)
        {
            return new BasicEditorFieldError("Not a valid CMnet device address. The address must be between and including " + CMNET_MINIMUM + " and " + CMNET_MAXIMUM + '.');
        }

        if (number < CMNET_MINIMUM || number > CMNET_MAXIMUM)
            return new BasicEditorFieldError("Not a valid CMnet device address. The address must be between and including " + CMNET_MINIMUM + " and " + CMNET_MAXIMUM + '.');

        // A module cannot use address 1.
        if (isModule && number == 1)
        {
            return new BasicEditorFieldError("Not a valid CMnet device address. The address cannot be " + 1 + '.');
        }

        return null;
    }

    /**
     * Any exception while finding the device's network becomes a generic error instead of
     * escaping. Otherwise the network decides whether another node already uses the address.
     */
    private EditorFieldError validateAddressUniqueness(String macAddress, CoreCMnetHWDevice node)
    {
        CoreNetwork networkNode;
        try
        {
            networkNode = (CoreNetwork) node.findMyNetwork();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new BasicEditorFieldError("Unable to validate address uniqueness.");
        }

        if (!networkNode.isUniqueMacAddress(macAddress, node))
        {
            return new BasicEditorFieldError("The address must be unique among its siblings on a network.");
        }
        return null;
    }

    /**
     * Runs only the uniqueness check, so the text is expected to have passed validate already. The
     * address is written as the raw field text.
     */
    @Override
    public EditorFieldError save(CoreCMnetHWDevice saveToNode)
    {
        boolean previousHadAnError = error != null;

        String macAddress = getValue();
        error = validateAddressUniqueness(macAddress, saveToNode);
        if (error == null)
        {
            try
            {
                saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, macAddress);
                error = null;
            }
            catch (CJDataValueException e)
            {
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set address.");
            }
        }

        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }
}
