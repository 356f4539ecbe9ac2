/*
 * Reads one property of one object on a device by building a ReadPropertyContext and starting an
 * asynchronous read. It inherits the throwing encode and decode hooks, so invokeSpecial is the
 * only working entry point.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.ReadPropertyContext;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;

public class ReadPropertyInitiator<T extends BACnetAny> extends AbstractConfirmedServiceInitiatorAdapter<T> {
    private final BACnetObjectIdentifier object;
    private final PropertyDefinition<T> propDef;

    public ReadPropertyInitiator(BACnetObjectIdentifier object, PropertyDefinition<T> propDef) {
        // The service number comes from READ_PROPERTY.protocolValue(), whereas the private
        // transfer initiators use getServiceChoice().
        super(BACnetServicesSupported.READ_PROPERTY.protocolValue());
        this.object = object;
        this.propDef = propDef;
    }

    @Override
    public ReadResult<T> invokeSpecial(BACnetObjectIdentifier device, Context context) {
        // The device and the object are passed as their raw object ids, together with the property
        // definition that types the result.
        ReadPropertyContext<T> propContext = new ReadPropertyContext<>(context, device.getObjectId(), object.getObjectId(), propDef);
        return propContext.readAsync(20);
    }

}
