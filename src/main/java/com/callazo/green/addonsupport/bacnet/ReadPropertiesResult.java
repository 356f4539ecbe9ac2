package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Contains the results of a BACnetDevice.readProperties() or
 *  BACnetDevice.readMultipleProperties() call.
 *  This provides access to each of the property values that were requested
 *  by the PropertiesSpec.
 *  The specified property values can be retrieved with the
 *  <code>getValue()</code> and <code>getOptionalValue()</code> methods.
 *  Each of these throws a BACnetException if there was a read error and the
 *  <code>getValue()</code> method throws an exception if the property value is not present.
 */
public interface ReadPropertiesResult {

    /**
     * Get the original PropertiesSpec passed to readProperties or
     * readMultipleProperties
     * @return the PropertiesSpec used to request to get the properties
     */
    @NotNull
    public PropertiesSpec getPropertiesSpec();

    /**
     * Get the read value for the specified object/property.
     * @param objectId identifier of the desired object.
     * @param propDef identifier of the desired property.
     * @return the value
     * @throws BACnetException if there was a read error or the
     *          property value is not specified in the request or present in the response.
     * @param <P> the property's parameterized BACnetAny type
     */
    @Nullable
    <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier objectId,
                                     @NotNull PropertyDefinition<P> propDef)
            throws BACnetException;

    /**
     * Get the read value for the specified optional object/property.
     * @param objectId identifier of the desired object.
     * @param propDef identifier of the desired property.
     * @return the property value or null if not specified in the request or present in the response.
     * @throws BACnetException if there was a read error.
     * @param <P> the property's parameterized BACnetAny type
     */
    @Nullable
    <P extends BACnetAny> P getOptionalValue(@NotNull BACnetObjectIdentifier objectId,
                                             @NotNull PropertyDefinition<P> propDef)
            throws BACnetException;
}
