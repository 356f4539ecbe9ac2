/*
 * Generates a simulated event-log buffer of evenly spaced records, each holding an encoded
 * confirmed event notification, for ReadRange requests. fillLogBuffer stores the requested count
 * and derives a start time so that the records end just before the call. It then replaces the
 * whole list with the output of fillData. Each record is a NotificationReadRangeData that encodes
 * its time and the shared notification into an ASNBuffer on first request and keeps that buffer.
 * The getters report the list, size, interval and start time from the latest fill.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.ReadRangeData;
import com.callazo.green.comm.objects.SimulatedBufferHandler;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.structures.BACnetTimeStamp;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventLogBufferHandler implements SimulatedBufferHandler {
	private List<ReadRangeData> fullBuffer = new ArrayList<ReadRangeData>();
	private int bufferSize;
	/**
	 * Dates work in milliseconds, so every use multiplies this by 1000.
	 */
	private int interval = 1;//in seconds
	private Date startDate;
	
	@Override
	public List<ReadRangeData> getFullBuffer() {
		return fullBuffer;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int getInterval() {
		return interval;
	}
	
	@Override
	public Date getStartDate() {
		return startDate;
	}

	public void fillLogBuffer(int bufferSize) {
		this.bufferSize = bufferSize;
		Date endDate = new Date();
		// Backs off one interval per record from now. For a size of 50 and an interval of 1,
		// startDate is 50,000 ms before endDate, and the last record lands at start plus 49
		// seconds, one second before endDate.
		startDate = new Date(endDate.getTime() - bufferSize * interval * 1000);
		fullBuffer = fillData(0, startDate, bufferSize);
	}
	
	private ReadRangeData getNotificationEncodedData(Date time, ConfirmedEventNotificationRequest value) {
		return new NotificationReadRangeData(time, value);
	}
	
	private Date getNextTime(Date time) {
		return new Date(time.getTime() + interval * 1000);
	}

	/**
	 * The first record is added at startTime before the loop, so a size of 0 or less still yields
	 * one record. Otherwise records are appended one interval apart until exactly size are
	 * present. Every record in the list shares the single value built here.
	 */
	private List<ReadRangeData> fillData(int refindex, Date startTime, int size){
		List<ReadRangeData> data = new ArrayList<ReadRangeData>(10);
		Date lastTime = startTime;
		ConfirmedEventNotificationRequest value = new ConfirmedEventNotificationRequest();
		data.add(getNotificationEncodedData(lastTime, value));

		while (data.size()<size) {
			Date nexttime = getNextTime(lastTime);
			lastTime = nexttime;
		
			data.add(getNotificationEncodedData(nexttime, value));
			if (data.size() == size)
				break;
		}
		return data;
	}
	
	private static class ConfirmedEventNotificationRequest extends AbstractEncodable {
		BACnetUnsigned processIdentifier = new BACnetUnsigned(0, true);
		BACnetObjId initiatingDeviceIdentifier = new BACnetObjId(1, true);
		BACnetObjId eventObjectIdentifier = new BACnetObjId(2, true);
		BACnetTimeStamp timestamp = new BACnetTimeStamp(3, true);
		BACnetUnsigned notficationClass = new BACnetUnsigned(4, true);
		BACnetUnsigned priority = new BACnetUnsigned(5, true);
		BACnetEnum eventType = new BACnetEnum(6, true);
		BACnetEnum notifyType = new BACnetEnum(8, true);
		BACnetEnum toState = new BACnetEnum(11, true);
		
		public ConfirmedEventNotificationRequest(){
			// The notification time is taken when the value is built, so all records from one
			// fillData call carry the same inner timestamp while each record's own time differs.
			timestamp.setDateTime(new Date());
			notficationClass.setValue(1);	
			initiatingDeviceIdentifier.setValue(BACnet.stringToInt("DEV:124"));
		}
		
		@Override
		public void encodeProperty(ASNBuffer buf) throws CommException {
			processIdentifier.encodeProperty(buf);
			initiatingDeviceIdentifier.encodeProperty(buf);
			eventObjectIdentifier.encodeProperty(buf);
			timestamp.encodeProperty(buf);
			notficationClass.encodeProperty(buf);
			priority.encodeProperty(buf);
			eventType.encodeProperty(buf);
			notifyType.encodeProperty(buf);
			toState.encodeProperty(buf);
		}

		@Override
		public void decodeProperty(ASNBuffer buf) throws CommException {
			processIdentifier.decodeProperty(buf);
			initiatingDeviceIdentifier.decodeProperty(buf);
			eventObjectIdentifier.decodeProperty(buf);
			timestamp.decodeProperty(buf);
			notficationClass.decodeProperty(buf);
			priority.decodeProperty(buf);
			eventType.decodeProperty(buf);
			notifyType.decodeProperty(buf);
			toState.decodeProperty(buf);	
		}	
	}
	
	private static class NotificationReadRangeData implements ReadRangeData {
		Date time;
		ConfirmedEventNotificationRequest value;
		ASNBuffer result;
		public NotificationReadRangeData(Date date, ConfirmedEventNotificationRequest val) {
			time = date;
			value = val;
			result = null;
		}
		
		@Override
		public ASNBuffer getASNBuffer() throws CommException {
			// Encoding runs only on the first call; later calls return the cached buffer
			// unchanged.
			if (result == null) {
				result = new ASNBuffer(20);
				CJTimeStamp ts = new CJTimeStamp(time);
				// The record time goes under context tag 0, then the notification is wrapped in
				// two nested tag-1 opening and closing pairs. The closes must mirror the opens for
				// the nesting to stay balanced.
				result.encodeDateTime(0, ts);
				result.encodeOpen(1);  // value
				result.encodeOpen(1);  // ConfirmedEventNotification
				value.encodeProperty(result);
				result.encodeClose(1);
				result.encodeClose(1);
			}
			return result;
		}

		@Override
		public Date getTime() {
			return time;
		}

		@Override
		public String getStringValue() {
			return value.toString();
		}
	}
}
