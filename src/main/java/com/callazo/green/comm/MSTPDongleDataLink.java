/*
 * Drives an MSTP link through a serial dongle by command and reply. Packets passed to send wait in
 * a queue until the receive thread started by startReceiving transmits them, resending unanswered
 * ones. The thread then keeps asking the dongle for received frames and hands each accepted one to
 * process. Serial bytes come in through assembleData into a ring buffer, where processBytes cuts
 * out checked frames and queues them as replies for sendAndWaitForReply, whose static lock lets
 * one command at a time wait for a reply. A pcap capture of both directions is optional.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.MSTPDonglePacket;
import com.callazo.green.comm.bacnet.watchers.Wireshark_Serial_Watcher;
import com.callazo.green.commbase.DataLinkSerial;
import com.callazo.green.commbase.IDLNotify;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MSTPDongleDataLink extends DataLinkSerial
{
	private static final CJTrace trace = new CJTrace(MSTPDongleDataLink.class);

	/**
	 * Filled by send and drained only by RxThread, so callers never wait on the serial line.
	 */
	private BlockingQueue<MSTPDonglePacket> sendPacketQ = new LinkedBlockingQueue<>();
	/**
	 * Parsed frames wait here until sendAndWaitForReply takes one as the reply to its command; the
	 * start command's reply arrives here before RxThread exists.
	 */
	private BlockingQueue<MSTPDonglePacket> incomingPacketQ = new LinkedBlockingQueue<>();
	/**
	 * Retries bounds the resends of a request that expects a reply; Timeout is the reply wait in
	 * milliseconds.
	 */
	TuningParameter Retries;
	TuningParameter Timeout;
	protected RingBuffer ringBuffer = new RingBuffer(2048);
	private String myName = "";
	private RxThread usbthread = null;
	/**
	 * Used as both source and destination in captured non-NPDU frames.
	 */
	private byte myAddress;
	/**
	 * Stays null unless the capture_mstp_enable property is true; each use checks it.
	 */
	private Wireshark_Serial_Watcher capture;

	public MSTPDongleDataLink(SerialPort serialPort, TuningParameter retries, TuningParameter timeout, byte station)
	{
		super(serialPort);
		this.Retries = retries;
		this.Timeout = timeout;
		myName = serialPort.getName();
		myAddress = station;
		if (CommEnvironment.getBoolProperty("capture_mstp_enable", false))
		{
			final byte DLT_MSTPDONGLE = 0;
			capture = new Wireshark_Serial_Watcher();
        	String fn_base = CommEnvironment.getCaptureFileName("capture_mstp_filename",
														"mstp_capture");
			// Appending the current time in milliseconds gives each construction a new .pcap file;
			// a failed start is only printed, and capture stays set.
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

	/**
	 * Empty hook that RxThread calls for each accepted incoming frame.
	 */
	protected void process(Packet p)
	{
	}
	
	/**
	 * ACK and NACK replies are always accepted; any other frame is accepted only if it is an MSTP
	 * frame.
	 */
	protected boolean isMyPacketType(MSTPDonglePacket packet)
	{
		if ((!packet.isNack()) && (!packet.isAck()))
		{
			if (packet.isMSTP())
				return true;

			return false;  // throw away any packets that we don't understand.
		}
		return true;
	}

	/**
	 * Empty hook, called both for frames with bad data and for frames still waiting for their
	 * data.
	 */
	protected void badPacketNotification(MSTPDonglePacket packet)
	{
		// Does Nothing
	}
	
	@Override
	protected void initializeDataLink() throws CommException
	{
		super.initializeDataLink();
	}
	
	/**
	 * The start command's ACK is read through assembleData and incomingPacketQ, and only then is
	 * RxThread started to carry queued sends. A missing reply or a non-ACK reply throws
	 * CommException 106 with the reason appended.
	 */
	protected void startReceiving(int baudrate, int network, byte station) throws CommException
	{
		MSTPDonglePacket p = MSTPDonglePacket.createStart(baudrate,network,station);
		MSTPDonglePacket reply = sendAndWaitForReply(p);
		if ((reply == null) || (!reply.isAck()))
		{
			String msg = "MSTP Dongle did not respond to startup command.";
			msg = msg + ((reply == null) ? "No Response" : reply.getError());
			throw new CommException(msg, 106);
		}
		usbthread = new RxThread(this);
		usbthread.start();
	}

	/**
	 * RxThread is stopped first, waiting up to two seconds, so it sends no more receive requests
	 * once the dongle is told to shut down. The shutdown reply is only reported, never required.
	 */
	protected void stopReceiving()
	{
		usbthread.bAlive.set(false);
		try { usbthread.join(2000); } catch (InterruptedException e) { e.printStackTrace(); }

		MSTPDonglePacket p = MSTPDonglePacket.createShutdown();
		MSTPDonglePacket reply = sendAndWaitForReply(p);
		if (reply != null && reply.isAck())
		{
			System.out.println("Dongle shutdown correctly.");
		}
	}

	@Override
	protected void closeDataLink()
	{
		super.closeDataLink();
		if (capture != null)
			capture.end_watcher();
	}
	
	private void processBytes() 
	{
		MSTPDonglePacket packet;
		// Eight bytes are needed for a header; with fewer, parsing waits for the next assembleData
		// call.
		while (ringBuffer.numberBytesAvailable() >= 8)
		{
			try
			{
				// A failed sync check has already consumed bytes, so the loop rescans from the new
				// position.
				if (!isMSTPDonglePacket()) continue;

				if ((packet=createPacket()) == null) continue;
				if (packet.complete)
				{
					if (trace.detail) trace.info("IN ( " + myName + "): " + debugDump(packet));
					// The frame waits here as the reply for a pending or later
					// sendAndWaitForReply.
					incomingPacketQ.offer(packet);
				}
				else
				{
					if (trace.verbose) trace.info("Packet was not complete therefore we will stop processing for a while. " + ringBuffer.numberBytesAvailable());
					// Parsing stops until more bytes arrive; createPacket has already backed up
					// over the header.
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
	
	private MSTPDonglePacket createPacket() throws RingBufferException
	{
		MSTPDonglePacket packet =  MSTPDonglePacket.loadPacketHeader( ringBuffer );
		// The data plus its two CRC bytes must be buffered; e.g. dataLength 10 needs at least 12
		// bytes after the header.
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
		// Backs up the 8 header bytes so the whole frame is parsed again once more bytes arrive;
		// complete false makes processBytes stop.
		ringBuffer.resetReadLocation(8);
		packet.complete = false;
		badPacketNotification(packet);
		return packet;
	}
	
	/**
	 * Only queues the packet, so send returns at once and RxThread transmits it later. The cast
	 * requires an MSTPDonglePacket.
	 */
	@Override
	public void send(Packet p)
	{
		if (trace.detail) trace.info("OUT (" + myName + "): " + debugDump(p));

		this.sendPacketQ.offer((MSTPDonglePacket) p);
		if (trace.verbose) trace.info("Send Has been Queued ");
	}

    /**
     * Buffers the chunk, then parses; bytes already buffered are parsed even if adding this chunk
     * fails.
     */
    protected void assembleData(byte[] readBuffer, int numBytes) 
	{
    	if (trace.verbose) trace.info("assembleData");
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
	 * Frames are cut only from the ring buffer, so this byte-array form is refused.
	 */
	protected Packet createPacket(byte[] buffer, int len)
	{
		throw new UnsupportedOperationException("This form of createPacket is not supported by the MSTP Dongle DataLink.");
	}

    /**
     * Checks the four sync bytes 0x55 0xAA 0x22 0xAB. A wrong first byte is simply consumed; a
     * later mismatch steps back one byte so the mismatching byte can start the next check.
     */
    private boolean isMSTPDonglePacket() throws RingBufferException
    {
    	if (ringBuffer.getByte() != (byte)0x55) return false;
    	if ((ringBuffer.getByte() & 0xff) != 0xaa)
    	{
    		ringBuffer.resetReadLocation(1);
    		return false;
    	}
    	if ((ringBuffer.getByte() & 0xff) != (byte)0x22)
    	{
    		ringBuffer.resetReadLocation(1);
    		return false;
    	}	
    	if ((ringBuffer.getByte() & 0xff) != 0xab)
    	{
    		ringBuffer.resetReadLocation(1);
    		return false;
    	}
    	
    	return true;
    }

    private IDLNotify myNotification = null;

    private void registerWaiting(IDLNotify notifyObject)
    {
    	myNotification = notifyObject;
    }

	/**
	 * Holds the latest reply taken by sendAndWaitForReply.
	 */
	static class MessageNotify implements IDLNotify
	{
		MSTPDonglePacket packet = null;
		@Override
		public void setResults( Object result )
		{
			packet = (MSTPDonglePacket) result;
		}
	}
    
	/**
	 * Static, so this lock and reply slot are shared by every MSTPDongleDataLink in the process,
	 * and commands on different links wait for each other.
	 */
	private static final MessageNotify myAck = new MessageNotify();

	/**
	 * One shared receive request is resent on each poll for incoming frames.
	 */
	private static MSTPDonglePacket rxPacket = MSTPDonglePacket.createRXNPDU();

    private class RxThread extends Thread
    {
    	/**
    	 * Cleared by stopReceiving and checked once per outer pass, so a pass already under way
    	 * finishes first.
    	 */
    	private AtomicBoolean bAlive = new AtomicBoolean(true);
    	private MSTPDongleDataLink dl;
		private int nretries = 0;

		public RxThread(MSTPDongleDataLink dl) { this.dl = dl; }

		@Override
		public void run()
		{
			try
			{
				while (bAlive.get())
				{
					// Waits up to 500 ms for work, then drains further queued requests with 50 ms
					// polls before asking for incoming frames.
					MSTPDonglePacket request = sendPacketQ.poll(500, TimeUnit.MILLISECONDS);
					while (request != null)
					{
						nretries = 0;
						MSTPDonglePacket response = dl.sendAndWaitForReply(request);
						if (request.getDataExpectingReply())
						{
							// Resends while there is no reply or a NACK, up to Retries more times;
							// e.g. Retries 3 allows four sends in total. A request that expects no
							// reply is sent once.
							while ((response == null || response.isNack()) && nretries < Retries.getValue())
							{
								if (trace.verbose) trace.info("Dongle did not reply with an ACK, retry #" + nretries);
								response = dl.sendAndWaitForReply(request);
								++nretries;
							}
						}
						request = sendPacketQ.poll(50, TimeUnit.MILLISECONDS);
					}

					MSTPDonglePacket incoming;
					// No reply at all ends this pass and returns to the send queue.
					if ((incoming = dl.sendAndWaitForReply(rxPacket)) == null) continue;
					// Keeps asking for frames until the dongle answers with a NACK or not at all,
					// so incoming traffic is drained before sends are checked again.
					while (incoming != null && !incoming.isNack())
					{
						incoming.decodedRXNPDU();
						if (!isMyPacketType(incoming))
						{
							System.out.println("Not my type packet - throwing it away...");
							// Breaking here ends only this loop; the thread keeps running.
							break;
						}
						dl.process(incoming);
						if ((incoming = dl.sendAndWaitForReply(rxPacket)) != null) continue;
						break;
					}
				}
			}
			catch (InterruptedException exIRQ)
			{
				// Do Nothing...
			}
			catch (Throwable err)
			{
				// Any other error is traced, logged only while the thread is still meant to run,
				// and rethrown, which ends the thread; an interrupt ends it silently.
				if (trace.general) trace.error("Throwable exception occured.  " + err.toString());
				if (bAlive.get())
					CommEnvironment.logError(4017, "Exception occured. Retrying. " + err.toString());
				throw err;
			}
		}
	}

	/**
	 * NPDU commands take the source from byte 22 and the destination from byte 12 (0 if the data
	 * is too short), and the payload drops 39 leading and 2 trailing bytes; e.g. 50 data bytes
	 * give 9 payload bytes from offset 39. Other commands are written whole with frame type -47
	 * and this link's station.
	 */
	private void captureSendPacket(MSTPDonglePacket p)
    {
		if (p.isNPDUPacket())
		{
			byte data[] = p.getData();
			byte frameType = p.frameType;
			byte src = (data.length > 22) ? data[22] : 0;
			byte dest = (data.length > 12) ? data[12] : 0;

			byte adjdata[] = new byte[data.length - 41];
			System.arraycopy(data, 39, adjdata, 0, adjdata.length);
			capture.watch_packet(src, dest, frameType, adjdata);
		}
		else
		{
			byte data[] = p.getData();
			byte frameType = -47;
			byte src = myAddress;
			byte dest = myAddress;

			capture.watch_packet(src, dest, frameType, data);
		}
    }


	/**
	 * NPDU replies take the source from byte 14, the destination from byte 4 and everything from
	 * offset 31, with frame type 6. Other replies are rebuilt as a full frame with CRC byte 1
	 * written before byte 0, under frame type -46.
	 */
	private void captureReceivePacket(MSTPDonglePacket p)
	{
		if (myAck.packet.isNPDUPacket())
		{
			byte data[] = myAck.packet.getBuffer().getData();
			byte frameType = 6;
			byte src = (data.length > 14) ? data[14] : 0;
			byte dest = (data.length > 4) ? data[4] : 0;
			byte adjdata[] = new byte[data.length - 31];
			System.arraycopy(data, 31, adjdata, 0, adjdata.length);
			capture.watch_packet(src, dest, frameType, adjdata);
		}
		else
		{
			byte data[] = p.getBuffer().getData();
			byte frameType = -46;
			byte src = myAddress;
			byte dest = myAddress;

			// Rebuild the full dongle frame: 8 byte header, data and 2 byte CRC.
			byte fulldata[] = new byte[data.length + 8 + 2];
			fulldata[0] = (byte)0x55;
			fulldata[1] = (byte)0xAA;
			fulldata[2] = (byte)0x22;
			fulldata[3] = (byte)0xAB;
			fulldata[4] = (byte)((p.msgLength>>8) & 0xFF);
			fulldata[5] = (byte)(p.msgLength & 0xFF);
			fulldata[6] = p.getCommand();
			fulldata[7] = p.getSubcommand();
			System.arraycopy(data, 0, fulldata, 8, data.length);
			fulldata[data.length + 8] = p.dataCRC16[1];
			fulldata[data.length + 8 + 1] = p.dataCRC16[0];

			capture.watch_packet(src, dest, frameType, fulldata);
		}
	}

	/**
	 * Sends a clone, so the object passed in, such as the shared rxPacket, is not the one handed
	 * to the serial send and can be sent again. It then waits up to Timeout ms for the next parsed
	 * frame and returns null when none arrives.
	 */
	MSTPDonglePacket sendAndWaitForReply(final MSTPDonglePacket p)
	{
		synchronized (MSTPDongleDataLink.myAck)
		{
			super.send((MSTPDonglePacket) p.clone());
			if (capture != null)
				captureSendPacket(p);

			try { MSTPDongleDataLink.myAck.packet = incomingPacketQ.poll(Timeout.getValue(), TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
			if (MSTPDongleDataLink.myAck.packet != null && capture != null)
			{
				captureReceivePacket(myAck.packet);
			}

			return MSTPDongleDataLink.myAck.packet;
		}
	}
}
