package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.cov.COVHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a BACnet device in this network
 *
 */
public interface BACnetDevice {
	/**
	 * Returns a matching <code>BACnetObjectIdentifier</code> for this name.
	 * @param objectName The name to be read out. It must match an already known object to the library.
	 * @return The BACnetObjectIdentifier matching the object name.
	 */
	@NotNull
	ReadResult<BACnetObjectIdentifier> lookupObject(@NotNull String objectName);

	/**
	 * Reads a property value from a target device.
	 * <p>
	 * Following examples of errors can occur:
	 * <ul>
	 * 		<li>{@link ErrorClasses#object} + {@link ErrorCodes#unknownObject} The object does not exist.</li>
	 * 		<li>{@link ErrorClasses#property} + {@link ErrorCodes#unknownProperty} The property can not be read.</li>
	 * 		<li>{@link ErrorClasses#property} + {@link ErrorCodes#propertyIsNotAnArray} You had tried to read a property of a single value with an array index.</li>
	 * 		<li>{@link ErrorClasses#property} + {@link ErrorCodes#valueOutOfRange} If the given array index was out of range.
	 * </ul>
	 * <p>
	 *
	 * @param objectId The {@link BACnetObjectIdentifier} of the object.
	 * @param property The {@link PropertyDefinition} of the property
	 * @param <P> The property type
	 * @return A {@link ReadResult} which contains the current value
	 */
	@NotNull
	<P extends BACnetAny> ReadResult<P> readProperty(@NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition<P> property);

	/**
	 * Reads properties from a target device.
	 *
	 * @param objectId The object which to read
	 * @param properties The properties which to read
	 * @return A {@link ReadResult} which contains the read properties
	 */
	@NotNull
	ReadResult<ReadPropertiesResult> readProperties(@NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition ...properties);

	/**
	 * Reads properties from a target device.
	 *
	 * @param propertiesOfObjects The properties which to read per object
	 * @return A {@link ReadResult} which contains the read properties
	 */
	@NotNull
	ReadResult<ReadPropertiesResult> readProperties(@NotNull PropertiesSpec propertiesOfObjects);

	/**
	 * Writes a property value of an object without a priority.
	 * @param objectId The {@link BACnetObjectIdentifier} of the object.
	 * @param property The {@link PropertyDefinition} of the property
	 * @param value The value to write
	 * @return A {@link WriteResult} of the write
	 * @param <P> The property type
	 */
	@NotNull
	<P extends BACnetAny> WriteResult<P> writeProperty(@NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition<P> property, @Nullable P value) ;

	/**
	 * Writes a property value of an object with a priority.
	 * Following error codes can occur:
	 * <ul>
	 * 		<li>{@link ErrorClasses#object} + {@link ErrorCodes#unknownObject} The object does not exist.</li>
	 * 		<li>{@link ErrorClasses#property} + {@link ErrorCodes#unknownProperty} The property can not be written.</li>
	 * 		<li>{@link ErrorClasses#property} + {@link ErrorCodes#propertyIsNotAnArray} You had tried to write a property of a single value with an array index.</li>
	 * 		<li>{@link ErrorClasses#property} + {@link ErrorCodes#valueOutOfRange} If the given array index was out of range.
	 * </ul>
	 * @param objectId The {@link BACnetObjectIdentifier} of the object.
	 * @param property The {@link PropertyDefinition} of the property
	 * @param value The value to write
	 * @param priority The priority to set the value, 1 is the highest and 16 is lowest.
	 * @return A {@link WriteResult} of the write
	 * @param <P> The property type
	 * @throws IllegalArgumentException If a parameter is invalid.
	 */
	@NotNull
	<P extends BACnetAny> WriteResult<P> writeCommandableProperty(@NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition<P> property, @Nullable P value, int priority) throws IllegalArgumentException;

