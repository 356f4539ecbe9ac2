package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.AlarmHelper;
import com.callazo.green.comm.objects.NotificationClassObject;
import com.callazo.green.comm.objects.structures.BACnetDestination;
import com.callazo.green.comm.objects.structures.BACnetNotificationParameters;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommTimer;
import com.callazo.green.commbase.DeviceObjectList;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoProtocolException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Provides helper functions to perform BACnet Client Service Initiator Operations
 */
public class BACnetClientHelper {
   private final static CJTrace trace = new CJTrace(BACnetClientHelper.class);

   /**
    * Setting this off skips the max-conveyance step in binding refresh and path sizing.
    */
   private final boolean maxConveyanceOn;  // allows us to disable max conveyance service
   private int applicationRetries;

   Map routerNetworkCache;
   private DeviceObjectList deadList;
   private BACnetDevice myDevice;
   private BACnetProtocol myProtocol;
   final static private int WILD_DEVICE_IDENTIFIER = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 0x3fffff);

   private String startupResult;
   private int myNetwork;
   private int timeout;
   private int userSpecifiedRPMChunkSizeMax;
   private boolean validateBindings;
   private long lastTimeClearedDeadList;
   public static final int MAX_SEGMENTS_ALLOWED = CommEnvironment.getIntProperty("bacnet.max_segments.size", 255);


   public BACnetClientHelper(BACnetProtocol protocol) {
      maxConveyanceOn = CommEnvironment.getBoolProperty("bacnet.maxconveyance.on", true);
      applicationRetries = CommEnvironment.getIntProperty("bacnet.app_retries", 2);
      this.routerNetworkCache = null;
      this.deadList = null;
      this.myDevice = null;
      this.startupResult="";
      this.myNetwork = 0;
      this.timeout = CommEnvironment.getIntProperty("deadlist.timeout", 30000);
      this.userSpecifiedRPMChunkSizeMax = CommEnvironment.getIntProperty("bacnet.max_rpm_chunksize", 14);
      this.validateBindings = CommEnvironment.getBoolProperty("bacnet.binding.validate", true);
      this.lastTimeClearedDeadList = 0;

      // The helper needs a running stack because the constructor may broadcast I-Am at once.
      if (!protocol.isRunning()) throw new CJRuntimeException("Protocol stack must be running before starting the helper.");
      myProtocol = protocol;
      myDevice = protocol.getDevice();
      myNetwork = protocol.getNetworkNumber();

      deadList = new DeviceObjectList();
      if (protocol.getSendIAM())
         sendIAmBroadcast();
   }

   public void close() {
      if (deadList != null) {
         deadList.clear();
         deadList = null;
      }
   }

   public BACnetDevice getDevice() {
      return myDevice;
   }

   public String getStartupResult() {
      return startupResult;
   }

   /**
    * Performs a read range of list array of objects (always returns history data)
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return Buffer
    * @throws CommException
    */
   public Buffer readRange(final int devid, final int objid, final int propid, final int index) throws CommException {
      if (trace.detail)
         trace.info("readRange: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      BACnetPacket p;
      p = readRangeHelperStart(devid, objid, propid, index);
      p = readRangeHelperEnd(p);
      // When an index was sent, the echoed index tag is skipped as well, so the buffer starts at
      // the result data.
      if (index != -1)
         p.skipContext(2);
      return p.getBuffer();
   }

   /**
    * Performs a read range of list array of objects
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param referenceIndex
    * @param Count
    * @return Buffer
    * @throws CommException
    */
   public Buffer readRangeByPosition(int devid, int objid, int propid, int index, int referenceIndex, int Count) throws CommException {
      if (trace.detail)
         trace.info("readRangeByPosition: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      BACnetPacket p;
      p = readRangeHelperStart(devid, objid, propid, index);
      p.encodeOpen(3);
      p.encodeUnsigned(-1, referenceIndex);
      p.encodeInteger(-1, Count);
      p.encodeClose(3);
      p = readRangeHelperEnd(p);
      if (index != -1)
         p.skipContext(2);
      return p.getBuffer();
   }

   /**
    * Performs a read range of list array of objects using time reference
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param referenceDateTime
    * @param count
    * @return Buffer
    * @throws CommException
    */
   @Deprecated
   public Buffer readRangeByTime(int devid, int objid, int propid,
                                 int index, CJTimeStamp referenceDateTime, int count) throws CommException {
      if (trace.detail)
         trace.info("readRangeByTime: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      BACnetPacket p;
      p = readRangeHelperStart(devid, objid, propid, index);
      p.encodeOpen(4);
      p.encodeDateTime(-1, referenceDateTime);
      p.encodeInteger(-1, count);
      p.encodeClose(4);
      p = readRangeHelperEnd(p);
      if (index != -1)
         p.skipContext(2);
      return p.getBuffer();
   }

   /**
    * performs a read range using time range
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param beginningDateTime
    * @param endingDateTime
    * @return Buffer
    * @throws CommException
    */
   @Deprecated
   public Buffer readRangeTimeRange(int devid, int objid, int propid, int index,
                                    CJTimeStamp beginningDateTime, CJTimeStamp endingDateTime) throws CommException {
      if (trace.detail)
         trace.info("readRangeTimeRange: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      BACnetPacket p;
      p = readRangeHelperStart(devid, objid, propid, index);
      p.encodeOpen(5);
      p.encodeDateTime(-1, beginningDateTime);
      p.encodeDateTime(-1, endingDateTime);
      p.encodeClose(5);
      p = readRangeHelperEnd(p);
      if (index != -1)
         p.skipContext(2);
      return p.getBuffer();
   }

   /**
    * performs a read range using sequence id for the reference value
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param refIndex
    * @param count
    * @return Buffer
    * @throws CommException
    */
   public Buffer readRangeBySequence(int devid, int objid, int propid, int index,
                                     int refIndex, int count) throws CommException {
      if (trace.detail)
         trace.info("readRangeBySequence: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      BACnetPacket p;
      p = readRangeHelperStart(devid, objid, propid, index);
      p.encodeOpen(6);
      p.encodeUnsigned(-1, refIndex);
      p.encodeInteger(-1, count);
      p.encodeClose(6);
      p = readRangeHelperEnd(p);
      if (index != -1)
         p.skipContext(2);
      return p.getBuffer();
   }

   /**
    * performs a read range using time reference (new mechanism)
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param refDateTime
    * @param count
    * @return Buffer
    * @throws CommException
    */
   public Buffer readRangeByTimeNew(int devid, int objid, int propid, int index,
                                    CJTimeStamp refDateTime, int count) throws CommException {
      if (trace.detail)
         trace.info("readRangeByTimeNew: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      BACnetPacket p;
      p = readRangeHelperStart(devid, objid, propid, index);
      p.encodeOpen(7);
      p.encodeDateTime(-1, refDateTime);
      p.encodeInteger(-1, count);
      p.encodeClose(7);
      p = readRangeHelperEnd(p);
      if (index != -1)
         p.skipContext(2);
      return p.getBuffer();
   }

   /**
    * Reads a data stream from a file
    * @param devid - Device
    * @param objid - Object
    * @param startPosition
    * @param requestCount
    * @return Buffer
    * @throws CommException
    */
   public Buffer readAtomicStreamFile(int devid, int objid,
                                      int startPosition, int requestCount)
           throws CommException {
      BACnetPacket p;
      if (trace.detail)
         trace.info("readAtomicStreamFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) +
               " startPosition=[" + startPosition + "] requestCount=[" + requestCount + "]");
      p = AtomicReadFileHelper(devid, objid, 1, startPosition, requestCount);
      return p.getBuffer();
   }

   /**
    * Reads a records from a file
    * @param devid - Device
    * @param objid - Object
    * @param startPosition
    * @param requestCount
    * @return Buffer
    * @throws CommException
    */
   public Buffer readAtomicRecordFile(int devid, int objid,
                                      int startPosition, int requestCount) throws CommException {
      BACnetPacket p;
      if (trace.detail)
         trace.info("readAtomicRecordFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid));
      p = AtomicReadFileHelper(devid, objid, 0, startPosition, requestCount);
      return p.getBuffer();
   }

   /**
    * Reads a property
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return Buffer
    * @throws CommException
    */
   public Buffer readProperty(int devid, int objid, int propid, int index) throws CommException {
      BACnetPacket p;
      if (trace.detail)
         trace.info("readProperty: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      p = readPropertyHelper(devid, objid, propid, index);
      return p.getBuffer();
   }

   /**
    * Writes a data stream to a file
    * @param devid
    * @param objid
    * @param fileStart
    * @param buffer
    * @return int file start position
    * @throws CommException
    */
   public int writeAtomicStreamFile(int devid, int objid,
                                    int fileStart, Buffer buffer) throws CommException {
      BACnetPacket p;
      if (trace.detail)
         trace.info("writeAtomicStreamFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid)
               + " at " + fileStart);
      p = writeAtomicFileHelperStart(devid, objid, 1, fileStart, 0);
         p.encodeOctetString(-1, buffer.getData(), buffer.getBufferSize());
         p = writeAtomicFileHelperEnd(p, 1);
      // The stream write ACK is read from context tag 0 and the record write ACK from tag 1,
      // matching the method used.
      int fileStartPosition = p.decodeInteger(0);
      return fileStartPosition;
   }

   /**
    * Writes records to a file
    * @param devid
    * @param objid
    * @param fileStart
    * @param recordCount
    * @param buffer
    * @return int FStartRecord
    * @throws CommException
    */
   public int writeAtomicRecordFile(int devid, int objid, int fileStart,
                                    int recordCount, Object buffer) throws CommException {
      BACnetPacket p;
      if (trace.detail)
         trace.info("writeAtomicRecordFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid));
      p = writeAtomicFileHelperStart(devid, objid, 0, fileStart, recordCount);
         p.putBuffer((Buffer) buffer);
         p = writeAtomicFileHelperEnd(p, 0);
      int fileStartRecord = p.decodeInteger(1);
      return fileStartRecord;

   }

   /**
    * Writes a property
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param priority
    * @param value
    * @throws CommException
    */
   public void writeProperty(int devid, int objid, int propid, int index,
                             int priority, Object value) throws CommException {
      BACnetPacket p;
      if (trace.detail)
         trace.info("writeProperty: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
      p = writePropertyHelperStart(devid, objid, propid, index);
      if (value != null)
         p.putBuffer((Buffer) value);
      writePropertyHelperEnd(p, priority);
   }

   /**
    * Sends Acknowledge Alarm to another device
    * @param devid
    * @param objid
    * @param processId
    * @param state
    * @param timeStamp
    * @param source
    * @param timeOfAck
    * @param encoding
    * @throws CommException
    */
   public void acknowledgeAlarm(int devid, int objid, int processId, int state,
                                CJTimeStamp timeStamp, String source, CJTimeStamp timeOfAck, byte encoding) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.ACKNOWLEDGE_ALARM);
      p.encodeUnsigned(0, processId);  // processId
      p.encodeObjectId(1, objid);
      p.encodeEnumerated(2, state);
      p.encodeOpen(3);
      p.encodeDateTime(2, timeStamp);
      p.encodeClose(3);
      p.encodeCharacterString(4, source, encoding);
      p.encodeOpen(5);
      p.encodeDateTime(2, timeOfAck);
      p.encodeClose(5);
      confirmedRequestHelper(p);
   }

   /**
    * Removes code duplication between confirmed and unconfirmed event notifications.
    * DO NOT MODIFY this method without considering impact on unconfirmed notification.
    * 
    * @param nc
    * @param sourceobjid
    * @param ah
    * @param np
    * @param dl
    * @return buffer with event
    * @throws CommException
    */
   public BACnetPacket eventBufferGeneration(NotificationClassObject nc, int sourceobjid, AlarmHelper ah,
                                              BACnetNotificationParameters np, BACnetDestination dl) throws CommException {
      int devid = dl.getRecipient().getDeviceIdentifier();
         BACnetPacket p = new BACnetPacket(devid, devid);
      // A recipient given by address (devid -1) skips the binding lookup and uses our own APDU and
      // segmentation limits.
      if (devid != -1)
         setPacketAddressing(p, devid);
      else {
         p.setDestinationAddress(dl.getRecipient().getAddress());
         p.setMaxAPDU(myDevice.getMaxApduLengthAccepted());
         p.setSegSupported((byte) myDevice.getSegmentationSupported());
         p.setMaxSegs((byte) myDevice.getMaxSegmentsAccepted());
         setRouterDestination(p, devid);
      }
      p.setServiceChoice(dl.getIssueConfirmedNotifications() ? BACnet.CONFIRMED_EVENT_NOTIFICATION : BACnet.UNCONFIRMED_EVENT_NOTIFICATION);  // confirmed or unconfirmed Event Notification
      p.encodeUnsigned(0, dl.getProcessIdentifier());
      p.encodeObjectId(1, myDevice.getObjid());   // initiating device object
      p.encodeObjectId(2, sourceobjid);
      p.encodeOpen(3);
      ah.getEventTimeStamp().encodeProperty(p.getAsnBuffer());
      p.encodeClose(3);

      p.encodeUnsigned(4, ah.getNotificationClass());
      p.encodeUnsigned(5, ah.getPriority(nc));
      p.encodeEnumerated(6, ah.getEventType ().ordinal ());
      p.encodeCharacterString(7, ah.getMessageText(), (byte) 0);
      p.encodeEnumerated(8, ah.getNotifyType ().ordinal ());
      p.encodeBoolean(9, ah.getAckRequired(nc));
      p.encodeEnumerated(10, ah.getOldState ().ordinal ());
      p.encodeEnumerated(11, ah.getEventState ().ordinal ());

      // now encode the type based parameters.
      p.encodeOpen(12);
      np.encodeProperty(p.getAsnBuffer());
      p.encodeClose(12);
      return p;
   }

   /**
    * Sends alarm event to notification class recipients list
    * @param nc
    * @param sourceobjid
    * @param ah
    * @param np
    * @throws CommException
    */
   public void eventNotification(NotificationClassObject nc, int sourceobjid, AlarmHelper ah,
                                 BACnetNotificationParameters np) throws CommException {
      List<BACnetDestination> rl = nc.getRecipientList();
      if (rl == null) //protect against null pointer, just return without doing anything really.
         return;

      for (BACnetDestination dl : rl) {
         BACnetPacket p = eventBufferGeneration(nc, sourceobjid, ah, np, dl);
         if (dl.getIssueConfirmedNotifications())
            confirmedRequestHelper(p);
         else
            myProtocol.getServer().sendUnconfirmed(p);
      }
   }

   /**
    * ReinitializeDevice
    * @param devid
    * @param state
    * @param password
    * @return true - if successful
    * @throws CommException
    */
   public boolean reinitializeDevice(int devid, int state, String password) throws CommException {
      if (trace.detail)
         trace.info("reinitializeDevice: " + BACnetDebug.tsObjid(devid));
      reinitializeDeviceHelper(devid, state, password);
      return true;
   }

   /**
    * Sends a confirmed or unconfirmed private transfer
    * @param devid
    * @param serviceNumber
    * @param buf
    * @param confirmed
    * @return Buffer returned from service, null if unconfirmed
    * @throws CommException
    */
   public Buffer confirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf, boolean confirmed) throws CommException {
      if (trace.detail)
         trace.info("privateTransfer: " + BACnetDebug.tsObjid(devid) + " serviceNumber: " + serviceNumber);
      int vendorID = myDevice.getPrivateVendorIdentifier();
      BACnetPacket p = new BACnetPacket(devid, devid);
      // An unconfirmed transfer to a wildcard instance is broadcast on network 65535 and skips the
      // binding lookup.
      if (BACnet.getObjidInstance(devid) == -1 && !confirmed)
         p.setDestinationAddress(new BACnetAddress(65535, null));
      else
         setPacketAddressing(p, devid);
      if (confirmed)
         p.setServiceChoice(BACnet.CONFIRMED_PRIVATE_TRANSFER);
      else
         p.setServiceChoice(BACnet.UNCONFIRMED_PRIVATE_TRANSFER);  //UnconfirmedPrivateTransfer
      p.encodeUnsigned(0, vendorID);
      p.encodeUnsigned(1, serviceNumber);
      p.encodeOpen(2);
      p.putBuffer(buf);
      p.encodeClose(2);
      if (confirmed) {
         BACnetPacket returnP = null;
         // A registered consumer may opt out of the deadlist, so failures to that service do not
         // disable the device.
         IPTServiceConsumer ptsc = myDevice.findConsumer(serviceNumber);
         if (ptsc == null || ptsc.useDeadList())
            returnP = confirmedRequestHelper(p, true);
         else
            returnP = confirmedRequestHelper(p, false);

         int returnVendorID = returnP.decodeUnsigned(0);
         // The reply must echo our vendor id and service number; any mismatch is reported as a
         // reject.
         if (returnVendorID != vendorID)
            throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, "Vendor not recognized for Cache information");
         int returnServiceNum = returnP.decodeUnsigned(1);
         if (returnServiceNum != serviceNumber)
            throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, "Service number not what expected");
         if (returnP.isContext(2))
            returnP.decodeOpen(2);
         return returnP.getBuffer();
      } else {
         myProtocol.getServer().sendUnconfirmed(p);
         return null;
      }
   }

   /**
    * createObject
    * @param devid
    * @param objid (optional) specifies the type and instance to be created
    * @param fileSize
    * @param objName
    * @param description
    * @param fileTime
    * @return Buffer
    * @throws CommException
    */
   public Buffer createFileObject(int devid, int objid, int fileSize, String objName, String description, CJTimeStamp fileTime)
           throws CommException {
      BACnetPacket p;
      if (trace.general)
         trace.info("createFileObject: " + BACnetDebug.tsObjid(objid) +
                 " objName=" + objName + " desc=" + description + " size=" + fileSize);
      // An objid of -1 becomes file type 10 with instance -1, which createObjectStart encodes as
      // an object type only.
      if (objid == -1)
         objid = BACnet.makeObjid(BACnet.OBJTYPE_FILE, -1);
      p = createObjectStart(devid, objid);
      p.encodeOpen(1);   // start of valuestype
      if (fileSize != -1)
         addPropertyValue(p, BACnet.PROPID_FILE_SIZE,          -1,     String.valueOf(fileSize), BACnet.DATATYPE_UNS, -1);
      if (objName != null)
         addPropertyValue(p, BACnet.PROPID_OBJECT_NAME,          -1,     objName,              BACnet.DATATYPE_CHRSTR, -1);
      if (description != null)
         addPropertyValue(p, BACnet.PROPID_DESCRIPTION,          -1,     description,          BACnet.DATATYPE_CHRSTR, -1);
      if (fileTime != null) {  //optional
         p.encodeUnsigned(0,     BACnet.PROPID_MODIFICATION_DATE);
         p.encodeOpen(2);
         p.encodeDateTime(-1,    fileTime);
         p.encodeClose(2);
      }
      p.encodeClose(1);   // end of valuestype
      p = confirmedRequestHelper(p);
      return p.getBuffer();
   }

   /**
    * Creates an object
    * @param devid
    * @param objtype
    * @param objinst
    * @param objname
    * @return Buffer containing objid and optional name
    * @throws CommException
    */
   public Buffer createObjectHelper(int devid, int objtype, int objinst, String objname)
           throws CommException {
      BACnetPacket p = new BACnetPacket(devid, -1);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.CREATE_OBJECT);
      p.encodeOpen(0);
      if (objinst != -1) {
         int objid     = BACnet.makeObjid(objtype, objinst);
         p.encodeObjectId(1,  objid);
      }
      else p.encodeEnumerated(0, objtype);
      p.encodeClose(0);
      if (objname != null) {
         p.encodeOpen(1);
         p.encodeUnsigned(0,     77);
         p.encodeOpen(2);
         p.encodeCharacterString(-1,  objname, (byte) 0);
         p.encodeClose(2);
         p.encodeClose(1);
      }
      p = confirmedRequestHelper(p);
      return p.getBuffer();
   }

   /**
    * deleteObject
    * @param devid
    * @param objid
    * @throws CommException
    */
   public void deleteObject(int devid, int objid)
           throws CommException {
      if (trace.detail)
         trace.info("deleteObject: " + BACnetDebug.tsObjid(devid) + " "
                 + BACnetDebug.tsObjid(objid));
      deleteObjectHelper(devid, objid);
   }

   /*
    * timeSynchronization to a device, or broadcast if devid is -1
    */
   public void sendTimeSynchronization(int devid, CJTimeStamp timestamp)
           throws CommException {
      BACnetPacket p = new BACnetPacket();
      if (devid != -1)
         setPacketAddressing(p, devid);
      else
         p.setDestinationAddress(new BACnetAddress(65535, null));
      sendTimeSynchronizationHelper(p, timestamp);
   }

   /*
    * UTC timeSynchronization to a device, or broadcast if devid is -1
    */
   public void sendUTCTimeSynchronization(int devid, CJTimeStamp timestamp)
           throws CommException {
      BACnetPacket p = new BACnetPacket();
      if (devid != -1)
         setPacketAddressing(p, devid);
      else
         p.setDestinationAddress(new BACnetAddress(65535, null));
      sendUTCTimeSynchronizationHelper(p, timestamp);
   }

   /*
    * timeSynchronization to specific address/net
    */
   public void sendTimeSynchronization(int net, byte[] mac, CJTimeStamp timestamp)
           throws CommException {
      // Our own network is sent as network 0, so the packet is addressed locally with no router.
      if (net == myNetwork)
         net = 0;
      BACnetPacket p = timeSynchPacketHelper(net, mac);
      sendTimeSynchronizationHelper(p, timestamp);
   }

   /*
    * UTC timeSynchronization to specific address/net
    */
   public void sendUTCTimeSynchronization(int net, byte[] mac,
                                          CJTimeStamp timestamp) throws CommException {
      if (net == myNetwork)
         net = 0;
      BACnetPacket p = timeSynchPacketHelper(net, mac);
      sendUTCTimeSynchronizationHelper(p, timestamp);
   }

   /*
    * builds a timeSynchronization packet addressed to the given network and mac
    */
   private BACnetPacket timeSynchPacketHelper(int net, byte[] mac)
           throws CommException {
      BACnetPacket p = new BACnetPacket();
      p.setDestinationAddress(new BACnetAddress(net, mac));
      setRouterDestination(p, -1);
      return p;
   }

   /**
    * @param toAddr - BACnetAddress to send Who-Is
    * @param devidLow: Minimum Range of devices
    * @param devidHigh: Maximum Range of devices
    */
   public void sendWhoIs(BACnetAddress toAddr, int devidLow, int devidHigh) {
      if (trace.detail)
         trace.info("sendWhoIs("
                 + BACnet.getObjidInstance(devidLow) + ","
                 + BACnet.getObjidInstance(devidHigh) + ") to "
                 + toAddr);

      BACnetPacket p = new BACnetPacket();

      p.setDestinationAddress(toAddr);

      try {
         p.setServiceChoice(BACnet.WHO_IS);  //who-is
         // Without a low limit the Who-Is has no range and asks every device; a missing high limit
         // defaults to instance 0x3fffff.
         if (BACnet.getObjidInstance(devidLow) != -1) {
            p.encodeUnsigned(0, BACnet.getObjidInstance(devidLow));
            if (BACnet.getObjidInstance(devidHigh) == -1)
               p.encodeUnsigned(1, 0x3fffff);
            else
               p.encodeUnsigned(1, BACnet.getObjidInstance(devidHigh));
         }
         myProtocol.getServer().sendUnconfirmed(p);
      } catch (CommException e) {
      }
   }
   public void sendWhoIs(int network, int devidLow, int devidHigh) {
      BACnetAddress toaddr = null;
      if (network == -1)
         toaddr = new BACnetAddress(65535, null);
      else
         toaddr = new BACnetAddress(network, null);
      sendWhoIs(toaddr, devidLow, devidHigh);
   }

   /**
    * sends a Who-Is to a particular MAC address
    * @param network
    * @param mac
    */
   public void sendWhoIs(int network, byte[] mac) {
      if (trace.detail)
         trace.info("sendWhoIs(" + network + ":" + mac + ")");

      assert network > -1;
      BACnetPacket p = new BACnetPacket();

      p.setDestinationAddress(new BACnetAddress(network, mac));
      try {
         p.setServiceChoice(BACnet.WHO_IS);  //who-is
         myProtocol.getServer().sendUnconfirmed(p);
      } catch (CommException e) {
      }
   }

   /**
    * Send a Who-Is-Router to destination - Routed Message
    * @param dest
    */
   public void sendWhoIsRouter(BACnetAddress dest, int network) {
      myProtocol.getNetLayer().sendWhoIsRouter(dest, network);
   }

   /**
    * Send who is router to broadcast
    * @param network
    */
   public void sendWhoIsRouter(int network) {
      myProtocol.getNetLayer().sendWhoIsRouter(network);
   }

   /**
    * Send initialize routing table to a router
    * @param toRouter
    * @return List of NetworkData
    */
   public List sendGetRouterInformation(BACnetAddress toRouter) {
      return myProtocol.getNetLayer().sendInitializeRoutingTable(toRouter);
   }

   /**
    * getRouterPortInfo
    * @param net
    */
   public void sendRequestRouterPortInfo(int net) {
      sendRequestRouterPortInfoWithVersion(net, 3);
   }

   public void sendRequestRouterPortInfoWithVersion(int net, int version) {
      resolveRouterAddress(net);   // sets up the net layers binding, if not already done.
      myProtocol.getNetLayer().sendRequestRouterPortInfo(net, version);
   }

   public void sendRequestRouterPortInfo(int net, byte[] mac) {
      sendRequestRouterPortInfoWithVersion(net, mac, 3);
   }

   public void sendRequestRouterPortInfoWithVersion(int net, byte[] mac, int version) {
      myProtocol.getNetLayer().sendRequestRouterPortInfo(net, mac, version);
   }

   /**
    * requests service port routing
    * @param net
    * @param port
    */
   public void sendRequestServicePortRouting(int net, int port) {
      myProtocol.getNetLayer().sendRequestServicePortRouting(net, port);
   }

   /**
    * Test helper for sending a Who-Has.
    * 
    * @param devidLow
    * @param devidHigh
    * @param name
    */
   public void testSendWhoHas(int devidLow, int devidHigh, String name) {
      sendWhoHasByName(devidLow, devidHigh, name);
   }

   /**
    * Test helper for sending a Who-Is.
    * 
    * @param devidLow
    * @param devidHigh
    */
   public void testSendWhoIs(int devidLow, int devidHigh) {
      sendWhoIs(-1, devidLow, devidHigh);
   }

   /**
    * Test helper for sending a raw confirmed request.
    * 
    * @throws CommException Thrown in error case including response packets.
    */
   public void testSendPacket(int devid, int objid, Buffer buffer) throws CommException {
      BACnetPacket p;
      p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.putBuffer(buffer);
      confirmedRequestHelper(p);
   }

   /**
    * deviceCommandControl
    * @param devid
    * @param objid
    * @param enabled
    * @param timeout
    * @param password
    */
   public void deviceCommandControl(int devid, int objid, int enabled, int timeout, String password) throws CommException {
      BACnetPacket p;
      p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.DEVICE_COMMUNICATION_CONTROL); // devicecommunicationcontrol
      if (timeout > 0)
         p.encodeUnsigned(0, timeout);

      p.encodeEnumerated(1, enabled);

      // A null password throws NullPointerException; an empty one is left out of the request.
      if (password.length() > 0)
         p.encodeCharacterString(2, password, (byte) 0);

      confirmedRequestHelper(p);
   }

   /**
    * addListElement
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param buf
    * @throws CommException
    */
   public void addListElement(int devid, int objid, int propid, int index, Buffer buf) throws CommException {
      BACnetPacket p;
      p = aleHelperStart(devid, objid, propid, index);
      p.putBuffer(buf);

      p.encodeClose(3);
      confirmedRequestHelper(p);
   }

   /**
    * removeListElement
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @param buf
    * @throws CommException
    */
   public void removeListElement(int devid, int objid, int propid, int index, Buffer buf) throws CommException {
      BACnetPacket p;
      p = rleHelperStart(devid, objid, propid, index);
      p.putBuffer(buf);

      p.encodeClose(3);
      confirmedRequestHelper(p);
   }

   // estimated encoded size of one object in a WPM request
   private int calculateWPMRequestSize(BACnetObjectPropertyContainer opc) {
      int encodedSize = 6;
      encodedSize += 2;
      encodedSize += opc.getPropertySize();
      return encodedSize;
   }

   private List<List<BACnetObjectPropertyContainer>> createSublists(int devid, List<BACnetObjectPropertyContainer> lopc) throws CJException {
      DeviceInfo devInfo = determinePathMaxAPDU(devid, false);
      List<List<BACnetObjectPropertyContainer>> listofsubs = new ArrayList<List<BACnetObjectPropertyContainer>>();
      // With segmentation on the path the list is sent whole; only non-segmented paths are split.
      if (devInfo.isSegmentationSupported()) {
         listofsubs.add(lopc);  // send the single list.
         return listofsubs;
      }

      // Don't know if the object can fit, so split very carefully.
      int initialSize = 0;
      List<BACnetObjectPropertyContainer> sublist = new ArrayList<BACnetObjectPropertyContainer>();
      listofsubs.add(sublist);
      for (int i = 0; i < lopc.size(); i++) {
         BACnetObjectPropertyContainer bopc = lopc.get(i);
         int requestSize = calculateWPMRequestSize(bopc);
         if (requestSize < devInfo.getMaxAPDU()) { // adding whole object to list.
            // The 5 bytes allow for the request wrapper. When the next object would push the
            // estimate past the path APDU, a new sublist is started.
            if (initialSize + calculateWPMRequestSize(bopc) + 5 > devInfo.getMaxAPDU()) { // 5 is for the wrapper.
               sublist = new ArrayList<BACnetObjectPropertyContainer>();
               listofsubs.add(sublist);
               initialSize = 0;
            }
            sublist.add(bopc);
            initialSize += requestSize;
         } else {
            // need to split up the objects
            // what to do when list object too big for list itself... so just break it up once again.
            List<BACnetPropertyContainer> lbpc = bopc.getValuePairList();
            BACnetObjectPropertyContainer newbopc = new BACnetObjectPropertyContainer(bopc.getDevidAsString(), bopc.getObjidAsString());
            if (sublist.size() != 0) { // doing a new list
               sublist = new ArrayList<BACnetObjectPropertyContainer>();
               listofsubs.add(sublist);
            }

            sublist.add(newbopc);
            int vpSize = 0;
            for (BACnetPropertyContainer pc : lbpc) {
               // An object too large for one APDU is split by properties; 13 bytes are held back
               // (10 for the header plus 3 for the list tags), and every piece repeats the
               // object's ids.
               if (vpSize + pc.getEncodedSize() >= devInfo.getMaxAPDU() - 13) { //10 + 3 for the list
                  newbopc = new BACnetObjectPropertyContainer(bopc.getDevidAsString(), bopc.getObjidAsString());
                  sublist = new ArrayList<BACnetObjectPropertyContainer>();
                  sublist.add(newbopc);
                  listofsubs.add(sublist);
                  vpSize = 0;
               }
               newbopc.addValuePair(pc);
               vpSize += pc.getEncodedSize();
            }
            initialSize = calculateWPMRequestSize(newbopc);
         }
      }
      return listofsubs;
   }

   /**
    * writePropertyMultiple
    * @param devid
    * @param objectValuePairs
    * @throws CommException
    */
   public void writePropertyMultiple(int devid, List<BACnetObjectPropertyContainer> objectValuePairs) throws CommException {
      if (objectValuePairs.size() == 0)
         throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to write was too small. ");
      // The returned path info is discarded here; createSublists works it out again for the same
      // device.
      determinePathMaxAPDU(objectValuePairs.get(0).getDevid(), false);

      List<List<BACnetObjectPropertyContainer>> listofsublists = null;
      try {
         listofsublists = createSublists(objectValuePairs.get(0).getDevid(), objectValuePairs);
      } catch (CJException e) {
         throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, e.getMessage());
      }

      for (List<BACnetObjectPropertyContainer> sublist : listofsublists) {
         writePropertyMultiple_internal(devid, sublist);
      }
   }

   private void writePropertyMultiple_internal(int devid, List<BACnetObjectPropertyContainer> objectValuePairs) throws CommException {
      BACnetPacket p = wpmHelperStart(devid);
      for (BACnetObjectPropertyContainer obj : objectValuePairs) {
         p.encodeObjectId(0, obj.getObjid());
         List<BACnetPropertyContainer> vplist = obj.getValuePairList();
         p.encodeOpen(1);
         for (BACnetPropertyContainer vp : vplist)
            propertyValueHelper(p, vp.getPropertyId(), vp.getIndex(), vp.getPriority(), vp.getBuffer());
         p.encodeClose(1);
      }
      confirmedRequestHelper(p);
   }

   /**
    * readPropertyMultiple
    * @param mpc_list
    * @param useFallback
    * @return Buffer
    */
   public Buffer readPropertyMultiple(List<BACnetMultiplePropertyContainer> mpc_list, boolean useFallback)
           throws CommException {
      if (mpc_list.size() == 0)
         throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to read was too small. ");
      BACnetMultiplePropertyContainer mpc = mpc_list.get(0);

      final int initialChunkSize = calculateInitialChunkSize(mpc_list);
      RPM_results results = new RPM_results(0, mpc_list.size());
      // A chunk size of 0 means not even one object fits, so each object is read on its own and
      // the results are joined in order.
      if (initialChunkSize == 0) {
         for (BACnetMultiplePropertyContainer pc : mpc_list) {
            doWorkByObject(pc, useFallback);
            results.getBufferList().add((ASNBuffer) pc.getBuffer());
         }
         // The joined result is stored on the first container and returned from it.
         mpc.setBuffer(results.getResultBuffer());
      } else {
         rpm_helper(mpc_list, initialChunkSize, results, useFallback);
         mpc.setBuffer(results.getResultBuffer());
      }
      return mpc.getBuffer();
   }

   /**
    * readPropertyMultiple
    * Reads 1 object - all the properties requested
    * @param devid
    * @param objid
    * @param properties
    * @return Buffer of resulting object
    */
   public Buffer readPropertyMultiple(final int devid, final int objid, List<BACnetMultiplePropertyContainer.PropertyData> properties)
           throws CommException {
      final String sdevid, sobjid;

      sdevid = BACnet.intToString(devid);
      sobjid = BACnet.intToString(objid);

      final List<BACnetMultiplePropertyContainer> ObjectPropertyReferences;  // the Complete Property references
      ObjectPropertyReferences = new ArrayList<BACnetMultiplePropertyContainer>(1);
      BACnetMultiplePropertyContainer mpc;
      mpc = new BACnetMultiplePropertyContainer(sdevid, sobjid, properties);
      ObjectPropertyReferences.add(mpc);
      return readPropertyMultiple(ObjectPropertyReferences, true);
   }

   /**
    * Request a host id from Rnet Datalink.
    * @return RnetHost object
    * @throws CommException - if datalink is not RNet 
    */
   public RnetHost askHostId() throws CommException {
      BACnetDataLink datalink = myProtocol.getDataLink();
      if (datalink.isRnet())
      return ((BACnetDataLinkRnet)datalink).askHostId();
      throw new CommException("Not RNet datalink!", 113);
   }

   /**
    * Common utility for response to a confirmed request.
    * @param p  -  packet to send
    * @return  - the response packet
    */
   private BACnetPacket confirmedRequestHelper(BACnetPacket p)
           throws CommException {
      return confirmedRequestHelper(p, true);

   }

   public void setApplicationRetries(int value) {
      applicationRetries = value;
   }

   /**
    * Performs the actual retry mechanism.
    *
    * @param p Packet to initially send
    * @param useDeadList Determine if the retry mechanism should check DeadList before retries
    * @return A Refreshed Packet
    * @throws CommException common exception thrown
    * @throws BACnetAbortException internal abort exception caught if not standard type
    */
   BACnetPacket confirmedRequestHelper(BACnetPacket p, boolean useDeadList) throws CommException {
      // allow for retries
      // if "abort other" && FromServer (from TSM)
      BACnetPacket savedPacket = p;
      // The loop runs applicationRetries + 1 times, so a value of 2 allows one send and two
      // retries; a negative value makes the loop never run and falls through to the
      // CommNoResponseException below.
      int timesToRepeat = applicationRetries + 1;   // +1 since you always want to try at least once.
      int count = 0;
      while (count < timesToRepeat) {
         if (count > 0) {
            if (trace.general)
               trace.info("Sending request try: " + (count + 1));
         }
         try {
            return confirmedRequestHelper_internal(savedPacket, useDeadList);
         } catch (BACnetAbortException abe) {
            if (trace.on)
               trace.error("Abort out of confirmedRequestHelper " + (abe.isServerError() ? "from server" : "from client"), abe);
            // Only two abort kinds are retried: ABORT_OTHER that the peer itself sent, and
            // ABORT_INVALID_APDU_IN_THIS_STATE from either side. Every other abort is rethrown at
            // once.
            if ((abe.getReason() == BACnetAbortException.ABORT_OTHER.getValue() && abe.isServerError()) ||
                    abe.getReason() == BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE.getValue()) {
               if (trace.general)
                  trace.info("Received an Abort from the TSM, Retry in affect: " + count);
               // The limit is reached when count equals applicationRetries, so with 2 retries the
               // third abort is rethrown rather than swallowed.
               if (count == applicationRetries)
                  throw abe; // reached out limit so continue to throw exception.
               else {
                  // Each retry sends a clone of the original packet p rather than the one already
                  // sent, so the retry starts from the request as it was first built.
                  savedPacket = (BACnetPacket) p.clone();
                  count++;  // move to the next count
               }
            } else {
               throw abe; // any other exception then continue to throw the exception normally.
            }
         }
      }
      // should never happen, but just in case no exception was thrown
      throw new CommNoResponseException("Retries resulted in no communication and no exception thrown. " + applicationRetries);
   }

   /**
    * Common Helper for confirmed services
    * @param useDeadList
    * @param p  -  packet to Send
    * @return the response packet
    * @throws CommException
    */

   private BACnetPacket confirmedRequestHelper_internal(BACnetPacket p, boolean useDeadList) throws CommException {
      int sentServiceChoice = p.getServiceChoice();
      int saveDevid = p.getDevid();
      int saveObjid = p.getObjid();
      BACnetPacket answer = null;

      // skip sending if protocol isn't running
      boolean isProtocolRunning = myProtocol.isRunning();
      boolean isTimeoutException = false;
      if (isProtocolRunning) {
         try {
            answer = myProtocol.getServer().sendConfirmed(p);
         } catch (BACnetAbortException ab) {
            // A TSM timeout is marked as raised by this side, so the retry loop above does not
            // count it as an ABORT_OTHER from the peer.
            ab.setFromServer(false);  // Server did not send the exception, we are just forwarding it to the next level.
            if (!ab.isTSMTimeout()) {
               throw ab; // no retry on non TSM Timeout
            }
            if (trace.on)
               trace.error("Abort Exception from TSM: ", ab);
            isTimeoutException = true;
            // From here a null answer covers both a TSM timeout and a stopped protocol;
            // isProtocolRunning and isTimeoutException tell the two apart for the message.
            answer = null;   // a null answer marks the timeout
         }
      }

      if (answer == null) {
         // timedout or protocol not running
         String displayDestination = saveDevid == -1 ? "" : BACnet.intToDisplayString(saveDevid);
         // The invoke id is masked with 0xff so a negative byte prints as its unsigned value.
         displayDestination = "[" + displayDestination + " " + p.getDestinationAddress() + ":" + (p.getInvokeID()&0xff) + "]";

         CommException ex;
         if (!isProtocolRunning)
            ex = new CommNoProtocolException("No response - protocol not running.");
         else {
            String message = "No response from: " + displayDestination
                    + " in " + myProtocol.getClientRetries() + " attempts at " + myProtocol.getConfirmedRequestTimeout() + " millis. ";
            if (isTimeoutException)
               message += "Controller timeout.";
            else
               message += "No response.";
            ex = new CommNoResponseException(message);
         }

         // The whole device is put in the deadlist on no response. Callers that pass useDeadList
         // false (for example private transfers whose consumer opts out) still get the exception,
         // but the device stays usable.
         if (useDeadList)
            addDeviceToDeadList(saveDevid, ex);
         throw ex;
      }

      // The PDU type values 32, 48, 80, 96 and 112 are tested here as Simple ACK, Complex ACK,
      // Error, Reject and Abort.
      switch (answer.getReceivedPduType()) {
         case 32:
            // An ACK counts only when its service choice matches the request; a mismatch is
            // treated as a bad response, not a success.
            if (answer.getReceivedServiceChoice() != sentServiceChoice)
               throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, "Simple ACK");
            return answer;
         case 48:
            if (answer.receivedServiceChoice != sentServiceChoice)
               throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, "Complex ACK");
            return answer;
         case 80:
            switch (answer.receivedServiceChoice) {
               case 0:
               case 2:
               case 5:
               case 6:
               case 7:
               case 11:
               case 12:
               case 14:
               case 15:
               case 17:
               case 20:
               case 26:
               case 28:{
                  int reason = answer.decodeError(-1);
                  CommException ex = new BACnetErrorException(reason);
                  BACnetErrorException.ErrorCode errorCode = BACnetErrorException.getErrorCodeEnum(reason);
                  // Only object-class errors put the single device/object pair in the deadlist.
                  // Unknown property and unknown object are left out of this check.
                  if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT
                          && errorCode != BACnetErrorException.ERROR_UNKNOWN_PROPERTY
                          && errorCode != BACnetErrorException.ERROR_UNKNOWN_OBJECT)
                     if (deadList != null && useDeadList) {
                        if (trace.detail)
                           trace.info("Put dead object in list");
                        deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                     }
                  throw ex;
               }
               case 8:
               case 9:
               {
                  // For these two services the error is read from context tag 0, with the failing
                  // element number in tag 1, unlike the untagged error of the group above.
                  int reason = answer.decodeError(0);
                  int element = answer.decodeUnsigned(1);
                  throw new BACnetErrorException(BACnetErrorException.getErrorClassEnum(reason), BACnetErrorException.getErrorCodeEnum(reason), null,-1, -1, -1, -1, element);
               }
               case 10:
               {
                  int reason = answer.decodeError(0);
                  int firstFailed = answer.decodeUnsigned(1);
                  CommException ex = new BACnetErrorException(reason);
                  if (trace.detail)
                     trace.info("Failed Create Object: " + reason + " - " + firstFailed);
                  if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT)
                     if (deadList != null && useDeadList) {
                        if (trace.detail)
                           trace.info("Put dead object in list");
                        deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                     }
                  throw ex;
               }
               // The WPM error names the first failed write: object id, property and optional
               // array index inside the opening/closing tag 1.
               case 16:
               {
                  int reason = answer.decodeError(0);
                  answer.decodeOpen(1);
                  int objid = answer.decodeObjectId(0);
                  int propid = answer.decodeEnumerated(1);
                  int index = answer.isContext(2) ? answer.decodeUnsigned(2) : -1;
                  answer.decodeClose(1);
                  throw new WritePropertyMultipleException(reason, objid, propid, index);
               }
               case 18: {
                  int reason = answer.decodeError(0);
                  int vendId = answer.decodeUnsigned(1);
                  int serviceNumber = answer.decodeUnsigned(2);
                  CommException ex = new BACnetErrorException(reason, "Confirmed private transfer failure: " + vendId + "," + serviceNumber);
                  // A vendor id and service number both zero throws at once, without logging and
                  // without a deadlist entry.
                  if (vendId == 0 && serviceNumber == 0)
                     throw ex;
                  if (trace.general)
                     trace.error("Confirmed Private Transfer Error reason=" + reason);

                  if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT)
                     if (deadList != null && useDeadList) {
                        if (trace.detail)
                           trace.info("Put dead object in list");
                        deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                     }
                  throw ex;
               }
               default:
                  throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_OTHER, "Error from unexpected service");
            }
         case 96: {
            BACnetRejectException.RejectReason rejectreason = BACnetRejectException.getRejectReason((short) answer.readByte());
            throw new BACnetRejectException(rejectreason, "Reject Response");
         }
         case 112: {
            BACnetAbortException.AbortReason abortreason = BACnetAbortException.getAbortReason((short) answer.readByte());
            BACnetAbortException ab = new BACnetAbortException(abortreason, "Abort Response");
            // A received abort is marked as from the server so the retry loop can retry
            // ABORT_OTHER.
            ab.setFromServer(true);  // set this exception was thrown by the Server. 
            throw ab;
         }
         default:
            throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, "Other");
      }
   }

   private BACnetPacket readPropertyHelper(int devid, int objid,
                                           int propid, int index) throws CommException {
      return readPropertyHelper(devid, objid, propid, index, !validateBindings);
   }

   private BACnetPacket readPropertyHelper(int devid, int objid,
                                           int propid, int index, boolean ignoreBindingState) throws CommException {
      return readPropertyHelper(devid, objid, propid, index, ignoreBindingState, true);
   }

   /**
    * Reads a property with a single try: an abort that readProperty would retry is passed on at once.
    */
   public Buffer readPropertyNoRetries(int devid, int objid, int propid, int index) throws CommException {
      return readPropertyHelper(devid, objid, propid, index, !validateBindings, false).getBuffer();
   }

   private BACnetPacket readPropertyHelper(int devid, int objid,
                                           int propid, int index, boolean ignoreBindingState, boolean retry) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid, ignoreBindingState);
      p.setServiceChoice(BACnet.READ_PROPERTY);
      p.encodeObjectId(0, objid);
      p.encodeUnsigned(1, propid);
      if (index != -1)
         p.encodeUnsigned(2, index);
      if (trace.verbose)
         trace.info("readPropertyHelper for " + BACnet.intToDisplayString(devid) + ":" + BACnet.intToDisplayString(objid) + " Property: " + propid);
      p = retry ? confirmedRequestHelper(p) : confirmedRequestHelper_internal(p, true);
      p.skipContext(0);
      p.skipContext(1);
      if (index != -1)
         p.skipContext(2);
      p.decodeOpen(3);

      return p;
   }


   /**
    * Utility for writeProperty
    * Returns once it sets up the beginning of the request.  To complete the request must add the property value
    * and then must call writePropertyHelperEnd to send it.
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return BACnetPacket built with arguments
    */
   private BACnetPacket writePropertyHelperStart(int devid, int objid,
                                                 int propid, int index) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.WRITE_PROPERTY);
      p.encodeObjectId(0, objid);
      p.encodeUnsigned(1, propid);
      if (index != -1)
         p.encodeUnsigned(2, index);
      p.encodeOpen(3);
      return p;
   }

   private void writePropertyHelperEnd(BACnetPacket p, int priority)
           throws CommException {
      p.encodeClose(3);
      if (priority != -1)                // the priority property is optional
         p.encodeUnsigned(4, priority);
      confirmedRequestHelper(p);
   }

   /**
    * Utility to read a stream file or a record file
    * @param devid
    * @param objid
    * @param method 0 - record, 1 - stream
    * @param start
    * @param count
    * @return BACnetPacket
    * @throws CommException
    */
   private BACnetPacket AtomicReadFileHelper(int devid, int objid, int method,
                                             int start, int count) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.ATOMIC_READ_FILE);
      p.encodeObjectId(-1, objid);
      if (method == 1) {
         p.encodeOpen(0);    //opening tag stream
         p.encodeInteger(-1, start);
         p.encodeUnsigned(-1, count);
         p.encodeClose(0);   //closing tag stream
      }
      if (method == 0) {
         p.encodeOpen(1);    //opening tag record
         p.encodeInteger(-1, start);
         p.encodeUnsigned(-1, count);
         p.encodeClose(1);   //closing tag record
      }
      p = confirmedRequestHelper(p);
      return p;
   }

   /**
    * Utility to write a stream or record file
    * @param devid
    * @param objid
    * @param method 0 - record, 1 - stream
    * @param start
    * @param count
    */
   private BACnetPacket writeAtomicFileHelperStart(int devid, int objid, int method,
                                                   int start, int count) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.ATOMIC_WRITE_FILE);
      p.encodeObjectId(-1, objid);
      if (method == 1) {
         p.encodeOpen(0);  //opening tag stream
         p.encodeInteger(-1, start);
      }
      if (method == 0) {
         p.encodeOpen(1);  //opening tag record
         p.encodeInteger(-1, start);
         p.encodeUnsigned(-1, count);
      }
      return p;
   }

   private BACnetPacket writeAtomicFileHelperEnd(BACnetPacket p, int method)
           throws CommException {
      if (method == 1)
         p.encodeClose(0);  //closing tag stream
      if (method == 0)
         p.encodeClose(1);  //closing tag record
      p = confirmedRequestHelper(p);
      return p;
   }

   /**
    * Utility for readRange functions
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return BACnetPacket
    * @throws CommException
    */
   private BACnetPacket readRangeHelperStart(int devid, int objid,
                                             int propid, int index) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.READ_RANGE);
      p.encodeObjectId(0, objid);
      p.encodeUnsigned(1, propid);
      if (index != -1)
         p.encodeUnsigned(2, index);
      return p;
   }

   /**
    * Utility for readRange
    * @param p
    * @return BACnetPacket
    * @throws CommException
    */
   private BACnetPacket readRangeHelperEnd(BACnetPacket p)
           throws CommException {
      p = confirmedRequestHelper(p);
      p.skipContext(0);
      p.skipContext(1);
      return p;
   }


   /**
    * Utility to reinitialize a device
    * @param devid
    * @param state
    * @param password
    */
   private BACnetPacket reinitializeDeviceHelper(int devid, int state,
                                                 String password) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, -1);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.REINITIALIZE_DEVICE);
      p.encodeEnumerated(0, state);
      if (password.length() > 0)
         p.encodeCharacterString(1, password, (byte) 0);
      p = confirmedRequestHelper(p);
      return p;
   }

   /**
    * create object utility
    * @param devid
    * @param objid
    */
   private BACnetPacket createObjectStart(int devid, int objid) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.CREATE_OBJECT);
      int objInstance = BACnet.getObjidInstance(objid);
      int objType = BACnet.getObjidType(objid);
      p.encodeOpen(0);  // objectSpecifier
      if (objInstance == -1)
         p.encodeEnumerated(0, objType);
      else
         p.encodeObjectId(1, objid);
      p.encodeClose(0); // close objectSpecifier
      return p;
   }

   /**
    * deleteObject utility
    * @param devid
    * @param objid
    * @throws CommException
    */
   private BACnetPacket deleteObjectHelper(int devid, int objid)
           throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.DELETE_OBJECT);
      p.encodeObjectId(-1, objid);
      p = confirmedRequestHelper(p);
      return p;
   }

   /**
    * utility - send BACnet timeSynchronization
    * @param p - BACnetPacket with installed addressing
    * @param timestamp
    * @throws CommException
    */
   private void sendTimeSynchronizationHelper(BACnetPacket p, CJTimeStamp timestamp)
           throws CommException {
      p.setServiceChoice(BACnet.TIME_SYNCHRONIZATION);  //timeSync
      p.encodeDateTime(-1, timestamp);
      myProtocol.getServer().sendUnconfirmed(p);
   }

   /**
    * utility - send BACnet UTCtimeSynchronization
    * @param p - BACnetPacket with installed addressing
    * @param timestamp
    * @throws CommException
    */
   private void sendUTCTimeSynchronizationHelper(BACnetPacket p, CJTimeStamp timestamp)
           throws CommException {
      p.setServiceChoice(BACnet.UTC_TIME_SYNCHRONIZATION);  //UTC timeSync
      p.encodeDateTime(-1, timestamp);
      myProtocol.getServer().sendUnconfirmed(p);
   }

   /**
    * Utility for createFile
    * @param p
    * @param propid
    * @param index
    * @param value
    * @param datatype
    * @param priority
    */

   private void addPropertyValue(BACnetPacket p, int propid, int index,
                                 String value, int datatype, int priority) throws CommException {
      p.encodeUnsigned(0, propid);   // propertyID
      if (index != -1)
         p.encodeUnsigned(1, index);   // index only
      p.encodeOpen(2);      // opening tag
      p.encodeAnyFromString(-1, value, datatype);   // property value
      p.encodeClose(2);      // closing tag
      if (priority != -1)
         p.encodeUnsigned(3, priority);   //priority only
   }

   /**
    * Utility for RPM helper
    * @param devid
    * @return BACnetPacket
    */
   private BACnetPacket rpmHelperStart(int devid) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, -1); // send to wild card -1
      p.destinationDevid = devid;
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.READ_PROPERTY_MULTIPLE);

      return p;
   }

   /**
    * Utility for RPM helper
    * @param p
    * @param propid
    * @param index
    */
   private void rpmHelperAddPropertyReference(BACnetPacket p, int propid, int index)
           throws CommException {
      p.encodeUnsigned(0, propid);
      if (index != -1)
         p.encodeUnsigned(1, index);
   }

   /**
    * RPM helper
    * @param p
    */
   private void rpmHelperEndObject(BACnetPacket p)
           throws CommException {
      p.encodeClose(1);  // closing tag for property references
   }

   /**
    * Utility for WPM helper
    * @param devid
    * @return BACnetPacket
    */
   private BACnetPacket wpmHelperStart(int devid)
           throws CommException {
      BACnetPacket p = new BACnetPacket(devid, -1); // send to wild card -1
      p.destinationDevid = devid;
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.WRITE_PROPERTY_MULTIPLE);

      return p;
   }

   /**
    * Helper to encode a property value
    * @param p
    * @param propid
    * @param index
    * @param priority
    * @param value  Buffer containing property value
    */
   private void propertyValueHelper(BACnetPacket p, int propid, int index, int priority, Buffer value) throws CommException {
      p.encodeEnumerated(0, propid);   // propertyID
      if (index != -1)
         p.encodeUnsigned(1, index);  // index only
      p.encodeOpen(2);                // opening tag [2]
      p.putBuffer(value);            // property value
      p.encodeClose(2);               // closing tag [2]
      if (priority != -1)
         p.encodeUnsigned(3, priority);   //priority only
   }

   /**
    * Utility for ALE helper
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return BACnetPacket
    */
   private BACnetPacket aleHelperStart(int devid, int objid, int propid, int index)
           throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      p.destinationDevid = devid;
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.ADD_LIST_ELEMENT); //addlistelement

      p.encodeObjectId(0, objid);   // object id
      p.encodeEnumerated(1, propid);   // propertyID
      if (index != -1)
         p.encodeUnsigned(2, index);
      p.encodeOpen(3);               // opening tag
      return p;
   }

   /**
    * Utility for RLE helper
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return BACnetPacket
    */
   private BACnetPacket rleHelperStart(int devid, int objid, int propid, int index)
           throws CommException {
      BACnetPacket p = new BACnetPacket(devid, objid);
      p.destinationDevid = devid;
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.REMOVE_LIST_ELEMENT); //removeListElement

      p.encodeObjectId(0, objid);   // object id
      p.encodeEnumerated(1, propid);   // propertyID
      if (index != -1)
         p.encodeUnsigned(2, index);
      p.encodeOpen(3);               // opening tag
      return p;
   }

   private Set<Integer> outstandingMakeBindingValid = new TreeSet<Integer>();

   // basically a managed lock so only make bindings once.
   private synchronized boolean registerPendingMakeBindingValid(int devid) {
      return outstandingMakeBindingValid.add(devid);
   }

   private synchronized void unregisterPendingMakeBindingValid(int devid) {
      outstandingMakeBindingValid.remove(devid);
   }

   /**
    * Perform's the actual Operations required to get the Binding information.
    * @param devstr
    * @throws CommException
    */
   public void updateBindingInfo(String devstr) throws CommException {
      int devid = BACnet.stringToInt(devstr);
      BACnetAddressBinding addrbind = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
      if (addrbind != null) {
         addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);
         // then call the makeBindingValid
         BACnetAddressBinding binding = makeBindingValid(addrbind);
         myDevice.getAddressBindingTable().addAddressBinding(binding, true);
      }
   }

   private BACnetAddressBinding makeBindingValid(BACnetAddressBinding addrbind) throws CommException {
      int devid = addrbind.getDevid();
      // Only the first caller for a devid refreshes the binding. Concurrent callers take the else
      // branch and wait up to the confirmed-request timeout for the first to finish.
      if (registerPendingMakeBindingValid(devid)) {
         if (trace.detail)
            trace.info("Making Binding Valid for " + BACnet.intToDisplayString(devid));
         if (trace.verbose)
            trace.info("Making Binding Valid for " + BACnet.intToDisplayString(devid) + "Binding: " + addrbind.toString());
         try {
            try {
               // The two device reads run only for device-type ids (type 8) in NOT_VALID state;
               // handleNotValidBinding leaves the binding PARTIAL, so the next check carries on in
               // the same call.
               if (BACnet.getObjidType(devid) == BACnet.OBJTYPE_DEVICE && addrbind.getDataValid() == BACnetAddressBinding.ValidState.NOT_VALID)
                  handleNotValidBinding(addrbind);

               if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.PARTIAL)  // could have been partial before
                  handlePartialBinding(addrbind);

               return addrbind;
            } catch (CommException e) {
               if (trace.on)
                  trace.error("Address binding was not updated with valid 'Segmentation' or 'APDU' settings for some reason.  Using default values.");
               // do not throw an error, instead do our best to go on with defaults which
               // are likely ok for most devices.
               addrbind.setSegSupport(3);
               addrbind.setMaxApdu(BACnet.maxResponseTranslationArray[3]);
               addrbind.setMaxSegsAccepted(BACnet.maxSegsTranslationArray[0]);
               // A PARTIAL state is kept so a later call resumes at the partial step instead of
               // reading max APDU again.
               if (addrbind.getDataValid() != BACnetAddressBinding.ValidState.PARTIAL)   // could have been partial before
                  addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);

               return addrbind;
            }
         } finally {
            // Unregistering in finally makes sure a failed or thrown refresh does not block every
            // later refresh of this device.
            unregisterPendingMakeBindingValid(devid);
         }
      } else {
         int timeout = myProtocol.getConfirmedRequestTimeout();
         addrbind.waitForValid(timeout);
         if (addrbind.isDataValid())
            return addrbind;
         CommException ex = new CommNoResponseException("AddressBinding was not updated for " + BACnet.intToString(devid));
         // A waiter that times out puts the device in the deadlist just as a failed Who-Is would.
         addDeviceToDeadList(devid, ex);
         throw ex;
      }
   }

   private void handlePartialBinding(BACnetAddressBinding addrbind) throws CommException {
      if (maxConveyanceOn)
         new MaxConveyanceServiceInitiator(this).updateBindingWithMaxConveyanceInformation(addrbind);

      // Segmentation support 3 is what this class treats as no segmentation, so max segments need
      // not be read and the binding is valid at once.
      if (addrbind.getSegSupport() == 3)   // no segmentation, so max segments accepted is not needed
         addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);   // finally can now use this binding.
      else {  // it now can support segmentation, so need to refresh the value for maxSegs Accepted
         // read max accepted the device can accept
         BACnetPacket p = readPropertyHelper(addrbind.getDevid(), WILD_DEVICE_IDENTIFIER, BACnet.PROPID_MAX_SEGMENTS_ACCEPTED, -1, true);   // max-seg-accepted.
         ASNBuffer buf = p.getAsnBuffer();
         int max_seg_accepted = buf.decodeUnsigned(-1);
         // A device that reports zero accepted segments is set to segmentation support 3 (none).
         if (max_seg_accepted == 0)
            addrbind.setSegSupport(3);
         addrbind.setMaxSegsAccepted(max_seg_accepted);
         addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);   // mark as valid now
      }
   }

   private void handleNotValidBinding(BACnetAddressBinding addrbind) throws CommException {
      // PENDING is set before any read, so the binding is already marked in progress while the
      // reads below are outstanding.
      addrbind.setDataValid(BACnetAddressBinding.ValidState.PENDING);   // saves against further requests.
      // read max apdu the device can accept
      BACnetPacket p = readPropertyHelper(addrbind.getDevid(), WILD_DEVICE_IDENTIFIER, BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED, -1, true);  // maxapdu
      ASNBuffer buf = p.getAsnBuffer();
      int maxAPDU = buf.decodeUnsigned(-1);
      addrbind.setMaxApdu(maxAPDU);
      // read the segmentation can support
      p = readPropertyHelper(addrbind.getDevid(), WILD_DEVICE_IDENTIFIER, BACnet.PROPID_SEGMENTATION_SUPPORTED, -1, true);   // segmentation supported
      buf = p.getAsnBuffer();
      int seg_supported = buf.decodeEnumerated(-1);
      addrbind.setSegSupport(seg_supported);
      addrbind.setDataValid(BACnetAddressBinding.ValidState.PARTIAL);
   }

   private boolean isRnetDataLink() {
      if (myProtocol.getDataLink().isRnet())
         return true;
      return false;
   }

   private boolean wildCardId(int devid) {
      if (devid == -1)
         return true;
      else if (BACnet.getObjidInstance(devid) == -1)
         return true;
      else if (BACnet.getObjidInstance(devid) == 4194303)
         return true;
      return false;
   }

   private BACnetAddressBinding getDestinationAddress(int devid, boolean ignoreBindingState) throws CommException {
      BACnetAddressBinding binding;
      if (trace.verbose)
         trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());  

      binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
      if (binding != null) {  // already done a who is so we have these values available.
         // An out-of-date binding is still used when the caller asks to ignore state, when on
         // RNet, or when the binding is temporary; only otherwise is it refreshed.
         if (binding.isDataValid() || ignoreBindingState || isRnetDataLink() || binding.isTemporaryBinding()) { // binding is already up to date
            if (trace.detail)
               trace.info("Binding is valid or ignoring: " + BACnet.intToDisplayString(devid) + " size=" + binding.getMaxApdu());
            return binding;
         }
         binding = makeBindingValid(binding);
         return binding;
      } else {  // binding is not known so ask. - First verify it is not in the deadlist
         // A device already in the deadlist throws CommDeadException here, before any Who-Is goes
         // out.
         checkForDeadDeviceObject(devid, devid);
         // register and see if we can send Who is.
         if (myDevice.registerPendingWhoIs(devid))
            sendWhoIs(-1, devid, devid);
         try {
            int timeout = myProtocol.getConfirmedRequestTimeout();
            // The address-binding lookup takes its wait in seconds, so the millisecond timeout is
            // divided by 1000; a timeout under 1000 ms becomes a zero wait.
            binding = myDevice.getAddressBindingTable().getAddressBinding(devid, timeout / 1000);
            if (trace.verbose)
               trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());
            if (binding == null) {
               CommException ex = new CommNoResponseException("No response to WHO-IS for " + BACnet.intToDisplayString(devid) + ". ");
               addDeviceToDeadList(devid, ex);
               throw ex;
            }
            return binding;
         } finally {
            // The pending Who-Is is unregistered even when this thread did not send it, which lets
            // a later lookup send a fresh Who-Is.
            myDevice.unregisterPendingWhoIs(devid);
         }
      }
   }

   /**
    * who has by name
    * @param devInstanceLow: -1 or minimum Range of devices
    * @param devInstanceHigh: maximum Range of devices
    * @param name
    */
   public void sendWhoHasByName(int devInstanceLow, int devInstanceHigh, String name) {
      BACnetPacket p = new BACnetPacket();
      p.setDestinationAddress(new BACnetAddress(65535, null));
      try {
         if (devInstanceLow != -1) {
            p.encodeUnsigned(0, devInstanceLow);
            p.encodeUnsigned(1, devInstanceHigh);
         }
         p.encodeCharacterString(3, name, (byte) 0);
         p.setServiceChoice(BACnet.WHO_HAS);  //who has object name

         myProtocol.getServer().sendUnconfirmed(p);
      } catch (CommException e) {
      }
   }

   @Deprecated
   public void sendIAmBroadcast(int devid) {
      sendIAmBroadcast();
   }

   /**
    * Sends the iam broadcast response.
    */
   public void sendIAmBroadcast() {
      BACnetPacket p = new BACnetPacket();
      p.setDestinationAddress(new BACnetAddress(65535, null));
      if (myProtocol.getDataLinkManager() != null)
         p.setSourceAddress(myProtocol.getDataLinkManager().getHomeDataLink().getAddress());
      try {
         myDevice.sendIAmResponse(p, myProtocol.getServer());
      }
      catch (CommException e) {
         if (trace.general){            
            trace.error("Sending IAM response failed");            
         }
      }
   }

   /**
    * uses DestAddressTable to get the Address and then creates a new packet that meets the size criteria
    * of the destination.
    * @param devid
    * @param objid
    * @return BACnetPacket set with destination maxapdu.
    * @throws CommException
    */
   private BACnetPacket getNewPacket(int devid, int objid) throws CommException {
      BACnetAddressBinding binding = getDestinationAddress(devid, false);
      BACnetPacket p = BACnetPacket.createApduPacket(binding.getMaxApdu());
      p.setDestinationAddress(binding.address);
      p.setSegSupported((byte) binding.getSegSupport());
      setRouterDestination(p, devid);
      return p;
   }

   public BACnetObjectBinding getObjectBinding(int devid, String name, int timeout) {
      synchronized (myDevice.objectBindingLock) {
         BACnetObjectBinding objectBinding = null;
         CJTimer timer = null;
         if (timeout > 0)
            timer = new CJTimer(timeout, TimeUnit.MILLISECONDS);

         objectBinding = myDevice.getObjectBinding(devid, name);
         if (objectBinding == null)
            sendWhoHasByName(-1, devid, name);
         // only wait for an answer when a timeout was given
         while (objectBinding == null && timer != null && !timer.expired()) {
            try {
               myDevice.objectBindingLock.wait(1000);
            } catch (InterruptedException e) {
            }
            objectBinding = myDevice.getObjectBinding(devid, name);
         }
         return objectBinding;
      }
   }

   private void setPacketAddressing(BACnetPacket p, int devid) throws CommException {
      setPacketAddressing(p, devid, false);
   }

   /*
    * Sets the addressing.  If ignoreBindingState is true, the binding is used even if it is not valid.
    */

   void setPacketAddressing(BACnetPacket p, int devid, boolean ignoreBindingState)
           throws CommException {
      BACnetAddressBinding binding = getDestinationAddress(devid, ignoreBindingState);
      p.setDestinationAddress(binding.address);
      int maxConveyable = myDevice.getAddressBindingTable().getMaxConveyanceForNetwork(binding.address.getNetwork());
      // The max APDU sent is the smallest of the peer's, ours and any known max conveyance of the
      // target network; a conveyance of 0 or less means no limit is known.
      int maxApdu = Math.min(binding.getMaxApdu(), myDevice.getMaxApdu());
      if (maxConveyable > 0)
         maxApdu = Math.min(maxApdu, maxConveyable);
      p.setMaxAPDU(maxApdu);  // value of the binding here
      p.setSegSupported((byte) myDevice.getSegmentationSupported());
      p.setMaxSegs((byte) myDevice.getMaxSegmentsAccepted());
      setRouterDestination(p, devid);
   }

   /**
    * Sets up router information if on another network
    * @param p
    */
   private void setRouterDestination(BACnetPacket p, int devid) throws CommException {
      int destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
      // A router destination is set only for a nonzero network other than our own datalink's;
      // network 0 means local.
      if (destinationNetwork != 0 && destinationNetwork != ((BACnetAddress)myProtocol.getDataLink().getAddress()).getNetwork())/* multiple host on same network (router) */
         p.setDLDestinationAddress(getRouterAddress(destinationNetwork, devid));
   }

   /**
    * Looks up or resolves any required router address for a given destination network.  This is used to support acknowledged
    * on non-local networks.
    * @param destinationNetwork - destination network being asked for
    */
   void resolveRouterAddress(int destinationNetwork) {
      if (destinationNetwork != 0 && destinationNetwork != myProtocol.getNetLayer().getMyNetwork()){ /* multiple host on same network (router) */            
         try {
            getRouterAddress(destinationNetwork, -1);            
         } catch (CommException e) {              
            trace.info("Resolve router via who-is-router failed for network: " + destinationNetwork);
         }
      }
   }

   public boolean isLocalNetwork(int network){
      if (network == 0)
         return true;
      else if (myProtocol.getNetLayer() instanceof BACnetRouterNetLayer)
         return myProtocol.getDataLinkManager().isRouterNetwork(network);
      else
         return network == myProtocol.getNetworkNumber();
   }

   /*
    * Must setup Routing on another network.  If devid is set to -1 then do not add to deadlist.
    */
   private BACnetRouterAddress getRouterAddress(int network, int devid) throws CommException {
      // first handle case where it looks up the local network
      if (myProtocol.getNetLayer() instanceof BACnetRouterNetLayer) {
         // With a router net layer, the datalink's own MAC serves as the router address for a
         // network it serves; null is returned for an unknown network, and setRouterDestination
         // will pass that on.
         BACnetDataLink dl = myProtocol.getDataLinkManager().findDataLinkForNetwork(network);
         if (dl != null) {
            Address address = dl.getAddress();
            BACnetRouterAddress ra = new BACnetRouterAddress(network, address.getMacAddress(), 0, 0);
            return ra;
         } else
            return null;
      } else if (myProtocol.getDataLink().isRnet())   // if this is an RNET setup, all networks are local, as we get what we are given here.
         return new BACnetRouterAddress(((BACnetDataLinkRnet) myProtocol.getDataLink()).myNetwork,
                 myProtocol.getDataLink().getAddress().getMacAddress(), 0, 0);
      else {
         BACnetRouterAddress routerAddress;

         routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 0);
         if (routerAddress != null)   // already done a who is so we have these values available.
            return routerAddress;
         else {
            // register and see if we can send Who is.
            if (myDevice.registerPendingWhoIsRouter(network))
               myProtocol.getNetLayer().sendWhoIsRouter(network);
            try {
               CommTimer t = new CommTimer();
               int timeout = myProtocol.getConfirmedRequestTimeout();
               // Polls the net binding table with a wait of 10 (its unit is set by the table)
               // until a router answers or the confirmed-request timeout passes.
               do {
                  if (t.elapsed() >= timeout) {
                     CommException ex = new CommNoResponseException("No response to WHO-IS-ROUTER for " + network);
                     // A devid of -1 marks a lookup made only for routing, so no device goes into
                     // the deadlist.
                     if (devid != -1)
                        addDeviceToDeadList(devid, ex);
                     throw ex;
                  }
                  routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 10);
               } while (routerAddress == null);
               return routerAddress;
            } finally {
               myDevice.unregisterPendingWhoIsRouter(network);
            }
         }
      }
   }

   /**
    * Reads a property holding a list of address bindings
    * @param devid
    * @param objid
    * @param propid
    * @param index
    * @return array of address bindings
    * @throws CommException
    */
   public BACnetAddressBinding[] readAddressBindingListProperty(int devid, int objid, int propid, int index)
           throws CommException {
      BACnetPacket p = readPropertyHelper(devid, objid, propid, index);
      int count = 0;
      int cursor = p.getReadCursor();
      // count the bindings first, then rewind and decode them into the array
      while (!p.isTagType((byte) 101)) {
         p.decodeAddressBinding(-1);
         count++;
      }
      p.setReadCursor(cursor);
      BACnetAddressBinding[] result = new BACnetAddressBinding[count];
      for (int i = 0; i < count; i++)
         result[i] = p.decodeAddressBinding(-1);
      return result;
   }

   /**
    * Throws if the object, the device or its network is in the deadlist
    * @param devid
    * @param objid
    * @throws CommDeadException
    */
   public void checkForDeadDeviceObject(int devid, int objid) throws CommDeadException {
      DeviceObjectList deadlist = getDeadList();
      if (deadlist != null) {
         DeviceObjectList.Data deadData = deadlist.findDeviceObject(devid, objid);
         if (deadData != null)
            throw new CommDeadException("Object is temporarily disabled.", deadData.getException());
         deadData = deadlist.findDevice(devid);
         if (deadData != null)
            throw new CommDeadException("Device is temporarily disabled. Check communications", deadData.getException());
         int network = -1;
         BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
         if (binding != null)
            network = binding.getAddress().getNetwork();
         // A network check needs a known binding on a nonzero network; with no binding the
         // device's network is unknown and is not checked.
         if (network != -1 && network != 0)
            deadData = deadlist.findNetwork(network);
         if (deadData != null)
            throw new CommDeadException("Network is temporarily disabled. Check communications", deadData.getException());
      }
   }

   public void clearExpired() {
      if (deadList == null)
         return;
      // Expired entries are purged at most once per deadlist timeout (30000 ms by default), so
      // frequent calls cost nothing between purges.
      if (lastTimeClearedDeadList + timeout < CJIO.currentTimeMillis()) {
         deadList.clearExpired();
         lastTimeClearedDeadList = CJIO.currentTimeMillis();
      }
   }

   public DeviceObjectList getDeadList() {
      return deadList;
   }

   public void clearAllDead() {
      if (deadList != null)
         deadList.clear();
   }

   public List enumAllDead() {
      if (deadList != null)
         return deadList.getDeviceObjectList();
      return null;
   }

   /*
    * Adds the device, and any networks routed through it, to the deadlist.
    */
   private void addDeviceToDeadList(int devId, CommException ex) {
      if (deadList != null) {
         if (trace.verbose)
            trace.info("Add device to deadlist: " + BACnet.intToString(devId), new CJException("StackTrace tracking"));
         deadList.putDevice(devId, timeout, ex);
         String deviceId = BACnet.intToString(devId);
         // Networks reached through this device are disabled along with it; the cache maps the
         // device id string to a list of Integer network numbers.
         if (routerNetworkCache != null && routerNetworkCache.containsKey(deviceId)) {
            List networks = (List) routerNetworkCache.get(deviceId);
            for (Object network : networks) {
               int networkNumber = (Integer) network;
               deadList.putNetwork(networkNumber, timeout, ex);
            }
         }
      }
   }

   public void setRouterCache(Map routerNetworkCache) {
      this.routerNetworkCache = routerNetworkCache;
   }

   public Buffer getEventInformation(int devid, int objid) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, devid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.GET_EVENT_INFORMATION);
      if (objid >= 0)
         p.encodeObjectId(0, objid);
      p = confirmedRequestHelper(p);
      return p.getBuffer();
   }

   public Buffer getAlarmSummary(int devid) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, devid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.GET_ALARM_SUMMARY);
      p = confirmedRequestHelper(p);
      return p.getBuffer();
   }

   public Buffer getEnrollmentSummary(int devid, Buffer buf) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, devid);
      setPacketAddressing(p, devid);
      p.setServiceChoice(BACnet.GET_ENROLLMENT_SUMMARY);
      p.putBuffer(buf);
      p = confirmedRequestHelper(p);
      return p.getBuffer();
   }

   public Buffer genericRequest(int devid, Buffer buffer, boolean confirmed) throws CommException {
      return bxmlRequest(devid, buffer, confirmed);
   }

   /**
    * Broadcasts an unconfirmed request; the first byte of the buffer is the service choice.
    * @param network
    * @param buffer
    * @return null
    * @throws CommException
    */
   public Buffer genericBroadcastRequest(int network, Buffer buffer) throws CommException {
      BACnetPacket p = new BACnetPacket();
      p.setDestinationAddress(new BACnetAddress(network, null));
      int serviceChoice = buffer.readByte();
      p.setServiceChoice(serviceChoice);
      p.putBuffer(buffer);
      myProtocol.getServer().sendUnconfirmed(p);
      return null;
   }

   /**
    * Sends a request to a device; the first byte of the buffer is the service choice.
    * @param devid
    * @param buffer
    * @param confirmed
    * @return response buffer, or null if unconfirmed
    * @throws CommException
    */
   public Buffer bxmlRequest(int devid, Buffer buffer, boolean confirmed) throws CommException {
      BACnetPacket p = new BACnetPacket(devid, devid);
      setPacketAddressing(p, devid);
      int serviceChoice = buffer.readByte();
      p.setServiceChoice(serviceChoice);
      p.putBuffer(buffer);
      if (confirmed) {
         BACnetPacket response = confirmedRequestHelper(p);
         return response.getBuffer();
      }
      myProtocol.getServer().sendUnconfirmed(p);
      return null;
   }

   public void genericNPDURequest(Buffer payloadBuffer, BACnetAddress destination, boolean isBroadcast) {
      myProtocol.getNetLayer().sendNpduServiceInitiatorMessage(payloadBuffer, destination, isBroadcast);
   }

   private boolean canReceiveSegments(int seg_supported) {
      // Segmentation values 0 and 2 are the ones treated here as able to receive segments.
      return seg_supported == 0 || seg_supported == 2;
   }

   /**
    * Determines the max APDU, segmentation and max segments usable on the path to a device.
    * @param devid
    * @param searchFor - if true, look up the binding (Who-Is) when it is not known
    * @return DeviceInfo, or the defaults if the path could not be determined
    */
   public DeviceInfo determinePathMaxAPDU(int devid, boolean searchFor) {
      if (trace.detail)
         trace.info("Call to determinePathMaxAPDU");
      try {
         BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
         if (searchFor)
            binding = getDestinationAddress(devid, false);
         if (binding == null)
            throw new CommException(4005, "Binding is not available at this time. Cannot determine path APDU.");
         int toDeviceMaxAPDU = binding.getMaxApdu();
         int myDeviceMaxAPDU = myDevice.getMaxApdu();
         int pathDeviceMaxAPDU = Math.min(toDeviceMaxAPDU, myDeviceMaxAPDU);
         boolean allSupportSegmentation = canReceiveSegments(binding.segSupport)
                 && canReceiveSegments(myDevice.getSegmentationSupported());
         int toDeviceMaxSegsAccepted = binding.getMaxSegsAccepted();
         int myDeviceMaxSegsAccepted = myDevice.getMaxSegments();
         int pathDeviceMaxSegs = Math.min(toDeviceMaxSegsAccepted, myDeviceMaxSegsAccepted);
         int destinationNetwork = binding.getAddress().getNetwork();
         if (destinationNetwork != 0 && destinationNetwork != ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork()) {
            // also limit by the router on the path
            BACnetRouterAddress rAddress = getRouterAddress(destinationNetwork, devid);
            BACnetAddressBinding rbinding = myDevice.getAddressBindingTable().getAddressBinding(rAddress);
            if (rbinding != null) {
               int routerDeviceMaxAPDU = rbinding.getMaxApdu();
               pathDeviceMaxAPDU = Math.min(pathDeviceMaxAPDU, routerDeviceMaxAPDU);
            }
         }
         if (trace.general)
            trace.info("determinePathMaxAPDU: " + pathDeviceMaxAPDU);
         // An invalid binding has its path APDU replaced by the max-conveyance result, which
         // overrides the router limit worked out above.
         if (maxConveyanceOn && !binding.isDataValid()) {
            if (trace.general)
               trace.info("determining max apdu via conveyance.");
            pathDeviceMaxAPDU = new MaxConveyanceServiceInitiator(this).updateBindingWithMaxConveyanceInformation(binding);
         }
         if (trace.general)
            trace.info("determinePathMaxAPDU: (final)" + pathDeviceMaxAPDU);
         return new DeviceInfo(pathDeviceMaxAPDU, allSupportSegmentation, pathDeviceMaxSegs);
      } catch (CommException e) {
         if (trace.on)
            trace.info("Default MAX APDU of 480 is being used due to error. " + e.getMessage());
         return new DeviceInfo();
      }
   }

   private static class RPM_results {
      int remaining;
      int lastscan;
      List<ASNBuffer> resultBuffers;

      public RPM_results(int start, int size) {
         lastscan    = start;
         remaining   = size;
         resultBuffers = new ArrayList<ASNBuffer>(1);
      }

      public int getLastScan() { return lastscan; }
      public int getRemaining() { return remaining; }
      public List<ASNBuffer> getBufferList() { return resultBuffers; }

      /**
       * Later buffers are appended into the first buffer itself, so the first result is changed in
       * place; an empty list throws IndexOutOfBoundsException.
       */
      public ASNBuffer getResultBuffer() throws CommException {
         ASNBuffer buf = resultBuffers.get(0);
         for (int i = 1; i < resultBuffers.size(); ++i) {
            ASNBuffer nextBuf = resultBuffers.get(i);
            byte []data = nextBuf.getData();
            buf.writeBytes_fast(data, 0, data.length);
         }
         return buf;
      }
      public void update(int start, int size) {
         lastscan    = start;
         remaining   = size;
      }
   }

   /*
    * @param propid
    * @return true if the property is an array.
    */
   private boolean isArray(int propid) {
      if (propid == BACnet.PROPID_STATE_TEXT) return true;
      if (propid == BACnet.PROPID_OBJECT_LIST) return true;
      return false;
   }

   /*
    * Since there is no length information when encoding arrays, this
    * method is needed to make sure that the Array is put together from all the Responses received.
    *
    * This method MUST keep property and object identifier information with each structure.
    */
   private ASNBuffer convertArrayResultsToWholeArrayResults(RPM_results arrayresults) {
      int objid = -1;
      int propid = -1;
      ASNBuffer fullBuffer = new ASNBuffer(50);

      try {
         for (ASNBuffer buf : arrayresults.getBufferList()) {
            // decode the tags
            objid = buf.decodeObjectId(0);
            buf.decodeOpen(1);
            while (buf.hasMore() && !buf.isClose(1)) {
               propid = buf.decodeEnumerated(2);
               int index = buf.decodeUnsigned(3);
               // The object, property and open tag 4 header is written only for index 1, so the
               // pieces must arrive in index order with index 1 first.
               if (index == 1) { // the header is only written for the first index
                  // setup the standard encoding of the response
                  fullBuffer.encodeObjectId(0, objid);
                  fullBuffer.encodeOpen(1);
                  fullBuffer.encodeEnumerated(2, propid);
                  fullBuffer.encodeOpen(4);
               }
               buf.decodeOpen(4);
               BACnetAnyType any = buf.decodeAny(-1);
               fullBuffer.encodeAny(-1, any);
               buf.decodeClose(4);
            }
         }
         // Only one closing pair is written after the loop, so the merged buffer assumes all
         // pieces belong to a single object and property.
         fullBuffer.encodeClose(4);
         fullBuffer.encodeClose(1);
      } catch (CommException e) {
         trace.error("Could not convert array type buffer results into whole array type buffer results for " + BACnet.intToDisplayString(objid) + " Property " + propid);
      }
      return fullBuffer;
   }

   /**
    * This function allows us to fall back to read Property for each
    */
   private void rpm_helper_byObject(final int devid, final int objid, List<BACnetMultiplePropertyContainer.PropertyData> props, int chunk_size, RPM_results results, boolean useFallback) throws CommException {
      int start = results.getLastScan();
      while (results.getRemaining() > 0) {
         int remaining = results.getRemaining();
         // The chunk is capped by the remaining count so the subList below never runs past the end
         // of props.
         chunk_size = Math.min(chunk_size, remaining);

         List<BACnetMultiplePropertyContainer.PropertyData> sublist = props.subList(start, start + chunk_size);
         try {
            Buffer buffer = readPropertyMultipleInternal(devid, objid, sublist);
            results.getBufferList().add((ASNBuffer) buffer);
            start += chunk_size;
            remaining -= chunk_size;
            results.update(start, remaining);
         } catch (BACnetException e) {
            if (!useFallback)
               throw e;

            // Only overflow rejects and segmentation or overflow aborts lead to a smaller chunk;
            // any other error is rethrown.
            if (e instanceof BACnetRejectException && e.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue() ||
                 e instanceof BACnetAbortException && (e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue() ||
                                                       e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue())) {
               if (trace.detail)
                  trace.info("RPM fallback by object occurred: chunk_size = " + chunk_size);

               // Halving goes 14, 7, 3, 1; at a chunk of 1 it gives 0, which sends the single
               // property to the array handling below.
               int new_chunk_size = chunk_size / 2;
               if (new_chunk_size == 0 && chunk_size != 1)
                  new_chunk_size = 1;
               if (new_chunk_size < 1) {  // chunksize is 1, and too big
                  BACnetMultiplePropertyContainer.PropertyData pd = sublist.get(0);  // use the propid we failed on.
                  if (isArray(pd.propid)) { // attempt the special handling for array objects we always want to return the entire object.
                     List<BACnetMultiplePropertyContainer.PropertyData> properties = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();					
                     // Index 0 of an array property holds its length, so the array is read one
                     // element per reference from index 1 up to the size.
                     int size = ((ASNBuffer) readProperty(devid, objid, pd.propid, 0)).decodeUnsigned(-1);   // read index 0 to get the size of the array                        
                     int count = size;
                     RPM_results arrayresults = new RPM_results(0, count);
                     int position = 1;
                     while (count-- > 0) {
                        BACnetMultiplePropertyContainer.PropertyData pda = new BACnetMultiplePropertyContainer.PropertyData(pd.propid, position, -1);
                        properties.add(pda);
                        position++;
                     }

                     int chunk = calculateInitialChunkSize(devid, properties);
                     rpm_helper_byObject(devid, objid, properties, chunk, arrayresults, true);

                     ASNBuffer mynewbuffer = convertArrayResultsToWholeArrayResults(arrayresults);

                     results.getBufferList().add(mynewbuffer);
                     // The failed array property counts as one item done, so the scan moves past
                     // it.
                     results.update(start++, results.getRemaining() - 1);
                  } else {
                     e.addInfo("This request cannot be made using RPM.  Reverting this device to use RP requests.");
                     throw e;
                  }
               } else // drop the new_chunk_size and continue on.
                  rpm_helper_byObject(devid, objid, props, new_chunk_size, results, useFallback);

            } else throw e;
         }
      }
   }

   /**
    * This function allows us to fall back to read Property for each
    */
   private void rpm_helper(List<BACnetMultiplePropertyContainer> mpc_list, int chunk_size, RPM_results results, boolean useFallback) throws CommException {
      int start = results.getLastScan();

      while (results.getRemaining() > 0) {
         int remaining = results.getRemaining();
         chunk_size = Math.min(chunk_size, remaining);

         List<BACnetMultiplePropertyContainer> sublist = mpc_list.subList(start, start + chunk_size);
         try {
            BACnetMultiplePropertyContainer mpc = sublist.get(0);
            Buffer buffer = readPropertyMultipleInternal(mpc.getDevid(), sublist);
            results.getBufferList().add((ASNBuffer) buffer);
            start += chunk_size;
            remaining -= chunk_size;
            results.update(start, remaining);
         } catch (BACnetException e) {
            if (!useFallback)
               throw e;

            if (e instanceof BACnetRejectException && e.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue() ||
                 e instanceof BACnetAbortException && (e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue() ||
                                                       e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue())) {
               if (trace.detail)
                  trace.info("RPM fallback occurred: chunk_size = " + chunk_size);

               int new_chunk_size = chunk_size / 2;
               // if we're not supporting larger chunks, then fall back to reading object by object
               if (new_chunk_size < 2) {
                  try {
                     for (BACnetMultiplePropertyContainer pc : sublist) {
                        doWorkByObject(pc, useFallback);
                        results.getBufferList().add((ASNBuffer) pc.getBuffer());
                        results.update(start++, results.getRemaining() - 1);
                     }
                  } catch (CommException ex) {
                     ex.addInfo("Attempt to RPM by object failed. Retry using RP service.");
                     throw ex;
                  }

               } else // drop the new_chunk_size and continue on.
                  rpm_helper(mpc_list, new_chunk_size, results, useFallback);
            } else
               throw e;
         }
      }
   }

   private void doWorkByObject(BACnetMultiplePropertyContainer pc, boolean useFallback) throws CommException {
      try {
         RPM_results results = new RPM_results(0, pc.getPropertyReferences().size());
         int chunk_size = calculateInitialChunkSize(pc.getDevid(), pc.getPropertyReferences());
         // A chunk size of 0 means even one property's estimated size does not fit the path APDU.
         if (chunk_size == 0)
            throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "Too Big for Object write");

         rpm_helper_byObject(pc.getDevid(), pc.getObjid(), pc.getPropertyReferences(), chunk_size, results, useFallback);
         pc.setBuffer(results.getResultBuffer());
      } catch (CommException e) {
         String msg = "RPM error (" + pc.whoIs() + ") ";
         e.addInfo(msg);
         throw e;
      }
   }

   private int calculateInitialChunkSize(int devid, List<BACnetMultiplePropertyContainer.PropertyData> mpcp) {
      DeviceInfo devInfo = determinePathMaxAPDU(devid, false);   // don't do a Who is.
      int expectedResponseSize = calculateObjectResponseSize(mpcp);
      // The average is taken over the estimated response bytes; an empty list gives a division by
      // zero here.
      int averageResponseSize = expectedResponseSize / mpcp.size();

      // following line calculates how many items can fit into one message. (we always subtract 10 bytes for the wrappers.)
      int chunk_size = (devInfo.getMaxAPDU() - 10) / averageResponseSize;
      // we do not want to break up any list
      chunk_size = Math.min(mpcp.size(), chunk_size);

      chunk_size = Math.min(chunk_size, userSpecifiedRPMChunkSizeMax);

      if (devInfo.isSegmentationSupported()) {
         // When segmentation is supported and the estimate fits the allowed segments, the whole
         // list is sent in one request. For example 3000 bytes over a 480 APDU need 6 segments.
         int segmentsRequired = expectedResponseSize / devInfo.getMaxAPDU();
         int maxSegmentsAllowed = Math.min(MAX_SEGMENTS_ALLOWED, devInfo.getMaxSegmentsAccepted());
         if (segmentsRequired <= maxSegmentsAllowed)
            return mpcp.size(); // don't artificially limit the request the device supports segmentation

         // limit the chunk size of the segmentation
         int seg_chunk_size = chunk_size * maxSegmentsAllowed;
         return Math.min(mpcp.size(), seg_chunk_size);
      }
      return chunk_size;
   }

   private int getPropertyType(int propid) {
      return BACnetPropertyIdentifier.getEnum(propid).getDataType();
   }

   private int calculateObjectResponseSize(List<BACnetMultiplePropertyContainer.PropertyData> mpcp) {
      int prop_size = 0;    // generic estimation
      for (BACnetMultiplePropertyContainer.PropertyData pd : mpcp) {
         int type = getPropertyType(pd.propid);
         // Each property is estimated at 3 tag bytes, 4 more with an index, 2 application-tag
         // bytes and a data-type guess, so a type 4 value costs 10 bytes.
         prop_size += 3;      // context tags
         if (pd.index != -1) prop_size += 4;  	// index
         prop_size += 2;   						// the application tags

         // estimated size of the value by data type
         switch (type) {
            case 1: prop_size += 2; break;
            case 2: prop_size += 4; break;
            case 3: prop_size += 4; break;
            case 4: prop_size += 5; break;
            case 7: prop_size += 30; break;
            case 8: prop_size += 3; break;
            case 9: prop_size += 2; break;
            case 10: prop_size += 5; break;
            case 11: prop_size += 5; break;
            case 12: prop_size += 5; break;
            default:
               prop_size += 50; break;       // guess that they are larger items if we do not know
         }
      }
      return prop_size;
   }

   private int getExpectedResponseSize(List<BACnetMultiplePropertyContainer> mpc_list) {
      int expectedResponseSize = 0;
      for (BACnetMultiplePropertyContainer mpc : mpc_list)
         expectedResponseSize += calculateObjectResponseSize(mpc.getPropertyReferences());  // get information for each individual property
      return expectedResponseSize;
   }

   private int calculateInitialChunkSize(List<BACnetMultiplePropertyContainer> mpc_list) {
      BACnetMultiplePropertyContainer mpc = mpc_list.get(0);
      DeviceInfo devInfo = determinePathMaxAPDU(mpc.getDevid(), true);  // do a Who is.
      int expectedResponseSize = getExpectedResponseSize(mpc_list);
      int averageResponseSize = expectedResponseSize / mpc_list.size();

      // following line calculates how many items can fit into one message. (we always subtract 10 bytes for the wrappers.)
      int chunk_size = (devInfo.getMaxAPDU() - 10) / (10 + averageResponseSize);
      // we do not want to break up any list
      chunk_size = Math.min(mpc_list.size(), chunk_size);

      if (devInfo.isSegmentationSupported()) {
         int segmentsRequired = expectedResponseSize / devInfo.getMaxAPDU();
         int maxSegmentsAllowed = Math.min(MAX_SEGMENTS_ALLOWED, devInfo.getMaxSegmentsAccepted());
         if (segmentsRequired <= maxSegmentsAllowed)
            return mpc_list.size(); // don't artificially limit the request the device supports segmentation

         // limit the chunk size of the segmentation
         int seg_chunk_size = chunk_size * maxSegmentsAllowed;
         return Math.min(mpc_list.size(), seg_chunk_size);
      }
      return chunk_size;
   }

   /**
    * Small Helper for Read Property Multiple Service
    */
   private Buffer readPropertyMultipleInternal(final int devid, final int objid, List<BACnetMultiplePropertyContainer.PropertyData> properties)
           throws CommException {
      final String sdevid, sobjid;
      sdevid = BACnet.intToString(devid);
      sobjid = BACnet.intToString(objid);

      final List<BACnetMultiplePropertyContainer> ObjectPropertyReferences;  // the Complete Property references
      ObjectPropertyReferences = new ArrayList<BACnetMultiplePropertyContainer>(1);
      BACnetMultiplePropertyContainer mpc;
      mpc = new BACnetMultiplePropertyContainer(sdevid, sobjid, properties);
      ObjectPropertyReferences.add(mpc);
      return readPropertyMultipleInternal(devid, ObjectPropertyReferences);
   }

   /**
    * Sends the Read Property Multiple request for the objects of the given device.
    * @param devid
    * @param ObjectPropertyReferences
    * @return response buffer
    * @throws CommException
    */
   private Buffer readPropertyMultipleInternal(final int devid, final List<BACnetMultiplePropertyContainer> ObjectPropertyReferences)
           throws CommException {
      BACnetPacket p = rpmHelperStart(devid);

      for (BACnetMultiplePropertyContainer obj : ObjectPropertyReferences) {
         // Objects whose devid differs from the request's are left out silently, so one request
         // only covers one device.
         if (devid == obj.getDevid()) {
            final List<BACnetMultiplePropertyContainer.PropertyData> properties = obj.getPropertyReferences();
            if (trace.verbose)
               trace.info("RPM Object: " + BACnet.intToDisplayString(obj.getObjid()));
            p.encodeObjectId(0, obj.getObjid());    // object id
            p.encodeOpen(1);        // opening tag to property reference
            for (BACnetMultiplePropertyContainer.PropertyData pd : properties)
               rpmHelperAddPropertyReference(p, pd.propid, pd.index);
            p.encodeClose(1);       // closing tag for property reference
         }
      }
      BACnetPacket response = confirmedRequestHelper(p);
      return response.getBuffer();
   }

   public static void main(String[] args) {
   }
}
