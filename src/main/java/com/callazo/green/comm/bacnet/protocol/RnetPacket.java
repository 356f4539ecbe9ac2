package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.common.CJIO;

/**
 * RNet wrapped packet
 */
public class RnetPacket extends BACnetPacket
{
	public static final byte	preamble1 = (byte) 0x55;

	public static final byte	preamble2 = (byte) 0xFF;

	public static final int		RNetPacket_Header_Size = 8;

	/**
	 * flag indicating if the data and buffer are as big as the reported packet sizes
	 */
	public boolean		complete = false;


	public byte	frameType;
	public byte	rnetDestination;
	public byte	rnetSource;
	public int	dataLength;

	byte	headerCRC8;
	byte[] 	dataCRC16;
	private byte[]	completePacketData = null;

	/**
	 * Length-only constructor; dataLength mirrors the buffer length, and header fields stay zero
	 * until set.
	 */
	public RnetPacket(byte[] someData, int length ) {
		super( someData, length );
        dataLength = length;
    }

	public RnetPacket(byte frameType, byte rnetDestination, byte rnetSource, byte[] someData, int dataLength ) {
		super( someData, dataLength );
		this.frameType = frameType;
		this.rnetDestination = rnetDestination;
		this.rnetSource = rnetSource;
		this.dataLength = dataLength;
	}

	public RnetPacket() {
	}

	/**
	 * Reads the six header bytes after the preamble: type, destination, source, a big-endian
	 * length and the header CRC. The preamble is not read here. Call loadPacketData next to fill
	 * the payload.
	 */
	public static RnetPacket loadPacketHeader( RingBuffer ringBuffer)
	throws RingBufferException
	{

		RnetPacket packet = new RnetPacket();
		
		packet.frameType = ringBuffer.getByte();
		packet.rnetDestination = ringBuffer.getByte();
		packet.rnetSource = ringBuffer.getByte();
		// Length is most significant byte first, so bytes 0x01 0x02 give 258.
		packet.dataLength = ((ringBuffer.getByte() & 0xff) << 8) | (ringBuffer.getByte() & 0xff);

		packet.headerCRC8 = ringBuffer.getByte();

		return packet;
	}

	/**
	 * Get the wrapBytes array for the packet. Getting bytes of constructed packet
	 * merges headers and data and calculates CRC information. The result is
	 * cached after the first call.
	 *
	 * @return the wrapBytes for the packet
	 */
	public byte[] getBytes()    {
		byte[] someData = getBuffer().getData();
		// dataLength is taken from the buffer on every call, even when the cached array is
		// returned.
		dataLength = someData.length; // ensure the datalength is set right!
		// A payload adds two CRC bytes; an empty payload adds neither. Three data bytes give 8 + 5
		// = 13 bytes in all.
		int	lengthDataCRC16 = (someData != null && dataLength > 0?(dataLength+2):0);

		// Once built, the array is reused, so fields changed after the first call do not reach the
		// wire.
		if ( completePacketData != null )
			return completePacketData;

		// allocate the new packet data array.

		completePacketData = new byte[RNetPacket_Header_Size + lengthDataCRC16];

		int	i = 0;
		completePacketData[i++] = preamble1;
		completePacketData[i++] = preamble2;
		completePacketData[i++] = frameType;
		completePacketData[i++] = rnetDestination;
		completePacketData[i++] = rnetSource;
		completePacketData[i++] = (byte)((dataLength>>8) & 0xff);
		completePacketData[i++] = (byte)(dataLength & 0xff);
		// The header CRC covers only type, destination, source and length, never the two preamble
		// bytes.
		completePacketData[i++] = calcHeaderCRC();

		if ( lengthDataCRC16 > 0 )
		{
			for ( int d = 0 ; d < this.dataLength ; d++ )
			{
				completePacketData[i++] = someData[d];
			}

			byte[]	crc16 = calcDataCRC(someData);
			completePacketData[i++] = crc16[0];
			completePacketData[i++] = crc16[1];

		}

		return completePacketData;
	}


	/**
	 * Uses the dataLength from loadPacketHeader, so the header must be loaded first. Reads the
	 * payload and then its two CRC bytes, low byte first.
	 */
	public void loadPacketData( RingBuffer ringBuffer)
	throws RingBufferException
	{
		byte packetBytes[] = ringBuffer.getData(dataLength);

		super.setBuffer( new ASNBuffer( packetBytes ));

		// load the crc16
		dataCRC16 = new byte[2];
		dataCRC16[0] = ringBuffer.getByte();
		dataCRC16[1] = ringBuffer.getByte();

		return;
	}

	/**
	 * Return true if the crc of the currently held packet matches what we
	 * received is the wrapBytes. Valid only if we have received wrapBytes.
	 *
	 * @return true if header crc matches. False if crc does not match
	 */
	public boolean isReceivedHeaderValid()	{

		byte crc = calcHeaderCRC();
		return ( crc == headerCRC8) ;
	}

