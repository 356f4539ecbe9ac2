/*
 * Wraps BACnet client operations (property reads and writes, read-property-multiple, device
 * reinitialization, object creation and atomic file access) as static calls against a Service.
 * Most methods fill a container, wrap it in a BACnetServiceRequest and block in doSyncRequest,
 * then read the results back out of that same container. Record-file access and object creation
 * instead cast the service's request processor to BACnetClientRequestProcessor and call its client
 * helper directly. decodeReadPropMultiResults turns a read-multiple reply into per-object maps of
 * decoded values or exceptions.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BACnetServiceUtility {
	
	/**
	 * Reads one property synchronously and returns whatever buffer the container holds after
	 * doSyncRequest returns; logError changes nothing but the request type.
	 */
	public static ASNBuffer readProperty(Service service, TuningParameter waitTime, String devId, String objId, int propId, int index, boolean logError) throws CJException {
		int requestType = 101;
		if(!logError) {
			requestType = 100;
		}
		
		BACnetPropertyContainer container = 
			new BACnetPropertyContainer(devId, objId, propId, index, -1);
		
		BACnetServiceRequest request = 
			new BACnetServiceRequest(requestType, 20, container, null);
		
		// The reply is written into the container rather than returned, which is why the buffer is
		// fetched from container afterwards; any CJException from this call propagates to the
		// caller.
		service.doSyncRequest(request, waitTime);
		
		ASNBuffer buffer = (ASNBuffer)container.getBuffer();
		return buffer;
	}
	
	/**
	 * The read above, or with noRetries a read with a single try (request type 132, whose
	 * errors are logged).
	 */
	public static ASNBuffer readProperty(Service service, TuningParameter waitTime, String devId, String objId, int propId, int index, boolean logError, boolean noRetries) throws CJException {
		if (!noRetries)
			return readProperty(service, waitTime, devId, objId, propId, index, logError);
		BACnetPropertyContainer container = new BACnetPropertyContainer(devId, objId, propId, index, -1);
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NORETRIES, 20, container, null);
		service.doSyncRequest(request, waitTime);
		return (ASNBuffer) container.getBuffer();
	}

	/**
	 * Shortcut that always asks for errors to be logged, with logError true.
	 */
	public static ASNBuffer readProperty(Service service, TuningParameter waitTime, String devId, String objId, int propId, int index) throws CJException {
		return readProperty(service, waitTime, devId, objId, propId, index, true);
	}
	
	/**
	 * Sends every container in one synchronous request, and useFallback only picks the other
	 * request type. rpmdata must hold at least one container, since the reply buffer is taken from
	 * the first; an empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public static Map<Integer, Map<PropertyData, Object>> readPropertyMultiService(
			Service service, TuningParameter waittime,
			List<BACnetMultiplePropertyContainer> rpmdata, boolean useFallback, boolean asRaw)
		throws CJException {
		
		int type = 114;
		if(useFallback) {
			type = 115;
		}
		
		BACnetServiceRequest request = 
			new BACnetServiceRequest(type, 20, rpmdata, null);
		
		service.doSyncRequest(request, waittime);
		
		ASNBuffer buffer = (ASNBuffer)rpmdata.get(0).getBuffer();
		return decodeReadPropMultiResults(buffer, asRaw);
	}
	
   /**
    * Walks the reply with ReadPropertyMultipleResultIterator and groups results by object
    * identifier into insertion-ordered maps keyed by PropertyData(propid, index, -1). Each value
    * is the raw context-4 data when asRaw is set, otherwise a comma-joined string of decoded
    * values, or the BACnetException raised for that item. An empty reply yields an empty map.
    */
   public static Map<Integer, Map<PropertyData, Object>> decodeReadPropMultiResults(ASNBuffer allBuffer, boolean asRaw) throws CommException {
		Map<Integer, Map<PropertyData, Object>> objMap = new LinkedHashMap<Integer, Map<PropertyData, Object>>();
		Map<PropertyData, Object> rval = null;
		
		int savedObjid = -1;
		int objid = -1;
		
		ReadPropertyMultipleResultIterator iter = new ReadPropertyMultipleResultIterator(allBuffer, true);
		while(iter.next()) {
			objid = iter.getObjectIdentifier();
			int propid = iter.getPropertyIdentifier();
			int index = iter.getIndex();
			
			// A new group starts whenever the object id differs from the previous result's id. Ids
			// are compared only with the one just before, so results for objects A, B, A form
			// three groups.
			if(savedObjid != objid) {
				// we only do the save if we have a valid object; time to start a new one
				if(rval != null) {
					// put returns any map stored earlier for the same id, and its entries are
					// copied into rval, which is already the stored map. For A, B, A the final map
					// for A therefore holds both A groups, and on a key present in both the
					// earlier group's value wins.
					Map<PropertyData, Object> oldrval = objMap.put(savedObjid, rval);
					if(oldrval != null) {
						rval.putAll(oldrval);
					}
				}
				
				rval = new LinkedHashMap<PropertyData, Object>();
				savedObjid = objid;
			}
			
			PropertyData item = new PropertyData(propid, index, -1);
			try {
				// item or error; the value is decoded into a string unless raw data is requested
				ASNBuffer valBuffer = iter.getValueBuffer();
				
				if(asRaw) {
					// asRaw bypasses the decode below (it might be anything)
					rval.put(item, valBuffer.getContextData(4));
				} else {
					StringBuilder val = new StringBuilder();
					boolean firstTime = true;
					// Values sit between the opening and closing context tag 4 and are decoded one
					// by one, so three values give "x, y, z" and none gives an empty string. A
					// decode failure at any point falls to the catch below, and the exception
					// replaces the whole value.
					valBuffer.decodeOpen(4);
					while(valBuffer.hasMore() && !valBuffer.isClose(4)) {			
						if(!firstTime) {
							// multiple values are separated by a comma
							val.append(", ");
						}
						val.append(valBuffer.decodeAnyIntoString(-1));
						firstTime = false;
					}
					
					rval.put(item, val.toString());
				}
			} catch(BACnetException ex) {
				// found on the list we asked for; but an error
				rval.put(item, ex);
			}
		}
		
		// save last one too
		if(rval != null) {
			// At loop end objid equals savedObjid, the id of the group still held in rval, and the
			// same merge as above applies.
			Map<PropertyData, Object> oldrval = objMap.put(objid, rval);
			if(oldrval != null) {
				rval.putAll(oldrval);
			}
		}
		
		return objMap;
	}
	
	/**
	 * Sends the reinitialize request synchronously, then sleeps delay milliseconds before
	 * returning. An interrupt ends the sleep early and is otherwise ignored; a negative delay
	 * makes Thread.sleep throw IllegalArgumentException.
	 */
	public static void reinitializeDevice(Service service, TuningParameter doSyncTimeout, String devid, int type, String password, int delay) throws CJException {
		BACnetServiceRequest request =
			new BACnetServiceRequest(108, 20,
					new BACnetRemoteDeviceMgtContainer(devid, type, password), null);

		service.doSyncRequest(request, doSyncTimeout);
		
		try {
			Thread.sleep(delay);
		} catch(InterruptedException ex) {
		}
	}
	
	/**
	 * Bypasses the request queue by casting the service's request processor to
	 * BACnetClientRequestProcessor, which throws ClassCastException for any other processor. It
	 * then reads through the client helper, with the device and object ids converted by
	 * BACnet.stringToInt.
	 */
	public static ASNBuffer readAtomicRecordFile(Service service, TuningParameter doSyncTimeout, String devid, String objid, int nrec, int size) throws CJException {
		ASNBuffer buffer = (ASNBuffer)((BACnetClientRequestProcessor)service.getRequestProcessor()).getClientHelper().readAtomicRecordFile(
				BACnet.stringToInt(devid), 
				BACnet.stringToInt(objid),
				nrec, 
				size);
		
		return buffer;
	}
	
	/**
	 * Result of a stream-file read: the data buffer, whether the end of file was reached, the
	 * start position and the byte count, all copied from the BACnetFileContainer after the request
	 * completes.
	 */
	public static class StreamContainer {
		ASNBuffer buffer;
		boolean endOfFile;
		int startPosition;
		int bytesRead;
		public StreamContainer(ASNBuffer buf, boolean isend, int start, int br) {
			this.buffer = buf;
			this.endOfFile = isend;
			this.startPosition = start;
			this.bytesRead = br;
		}
		
		public boolean getEndOfFile() {
			return endOfFile;
		}
		
		public ASNBuffer getBuffer() {
			return buffer;
		}
		
		public int getStartPosition() {
			return startPosition;
		}
		
		public int getBytesRead() {
			return bytesRead;
		}
	}
	
	/**
	 * Synchronous stream-file read; nrec and size are handed to BACnetFileContainer as its third
	 * and fourth arguments, and the reply fields are copied out into a StreamContainer.
	 */
	public static StreamContainer readAtomicStreamFile(Service service, TuningParameter doSyncTimeout, String devid, String objid, int nrec, int size) throws CJException {
		BACnetServiceRequest request =
			new BACnetServiceRequest(106, 20,
					new BACnetFileContainer(devid, 
							objid, 
							nrec, 
							size), null);

		service.doSyncRequest(request, doSyncTimeout);
		
		BACnetFileContainer container = (BACnetFileContainer)request.getArgs();
		ASNBuffer buffer = (ASNBuffer)container.getBuffer();
		boolean endOfFile = container.isEndOfFile();
		int start = container.getStart();
		int br = container.getBytesRead();
		
		StreamContainer sc = new StreamContainer(buffer, endOfFile, start, br);
		return sc;
	}
	
	/**
	 * Goes through the client helper directly, as readAtomicRecordFile does, passing null as the
	 * final argument.
	 */
	public static void createObject(Service service, TuningParameter doSyncTimeout, String devid, int objtype, int objinstance) throws CJException {
		((BACnetClientRequestProcessor)service.getRequestProcessor()).getClientHelper().createObjectHelper(
				BACnet.stringToInt(devid), 
				objtype, 
				objinstance, 
				null);
	}
	
	public static void writeProperty(Service service, TuningParameter doSyncTimeout, String devid, String objid, int propid, int index, int priority, ASNBuffer buf) throws CJException {
		// priority is stored with the write, in the position where the reads above pass -1.
		BACnetPropertyContainer cc = new BACnetPropertyContainer(devid, objid, propid, index, priority);
					
		BACnetServiceRequest request = 
			new BACnetServiceRequest(102, 20, cc, null);
		
		// place the buffer into the Container helper object, and send
		cc.setBuffer(buf);
			
		// The buffer has to be set before this call because the request carries only the
		// container.
		service.doSyncRequest(request, doSyncTimeout);	
	}
	
	public static void writeAtomicStreamFile(Service service, TuningParameter doSyncTimeout, String devid, String objid, int offset, ASNBuffer buf) throws CJException {
		// The write length is the whole buffer's size, so the entire buffer is written starting at
		// offset.
		int size = buf.getBufferSize();
		
		BACnetFileContainer bfc = new BACnetFileContainer(
				devid,
				objid,
				offset,
				size);
			
		bfc.setBuffer(buf);
		BACnetServiceRequest request = 
			new BACnetServiceRequest(107, 20, bfc, null);
		
		service.doSyncRequest(request, doSyncTimeout);
	}
	
	/**
	 * Writes records through the client helper, with the same processor cast and id conversion as
	 * readAtomicRecordFile.
	 */
	public static void writeAtomicRecordFile(Service service, TuningParameter doSyncTimeout, String devid, String objid, int nrec, int size, ASNBuffer buf) throws CJException {
		((BACnetClientRequestProcessor)service.getRequestProcessor()).getClientHelper().writeAtomicRecordFile(BACnet.stringToInt(devid), BACnet.stringToInt(objid), nrec, size, buf);
	}
}
