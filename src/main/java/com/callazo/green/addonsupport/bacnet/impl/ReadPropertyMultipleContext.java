/*
 * Prepares and queues a read-property-multiple request covering every object and property in a
 * spec on one device. buildMPCList turns the spec into one container per object, each listing the
 * id and index of all that object's properties. readAsync pairs that list with a fresh
 * ReadPropertiesResultImpl for the same spec, then doAsync queues the request on the client
 * service. Both steps are protected, so a subclass can change how the list is built or sent.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.result.ReadPropertyMultipleResult;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.common.service.CJServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReadPropertyMultipleContext {
    private final Context context;
    private final PropertiesSpec spec;
    private final BACnetObjectIdentifier deviceId;

    public ReadPropertyMultipleContext(Context context, PropertiesSpec spec, BACnetObjectIdentifier deviceId) {
        this.context = context;
        this.spec = spec;
        this.deviceId = deviceId;
    }

    public ReadResult<ReadPropertiesResult> readAsync(int requestPriority) {
        final List<BACnetMultiplePropertyContainer> pdlist = buildMPCList();

        // The result holder shares the spec the request was built from, which is what
        // decodeRPMResults matches reply entries against, by id and index.
        final ReadPropertyMultipleResult result =
                new ReadPropertyMultipleResult(requestPriority, pdlist, new ReadPropertiesResultImpl(spec));

        doAsync(result);
        return result;
    }

    protected void doAsync(ReadPropertyMultipleResult result)
    {
        try {
            context.getClientService().putAsyncRequest(result.getRequest());
        } catch (CJServiceException e) {
            // As with the single read, a queuing failure is stored on the result instead of being
            // thrown.
            result.setException(e);
        }
    }

    protected List<BACnetMultiplePropertyContainer> buildMPCList() {
        // The device id is converted once and shared by every container.
        String strDevid = BACnet.intToString(deviceId.getObjectId());
        List<BACnetMultiplePropertyContainer> mpclist = new ArrayList<BACnetMultiplePropertyContainer>();

        // Containers follow the order of spec.getObjects(); an object with no properties still
        // gets a container, with an empty property list.
        for (BACnetObjectIdentifier object : spec.getObjects()) {
            final List<BACnetMultiplePropertyContainer.PropertyData> pdlist = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();

            Set<PropertyDefinition<? extends BACnetAny>> defs = spec.getProperties(object);
            for (PropertyDefinition definition : defs) {
                int index = definition.getIndex();
                BACnetMultiplePropertyContainer.PropertyData pd = new BACnetMultiplePropertyContainer.PropertyData(definition.getIdentifier().getId(), index, -1);
                pdlist.add(pd);
            }
            mpclist.add(new BACnetMultiplePropertyContainer(strDevid, BACnet.intToString(object.getObjectId()), pdlist));
        }

        return mpclist;
    }
}
