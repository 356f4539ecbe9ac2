package com.callazo.salamander.api.equipmentbuilder;

import com.callazo.salamander.api.SalException;

import java.lang.reflect.InvocationTargetException;

/**
 * Makes the CCN properties connection of the equipment builder (looked up by name, so that this
 * API does not depend on the library code).
 */
public class CcnPicPropertiesConnectionFactory
{
    static final String IMPLEMENTATION = "com.callazo.salamander.common.sal.CcnPropertiesQuery";

    /**
     * @throws SalException when the libraries cannot be opened or the implementation is missing
     */
    public CcnPicPropertiesConnection create() throws SalException
    {
        try
        {
            // Needs an accessible no-argument constructor. Every call builds a new instance.
            return (CcnPicPropertiesConnection) Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance();
        }
        catch (InvocationTargetException e)
        {
            // The constructor itself threw. Its own SalException passes through unchanged;
            // anything else is wrapped with its cause.
            if (e.getCause() instanceof SalException)
                throw (SalException) e.getCause();
            throw new SalException("Cannot open CCN properties connection", e.getCause());
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            // The class is missing, has no usable constructor, or does not implement the
            // interface.
            throw new SalException("CCN properties connection not available", e);
        }
    }
}