	/**
	 * Writes properties of objects.
	 *
	 * @param spec Specification of the properties which should be written.
	 * @param wantedProperties The values of the properties which should be written.
	 * @return A {@link WriteResult} of the write
	 */
	@NotNull
	WriteResult<WritePropertiesResult> writeProperties(@NotNull PropertiesSpec spec, @NotNull PropertiesValues wantedProperties);

	/**
	 * Reads all object identifiers of this device.
	 *
	 * @return All object identifiers of this device.
	 */
	@NotNull
	ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers();

	/**
	 * Reads all object identifiers from this device with the option to filter only the wanted object types.
	 *
	 * @param objectTypes The object types to filter or empty if no filtering should be applied.
	 * @return The object identifiers of this device
	 */
	@NotNull
	ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers(@NotNull ObjectType ... objectTypes);

	/**
	 * Returns the {@link BACnetObjectIdentifier} for this BACnet device.
	 * @return The object identifier of the device, never {@code null}
	 */
	@NotNull
	BACnetObjectIdentifier getDeviceIdentifier();

	/**
	 * Returns the network number of the network this device is in.
	 * @return the network number of the network this device is in.
	 * @deprecated
	 */
	@Deprecated
	int getNetworkNumber();

	/**
	 * Returns the network the device is in.
	 * @return the network the device is in.
	 */
	@NotNull
	BACnetNetwork getNetwork();

	/**
	 * Invokes a command on the target device and await an answer
	 * @param serviceInitiator The confirmed service initiator
	 * @param <T> The specific request type, which sends and receives data
	 * @param <U> The response type
	 * @return A {@link ReadResult} with the response
	 */
	@NotNull
	<T extends BACnetConfirmedServiceInitiator<U>, U> ReadResult<U> invoke(@NotNull T serviceInitiator);

	/**
	 * Invokes a command on the target device and get no answer
	 * @param serviceInitiator The service initiator
	 * @return A {@link ReadResult} status whether the command was sent or not.
	 */
	@NotNull
	ReadResult<Void> invoke(@NotNull BACnetUnconfirmedServiceInitiator serviceInitiator);

	/**
	 * Invokes a network layer service on the target device.
	 * @param serviceInitiator The NPDU service initiator
	 * @return A {@link ReadResult} status whether the command was sent or not.
	 */
	@NotNull
	ReadResult<Void> invoke(NpduServiceInitiator serviceInitiator);

	/**
	 * Returns the MAC address of this device.
	 * @return The MAC Address as object, never {@code null}
	 */
	@NotNull
	MACAddress getMACAddress();


	/**
	 * Subscribes COV observations on the object's properties.
	 * @param covHandler The COV handler when a COV occurs.
	 * @param confirmed {@code true} for confirmed notifications or {@code false} for unconfirmed ones.
	 * @param processId Arbitrary value for a reference of the subscribing process.
	 * @param timeUnit The time unit of the lifetime value
	 * @param lifetime The lifetime of the subscription
	 * @param objectId The {@link BACnetObjectIdentifier} of the object on which to get COV observations.
	 * @param properties The properties to subscribe to
	 * @return A {@link ReadResult} whose status indicates whether the subscription had failed or not.
	 */
	@NotNull
	ReadResult<Void> subscribeCOV(@NotNull COVHandler covHandler, boolean confirmed, int processId, @NotNull TimeUnit timeUnit, int lifetime, @NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition... properties);


	/**
	 * Unsubscribes COV observations on the object's properties.
	 * @param covHandler The COV handler which was used on the subscription.
	 * @param confirmed {@code true} for confirmed notifications or {@code false} for unconfirmed ones.
	 * @param processId Arbitrary value for a reference of the subscribing process.
	 * @param objectId The {@link BACnetObjectIdentifier} of the object on which COV observations were subscribed.
	 * @param properties The properties to unsubscribe from
	 * @return A {@link ReadResult} whose status indicates whether the unsubscription had failed or not.
	 */
	@NotNull
	ReadResult<Void> unsubscribeCOV(@NotNull COVHandler covHandler, boolean confirmed, int processId, @NotNull BACnetObjectIdentifier objectId, @NotNull PropertyDefinition... properties);
}
