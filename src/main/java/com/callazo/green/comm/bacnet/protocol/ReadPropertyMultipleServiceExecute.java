package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves ReadPropertyMultiple. The whole request is parsed first and then answered object by
 * object, so a failure on one object or property becomes an error entry and the other results are
 * still sent.
 */
public class ReadPropertyMultipleServiceExecute implements IBACnetServiceExecutor {

	private static final CJTrace trace = new CJTrace(ReadPropertyMultipleServiceExecute.class);

	public ReadPropertyMultipleServiceExecute() { }
	
		
	@Override
	public void execute(BACnetServer server, BACnetPacket p) throws CommException {
		int index = -1;
		// Every container gets this fixed device id; only the object id and the property list vary
		// between entries.
		String sdevid = "8:-1";
		
		// This contains a list of objects (ObjectType and Instance), with lists
		// of properties that neede encoding.
		List<BACnetMultiplePropertyContainer> objectProperty_Lists = new ArrayList<BACnetMultiplePropertyContainer>(1);
		
		// Loop through all objects
		while (p.hasMore()) {
			int objid = p.decodeObjectId(0);
			String sobjid = BACnet.intToString(objid);
			
			// List of propids
			List<PropertyData> proprefs = new ArrayList<>(2);
			BACnetMultiplePropertyContainer bmpc = new BACnetMultiplePropertyContainer(sdevid, sobjid, proprefs);
			
			p.decodeOpen(1);
			
			// While i'm still expecting at least one more ProptertyIdentifier
			// There are a couple we might expect (Known and Special);
			// 1. ProptertyIdentifier and optional PropertyArrayIndicies.
			// 2. Special PropertyIdentifiers
			//	2a.	ALL(8)
			//	2b.	REQUIRED(105)
			//	2c.	OPTIONAL(80)
			
			while(p.hasMore() && !p.isClose(1)) {
				
				
				// This is just the Property identifier.
				int propid = p.decodeEnumerated(0);
				
				// Check for Array Index (may be missing).
				if ( p.isContext(1)) {
					index=p.decodeUnsigned(1);
				} else {
					// Don't care
					index=-1;
				}


				if (trace.detail) trace.info("Read Property Request for: objid=" + 
						BACnetDebug.tsObjid(objid) + 
						" propid=" + BACnetDebug.tsPropid(propid) + ( (index != -1) ? "index=" + index : "") + " ");
				
				// Special ids ALL, REQUIRED and OPTIONAL are stored as plain entries here and
				// expanded only while the response is encoded.
				PropertyData pd = new PropertyData(propid, index, 8);
				proprefs.add(pd);
			}

			// :EndOf-Object
			p.decodeClose(1);
			
			objectProperty_Lists.add(bmpc);
			
		}
		
		// Create the prototype response packet.
		BACnetPacket response = p.createResponsePacket();
		response.resetWritePointers();
		response.setServiceChoice(p.receivedServiceChoice);
		
		// Process the request Objects (Now a List of objects with properties to encode);
		for(BACnetMultiplePropertyContainer bmpc:objectProperty_Lists) {
			
			// Attempt to locate the object on this device.
			IBACnetObject object = server.getDevice().getLocalObject(bmpc.getObjid());

			// Network port object with instance -1 refers to the port the request came in on
			if (BACnet.OBJTYPE_NETWORK_PORT == BACnet.getObjidType(bmpc.getObjid()) &&
					-1 == BACnet.getObjidInstance(bmpc.getObjid())) {
				
				/* Use the network number we received the request from, if it was
				 * sent with an NPCI.
				 */
				int portNetwork = server.myProtocol.getNetworkNumber();
				if (p.receivedSource != null) {
					portNetwork = p.receivedSource.getNetwork();
				}
				object = server.getDevice().findNetworkPortObject(portNetwork);
			}
			
			if (trace.detail) trace.info("Object was : " + ( (object == null) ? "(not found)" : "(found)"));

			int instance = -1;
			
			// First identifer is the objectID
			if (object != null) {
				// The resolved object's real id is echoed, so a port -1 request is answered with
				// the actual port instance.
				response.encodeObjectId(0, object.getObjid());
				instance = BACnet.getObjidInstance(object.getObjid());
			}
			else {
				response.encodeObjectId(0, bmpc.getObjid());
				instance = BACnet.getObjidInstance(bmpc.getObjid());
			}
			
			
			// Start of the list for the object
			response.encodeOpen(1);
			
			int propid_all = 8;				// Full list of properties
			int propid_req = 105;			// Required List
			int propid_opt = 80;			// Optional List
			
			// Loop through all the PropertyReferences for an Object
			for(PropertyData pd:bmpc.getPropertyReferences()) {
				
				// An unknown object still gets one result per requested property, each carrying an
				// unknown-object error.
				if(object==null) {
					// If the object could not be found
					// Can't encode requested property
                                        
					// Print out PropertyID and
					// PropertyArrayIndex (if present)
					response.encodeEnumerated(2, pd.propid);
					if (pd.index != -1) {
						response.encodeUnsigned(3, pd.index);
                                        }

					int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT);
					response.encodeError(5, reason);
					
				} else {
				
					// This is a special case. I'll have to encode all properties.
					if ((pd.propid == propid_all) ||
						(pd.propid == propid_opt) ||
						(pd.propid == propid_req) ) {
					
						// Call generic Encode Routine for both Property List types
						encodeProperties(pd.propid, object, response);

					} else {
						
						// propertySupported is checked first so an unsupported id gets an
						// unknown-property error without calling encodeProperty.
						if (new ObjectHelper(object, "", instance).propertySupported(pd.propid)) {
							
							// Object is already found and we support this Property identifier.
							encodeSingleProperty(response, object, pd.propid, pd.index);
						
						} else { 
	
							// Can't encode unsupported property
	
							// Print out PropertyID and
							// PropertyArrayIndex (if present)
							response.encodeEnumerated(2, pd.propid);
							if (pd.index != -1) {
								response.encodeUnsigned(3, pd.index);
                                                        }
							
							int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                                                        response.encodeError(5, reason);
						}
						
					}
				}
				
				
				if (trace.detail) trace.info("         value=" + ( (object == null) ? 
						"UNKNOWN OBJECT" : object.tsProperty(pd.propid, pd.index)) );
			}
			
			// End of ListOfResults
			response.encodeClose(1);
		}
		
