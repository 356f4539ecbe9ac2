/*
 * Handles a CreateObject request: it decodes an object specifier and optional initial property
 * values from a copy of the request, builds the object, adds it to the server's device and replies
 * with its object identifier. Only type 10 is accepted, built as a FileObject under filePath, and
 * a name given in property 77 must first pass isNameInsideFilePath.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateObjectServiceExecute implements IBACnetServiceExecutor {
	private static final CJTrace trace = new CJTrace(CreateObjectServiceExecute.class);
	
	private String filePath = "";
	
	public void setFilePath(String path){
		filePath = path;
	}
	
	@Override
	public void execute(BACnetServer server, BACnetPacket inp) throws CommException {
		BACnetPacket p = (BACnetPacket)inp.clone();
		int objtype = -1;
		int instance = -1;
		
		//Decode the inputs
		int objid = -1;
		// Tag 0 holds either context 0, a bare object type whose instance getNextInstance picks
		// later, or context 1, a full object identifier split here into type and instance.
		p.decodeOpen(0);
		if (p.isContext(0)) {
			objtype = p.decodeEnumerated(0);
		} else if (p.isContext(1)) {
			int useobjid = p.decodeObjectId(1);
			objtype = BACnet.getObjidType(useobjid);
			instance = BACnet.getObjidInstance(useobjid);
		} else {
			throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, 
					"Expecting context 0 or 1 for create object service");
		}
		
		p.decodeClose(0);
		
		IBACnetObject object = null;
		if (!isCreateObjectSupported(objtype)) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED , "create object not supported for this object type", -1, -1, -1, -1, -1);
		}
		
		if(instance == -1){
			instance = getNextInstance(server.getDevice(),objtype);
		}
		
		//Did we get the optional list of property values
		Map<Integer, String> propValues = new HashMap<Integer, String>();
		// Each initial value is a property id (context 0), an optional array index and priority
		// (contexts 1 and 3, read and discarded) and the value (context 2); a repeated id
		// overwrites the earlier value in the map.
		if (p.isContext(1)) {
			p.decodeOpen(1);
			while (!p.isClose(1)) {
				String value = "";
				int propid = p.decodeEnumerated(0);
				if (p.isContext(1)) {
					p.decodeUnsigned(1);
				}
				//encoded depending on the type of the property
				if (p.isContext(2) && p.isTagType((byte) 100)) {
					p.decodeOpen(2);
					value = "";
					while (!p.isClose(2)) {
						if (propid == 71) {
							byte[] date = p.decodeDate(-1);
							byte[] time = p.decodeTime(-1);
							CJTimeStamp ts = new CJTimeStamp();
							ts.fromASN(date, time);
							value  = Long.toString(ts.getDate().getTime());
						} else {
							value += p.decodeAnyIntoString(-1);
						}
					}
					p.decodeClose(2);
				} else {
					value = p.decodeAnyIntoString(2);
				}
				if (p.isContext(3)) {
					p.decodeUnsigned(3);
				}
				propValues.put(propid, value);
			}
			p.decodeClose(1);
		}
		
		if (objtype == 10){
			if (propValues.containsKey(77) && !isNameInsideFilePath(propValues.get(77))) {
				throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED , "file name not allowed for create object", -1, -1, -1, -1, -1);
			}
			IBACnetObject newObject = createFileObject(instance, propValues);
			server.getDevice().addLocalObject(newObject);
			objid = newObject.getObjid();
		}
		sendResult(server, p, objid);
	}	
	
	/**
	 * Returns one more than the highest instance among local objects of objType; e.g. file
	 * instances 1, 4 and 2 give 5, and no file objects give 1.
	 */
	private int getNextInstance(BACnetDevice device, int objType){
		List<Integer> objIds = device.getLocalObjectIdsInts();
		int maxInstance = 0;
		for(Integer objid : objIds){
			int type = BACnet.getObjidType(objid);
			if (type == objType){
				int newInstance = BACnet.getObjidInstance(objid);
				if(newInstance > maxInstance){
					maxInstance = newInstance;
				}
			}
		}
		return maxInstance + 1;
	}
	
	private boolean isCreateObjectSupported(int objType){
		if (objType == 10) return true;
		return false;
	}

	/**
	 * Resolves name against the absolute, normalized filePath and requires the result to stay
	 * below it; e.g. base /data/files with "../x" gives /data/x and fails. Unparseable paths count
	 * as outside.
	 */
	private boolean isNameInsideFilePath(String name){
		if (name == null) {
			return false;
		}
		try {
			Path base = Paths.get(filePath).toAbsolutePath().normalize();
			Path target = base.resolve(name).normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Create and start a file object from the decoded property values.
	 */
	private IBACnetObject createFileObject(int instance, Map<Integer, String> propValues){
		String name = "xxx";
		int size = 0;
		long mod_date = 0L;
		if(propValues.containsKey(77)){
			name = propValues.get(77);
		}
		if(propValues.containsKey(42)){
			// These are strings from the decoding loop, so 42 must be a decimal int or parseInt
			// throws NumberFormatException.
			size = Integer.parseInt(propValues.get(42));
		}
		if(propValues.containsKey(71)){
			mod_date = Long.parseLong(propValues.get(71));
		}
		FileObject newObject = new FileObject(filePath, name, instance);
		newObject.getObjid();
		newObject.setFileSize(size);
		// 0 stands for not given, so a received time of 0 keeps the FileObject's own value.
		if(mod_date != 0L){
			newObject.setModification_date(mod_date);
		}
		newObject.start();

		return newObject;
	}



private void sendResult(BACnetServer server, BACnetPacket p, int result) throws CommException {
		BACnetPacket response = p.createResponsePacket();
		response.resetWritePointers();
		response.setServiceChoice(p.receivedServiceChoice);
		response.encodeObjectId(-1, result);
		server.confirmed_response(response, (byte) 48);
	}
}
