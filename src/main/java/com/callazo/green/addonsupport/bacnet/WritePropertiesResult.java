package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Contains the results of a BACnetDevice.writeProperties() or
 *  BACnetDevice.writeMultipleProperties() call.
 *  This provides access to each of the property values that were set
 *  by the PropertiesSpec.
 *  The specified property values can be checked with the
 *  <code>check()</code> methods.
 *  Each of which throws a BACnetException if the property value is not present.
 */
public interface WritePropertiesResult {

    /** Gets the original PropertiesSpec passed to writeProperties or
     *  writeMultipleProperties
     * @return the PropertiesSpec used to request to set the properties
     */
    @NotNull
    PropertiesSpec getPropertiesSpec();

    /** Gets the original PropertiesValues passed to writeProperties or
     * writeMultipleProperties
     * @return the PropertiesValues used to request to set the properties
     */
    @NotNull
    public PropertiesValues getPropertiesValues();

    /**
     * Get the properties still left to write (those following the one with the error written)
     * The value for the property with the error and everything after it is different in
     * both lists.
     * @return the remaining properties left to write.
     */
    @NotNull
    PropertiesSpec getRemainingPropertiesSpec();

    /**
     * Get the object identifier of the property with the write error.
     * @return if null, all objects/properties in the WriteProperties request made it to the controller.
     *         otherwise the identifier of the object with the write property error.
     */
    @Nullable
    BACnetObjectIdentifier getWriteErrorObject();

    /**
     * Get the property identifier of the property with the write error.
     * @return if null, all objects/properties in the WriteProperties request made it to the controller.
     *         otherwise the identifier of the property with the write property error.
     */
    @Nullable
    PropertyDefinition<? extends BACnetAny> getWriteErrorProperty();

    /**
     * Get and check the value of the property
     * Although this does not tell you whether the property was actually
     * modified, it does tell you that the property was present in the WriteProperties action
     * and was successfully written.
     * @param objectId identifier of the desired object
     * @param propDef identifier of the desired property
     * @return the property value or null if value not available
     * @throws BACnetException if the property was not checked and updated
     *                         or is not present in the response.
     * @param <P> the property's parameterized BACnetAny type
     */
    @Nullable
    <P extends BACnetAny> P check(@NotNull BACnetObjectIdentifier objectId,
                                  @NotNull PropertyDefinition<P> propDef)
            throws BACnetException;
}