    /**
	 * Return true if the crc of the currently held packet matches what we
	 * received is the wrapBytes. Valid only if we have received wrapBytes.
	 *
	 * @return true if data crc for received wrapBytes matches
	 */
	public boolean isReceivedDataValid()	{

		// Step 1. Calculate CRC on received data
		byte[] someData = getBuffer().getData();
		int crc16 = 0xffff;
		for ( int d = 0 ; d < dataLength ; d++ )
		{
			crc16 = calcDataCRCHelper(someData[d], crc16);
		}

		// Step 2 Add the received CRC16
		byte	loByte = dataCRC16[0];
		// Low byte must go in before high, matching the order calcDataCRC writes them.
		byte	hiByte = dataCRC16[1];
		crc16 = calcDataCRCHelper(loByte, crc16);
		crc16 = calcDataCRCHelper(hiByte, crc16);

		return (crc16 == 0xf0b8);
	}

	/**
	 * calculate crc8 for the header portion of this packet
	 *
	 * @return the transcribed crc8 byte for this packets current data
	 */
	private byte calcHeaderCRC()
	{
		byte[] crcNeededData = new byte[5];
		crcNeededData[0] = this.frameType;
		crcNeededData[1] = this.rnetDestination;
		crcNeededData[2] = this.rnetSource;
		crcNeededData[3] = (byte)((dataLength>>8) & 0xff);
		crcNeededData[4] = (byte)(dataLength & 0xff);

		return calcHeaderCRC(crcNeededData);
	}

	/**
	 * calculate the header crc for the set of bytes passed in for inclusion to a received frame.
	 *
	 * @param crcNeededData data to calculate CRC8 on
	 *
	 * @return the generated CRC8
	 */
	public static byte calcHeaderCRC(byte[] crcNeededData) {

		byte headerCRC = (byte)0xff;

		for (byte aCrcNeededData : crcNeededData) {
			headerCRC = calcHeaderCRCHelper(aCrcNeededData, headerCRC);
		}
		headerCRC ^= 0xff;

		return headerCRC;
	}

	/**
	 * Helper method for calculating header crc
	 *
	 * @param dataValue to be thrown at crc
	 * @param crcValue current encoded crc
	 *
	 * @return the tweaked crcValue
	 */
	private static byte calcHeaderCRCHelper(byte dataValue, byte crcValue) {

		// Masking both to 0xff stops sign extension of negative bytes from leaking into the
		// shifts.
		short crc8 = (short) ((crcValue & 0xff) ^ (dataValue & 0xff)) ;
		crc8 =   (short) ((crc8 & 0xff)^ (crc8<<1) ^ (crc8<<2) ^ (crc8<<3) ^ (crc8<<4) ^ (crc8<<5) ^ (crc8<<6) ^ (crc8<<7));
		// Folds bit 8 of the shifted sum back into bit 0 and keeps bits 1 to 7.
		crc8 = (short) ((crc8 & 0xfe) ^ (crc8>>8 & 0x01));
		return (byte) crc8;
	}

	/**
	 * calculate crc16 for the data portion of this packet
	 *
	 * @param someData data to be crc16'd
	 *
	 * @return the crc16 transcribed for the incoming data
	 */
	public static byte[] calcDataCRC(byte[] someData) {
		int crc16 = 0xffff;   // Set to 0xffff

		for ( byte aSomeData : someData )
		{
			crc16 = calcDataCRCHelper(aSomeData, crc16);
		}
		short ones_complement = (short) (crc16 ^ 0xFFFF);
		// Finally, retrieve the crc16 LSB and MSB from the ones complement
		byte lowByte = (byte) (ones_complement & 0xFF);
		byte hiByte = (byte) ((ones_complement >> 8) & 0xFF);
		byte[] crc16Arr = new byte[] {lowByte, hiByte};
		return crc16Arr;
	}

	/**
	 * calc the crc16 for a data value
	 *
	 * @param dataValue byte to add to the crc
	 * @param crcValue current crc16 value
	 *
	 * @return the tweaked data crc value
	 */
	private static int calcDataCRCHelper(byte dataValue, int crcValue) {
		crcValue &= 0xffff;
		// dataValue is sign-extended here; the mask on the next line trims it back to 8 bits.
		int crz = (crcValue & 0xff) ^ dataValue;
		crz &= 0xff;
		int crz2 = crz;
		crz  = (crcValue >> 8) ^ (crz << 8 );
		crz ^= (crz2 << 3);
		crz ^= (crz2 << 12);
		crz ^= (crz2 >> 4);
		crz ^= (crz2 & 0xf);
		crz ^= ((crz2 & 0xf) << 7);
		crz = crz & 0xffff;
		return crz;
	}

	/**
	 * Returns a pretty string representation of the wrapBytes of this packet
	 */
    @Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		byte[] bytes = getBytes();
		for(int i=0; i< bytes.length; i++) {
			buffer.append(CJIO.toHex(bytes[i], 2));
			buffer.append(" ");
		}
		return buffer.toString();
	}
}
