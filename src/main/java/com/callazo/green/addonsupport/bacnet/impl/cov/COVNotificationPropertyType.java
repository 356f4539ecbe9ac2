/*
 * Decodes and encodes the body of a change-of-value notification: context-tagged fields 0 to 3,
 * then a list of property values inside context 4. Both directions ask the
 * RequestedPropertyCallback for the subscription's properties, keyed by process id, initiating
 * device and monitored object. Those properties are wrapped in a COVNotificationPropertyList so
 * that each property value is handled with its matching definition.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.List;

public class COVNotificationPropertyType extends ComplexPropertyType<COVNotificationImpl> {
	private static final CJTrace trace = new CJTrace(COVNotificationPropertyType.class);
    private RequestedPropertyCallback callback;

    /**
     * This uses a call back mechanism to get the requested subscription upon receipt of an incoming cov notifications.
     */
    public COVNotificationPropertyType(RequestedPropertyCallback callback) {
        this.callback = callback;
    }

    @Override
    public COVNotificationImpl decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        int subscriberProcessIdentifier = decoder.forContext(0).unsignedAsInt();
        BACnetObjectIdentifier initiatingDeviceIdentifier = decoder.forContext(1).objectId();
        BACnetObjectIdentifier monitoredObjectIdentifier = decoder.forContext(2).objectId();
        int timeRemaining = decoder.forContext(3).unsignedAsInt();
        // The callback has to run after the three identifiers are read and before context 4,
        // because the property value type needs the definitions to decode the values.
        List<PropertyDefinition<?>> requestedProperties = callback.getRequestedProperties(subscriberProcessIdentifier, initiatingDeviceIdentifier, monitoredObjectIdentifier);

        COVNotificationPropertyList covNotificationPropertyList = new COVNotificationPropertyList(monitoredObjectIdentifier, requestedProperties);
        COVNotificationImpl cov = new COVNotificationImpl(subscriberProcessIdentifier, initiatingDeviceIdentifier, monitoredObjectIdentifier, timeRemaining, requestedProperties);
        decoder.forContext(4).open();

        PropertyValuePropertyType propertyValuePropertyType = new PropertyValuePropertyType(covNotificationPropertyList);

        // Reads property values until context 4 closes, and files each one under the monitored
        // object. decoder.close then ends that context.
        while (!decoder.isClose()) {
            BACnetPropertyValue pv = decoder.decode(propertyValuePropertyType);
            cov.addResultValue(monitoredObjectIdentifier, pv);
        }
        decoder.close();

        return cov;
    }

    @Override
    public void encodeComplex(EncodingContext encoder, COVNotificationImpl value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).unsignedAsInt(value.getSubscriberProcessIdentifier());
        encoder.forContext(1).objectId(value.getInitiatingDeviceIdentifier());

        // Only one result object can be encoded. With none, get(0) below throws
        // IndexOutOfBoundsException.
        if (value.getResultObjects().size() > 1) {
            throw new UnsupportedOperationException("COV Multiple is not yet supported. ");
        }

        BACnetObjectIdentifier object = value.getResultObjects().get(0);

        encoder.forContext(2).objectId(object);
        encoder.forContext(3).unsignedAsInt(value.getTimeRemaining());
        encoder.forContext(4).open();

        List<PropertyDefinition<?>> requestedProperties = callback.getRequestedProperties(value.getSubscriberProcessIdentifier(), value.getInitiatingDeviceIdentifier(), object);
        COVNotificationPropertyList covNotificationPropertyList = new COVNotificationPropertyList(object, requestedProperties);

        // Walks the properties registered in the notification's factory, not the callback list. A
        // property whose value lookup throws is logged and skipped, so the rest are still encoded.
        for (BACnetObjectIdentifier obj : value.getResultObjects()) {
            for (PropertyDefinition prop : value.getResultProperties(obj)) {
                try {
                    BACnetPropertyValue propertyValue = value.getPropertyValue(obj, prop);
                    if (propertyValue != null) {
                        encoder.encode(new PropertyValuePropertyType(covNotificationPropertyList), propertyValue);
                    }
                } catch (BACnetException e) {
                    trace.info("Did not find property value for: " + obj + prop);
                }
            }
        }

        // Ends context 4, which was opened above.
        encoder.close();
    }

    /**
     * Supplies the subscribed definitions for a process id, initiating device and monitored
     * object. Apart from status flags and time of device restart, COVNotificationPropertyList
     * returns no definition for identifiers outside this list.
     */
    public interface RequestedPropertyCallback {
        List<PropertyDefinition<?>> getRequestedProperties(int processId, BACnetObjectIdentifier initiatingDevice, BACnetObjectIdentifier monitoredObject);
    }
}
