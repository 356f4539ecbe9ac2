/*
 * Exposes a device address through an AddressAccess helper. getValue builds the helper lazily from
 * the association's expression info and returns its display string, while setValue and validate
 * pass the raw text to that same helper. Only getValue creates the helper, so it must run before
 * setValue or validate on a given instance.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

/**
 * A class for handling special semantics associated with device addresses.
 * <p>Reading the address will generate a display string for the node(s).
 */
public class DeviceAddressValueBinder extends ValueBinder
{
    AddressAccess addressAccess;

    /**
     * Gives subclasses the helper built by getValue; it stays null until getValue has run.
     */
    protected AddressAccess getAddressAccess()
    {
        return addressAccess;
    }

    public DeviceAddressValueBinder()
    {

    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        if (addressAccess == null)
        {
            CoreNode.ExpInfo info = ((CoreAssociation)assoc).getExpInfo();
            addressAccess = AddressAccess.construct(info);
        }
        return addressAccess.getAddressDisplay();
    }

    @Override
    public void setValue(Association assoc, String value)
    {
        try
        {
            // An address the helper rejects is dropped here without a message; validate is the
            // call that reports the reason.
            addressAccess.setAddress(value);
        }
        catch (CJDataValueException ignore)
        {
        }
    }

    @Override
    public ValidationDetails  validate(Association assoc, String value)
    {
        ValidationDetails valid = ValidationDetails.VALID;
        try
        {
            addressAccess.validateAddress(value);
        }
        catch (CJDataValueException ex)
        {
            valid = new ValidationDetails(assoc.getId(), value, ex.getMessage());
        }

        return valid;
    }

}