		server.confirmed_response(response, (byte)0x30);
	}

	
	
	/**
	 * Encode a single property. The property identifier has not been encoded
	 * @param response
	 * @param object
	 * @param propid
	 * @param index
	 * @throws CommException
	 */
	private void encodeSingleProperty(BACnetPacket response, IBACnetObject object, int propid, int index) throws CommException {

		// First add the PropertyIdentifier
		response.encodeEnumerated(2, propid);
		if (index != -1) {
			response.encodeUnsigned(3, index);
                }
		
		// Save pointer to where we are, just in case
		// The object encode adds error information
		int saveWritePointer = response.getWriteCursor();
	
		try {
			response.encodeOpen(4);
			object.encodeProperty(response, propid, index);
			response.encodeClose(4);
		} catch (BACnetErrorException ex) {
			
			// Reset buffer and write out the error
			response.setWriteCursor(saveWritePointer);

			response.encodeError(5, ex.getReason());
			
		} catch (CommException ex) { // Other error...
		
			// Reset buffer and write out the error
			response.setWriteCursor(saveWritePointer);
			
			// Just assume Unknown Property
			int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                        response.encodeError(5, reason);	
		}
	}

	
	/**
	 * Helper routine for generic handing of ALL, REQUIRED & OPTIONAL 
	 * propids
	 * 
	 * @param propid
	 * @param object
	 * @param response
	 * @throws CommException 
	 */
	private void encodeProperties(int propid, IBACnetObject object, BACnetPacket response) throws CommException {
	
		// This is a special case. I'll have to encode all properties.
		if (propid == BACnet.PROPID_ALL) {
                    
			int [] all_props = object.getAllPropids();
			
			// Loop through each property encoding, skipping propertylist
			for(int pid:all_props) {
				
				// Property 371 is skipped for ALL and REQUIRED but not for OPTIONAL.
				if(pid == BACnet.PROPID_PROPERTY_LIST) {
					// Ignore property list
					
				} else {
				
					encodeSingleProperty(response, object, pid, -1);
				}
			}
		} else 
			
		// Optional
		if (propid == BACnet.PROPID_OPTIONAL) {
                    
			int [] props = object.getOptionalPropids();
			
			// Loop through each property encoding
			for(int pid:props) {
				encodeSingleProperty(response, object, pid, -1);
			} 
		} else 
			
		// Required
		if (propid == BACnet.PROPID_REQUIRED) { 
			int [] props = object.getRequiredPropids();
			
			// Loop through each property encoding, skipping propertylist
			for(int pid:props) {
				if(pid == BACnet.PROPID_PROPERTY_LIST) {
				} else {
					encodeSingleProperty(response, object, pid, -1);
				}
			} 
		}
	}

}
