/*
 * Encodes one typed value for a single device property and queues it as an asynchronous write
 * request on the context's client service. The constructor turns the device and object ids into
 * strings with BACnet.intToString and takes the property id from the definition. writeAsync builds
 * a property container holding the ASN-encoded bytes, wraps it and the value in a
 * WritePropertyResult, and hands that result's request to the client service. Encoding and queuing
 * failures are recorded on the returned result instead of being thrown.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.impl.result.WritePropertyResult;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.common.service.CJServiceException;

@SuppressWarnings("WeakerAccess")
public class WritePropertyContext<P extends BACnetAny> {
    private final Context context;
    private final String devid;
    private final String objid;
    private final int propid;
    private final PropertyDefinition<P> propdef;
    /**
     * Priority placed in every container this object builds; the four-argument constructor sets it
     * to -1.
     */
    private final int priority;

    public WritePropertyContext(Context context, int devid, int objid, PropertyDefinition<P> propdef) {
        this(context, devid, objid, propdef, -1);
    }

    public WritePropertyContext(Context context, int devid, int objid, PropertyDefinition<P> propdef, int priority) {
        this.context = context;
        this.devid = BACnet.intToString(devid);
        this.objid = BACnet.intToString(objid);
        this.propid = propdef.getIdentifier().getId();
        this.propdef = propdef;
        this.priority = priority;
    }

    /**
     * Never throws: any exception from encoding or from building the result yields an empty
     * WritePropertyResult holding that exception, so callers inspect the result. requestPriority
     * goes only to the result and is kept apart from the container's priority field.
     */
    public WritePropertyResult<P> writeAsync(int requestPriority, P value) {
        WritePropertyResult<P> result;

        try {
            BACnetPropertyContainer container = buildContainer(value);
            result = new WritePropertyResult<P>(requestPriority, container, value);
            doAsync(result);
        } catch (Exception e) {
            result = new WritePropertyResult<P>();
            result.setException(e);
        }
        return result;
    }

    protected BACnetPropertyContainer buildContainer(P value) throws EncodeDecodeException {
        final int index = propdef.getIndex();
        final BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, index, priority);
        container.setBuffer(encodeWriteBuffer(value));
        return container;
    }

    protected void doAsync(WritePropertyResult<P> result) {
        try {
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            result.setException(e);
        }
    }

    private Buffer encodeWriteBuffer(P value) throws EncodeDecodeException {
        final ASNBuffer buffer = new ASNBuffer(50);

        final EncodingContext ec = new EncodingContext(context, buffer);
        // The bytes follow the property's declared type from propdef, not the runtime class of
        // value.
        ec.encode(propdef.getType(), value);

        return buffer;
    }
}
