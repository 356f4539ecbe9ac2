/*
 * Abstract serial link for Rnet frames; a subclass completes it by choosing which frames it wants
 * and processing them. Incoming chunks go through assembleData into a ring buffer, where
 * processBytes finds the 0x55 0xFF sync, checks the header, skips unwanted frames, and loads data
 * and CRC. Each complete frame then goes straight to processRnetPacket on the calling thread.
 * Outgoing packets wait in send for a stretch of line silence, counted from the last received
 * chunk or completed send. Both directions can be written to a pcap capture.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.comm.bacnet.watchers.Wireshark_Serial_Watcher;
import com.callazo.green.commbase.DataLinkSerial;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

import java.io.IOException;

public abstract class RnetDataLink extends DataLinkSerial
{
	private static final CJTrace trace = new CJTrace(RnetDataLink.class);

	protected RingBuffer ringBuffer = new RingBuffer(2048);
	private String myName = "";
	/**
	 * Null unless capture_rnet_enable is true; each use checks it.
	 */
	private Wireshark_Serial_Watcher capture;

	public RnetDataLink(SerialPort serialPort)
	{
		super(serialPort);
		myName = serialPort.getName();
		if (CommEnvironment.getBoolProperty("capture_rnet_enable", false))
		{
			capture = new Wireshark_Serial_Watcher();
        	String fn_base = CommEnvironment.getCaptureFileName("capture_rnet_filename",
														"rnet_capture");
			capture.setFilename(fn_base + System.currentTimeMillis() + ".pcap");
			capture.setFilepath(CommEnvironment.getCaptureDir().getPath());
			try {
				capture.start_watcher();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void closeDataLink()
	{
		super.closeDataLink();
		if (capture != null)
    		capture.end_watcher();
	}

	/**
	 * Receives each complete frame the subclass accepted, after it has been captured.
	 */
	protected abstract void processRnetPacket(RnetPacket packet);

	protected void badPacketNotification(RnetPacket packet)
	{
		// Do Nothing
	}
	
	/**
	 * Decides from the header alone; a rejected frame's data and CRC are skipped without being
	 * read.
	 */
	protected abstract boolean isMyPacketType(RnetPacket packet);
	
	private void processBytes() 
	{
		RnetPacket packet;
		// Fewer than 8 bytes cannot hold a header, so parsing waits for more data.
		while (ringBuffer.numberBytesAvailable() >= 8)
		{
			try
			{
				if (!isRnetPacket()) continue;

				if ((packet=createPacket()) == null) continue;
				if (packet.complete)
				{
					if (trace.detail) trace.info("IN ( " + myName + "): " + debugDump(packet));
					if (capture != null)
    			    	capture.watch_packet(packet.rnetSource, packet.rnetDestination, packet.frameType, packet);
					processRnetPacket(packet);
				}
				else
				{
					if (trace.verbose) trace.info("Packet was not complete therefore we will stop procesing for a while. " + ringBuffer.numberBytesAvailable());
					break;
				}
			}
			catch (RingBufferException e)
			{
				CommEnvironment.logFault("Exception in ring buffer", e);
				break;
			}
		}
	}
	
	private RnetPacket createPacket() throws RingBufferException
	{
		RnetPacket packet =  RnetPacket.loadPacketHeader( ringBuffer );
		// A bad header is dropped without backing up, so scanning resumes after it.
		if (!packet.isReceivedHeaderValid())
		{
			if (trace.on) trace.error(">>>!!!!!>>>>> Invalid header in packet. <<<<!!!!!<<<<");
			badPacketNotification(packet);
			return null;
		}

		if (!isMyPacketType(packet))
		{
			// Skips the data plus 2 CRC bytes, e.g. 12 bytes for dataLength 10; a header-only
			// frame has nothing to skip.
			if (packet.dataLength>0)
				ringBuffer.advanceReadLocation(packet.dataLength + 2);
			return null;
		}

		// Header-only frames carry no data or CRC and are complete at once.
		if (packet.dataLength == 0)
		{
			packet.complete = true;
			return packet;
		}

		if (ringBuffer.numberBytesAvailable() >= packet.dataLength + 2)
		{
			packet.loadPacketData(ringBuffer);
			if (packet.isReceivedDataValid())
			{
				packet.complete = true;
				return packet;
			}

			if (trace.on) trace.error(">>>>!!!!!>>>> Invalid data in packet. <<<<!!!!!<<<<");
			badPacketNotification(packet);
			// Steps back dataLength plus 8 bytes, e.g. 18 for dataLength 10, so the rejected
			// frame's bytes are scanned again for a sync pattern.
			int amountToBackup = 8+packet.dataLength+2-2;
			ringBuffer.resetReadLocation(amountToBackup);
			return null;
		}

		if (trace.verbose) trace.info("Found valid header but not enough data ... read again.");
		// Backs up the 8 header bytes so the frame is parsed again once more bytes arrive.
		ringBuffer.resetReadLocation(8);
		packet.complete = false;
		badPacketNotification(packet);
		return packet;
	}
	

	// Minimum line silence (ms) before sending a request or a response.
	final private int REQUEST_TIME_TO_WAIT = CommEnvironment.getIntProperty("rnet.request.silencetimer", 50);
	final private int RESPONSE_TIME_TO_WAIT = CommEnvironment.getIntProperty("rnet.response.silencetimer", 0);
	
	/**
	 * Cleared on every received chunk and after every send, so its elapsed time is line silence;
	 * RnetMonitor makes concurrent send calls take turns.
	 */
	private CJTimer silenceTimer = new CJTimer();
	private Object RnetMonitor = new Object();

	@Override
	public void send(Packet p)
	{
		int ourSilenceTime = 0;
		
		synchronized (RnetMonitor)
		{
			if (p.getDataExpectingReply())
			     ourSilenceTime = REQUEST_TIME_TO_WAIT;
			else
			     ourSilenceTime = RESPONSE_TIME_TO_WAIT;

			// Polls in 15 ms sleeps. With the defaults, a request made 20 ms after the last byte
			// waits until at least 50 ms have elapsed. Interrupts are ignored and the wait goes
			// on.
			while (silenceTimer.elapsed() < ourSilenceTime)
			{
				if (trace.verbose) trace.info("Waiting to send " + silenceTimer.elapsed());
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					// Do Nothing.
				}
			}

			if (trace.verbose) trace.info("Sending " + silenceTimer.elapsed());
			if (trace.detail) trace.info("OUT (" + myName + "): " + debugDump(p));


			if (capture != null)
			{
				byte frameType = 0;
				byte src = 0;
				byte dest = 0;

				// Header byte 2 gives the frame type, byte 3 the destination and byte 4 the
				// source; if peeking fails they stay 0.
				try {
					frameType = p.getBuffer().peekLocation(2);
					src = p.getBuffer().peekLocation(4);
					dest = p.getBuffer().peekLocation(3);
				} catch (CommException ex) {
					ex.printStackTrace();
				}

				// Copy the packet so the original keeps its read cursor
				Packet test = (Packet) p.clone();
				// Set packet to strip out the header data
				test.getBuffer().setReadCursor(8);
				capture.watch_packet(src, dest, frameType, test);
			}

			super.send(p);
			if (trace.verbose) trace.info("Send Complete - clear timer");
			// Restarts the silence count from the end of this send.
			silenceTimer.clear();
		}
	}

    protected void assembleData(byte[] readBuffer, int numBytes) 
	{
    	if (trace.verbose) trace.info("assembleData - clear timer");
    	// Any incoming data restarts the silence count, so a pending send keeps waiting while the
    	// line is busy.
    	silenceTimer.clear();
		try 
		{
			ringBuffer.add(readBuffer, numBytes);
		}
		catch(RingBufferException e)
		{
			CommEnvironment.logFault("Failed to add bytes to ring buffer. ", e);
		}
		processBytes();
    }
    
	/**
	 * Needs 0x55 then 0xFF; a wrong second byte is stepped back over so it can start the next
	 * check.
	 */
	private boolean isRnetPacket() throws RingBufferException
	{
		if (ringBuffer.getByte() != (byte)0x55) return false;
		if ((ringBuffer.getByte() & 0xff) != 0xff)
		{
			ringBuffer.resetReadLocation(1);
			return false;
		}
		return true;
	}
}
