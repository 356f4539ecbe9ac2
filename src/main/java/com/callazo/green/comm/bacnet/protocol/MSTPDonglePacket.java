/*
 * Builds and parses the frames exchanged with an MS/TP dongle. Each frame is four preamble bytes,
 * a two-byte big-endian total length, a command byte, a subcommand byte, a payload and a two-byte
 * trailing sum. The static factories set command, subcommand, dataLength and msgLength, and
 * getData dispatches on that pair to an encoder that fills an array of exactly msgLength bytes. On
 * receipt, loadPacketHeader must be called with the ring buffer already past the preamble, then
 * loadPacketData, and then decodedRXNPDU for an NPDU received.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;

public class MSTPDonglePacket extends BACnetPacket
{
	public static final byte preamble1 = 0x55;
	public static final byte preamble2 = (byte)0xAA;
	public static final byte preamble3 = 0x22;
	public static final byte preamble4 = (byte)0xAB;
	
	/**
	 * 4 preamble bytes + 2 length bytes + command + subcommand; every frame's msgLength is this
	 * plus dataLength plus 2 trailing bytes.
	 */
	public static final int MSTPDPacket_Header_Size = 8;

	//Commands
	public static final byte C_MSTP = 0x10;
	public static final byte C_BOOTLOAD = 0x11;
	public static final byte C_ACK = 0x06;
	public static final byte C_NACK = 0x15;

	// mstp commands
	public static final byte S_MSTP_START = 1;
	public static final byte S_MSTP_INIT = 2;
	public static final byte S_MSTP_SHUTDOWN = 3;
	public static final byte S_MSTP_TXNPDU = 4;
	public static final byte S_MSTP_RXNPDU = 5;

	byte command;
	byte	subcommand;

	public byte frameType;
	public int dataLength;
	public int msgLength;
	//Start
	int baudrate = 76800;
	
	/**
	 * Start-payload defaults; createStart overwrites every one of them, e.g. replyTimeout becomes
	 * 50.
	 */
	int nodeNetwork = 0xE333;
	byte nodeStation = 0x32;
	byte master_slave = 1;
	byte maxMaster = 127;
	int maxDataFrames = 10;
	int usageTimeout = 0x14;
	int replyTimeout = 255;
	int apduTimeout = 2000;
	
	//TX info
	public int	seqNumber;
	public byte[] dataCRC16;
	public boolean complete = false;


	public MSTPDonglePacket(byte[] data, int len) {
		super(data, len);
		dataLength = len;
		
	}

	public MSTPDonglePacket() {
	}

	public boolean isReceivedDataValid() {
		return true;
	}

	public boolean isAck() {
		return command == C_ACK;
	}
	public boolean isNack() {
		return command == C_NACK;
	}
	public boolean isMSTP() {
		return command == C_MSTP;
	}
	public boolean isNPDUPacket() {
		// msgLength > 10 means an ACK with a payload, since 10 is the 8-byte header plus the 2
		// trailing bytes.
		return (isAck() && msgLength>10) || (isMSTP() && subcommand == S_MSTP_TXNPDU);
	}
	/**
	 * For a NACK the subcommand byte carries the error code, as createNACK stores it there.
	 */
	public int getError() {
		return subcommand;
	}
	public byte getCommand() {
		return command;
	}
	public byte getSubcommand() {
		return subcommand;
	}

	/**
	 * Reads a 31-byte prefix: frame type (1), destination address (10), source address (10), 2
	 * skipped bytes, a 4-byte sequence number and 4 more skipped bytes. Shorter buffers leave
	 * every field unchanged, and a CommException is printed and swallowed.
	 */
	public void decodedRXNPDU() {
		try {
			if (getBuffer().getBufferSize() >= 31) {
				setDataExpectingReply((getBuffer().readByte() == 0x5));
				setDestinationAddress(decodeAddress(getBuffer()));
				setSourceAddress(decodeAddress(getBuffer()));
				getBuffer().readBytes(2);
				byte ids[] = getBuffer().readBytes(4);
				seqNumber = decodeValue(ids, 4, 0);
				getBuffer().readBytes(4);//npdu timeout
			}
		} catch (CommException e) {
			e.printStackTrace();
		}
	}

	public static MSTPDonglePacket loadPacketHeader(RingBuffer ringBuffer) throws RingBufferException {
		MSTPDonglePacket pkt = new MSTPDonglePacket();
		// Big-endian length: bytes 0x00,0x1F give 31. The high byte is shifted as a signed value,
		// and the short cast keeps 16 bits.
		pkt.msgLength = (short)((ringBuffer.getByte() << 8) + (ringBuffer.getByte()&0xFF));
		pkt.command = ringBuffer.getByte();
		pkt.subcommand = ringBuffer.getByte();
		// Removes the header and trailing bytes: msgLength 31 gives dataLength 21, the size of a
		// start payload.
		pkt.dataLength = pkt.msgLength-MSTPDPacket_Header_Size-2;
		return pkt;
	}
	
	/**
	 * Relies on dataLength from loadPacketHeader on the same ring buffer. The first trailing byte
	 * read lands in index 1 and the second in index 0, so the wire order is reversed in dataCRC16.
	 */
	public void loadPacketData(RingBuffer ringBuffer) throws RingBufferException {
		byte data[] = ringBuffer.getData(dataLength);
		super.setBuffer(new ASNBuffer(data));
		dataCRC16 = new byte[2];
		dataCRC16[1] = ringBuffer.getByte();
		dataCRC16[0] = ringBuffer.getByte();
	}

	@Override
	public byte[] getData() {

		// START and INIT share the start encoding; any other command or subcommand throws
		// CJRuntimeException.
		switch(command) {
		case C_ACK :
			return getEncodedACK();
		case C_NACK :
			return getEncodedNACK();
		case C_MSTP :
			switch(subcommand) {
			case S_MSTP_START :
			case S_MSTP_INIT :
				return getEncodedStart();
			case S_MSTP_SHUTDOWN :
				return getEncodedShutdown();
			case S_MSTP_TXNPDU :
				return getEncodedTxNPDUBytes();
			case S_MSTP_RXNPDU :
				return getEncodedRXNPDUBytes();
			default :
				throw new CJRuntimeException("Unknown subcommand: " + subcommand);
			}
		default :
			throw new CJRuntimeException("Unknown command: " + command);
		}
	}
	/**
	 * Copies dataLength bytes of the buffer after the header; msgLength must equal 8 + dataLength
	 * + 2, as createACK sets it, for the copy and the sum to fit.
	 */
	private byte[] getEncodedACK() {
		byte rawdata[] = new byte[msgLength]; 

		int offset = encodeCommonHeader(rawdata, msgLength);
		if (dataLength>0) {
			System.arraycopy(getBuffer().getData(), 0, rawdata, offset, dataLength);			
			offset += dataLength;
		}
    // The sum covers every byte before the last two, header included.
    offset = encodeCommonCRC(rawdata, offset);

		return rawdata;
	}
	private byte[] getEncodedNACK() {
		byte rawdata[] = new byte[msgLength]; 

		int offset = encodeCommonHeader(rawdata, rawdata.length);
		offset = encodeCommonCRC(rawdata, offset);
			
		return rawdata;
	}

	/**
	 * Recomputes both lengths because a 31-byte prefix precedes the NPDU: a 20-byte NPDU gives
	 * dataLength 51 and msgLength 61. Calling getData therefore overwrites the lengths set by
	 * createTxNPDU.
	 */
	private byte[] getEncodedTxNPDUBytes() {
		
		byte[] completePacketData = null;
		
		//Encode NPDU to NDIS
		byte[] data = getBuffer().getData();
		byte[] fielddata = createTXNPDU(data.length);
		
    dataLength = data.length+fielddata.length;
    msgLength = dataLength+MSTPDPacket_Header_Size+2;

		completePacketData = new byte[msgLength]; 

		int offset = encodeCommonHeader(completePacketData, msgLength);

		for(int i=0; i< fielddata.length; i++) {
			completePacketData[offset++] = fielddata[i];
		}
		for(int i=0; i< data.length; i++) {
			completePacketData[offset++] = data[i];
		}
		
    offset = encodeCommonCRC(completePacketData, offset);

		return completePacketData;
	}

	private byte[] getEncodedRXNPDUBytes() {
		
		byte[] completePacketData = null;
		
		completePacketData = new byte[msgLength]; 
		int offset = encodeCommonHeader(completePacketData, msgLength);
    offset = encodeCommonCRC(completePacketData, offset);

		return completePacketData;
	}
	
	/**
	 * Encodes through getData, so it throws for unknown commands and updates the lengths of a TX
	 * NPDU packet.
	 */
	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		byte bytes[] = getData();
		for(int i=0; i < bytes.length; i++) {
			str.append(CJIO.toHex(bytes[i], 2) + " ");
		}
		return str.toString();
	}

	/**
	 * Each address takes 10 bytes: a 2-byte network, a 1-byte length that is read and discarded,
	 * and 7 MAC bytes of which only the first becomes the one-byte MAC.
	 */
	private BACnetAddress decodeAddress(Buffer ib) throws CommException {
		int net;
		byte station;

		net = decodeValue(ib.readBytes(2), 2, 0);
		decodeValue(ib.readBytes(1), 1, 0);
		byte bytes[] = ib.readBytes(7);
		BACnetAddress addr = new BACnetAddress();
		station = bytes[0];
		addr.setMacAddress(new byte[] {station});
		addr.setNetwork(net);

		return addr;
	}
	
	/**
	 * Adds the unsigned bytes modulo 65536 and returns the result high byte first. For example,
	 * 0x55+0xAA+0x22+0xAB = 460 = 0x01CC gives {0x01, 0xCC}.
	 */
	private byte[] calcDataCRC(byte[] data, int len) {
		//() or 255 is needed because java does the twos compliment for you causing the data to be +/-127
		int dataCRC = 0;

		for (int i = 0; i < len; i++) {
			dataCRC = dataCRC = calcDataCRCHelper(data[i],	dataCRC);
		}
		byte lsb = (byte) (dataCRC & 0xff);
		byte msb = (byte) ((dataCRC >> 8) & 0xff);
		
		return new byte[] {msb, lsb};
	}

	private int calcDataCRCHelper(byte dataValue, int crcValue) {
		// Masking with 0xff turns a negative byte such as 0xAA into 170 rather than -86.
		crcValue = crcValue + (0xff & dataValue);
		crcValue = crcValue&0xffff;
		return crcValue;
	}

	
	/**
	 * Always writes exactly 8 bytes and returns offset 8.
	 */
	private int encodeCommonHeader(byte[] rawdata, int msgLength) {
		int offset = 0;
		rawdata[offset++] = preamble1;
		rawdata[offset++] = preamble2;
		rawdata[offset++] = preamble3;
		rawdata[offset++] = preamble4;

		rawdata[offset++] = (byte)((msgLength>>8)&0xff);
		rawdata[offset++] = (byte)(msgLength&0xff);
		
		rawdata[offset++] = command;
		rawdata[offset++] = subcommand;
		return offset;
	}
	
	private int encodeCommonCRC(byte[] rawdata, int offset) {
		// The sum is taken over the whole array minus its last two bytes, so it is only correct
		// when offset equals rawdata.length - 2.
		byte[] dataCRC = calcDataCRC(rawdata, rawdata.length-2);
		rawdata[offset++] = dataCRC[0];
		rawdata[offset++] = dataCRC[1];
		return offset;
	}	

	/**
	 * Writes the low `size` bytes big-endian and drops higher bits: 76800 with size 4 gives 00 01
	 * 2C 00.
	 */
	private int encodeValue(int value, int size, int offset, byte[] rawdata) {
		int i = offset;
		for(int x=size-1; x >= 0; x--) {
			rawdata[i++] = (byte)(value >> x*8);
		}
		return i;
	}

	private int decodeValue(byte[] rawdata, int size, int offset) {

		byte test[] = new byte[size];
		System.arraycopy(rawdata, offset, test, 0, size);

		return ASNBuffer.convertToInt(test,false);
	}

	/**
	 * The payload is 4+2+1+1+1+2+4+2+4 = 21 bytes, matching the dataLength and msgLength 31 that
	 * createStart sets.
	 */
	private byte[] getEncodedStart() {
		byte rawdata[] = new byte[msgLength]; 
		int offset = encodeCommonHeader(rawdata, rawdata.length);

		offset = encodeValue(baudrate, 4, offset, rawdata);
		
		offset = encodeValue(nodeNetwork, 2, offset, rawdata);
		offset = encodeValue(nodeStation, 1, offset, rawdata);
		offset = encodeValue(master_slave, 1, offset, rawdata);
		offset = encodeValue(maxMaster, 1, offset, rawdata);
		offset = encodeValue(maxDataFrames, 2, offset, rawdata);
		offset = encodeValue(usageTimeout, 4, offset, rawdata);
		offset = encodeValue(replyTimeout, 2, offset, rawdata);
		offset = encodeValue(apduTimeout, 4, offset, rawdata);

		offset = encodeCommonCRC(rawdata, offset);
		
		return rawdata;
	}
	
	private byte[] getEncodedShutdown() {
		byte rawdata[] = new byte[msgLength]; 
		int offset = encodeCommonHeader(rawdata, rawdata.length);
    offset = encodeCommonCRC(rawdata, offset);
    
		return rawdata;
	}

	/**
	 * Lays out the frame type, the destination network, length and 7 zero-padded MAC bytes, a zero
	 * source network and length, 7 source MAC bytes, the NPDU size, and 6 zero bytes. That is 29
	 * bytes; the last two of the 31-byte array stay zero.
	 */
	private byte[] createTXNPDU(int npdu_size) {

		//TODO: Confirm if internal and external addresses are swapped
		byte rawdata[] = new byte[31]; 
		int offset = encodeValue(frameType, 1, 0, rawdata);
		
		int dNet = ((BACnetAddress)getDestinationAddress()).getNetwork();
		offset = encodeValue(dNet, 2, offset, rawdata);
		byte dAddr[] = getDLDestinationAddress().getMacAddress();
    byte sAddr[] = getSourceAddress().getMacAddress();
    
		int length = 0;
		// A null destination MAC is sent as the one-byte address 0xFF, with length 1.
		if (dAddr==null) {
			dAddr = new byte[] {(byte)0xFF};
		}
		length = dAddr.length;
		offset = encodeValue(length, 1, offset, rawdata);
		for(int i=0; i < 7; i++) {
			if (length>i) {
				rawdata[offset++] = dAddr[i];
			} else {
				rawdata[offset++] = 0x00;
			}
		}
		// source network and address length are sent as zero
		offset = encodeValue(0, 2, offset, rawdata);
		offset = encodeValue(0, 1, offset, rawdata);
		for(int i=0; i < 7; i++) {
			if (length>i) {
				rawdata[offset++] = sAddr[i];
			} else {
				rawdata[offset++] = 0x00;
			}
		}

		offset = encodeValue(npdu_size, 2, offset, rawdata);
		offset = encodeValue(0, 2, offset, rawdata);
		offset = encodeValue(0, 4, offset, rawdata);
		
		return rawdata;
	}
	
	/**
	 * dataLength 21 gives msgLength 8 + 21 + 2 = 31.
	 */
	public static MSTPDonglePacket createStart(int baudrate, int network, byte station) {
		MSTPDonglePacket p = new MSTPDonglePacket();
		p.command = C_MSTP;
		p.subcommand = S_MSTP_START;
		p.dataLength = 21;
		p.msgLength = MSTPDonglePacket.MSTPDPacket_Header_Size + p.dataLength + 2;
		
		p.baudrate = baudrate;
		p.nodeNetwork = network;
		p.nodeStation = station;
		p.master_slave = 1;
		p.maxMaster = 127;
		p.maxDataFrames = 10;
		p.usageTimeout = 0x14;
		p.replyTimeout = 50;
		p.apduTimeout = 2000;
		
		return p;
	}
	
	/**
	 * Echoes the given packet's destination and buffer, and sizes the frame from the buffer's
	 * length.
	 */
	public static MSTPDonglePacket createACK(BACnetPacket pkt) {
		MSTPDonglePacket p = new MSTPDonglePacket();
		p.command = C_ACK;
		p.subcommand = 0; //Not used
		p.setDestinationAddress(pkt.getDestinationAddress());
		p.dataLength = pkt.getBuffer().getLength();
		p.setBuffer(pkt.getBuffer());
		p.msgLength = MSTPDonglePacket.MSTPDPacket_Header_Size + p.dataLength + 2;
		return p;
	}
	/**
	 * Header-only frame of 10 bytes; the error is truncated to its low byte.
	 */
	public static MSTPDonglePacket createNACK(int error) {
		MSTPDonglePacket p = new MSTPDonglePacket();
		p.command = C_NACK;
		p.subcommand = (byte) error;
		p.dataLength = 0;
		p.msgLength = MSTPDPacket_Header_Size+2;
		return p;
	}

	/**
	 * These lengths cover only the NPDU; encoding replaces them to include the 31-byte prefix.
	 */
	public static MSTPDonglePacket createTxNPDU(byte[] npdu, BACnetAddress dest) {
		MSTPDonglePacket p = new MSTPDonglePacket();
		p.setDestinationAddress(dest);
		p.setBuffer(new ASNBuffer(npdu));
		p.command = C_MSTP;
		p.subcommand = S_MSTP_TXNPDU;
		p.dataLength = npdu.length;
		p.msgLength = MSTPDPacket_Header_Size + p.dataLength + 2;		
		return p;
	}

	/**
	 * Header-only request of 10 bytes with no payload.
	 */
	public static MSTPDonglePacket createRXNPDU() {
		MSTPDonglePacket p = new MSTPDonglePacket();
		p.command = C_MSTP;
		p.subcommand = S_MSTP_RXNPDU;
		p.msgLength = MSTPDPacket_Header_Size + 2;		
		p.dataLength = 0;
		return p;
	}

	/**
	 * Header-only request of 10 bytes with no payload.
	 */
	public static MSTPDonglePacket createShutdown() {
		MSTPDonglePacket p = new MSTPDonglePacket();
		p.command = C_MSTP;
		p.subcommand = S_MSTP_SHUTDOWN;
		p.msgLength = MSTPDPacket_Header_Size + 2;		
		p.dataLength = 0;
		return p;
	}
}
