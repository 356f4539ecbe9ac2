package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Specifies which properties should be read.
 *
 */
public interface PropertiesSpec {

	/**
	 * Returns the objects which the read should be applied on.
	 *
	 * @return The collection with all objects. Not <code>null</code>, but possibly empty.
	 */
	@NotNull
	Collection<BACnetObjectIdentifier> getObjects();

	/**
	 * Returns the properties which should be read.
	 *
	 * @param object The object from which to read
	 * @return All properties which should be read, never <code>null</code>.
	 */
	@NotNull
	Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier object);

}
