/*
 * Checks equipment names only for length: blank names are errors, over-long names are warnings,
 * and any typed character is accepted. The limit is chosen once per instance from the license, and
 * each isValid call resets the two flags that drive isWarning, the failure color and, with
 * toolTipResource, the message.
 */
package com.callazo.salamander.common.validation;

import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.salamander.api.service.SalamanderResources;

import java.awt.Color;

/**
 * Validation rules for equipment names.
 * These ensure that a name cannot be blank, and have a length restriction.
 */
public class EquipmentNameValidationRule implements ValidationRule
{
    protected String toolTipResource = "";
    protected boolean nameTooLong = false;
    protected boolean nameIsBlank = false;
    protected int max_length = 21;

    public  EquipmentNameValidationRule()
    {
        super();
        initializeMaxLength();
    }

    private void initializeMaxLength()
    {
        // 21 when License.channelIsSupported accepts the vendor id built here, otherwise 40.
        if (License.channelIsSupported(new VendorId("carrier")))
            max_length = 21;
        else
            max_length = 40;
    }
    
    public boolean isValid(String value)
    {
        if (value.length() > max_length)
        {
            toolTipResource = "equipment-name-length-validation-text";
            nameTooLong = true;
            nameIsBlank = false;
            return false;
        }
        else 
        if (value.length() < 1)
        {
            toolTipResource = "equipment-name-blank-validation-text";
            nameTooLong = false;
            nameIsBlank = true;
            return false;
        }
        else
        {
            nameTooLong = false;
            nameIsBlank = false;
            return true;
        }
    }

    public boolean isValid(char c)
    {  
        return true;                // Force this to always be valid.
    }

    public String getValidationRuleText(SalamanderResources languageInfo)
    {
        return languageInfo.getText(toolTipResource, new Object[]{max_length});
    }

    public String getName()
    {
        return "equipment_name";
    }

    /**
     * Also true after a successful check, since both flags are then false.
     */
    public boolean isWarning()
    {
        return !nameIsBlank;
    }

    public Color getValidationFailColor()
    {
        // For example, a 25-character name against a limit of 21 sets nameTooLong, so the pale
        // yellow warning color is returned.
        if (nameIsBlank)
            return new Color(245, 80, 80);
        else 
            return new Color(255,255,204);
    }
}
