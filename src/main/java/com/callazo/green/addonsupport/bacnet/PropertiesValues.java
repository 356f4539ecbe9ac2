package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The BACnet property values associated with a particular PropertiesSpec returned from
 * the read/write properties APIs in the BACnetDevice class.  This is simply a container for
 * a map of property values.  Property values can be added to this container with
 * the PropertiesSpecFactory.propertyAndValue() method.
 */
public interface PropertiesValues {

    /**
     * Get the value of a property.
     * @param objectId identifier of the desired object.
     * @param propDef identifier of the desired property.
     * @return property value, null if not found.
     * @param <P> the parameterized BACnetAny type of the property
     */
    @Nullable
    <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier objectId,
                                     @NotNull PropertyDefinition<P> propDef);

    /**
     * Get the command priority for the specified property value
     * in one of the commandablePropertyAndValue parameters previously passed
     * into {@link BACnetDevice#writeProperties} or
     * {@link BACnetDevice#writeMultipleProperties}.
     * @param objectId identifier of the desired object.
     * @param propDef identifier of the desired property.
     * @return the command priority or -1 if the property value is not commandable.
     */
    @Deprecated
    int getCommandPriority(@NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition<? extends BACnetAny> propDef);
}
