/*
 * Receives confirmed or unconfirmed COV notifications, decodes them and hands the result to the
 * listeners kept in activeSubscriptions. register and unregister add or remove one subscription
 * item per property definition. During decoding, COVNotificationPropertyType calls back into the
 * same bundle for the definitions subscribed to the notification's process id, device and object.
 * The confirmed flag, fixed at construction, selects the service number reported to the server,
 * and each instance starts with its own bundle.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.COVNotificationServiceExecutor;
import com.callazo.green.addonsupport.bacnet.cov.COVHandler;
import com.callazo.green.addonsupport.bacnet.cov.COVNotification;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.cov.COVNotificationPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.cov.COVSubscriptionBundle;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.common.CJTrace;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class COVNotificationServiceExecutorImpl implements COVNotificationServiceExecutor, BACnetConfirmedServiceExecutor, BACnetUnconfirmedServiceExecutor {

    private static final CJTrace trace = new CJTrace(COVNotificationServiceExecutorImpl.class);

    public static final int CONFIRMED_COV_NOTIFICATION_SERVICE_NUMBER = 1;
    public static final int UNCONFIRMED_COV_NOTIFICATION_SERVICE_NUMBER = 28;

    /**
     * Within this class it only selects the service number.
     */
    public final boolean confirmed;

    /**
     * Public and not final; shared by both execute methods and by register and unregister.
     */
    public COVSubscriptionBundle activeSubscriptions = new COVSubscriptionBundle();

    /**
     * Defaults to the confirmed variant.
     */
    private COVNotificationServiceExecutorImpl(){
        this.confirmed = true;
    }

    public COVNotificationServiceExecutorImpl(boolean confirmed){
        this.confirmed = confirmed;
    }

    @Override
    public int getServiceNumber() {
        if(confirmed){
            return CONFIRMED_COV_NOTIFICATION_SERVICE_NUMBER;
        }
        return UNCONFIRMED_COV_NOTIFICATION_SERVICE_NUMBER;
    }

    @Override
    public void execute(@NotNull BACnetServer bacnetServer, @NotNull BACnetServiceRequest request, @NotNull BACnetUnconfirmedServiceResponse response) {
        if(trace.detail) {
            trace.info("UnconfirmedCOVNotification Received");
        }

        ServiceDecoder decoder = request.getDecoder();
        try {
            // The callback lets the decoder ask which property definitions are subscribed for the
            // process id, device and object it has read, so that values are decoded with the
            // registered definitions.
            COVNotificationPropertyType covNotificationPropertyType = new COVNotificationPropertyType(new COVNotificationPropertyType.RequestedPropertyCallback() {
                @Override
                public List<PropertyDefinition<?>> getRequestedProperties(int processId, BACnetObjectIdentifier device, BACnetObjectIdentifier object) {
                    List<PropertyDefinition<?>> requestList = activeSubscriptions.retrieveDefinitionListForObject(
                            processId,
                            device,
                            object);
                    return requestList;
                }
            });
            COVNotification covEvent = decoder.decode(covNotificationPropertyType);

            // Listeners are notified only after a successful decode.
            activeSubscriptions.notifyListeners(covEvent);
            if(trace.verbose) {
                trace.info("UnconfirmedCOVNotification -- sending COV Notification");
            }

        } catch (EncodeDecodeException e) {
            // A decode failure is only traced; this path sends nothing back.
            trace.error("Could not decode the COV notification request: " + e.getMessage(), e);

        }
    }

    @Override
    public void execute(@NotNull HostBACnetServer bacnetServer, @NotNull BACnetServiceRequest request, @NotNull BACnetConfirmedServiceResponse response) {

        if(trace.detail) {
            trace.info("ConfirmedCOVNotification received");
        }

        ServiceDecoder decoder = request.getDecoder();
        // repeatEvent returns false, so this branch is never taken and every notification is
        // decoded.
        if(repeatEvent(decoder)) {
            if(trace.on) {
                trace.info("Ignoring this event as we just received this one. ");
            }
        } else {

            try {
                COVNotificationPropertyType covNotificationPropertyType = new COVNotificationPropertyType(new COVNotificationPropertyType.RequestedPropertyCallback() {
                    @Override
                    public List<PropertyDefinition<?>> getRequestedProperties(int processId, BACnetObjectIdentifier device, BACnetObjectIdentifier object) {
                        return activeSubscriptions.retrieveDefinitionListForObject(
                                processId,
                                device,
                                object);
                    }
                });
                COVNotification covEvent = decoder.decode(covNotificationPropertyType);

                activeSubscriptions.notifyListeners(covEvent);
                if(trace.verbose) {
                    trace.info("ConfirmedCOVNotification -- sending COV Notification");
                }
            } catch (EncodeDecodeException e) {
                trace.error("Could not decode the COV notification request: " + e.getMessage(), e);
                // A decode failure sends a reject for inconsistent parameters.
                response.sendReject(RejectReasons.inconsistentParameters);
            }
        }
        // Runs on every path, including after a reject has been sent.
        response.sendSimpleResponse();
    }

    private boolean repeatEvent(ServiceDecoder decoder){
        // Repeat detection is not implemented; every event is treated as new.
        return false;
    }

    @Override
    public void register(COVHandler handler, int processId, BACnetObjectIdentifier targetDevice, BACnetObjectIdentifier monitoredObject, List<PropertyDefinition<? extends BACnetAny>> properties) {
        // Adds one subscription item per property definition, each sharing the same handler,
        // process id, device and object; an empty list adds nothing.
        for (PropertyDefinition definition : properties) {
            final COVSubscriptionBundle.COVSubscriptionItem item = new COVSubscriptionBundle.COVSubscriptionItem(processId, targetDevice, monitoredObject, definition, handler);

            activeSubscriptions.addItem(item);
        }
    }

    @Override
    public void unregister(COVHandler handler, int processId, BACnetObjectIdentifier targetDevice, BACnetObjectIdentifier monitoredObject, List<PropertyDefinition<? extends BACnetAny>> properties) {
        for (final PropertyDefinition definition : properties) {
            // Builds items from the same five values as register does, so removal depends on
            // deleteItem matching an item equal to the one added.
            final COVSubscriptionBundle.COVSubscriptionItem item = new COVSubscriptionBundle.COVSubscriptionItem(processId, targetDevice, monitoredObject, definition, handler);

            activeSubscriptions.deleteItem(item);
        }
    }
}
