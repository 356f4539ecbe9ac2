/*
 * Edits a hardware device's NAT CCN port as text. validate checks that the text is a whole number
 * from 1 to 65535. save joins the port with the value of the paired NAT address field, checks that
 * the combined address is unique, and only then writes the port to the device. Observers are
 * notified when save produces an error or clears one.
 */
package com.callazo.green.config.foundation.properties.fields.ccn;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.device.NATAddressField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.EnumSet;

public class NATAddressCcnPortField extends AbstractNumberEditorCoreNodeField<CoreHWDevice>
{
    /**
     * Inclusive bounds, used both for the range check and in the error messages.
     */
    public static final int MAXIMUM_PORT = 65535;
    public static final int MINIMUM_PORT = 1;
    /**
     * Sibling field whose current value is paired with this port in save to build the address that
     * is checked for uniqueness.
     */
    NATAddressField natAddressField;

    public NATAddressCcnPortField(boolean isEnabled, NATAddressField natAddressField)
    {
        super(isEnabled);
        this.natAddressField = natAddressField;
    }

    @Override
    public String getFieldName()
    {
        return "NAT CCN Port";
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        String address = getPortAsString(coreNode);
        initialize(address, propertiesEditor);
    }

    /**
     * Reads NAT_CCN_PORT as an int and returns it as text, so the editor always starts from a
     * numeric string.
     */
    public String getPortAsString(CoreHWDevice coreNode)
    {
        // 50005 is used when the node has no NAT CCN port yet
        int port = coreNode.getIntAttribute(CoreNodeConstants.NAT_CCN_PORT, 50005);
        return String.valueOf(port);
    }

    /**
     * Returns null when the field is disabled or the text is a valid port. Empty or
     * whitespace-only text gets the "required" message. Any text that fails to parse or falls
     * outside 1..65535 gets the "invalid" message.
     */
    public EditorFieldError validate(String portAsString)
    {
        if (!isEnabled())
            return null;

        int port;
        int minimum = MINIMUM_PORT;
        int maximum = MAXIMUM_PORT;

        if (portAsString == null || portAsString.trim().equals(""))
            return new BasicEditorFieldError("Address is required. Must be between, and including, " + minimum + " and " + maximum + ".");

        try
        {
            // parseInt does not trim, so " 80" passes the blank check above but is rejected here.
            port = Integer.parseInt(portAsString);
        }
        catch (NumberFormatException e)
        {
            return new BasicEditorFieldError(buildInvalidAddressError(minimum, maximum));
        }

        // Inclusive check: "1" and "65535" pass, while "0" and "65536" fail.
        if (port >= minimum && port <= maximum)
            return null;

        return new BasicEditorFieldError(buildInvalidAddressError(minimum, maximum));
    }

    private String buildInvalidAddressError(int minimum, int maximum)
    {
        return "Invalid port. Must be between, and including, " + minimum + " and " + maximum + ".";
    }

    /**
     * A disabled field only clears its error. Otherwise getValue must hold numeric text, because
     * Integer.valueOf is called before any check here.
     */
    @Override
    public EditorFieldError save(CoreHWDevice coreNode)
    {
        // Captured before error is overwritten, so a save that clears an earlier error still
        // refreshes the UI.
        boolean previousHadAnError = error != null;

        if (!isEnabled())
        {
            error = null;
        }
        else
        {
            String port = getValue();
            String natAddress = natAddressField.getValue();
            String natAddressForCcn = new CcnCoreNodeAdapter().getNatAddressForCcn(natAddress, Integer.valueOf(port));
            // Uniqueness is checked on the combined NAT address and port, not on the port alone.
            error = ValidationService.validateNAT_AddressUniqueness(natAddressForCcn, coreNode);
            if (error == null)
            {
                try
                {
                    // Stored as the raw text from the field, which the attribute setter may reject
                    // with CJDataValueException.
                    coreNode.setAttribute(CoreNodeConstants.NAT_CCN_PORT, port);
                    error = null;
                }
                catch (CJDataValueException e)
                {
                    e.printStackTrace();
                    error = new BasicEditorFieldError("Internal error. Failed to set module address.");
                }
            }
        }

        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> allowedCoreEditorFieldTypes)
    {
        // Puts this field in the Address category when the editor filters fields by type.
        return allowedCoreEditorFieldTypes.contains(CoreEditorFieldTypes.Address);
    }
}
