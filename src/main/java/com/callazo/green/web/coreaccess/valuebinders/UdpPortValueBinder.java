/*
 * Reads and writes a network node's UDP port through an AddressAccess.UdpPort that is created on
 * the first getValue call and reused afterwards. Because setValue and validate use that same
 * instance, getValue has to be called before either of them.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

/**
 * UDP Port Value Binder.
 */
public class UdpPortValueBinder extends ValueBinder
{
    AddressAccess.UdpPort addressAccess;

    protected AddressAccess getAddressAccess()
    {
        return addressAccess;
    }

    @Override
    public String getValue(Association assoc)
            throws CoreExpressionException
    {
        if (addressAccess == null)
        {
            ((CoreAssociation) assoc).getExpInfo();
            addressAccess = new AddressAccess.UdpPort((CoreNetwork) ((CoreAssociation) assoc).getNode());
        }
        return addressAccess.getAddress();
    }

    @Override
    public void setValue(Association assoc, String value)
    {
        try
        {
            // A rejected address is dropped silently here; validate is where the error is
            // reported.
            addressAccess.setAddress(value);
        }
        catch (CJDataValueException ignored)
        {
        }
    }

    @Override
    public ValidationDetails validate(Association assoc, String address)
    {
        ValidationDetails valid = ValidationDetails.VALID;
        try
        {
            addressAccess.validateAddress(address);
        }
        catch (CJDataValueException e)
        {
            // The exception message becomes the error text, tied to this association's id and the
            // offered address.
            valid = new ValidationDetails(assoc.getId(), address, e.getMessage());
        }
        return valid;
    }
}
