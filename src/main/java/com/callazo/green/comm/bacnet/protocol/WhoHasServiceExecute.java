package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * WhoHas executor for responding to Who Has broadcasts
 */
public class WhoHasServiceExecute implements IBACnetServiceExecutor
	{
	private static final CJTrace trace =
			new CJTrace(WhoHasServiceExecute.class);
	/**
	 * These fields hold the last match; each reply path sets both before sending.
	 */
	private int found_objid = -1;
	private String found_name = "";

/*
	Who-Has::=      SEQUENCE {
        limits              SEQUENCE {
                device_instance_range_low_limit     [0] Unsigned (0..4194303),
                device_instance_range_high_limit    [1] Unsigned (0..4194303)
                }
        identifier          CHOICE {
                object_id                           [2] BACnetObjectIdentifier,
                                -- BACnetObjectIdentifier as defined elsewhere in this standard
                object_name                         [3] CharacterString    -- Note 1
                }
        }

        I-Have::=       SEQUENCE {
                device_identifier       BACnetObjectIdentifier,
                                -- BACnetObjectIdentifier as defined elsewhere in this standard
                object_identifier       BACnetObjectIdentifier,
                object_name             CharacterString    -- Note 1
                }

        Notes:
        1 MS/TP devices are restricted to a total of 255 characters in any character string.
*/

	@Override
	public void execute(
			BACnetServer server,
			BACnetPacket p_in) throws CommException
		{
		int objid = server.getDevice().getObjid();
		int instance = BACnet.getObjidInstance(objid);

		if(trace.verbose)
			trace.info("Who-Has: ");

		// If a limit is defined, check if our instance is in range, if so, continue, otherwise return
		if(p_in.isContext(0))
			{
			int low_limit = p_in.decodeUnsigned(0);
			int high_limit = p_in.decodeUnsigned(1);

			if(trace.verbose)
				trace.info(
						"low_limit=" + low_limit + " high_limit=" + high_limit + " ");
			// The limits are inclusive; for example, low 100 and high 200 accept instances 100 and
			// 200 and reject 201.
			if(instance > high_limit || instance < low_limit)
				{
				if(trace.verbose)
					trace.info("(not in range)");
				return;
				}
			}

		// If there is an object_id, it must be that of the hosting device, or a local object
		if(p_in.isContext(2))
			{
			int object_id = p_in.decodeObjectId(2);

			// If the object id is for the hosting device, use it.
			if(object_id == objid)
				{
				found_objid = objid;
				found_name = server.getDevice().getName();
				}
			else
				{
				// Otherwise it must be for a local object
				IBACnetObject object_found = server.getDevice().getLocalObject(object_id);
				if(object_found == null)
					{
					// no such object don't respond
					return;
					}
				found_objid = object_found.getObjid();
				found_name = object_found.getName();
				}
			}
		// If an object name is defined, it must match a local object
		else if(p_in.isContext(3))
			{
			String object_name = p_in.decodeCharacterString(3);
			if(object_name == null)
				{
				// no such object don't respond
				return;
				}

			// If the name is that of the hosting device
			if(object_name.equals(server.getDevice().getName()))
				{
				found_objid = objid;
				found_name = server.getDevice().getName();
				}
			else
				{
				IBACnetObject object_found = server.getDevice().getLocalObjectByName(
						object_name);
				if(object_found == null)
					{
					// no such object don't respond
					return;
					}
				found_objid = object_found.getObjid();
				found_name = object_found.getName();
				}
			}
		// no object defined, don't respond
		else
			{
			if(trace.verbose)
				trace.info("(No criteria specified)");
			return;
			}

		BACnetPacket incoming = p_in;

		// The reply goes to the requester's network with no station address, and clearing the
		// source makes this device the sender.
		if(incoming.getSourceAddress() != null)
			{
			incoming.setDestinationAddress(new BACnetAddress((
					(BACnetAddress)
							incoming.
									getSourceAddress()).
					getNetwork(),
					null));
			incoming.setSourceAddress(null);
			}
		else
			{
			// set default network number of 65535
			incoming.setDestinationAddress(new BACnetAddress(65535, null));
			}
		// The data-link destination is cleared so the reply does not reuse the hop address of the
		// request.
		incoming.setDLDestinationAddress(null);

		server.getDevice().sendIHaveResponse(
				incoming,
				found_objid,
				found_name,
				server);// respond
		}
	}
