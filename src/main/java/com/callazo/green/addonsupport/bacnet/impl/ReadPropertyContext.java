/*
 * Issues one asynchronous read of a single property on one object of a device. The ids are
 * converted to strings once, in the constructor. Each readAsync call builds a new container and
 * result, queues the result's request on the context's client service, and returns the result.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.result.ReadPropertyResult;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.common.service.CJServiceException;

public class ReadPropertyContext<P extends BACnetAny> {
    private final Context   context;
    private final String    devid;
    private final String    objid;
    private final int       propid;
    private final PropertyDefinition<P> propdef;

    public ReadPropertyContext(Context context, int devid, int objid, PropertyDefinition<P> propdef) {
        this.context = context;
        this.devid = BACnet.intToString(devid);
        this.objid = BACnet.intToString(objid);
        this.propid = propdef.getIdentifier().getId();
        this.propdef = propdef;
    }

    public ReadPropertyResult<P> readAsync(int requestPriority) {
        int index = propdef.getIndex();
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, index, -1);

        ReadPropertyResult<P> result = new ReadPropertyResult<P>(context,requestPriority, container, propdef.getType());

        try {
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            // A queuing failure is recorded on the result rather than thrown, so the caller still
            // gets a result and learns of the failure through it.
            result.setException(e);
        }

        return result;
    }
}
