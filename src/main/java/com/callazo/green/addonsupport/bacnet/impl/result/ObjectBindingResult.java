/*
 * Resolves a BACnet object identifier from an object name, optionally limited to one device. A
 * binding already held by the context completes the result at once. Otherwise a stack listener
 * watches for matching object bindings, a Who-Has by name is sent, and the inherited auto-fail
 * timer is armed. Completion unregisters the listener.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.commbase.StackListener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ObjectBindingResult extends BaseUnconfirmedResult<BACnetObjectIdentifier>
{
    private final Context context;

    private final AtomicReference<StackListener> stackListener = new AtomicReference<>();

    public ObjectBindingResult(Context context)
    {
        this.context = context;
    }

    private void set(BACnetObjectBinding binding)
    {
        set(new BACnetObjectIdentifier(binding.getObjID()));
    }

    private void listen(StackListener listener)
    {
        stackListener.set(listener);
        context.registerAppLayerStackListener(stackListener.get());
    }

    @Override
    public void done()
    {
        super.done();
        context.unregisterAppLayerStackListener(stackListener.get());
    }

    public void start(final int devId, final String objName)
    {
        // A cached hit completes the result before any listener, request or timer is set up.
        final BACnetObjectBinding ob = context.getObjectBinding(devId, objName);

        if (ob != null)
        {
            set(ob);
            return;
        }

        listen(new StackListener()
        {
            public void stackEvent(int type, Object argument)
            {
                // Only events of type 9 carrying the requested name are considered, and the device
                // check below narrows them further.
                if (type == 9)
                {
                    BACnetObjectBinding binding = (BACnetObjectBinding) argument;
                    if (binding.getName().equals(objName))
                    {
                        //allow devId to be -1 so that it is not set in the context search
                        //can find a match to obj Name without knowing the device Id in advance
                        if (devId == -1 || binding.getDevID() == devId)
                            set(binding);
                    }
                }
            }
        });
        // The Who-Has carries only the device instance taken from devId, not the full object
        // identifier.
        final int deviceInstance = BACnet.getObjidInstance(devId);
        context.sendWhoHasByName(deviceInstance, deviceInstance, objName);
        // If a matching binding arrived before this point, BaseUnconfirmedResult skips arming the
        // timer.
        autoFailAfter(context.getAutoFailTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS,
            "Object Binding could not be found for " + objName);
    }
}
