package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.objects.IChangeListenerProvider;
import com.callazo.green.comm.objects.IObjectChangeListener;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class SubscribeCOVServiceExecute implements IBACnetServiceExecutor {

    private static final CJTrace trace = new CJTrace(SubscribeCOVServiceExecute.class);

    public SubscribeCOVServiceExecute()
    {
		super();
	}

    /**
     * Decodes optional tags 0 to 3 and checks the object exists. Trailing data is rejected. The
     * reply is an empty response carrying the received service choice.
     */
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
    	int devid = -1;
        int pid = 0;
        boolean conf_req = false;
        boolean cancel = true;
        int lifetime = 0;

        if (p.isContext(0)) pid = p.decodeUnsigned(0);
        if (p.isContext(1)) devid = p.decodeObjectId(1);
        if (p.isContext(2)) { conf_req = p.decodeBoolean(2); cancel = false; }
		if (p.isContext(3)) { lifetime = p.decodeUnsigned(3); cancel = false; }

		if (trace.detail) trace.info("Subscribe COV: pid=" + pid + " devid=" + BACnetDebug.tsObjid(devid) + " ");

        IBACnetObject object = server.getDevice().getLocalObject( devid );
        if (trace.detail) trace.info("Object was " + (object == null ? "(not found)" : "(found)"));

        //get the object and make sure it exists
        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, devid, -1, -1, -1);

        //make sure the data buffer is empty
        //if there is any leftover data, we have a problem
        p.getReadCursor();
        // Any bytes left after tag 3 cause a reject.
        if (p.hasMore()) {
            if (trace.detail) trace.info("Packet has extra data on end!");
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, devid, -1, -1);
        }

        //get a reply packet setup.
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
       	response.setServiceChoice(p.receivedServiceChoice);
        //send the resp
        server.confirmed_response(response, (byte) 32);
        // A subscriber is kept as a listener of the object: registering signals the current value
        // at once, and each later change of the present value is notified again, confirmed or
        // unconfirmed as asked. Subscribing again replaces the subscription; a request without
        // tags 2 and 3 cancels it, and a lifetime other than 0 ends it after that many seconds.
        Subscription subscription = new Subscription(server, object, p.getSourceAddress(), p.getSourceInterface(), pid, devid, conf_req, lifetime);
        Subscription old = subscriptions.remove(subscription);
        if (old != null)
            old.unschedule();
        if (object instanceof IChangeListenerProvider) {
            ((IChangeListenerProvider) object).unregisterListener(subscription);
            if (!cancel) {
                subscriptions.put(subscription, subscription);
                if (lifetime > 0)
                    subscription.schedule(lifetime);
                ((IChangeListenerProvider) object).registerListener(subscription);
            }
        }
        else if (!cancel)
            subscription.send(object);
    	return;
    }

    /** The subscriptions in force, to end the earlier one when a subscription is renewed. */
    private final Map<Subscription, Subscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * One COV subscription: equal for the same subscriber, process and object. Runs when its
     * lifetime is over and then ends itself.
     */
    private class Subscription extends TimedEvent implements IObjectChangeListener {
        final BACnetServer server;
        final IBACnetObject object;
        final Address address;
        final int sourceInterface, pid, objid, lifetime;
        final boolean confirmed;
        /** When the subscription was made, to count down its lifetime. */
        final long start = System.currentTimeMillis();

        Subscription(BACnetServer server, IBACnetObject object, Address address, int sourceInterface, int pid, int objid, boolean confirmed, int lifetime) {
            this.server = server;
            this.object = object;
            this.address = address;
            this.sourceInterface = sourceInterface;
            this.pid = pid;
            this.objid = objid;
            this.confirmed = confirmed;
            this.lifetime = lifetime;
        }

        @Override
        public String getName() {
            return "COV subscription " + BACnetDebug.tsObjid(objid);
        }

        @Override
        public void run() {
            subscriptions.remove(this, this);
            if (object instanceof IChangeListenerProvider)
                ((IChangeListenerProvider) object).unregisterListener(this);
        }

        @Override
        public void onChange(IBACnetObject object, int propertyId, Object value, boolean[] sf) {
            if (propertyId != BACnet.PROPID_PRESENT_VALUE)
                return;
            try {
                send(object);
            }
            catch (CommException e) {
                if (trace.detail) trace.info("COV notification failed: " + e.getMessage());
            }
        }

        /** Sends a confirmed or unconfirmed COV notification with the present value and status flags. */
        void send(IBACnetObject object) throws CommException {
            BACnetPacket notification = new BACnetPacket();
            notification.setDestinationAddress(address);
            notification.setSourceInterface(sourceInterface);
            if (confirmed) {
                notification.setMaxAPDU(server.getDevice().getMaxApduLengthAccepted());
                notification.setSegSupported((byte) server.getDevice().getSegmentationSupported());
                notification.setMaxSegs((byte) server.getDevice().getMaxSegmentsAccepted());
                notification.setServiceChoice(BACnetServicesSupported.CONFIRMED_COV_NOTIFICATION.getServiceChoice());
            }
            else
                notification.setServiceChoice(BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION.getServiceChoice());
            notification.encodeUnsigned(0, pid);
            notification.encodeObjectId(1, server.getDevice().getObjid());
            notification.encodeObjectId(2, objid);
            notification.encodeUnsigned(3, timeRemaining());
            notification.encodeOpen(4);
            for (int propid : new int[]{BACnet.PROPID_PRESENT_VALUE, BACnet.PROPID_STATUS_FLAGS}) {
                notification.encodeEnumerated(0, propid);
                notification.encodeOpen(2);
                object.encodeProperty(notification, propid, -1);
                notification.encodeClose(2);
            }
            notification.encodeClose(4);
            if (confirmed)
                server.sendConfirmed(notification);
            else
                server.sendUnconfirmed(notification);
        }

        /** Seconds left of the lifetime; 0 for a subscription without one. */
        int timeRemaining() {
            if (lifetime == 0)
                return 0;
            long elapsed = (System.currentTimeMillis() - start) / 1000;
            return (int) Math.max(0, lifetime - elapsed);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Subscription && ((Subscription) o).pid == pid && ((Subscription) o).objid == objid
                    && Objects.equals(((Subscription) o).address, address);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, pid, objid);
        }
    }
}
