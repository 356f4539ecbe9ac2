package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.cov.COVHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.List;

/**
 * This is a special type of service. It provides the capability of registering
 * for COV property changes to be notified for the request. This is basically
 * an object-oriented service executor that assists other applications in monitoring
 * object quality and value changes.
 */
public interface COVNotificationServiceExecutor extends BACnetServiceExecutor
{
    /**
     * Register a desire for certain property changes to be broadcast.
     *
     * @param handler the handler that will be invoked on a change.
     * @param processId the process identifier (usually a WebCTRL user id)
     * @param monitoredObject the object being monitored
     * @param issuingDevice THe device issuing the request on behalf of the process id.
     * @param properties the list of properties for which changes will be broadcast.
     */
    void register(
            COVHandler handler,
            int processId,
            BACnetObjectIdentifier monitoredObject,
            BACnetObjectIdentifier issuingDevice,
            List<PropertyDefinition<? extends BACnetAny>> properties);

    /**
     * Unregister a desire for certain property changes to be broadcast.
     *
     * @param handler the handler that will be invoked on a change.
     * @param processId the process identifier (usually a WebCTRL user id)
     * @param monitoredObject the object being monitored
     * @param issuingDevice THe device issuing the request on behalf of the process id.
     * @param properties the list of properties for which changes will be broadcast.
     */
    void unregister(
            COVHandler handler,
            int processId,
            BACnetObjectIdentifier monitoredObject,
            BACnetObjectIdentifier issuingDevice,
            List<PropertyDefinition<? extends BACnetAny>> properties);
}
