/*
 * Builds and queues one asynchronous write that covers several properties on several objects of a
 * single device. buildObjectValuePairs walks the objects in spec and makes one object container
 * for each. Inside each object container it adds one property container per property definition,
 * carrying the value from values encoded by that definition's type. writeAsync wraps the list,
 * with a WritePropertiesResultImpl over the same spec and values, in a WritePropertyMultipleResult
 * and passes its request to the context's client service. Errors are stored on the returned result
 * rather than thrown.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.impl.result.WritePropertyMultipleResult;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class WritePropertyMultipleContext {
    private final Context context;
    private final PropertiesSpec spec;
    private final PropertiesValues values;
    /**
     * Only its object id is used, converted once into the device string shared by every container.
     */
    private final BACnetObjectIdentifier deviceId;

    public WritePropertyMultipleContext(Context context, PropertiesSpec spec, PropertiesValues values, BACnetObjectIdentifier deviceId) {
        this.context = context;
        this.spec = spec;
        this.values = values;
        this.deviceId = deviceId;
    }

    /**
     * If encoding fails for any property, the exception escapes buildObjectValuePairs before
     * doAsync runs, so nothing is queued and the caller gets an empty result carrying that
     * exception.
     */
    public WriteResult<WritePropertiesResult> writeAsync(int requestPriority) {
        WritePropertyMultipleResult result;

        try {
            final List<BACnetObjectPropertyContainer> pairs = buildObjectValuePairs();
            result = new WritePropertyMultipleResult(requestPriority, pairs, new WritePropertiesResultImpl(spec, values));
            doAsync(result);
        } catch (Exception e) {
            result = new WritePropertyMultipleResult();
            result.setException(e);
        }
        return result;
    }

    protected void doAsync(WritePropertyMultipleResult result) {
        try {
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            result.setException(e);
        }
    }

    protected List<BACnetObjectPropertyContainer> buildObjectValuePairs() throws EncodeDecodeException, CJException {
        String strDevid = BACnet.intToString(deviceId.getObjectId());

        List<BACnetObjectPropertyContainer> objectValuePairs = new ArrayList<>();
        for (BACnetObjectIdentifier object : spec.getObjects()) {
            String strObjid = BACnet.intToString(object.getObjectId());
            BACnetObjectPropertyContainer mycontainer = new BACnetObjectPropertyContainer(strDevid, strObjid);
            // The object container is added before its properties are filled, so an object with no
            // property definitions still appears in the request with an empty value list.
            objectValuePairs.add(mycontainer);

            Collection<PropertyDefinition<? extends BACnetAny>> defs = spec.getProperties(object);
            for (PropertyDefinition<? extends BACnetAny> definition: defs) {
                int propid = definition.getIdentifier().getId();
                int index = definition.getIndex();
                int priority = definition.getPriority();
                // A definition priority of 0 becomes -1, the same value WritePropertyContext uses
                // when no priority is given; for example 0 becomes -1, while 8 stays 8.
                if (priority == 0) priority = -1;

                BACnetPropertyContainer pc = new BACnetPropertyContainer(strDevid, strObjid, propid, index, priority);
                // The unchecked cast lets the wildcard type and the value fetched below share
                // encodeToBuffer's single type parameter, so the compiler no longer checks that
                // they match.
                @SuppressWarnings("unchecked") PropertyType<BACnetAny> type = (PropertyType<BACnetAny>)definition.getType();
                // The value is looked up by both the object and the definition, so the same
                // property on two objects can carry different values.
                BACnetAny value = values.getValue(object, definition);

                pc.setBuffer(encodeToBuffer(type, value));

                mycontainer.addValuePair(pc);
            }
        }
        return objectValuePairs;
    }

    private <P extends BACnetAny> ASNBuffer encodeToBuffer(PropertyType<P> type, P value) throws EncodeDecodeException {
        final ASNBuffer buffer = new ASNBuffer(50);

        final EncodingContext ec = new EncodingContext(context, buffer);
        ec.encode(type, value);
        return buffer;
    }
}
