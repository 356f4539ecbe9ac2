/*
 * Configures a full BACnet device on top of BACnetMinDeviceSpec: init registers the confirmed and
 * unconfirmed service handlers on the protocol's server, builds the services-supported list,
 * registers the device object type and builds the objects-supported list. Property writes are
 * filtered so a write to the object name is refused before the base class handles anything else.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class BACnetDeviceSpec extends BACnetMinDeviceSpec
{
   private static final CJTrace trace = new CJTrace(BACnetDeviceSpec.class);

   public BACnetDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding)
   {
      super(instance, name, publicVendorId, addrBinding);
   }



   /**
    * Both COV notification handlers depend on environment properties that default to false, so
    * without them neither COV service is registered; every other handler listed here is registered
    * on each call.
    */
   @Override
   public void init(BACnetProtocol protocol)
	{
		BACnetServer myServer = protocol.getServer();
		myServer.registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY, new ReadPropertyServiceExecute());
		myServer.registerConfirmedServiceHandler(BACnetServicesSupported.WRITE_PROPERTY, new WritePropertyServiceExecute());
		myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_EVENT_NOTIFICATION, new EventNotificationServiceExecute(true, protocol.getServerName()));
		myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(true));

		//COV notifications are only registered when enabled by property
		if (CommEnvironment.getBoolProperty("bacnet.service.confirmed_cov_notification", false))
			myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_COV_NOTIFICATION, new COVNotificationServiceExecute(true, protocol.getServerName()));
		// Confirmed and unconfirmed COV are switched by separate properties, so either can be
		// enabled alone; the boolean given to each handler matches the kind of registration.
		if (CommEnvironment.getBoolProperty("bacnet.service.unconfirmed_cov_notification", false))
			myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION, new COVNotificationServiceExecute(false, protocol.getServerName()));
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_EVENT_NOTIFICATION, new EventNotificationServiceExecute(false, protocol.getServerName()));
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(false));
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_AM, new IAmServiceExecute());
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_HAVE, new IHaveServiceExecute());
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.WHO_IS, new WhoIsServiceExecute());
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.WHO_HAS, new WhoHasServiceExecute());

		// Runs once every handler for this configuration has been registered and before the device
		// object type is registered.
		buildServicesSupported(protocol);

		//Register the supported objects
		myServer.registerObjectSupport(BACnetObjectsSupported.DEVICE);
		// Runs after DEVICE has been registered with the server.
		buildObjectsSupported(protocol);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void decodeProperty(BACnetPacket packet, int propid, int index, int priority) throws CommException
	{
		//the object name (property 77) cannot be written
		 if (propid == BACnet.PROPID_OBJECT_NAME)
		{
			// Thrown before anything is read from the packet, carrying the device objid, propid
			// and index so the rejected property is identified.
			throw new BACnetErrorException(	BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null,
					-1, objid, propid, index, -1);
		}

		// Every property other than the object name is decoded by the base class.
		super.decodeProperty(packet, propid, index, priority);
	}
}
