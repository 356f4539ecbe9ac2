/*
 * Builds outgoing PTP frames and parses incoming ones. Each frame on the wire is two preamble
 * bytes, a frame type, a two-byte big-endian data length, and an 8-bit header CRC. When the length
 * is non-zero, the data and a 16-bit CRC follow, with the CRC sent low byte first. To receive a
 * frame, call loadPacketHeader, then isReceivedHeaderValid, then loadPacketData, then
 * isReceivedDataValid, because each step relies on fields set by the one before it. To send a
 * frame, a static factory sets frameType and dataLength, and getBytes serializes the frame once
 * and keeps the result.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

public class PTPPacket extends BACnetPacket
{
    private static final CJTrace trace = new CJTrace(PTPPacket.class);
    /**
     * getBytes writes these two bytes at the start of every frame, but loadPacketHeader does not
     * read them, so the caller must already have consumed them from the ring buffer.
     */
    public static final byte preamble1 = 0x55;
    public static final byte preamble2 = (byte) 0xff;
    /**
     * Two preamble bytes, plus the frame type, plus two length bytes, plus the header CRC, make 6
     * bytes.
     */
    public static final int PTPPacket_Header_Size = 6;

    /**
     * In the acknowledge and negative-acknowledge codes, an even value belongs to the DATA0
     * variant and the next odd value to the DATA1 variant; getType lists them explicitly rather
     * than relying on this pattern.
     */
    public final static byte HEARTBEAT_XOFF      = 0x00;
    public final static byte HEARTBEAT_XON       = 0x01;
    public final static byte DATA0               = 0x02;
    public final static byte DATA1               = 0x03;
    public final static byte DATA0_ACK_XOFF      = 0x04;
    public final static byte DATA1_ACK_XOFF      = 0x05;
    public final static byte DATA0_ACK_XON       = 0x06;
    public final static byte DATA1_ACK_XON       = 0x07;
    public final static byte DATA0_NAK_XOFF      = 0x08;
    public final static byte DATA1_NAK_XOFF      = 0x09;
    public final static byte DATA0_NAK_XON       = 0x0a;
    public final static byte DATA1_NAK_XON       = 0x0b;
    public final static byte CONNECT_REQ         = 0x0c;
    public final static byte CONNECT_RESP        = 0x0d;
    public final static byte DISCONNECT_REQ      = 0x0e;
    public final static byte DISCONNECT_RESP     = 0x0f;
    public final static byte TEST_REQ            = 0x14;
    public final static byte TEST_RESP           = 0x15;

    /**
     * These are selector arguments for getHeartbeat, getAck and getNak, not frame type codes.
     */
    public final static int XOFF       = 0x00;
    public final static int XON        = 0x01;

    byte frameType;
    /**
     * Counts only the payload bytes and excludes the two CRC bytes; a value read from the wire
     * ranges from 0 to 65535.
     */
    int dataLength;
    byte headerCRC8;
    /**
     * Holds the two received CRC bytes in arrival order, low byte first, and stays null until
     * loadPacketData runs.
     */
    byte[] dataCRC16;
    boolean complete = false;

    /**
     * Caches the serialized frame after the first getBytes call, so the frame type, length and
     * data must be final before getBytes, toString or dump is first called.
     */
    private byte[] completePacketData = null;

    /**
     * The length passed here becomes dataLength, so it also sets how many bytes of the array
     * getBytes sends.
     */
    public PTPPacket(byte[] data, int length)
    {
        super(data, length);                            // Construct a standard BACnet packet.
        dataLength = length;
    }

    /**
     * Leaves frameType and dataLength at 0; the factories set them afterwards.
     */
    public PTPPacket()  {
    }

    /**
     * Expects the ring buffer to be positioned at the frame type byte, and reads four bytes from
     * it.
     */
    public static PTPPacket loadPacketHeader(RingBuffer buf) throws RingBufferException
    {
//    byte                       // Frame type byte.
//    unsigned 2 bytes           // Length of Data.
//    byte                       // CRC8 Header checksum.

        PTPPacket packet = new PTPPacket();
        packet.frameType = buf.getByte();
        // The two bytes are read high byte first; for example, 0x01 then 0x2C gives a length of
        // 300.
        packet.dataLength  = ((0xff & buf.getByte()) << 8) | (0xff & buf.getByte());
        packet.headerCRC8  = buf.getByte();

        return packet;
    }


    /**
     * Decodes the buffer bytes using the platform default charset.
     */
    protected String getPassword()   {
        byte[] data = getBuffer().getData();
        return new String(data);
    }

    public byte[] getBytes()
    {
        byte[] data = getBuffer().getData();

        int size = 0;

        // A null buffer gives size 0, so only the header is emitted, although the header still
        // carries dataLength.
        if (data != null && dataLength > 0)
        {
            size = dataLength + 2;                      // Add space for the CRC.
        }

        if (completePacketData != null)
        {
            return(completePacketData);
        }

        completePacketData = new byte[PTPPacket_Header_Size + size];    // Create the actual byte array to transmit.

        int offset = 0;

        completePacketData[offset++] = preamble1;
        completePacketData[offset++] = preamble2;
        completePacketData[offset++] = frameType;
        completePacketData[offset++] = (byte) ((dataLength >> 8) & 0xff);
        completePacketData[offset++] = (byte) (dataLength & 0xff);

        completePacketData[offset++] = calcHeaderCRC();

        // The CRC is computed over the same bytes while they are copied, so the checksum always
        // covers exactly the dataLength bytes that were sent.
        if (size > 0)
        {
            int dataCRC = 0xffff;                 // CRC must start as FFFF.
            for (int i = 0; i < dataLength; i++)
            {
                completePacketData[offset++] = data[i];
                dataCRC = calcDataCRCHelper(data[i], dataCRC);
            }

            short onesCompliment = (short) (dataCRC ^ 0xffff);       // Ones' complement of the CRC, sent least significant byte first.
            // For example, a CRC register of 0x1234 has the complement 0xEDCB, which is sent as
            // 0xCB and then 0xED.
            byte lsb = (byte) (onesCompliment & 0xff);
            byte msb = (byte) ((onesCompliment >> 8) & 0xff);
            completePacketData[offset++] = lsb;
            completePacketData[offset++] = msb;
        }

        return(completePacketData);
    }

    /**
     * Must be called after loadPacketHeader, because dataLength decides how many bytes are taken
     * before the two CRC bytes.
     */
    public void loadPacketData(RingBuffer buf) throws RingBufferException
    {
        byte[] data = buf.getData(dataLength);
        super.setBuffer(new ASNBuffer(data));

        dataCRC16 = new byte[2];
        dataCRC16[0] = buf.getByte();
        dataCRC16[1] = buf.getByte();
    }

    /**
     * Recomputes the CRC from the type and length that were read and compares it with the CRC8
     * that was received.
     */
    public boolean isReceivedHeaderValid()
    {
        byte crc = calcHeaderCRC();
        return(crc == headerCRC8);
    }

    /**
     * Needs dataCRC16, which loadPacketData sets; the check runs the data bytes and then the
     * received CRC bytes through the same CRC register.
     */
    public boolean isReceivedDataValid()
    {
        byte[] data = getBuffer().getData();

        int crc = 0xffff;
        for (int i = 0; i < dataLength; i++)
        {
            crc = calcDataCRCHelper(data[i], crc);
        }

        byte lsb = dataCRC16[0];
        byte msb = dataCRC16[1];
        // The CRC bytes are fed in the order they arrived, low byte first, which matches the order
        // getBytes writes them.
        crc = calcDataCRCHelper(lsb, crc);
        crc = calcDataCRCHelper(msb, crc);

        if (trace.verbose)
        {
            if (dataLength > 2) {
                trace.info("Beginning bytes=" + data[0] + " " + data[1] + " " + data[2]);
            }
            else {
                trace.info("Beginning bytes=" + CJIO.byteArrayToString(data));
            }
            trace.info("dataCRC16[0]=" + dataCRC16[0] + " dataCRC16[1]=" + dataCRC16[1]);
            trace.info("Length=" + dataLength + " CRC=" + crc);
        }

        return (crc == 0xF0B8);             // The constant magic hex number that should always result when calculating the dataChecksum.
    }

    /**
     * Worked example for a zero-length heartbeat with type 0x00: the register goes from 0xFF to
     * 0x55, then 0x33, then 0x11, and the final inversion gives 0xEE, so the frame is 55 FF 00 00
     * 00 EE.
     */
    private byte calcHeaderCRC()
    {
        byte crc = (byte) 0xff;
        crc = calcHeaderCRCHelper(frameType, crc);
        crc = calcHeaderCRCHelper((byte) ((dataLength >> 8) & 0xff) , crc);
        crc = calcHeaderCRCHelper((byte) (dataLength & 0xff) , crc);

        crc = (byte) (crc ^ 0xff);
        return(crc);
    }

    /**
     * Applies one byte to the 8-bit header CRC register using a shift-and-XOR form, with no lookup
     * table.
     */
    private byte calcHeaderCRCHelper(byte dataValue, byte crcValue)
    {
        short crc = (short) ((crcValue & 0xff) ^ (dataValue & 0xff));
        // XORs the value with itself shifted left by 1 to 7 places; for 0xFF this gives 0x5555.
        crc = (short) ((crc & 0xff) ^ (crc << 1) ^ (crc << 2) ^ (crc << 3) ^ (crc << 4) ^ (crc << 5) ^ (crc << 6) ^ (crc << 7));
        // Folds bit 8 back into bit 0 while keeping bits 1 to 7; for 0x5555 the result is 0x55.
        crc = (byte) ((crc & 0xfe) ^ ((crc >> 8) & 1));

        return(byte)(crc);
    }

    /**
     * Applies one byte to the 16-bit data CRC register; both the input and the output are masked
     * to 16 bits.
     */
    private int calcDataCRCHelper(byte dataValue, int crcValue)
    {
        crcValue = crcValue & 0xffff;
        int crc = ((crcValue & 0xff) ^ (dataValue));
        // Java sign-extends a negative data byte in the XOR above, and this mask removes those
        // upper bits before the shifts.
        crc = crc & 0xff;
        crc = (crcValue >> 8) ^ (crc << 8) ^ (crc << 3) ^ (crc << 12) ^ (crc >> 4) ^ (crc & 0x000f) ^ ((crc & 0x000f) << 7);
        return(crc & 0xffff);
    }

    /**
     * Calls getBytes, so printing a packet also fills the serialization cache.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        byte[] bytes = getBytes();

        buf.append(CJIO.byteArrayToString(bytes));

        return buf.toString();
    }

    /**
     * Frame type 0xFF matches no switch case, so getFrameTypeAsString shows this packet as "-1".
     */
    public static PTPPacket createPTPRequester()
    {
        PTPPacket pt = new PTPPacket();

        byte[] data = new byte[]{0x42, 0x41, 0x43, 0x6e, 0x65, 0x74, 0x0d,};

        pt.frameType = (byte) 0xff;
        pt.dataLength = 0x00;

        pt.setBuffer(new Buffer(data));

        return pt;
    }

    public static PTPPacket getConnectReq() {

        PTPPacket pt = new PTPPacket();

        pt.frameType = 0x0c;
        pt.dataLength = 0x00;

        return pt;
    }
    public static PTPPacket getDisconnectReq()  {

        PTPPacket pt = new PTPPacket();

        pt.frameType = 0x0e;
        pt.dataLength = 0x00;

        return pt;
    }

    /**
     * With a password, the constructor sets dataLength to the password length; with null,
     * dataLength stays 0 and only a header is sent.
     */
    public static PTPPacket getConnectResp(String password)  {
        PTPPacket pt = null;

        if (password == null)  {
            pt = new PTPPacket();
        } else  {
            pt = new PTPPacket(password.getBytes(), password.length());
        }
        pt.frameType = 0x0d;

        return pt;
    }

    public static PTPPacket getDisconnectResp()  {

        PTPPacket pt = new PTPPacket();

        pt.frameType = 0x0f;
        pt.dataLength = 0x00;

        return pt;
    }

    /**
     * Uses the given buffer as the payload, and takes its size as the length; with null, the
     * response has no data.
     */
    public static PTPPacket getTestResp(ASNBuffer data)  {

        PTPPacket pt = new PTPPacket();

        if (data != null)  {
            pt.setBuffer(data);
            pt.dataLength = data.getBufferSize();
        }
        pt.frameType = 0x15;

        return pt;
    }

    public static PTPPacket getTestReq()  {

        PTPPacket pt = new PTPPacket();

        pt.frameType = 0x14;
        pt.dataLength = 0x00;

        return pt;
    }

    /**
     * Any value other than XOFF produces HEARTBEAT_XON.
     */
    public static PTPPacket getHeartbeat(final int xonxoff)    {

        PTPPacket pt = new PTPPacket();

        if (xonxoff == XOFF) pt.frameType = HEARTBEAT_XOFF;
        else pt.frameType = HEARTBEAT_XON;
        pt.dataLength = 0;

        return pt;
    }

    /**
     * The type must be 0 or 1 and xonxoff must be XOFF or XON; for any other combination frameType
     * keeps its default of 0.
     */
    public static PTPPacket getAck(final int type, final int xonxoff)    {

        PTPPacket pt = new PTPPacket();

        if ((xonxoff == XOFF) && (type == 0)) pt.frameType = DATA0_ACK_XOFF;
        else if ((xonxoff == XOFF) && (type == 1)) pt.frameType = DATA1_ACK_XOFF;
        else if ((xonxoff == XON) && (type == 0)) pt.frameType = DATA0_ACK_XON;
        else if ((xonxoff == XON) && (type == 1)) pt.frameType = DATA1_ACK_XON;
        pt.dataLength = 0;

        return pt;
    }

    public static PTPPacket getNak(final int type, final int xonxoff)    {

        PTPPacket pt = new PTPPacket();

        if ((xonxoff == XOFF) && (type == 0)) pt.frameType = DATA0_NAK_XOFF;
        else if ((xonxoff == XOFF) && (type == 1)) pt.frameType = DATA1_NAK_XOFF;
        else if ((xonxoff == XON) && (type == 0)) pt.frameType = DATA0_NAK_XON;
        else if ((xonxoff == XON) && (type == 1)) pt.frameType = DATA1_NAK_XON;
        pt.dataLength = 0;

        return pt;
    }

    public boolean isData()
    {

        return ((frameType == DATA0) || (frameType == DATA1));
    }

    public boolean isAck()
    {

        return ((frameType == DATA0_ACK_XOFF)
               || (frameType == DATA1_ACK_XOFF)
               || (frameType == DATA0_ACK_XON)
               || (frameType == DATA1_ACK_XON));
    }

    public boolean isNak()
    {

        return ((frameType == DATA0_NAK_XOFF)
               || (frameType == DATA1_NAK_XOFF)
               || (frameType == DATA0_NAK_XON)
               || (frameType == DATA1_NAK_XON));
    }

    /**
     * Only acknowledge, negative-acknowledge and heartbeat XON codes count here; DATA0 and DATA1
     * frames return false.
     */
    public boolean isXON()    {
         return ((frameType == DATA0_ACK_XON)
               || (frameType == DATA1_ACK_XON)
               || (frameType == DATA0_NAK_XON)
               || (frameType == DATA1_NAK_XON)
               || (frameType == HEARTBEAT_XON));
    }

    public boolean isConnectReq()    {

        return (frameType == CONNECT_REQ);
    }

    public boolean isConnectResp()    {

        return (frameType == CONNECT_RESP);
    }

    public boolean isDisconnectReq()    {

        return (frameType == DISCONNECT_REQ);
    }

    public boolean isDisconnectResp()    {

        return (frameType == DISCONNECT_RESP);
    }

    // 0 = DATA0
    // 1 = DATA1
    public int getType()    {

        // Data frames and their acknowledge and negative-acknowledge frames map to sequence 0 or
        // 1.
        if ((frameType == DATA0)
            || (frameType == DATA0_ACK_XOFF)
            || (frameType == DATA0_ACK_XON)
            || (frameType == DATA0_NAK_XOFF)
            || (frameType == DATA0_NAK_XON))   return 0;
        if ((frameType == DATA1)
            || (frameType == DATA1_ACK_XOFF)
            || (frameType == DATA1_ACK_XON)
            || (frameType == DATA1_NAK_XOFF)
            || (frameType == DATA1_NAK_XON))   return 1;
        // Heartbeat, connect, disconnect and test frames have no sequence.
        return -1;
    }

    /**
     * Passing -1 matches every frame that has no sequence.
     */
    public boolean typeMatches(int sequence)    {

        if (getType() == sequence) return true;
        return false;
    }

    public String getFrameTypeAsString()
    {
        switch (frameType)
        {
            case 0x00: return("HEARTBEAT XOFF");
            case 0x01: return("HEARTBEAT XON");
            case 0x02: return("DATA0");
            case 0x03: return("DATA1");
            case 0x04: return("DATA0 ACK XOFF");
            case 0x05: return("DATA1 ACK XOFF");
            case 0x06: return("DATA0 ACK XON");
            case 0x07: return("DATA1 ACK XON");
            case 0x08: return("DATA0 NAK XOFF");
            case 0x09: return("DATA1 NAK XOFF");
            case 0x0a: return("DATA0 NAK XON");
            case 0x0b: return("DATA1 NAK XON");
            case 0x0c: return("CONNECT REQ");
            case 0x0d: return("CONNECT RESP");
            case 0x0e: return("DISCONNECT REQ");
            case 0x0f: return("DISCONNECT RESP");
            case 0x14: return("TEST REQ");
            case 0x15: return("TEST RESP");

        }

        // Unknown codes are printed as a signed decimal byte, so 0xFF appears as "-1".
        return("" + frameType);
    }

    /**
     * A null level prints only the raw frame; otherwise the name is added at detail level, along
     * with the password bytes for a connect response.
     */
    @Override
    public String dump(final CJTrace level)
    {
        StringBuffer sb = new StringBuffer();

        if ( level == null )  {
            sb.append(" <");
            sb.append(CJIO.byteArrayToString(this.getBytes()));
            sb.append(">");
        } else  {
            if (level.general)  {

            }
            if (level.detail)  {
                sb.append(getFrameTypeAsString());
                if (frameType == CONNECT_RESP) {
                    if (dataLength > 0) {
                        sb.append(" <");
                        sb.append(CJIO.byteArrayToString(getBuffer().getData()));
                        sb.append("> ");
                    } else {
                        sb.append(" <NO PASSWORD> ");
                    }
                }
            }
            // Data frames always get their raw bytes appended, whatever the trace level is.
            if (level.verbose || frameType == DATA0 || frameType == DATA1)  {
                sb.append(" <");
                sb.append(CJIO.byteArrayToString(getBytes()));
                sb.append(">");
            }
        }
        return sb.toString();
    }

}
