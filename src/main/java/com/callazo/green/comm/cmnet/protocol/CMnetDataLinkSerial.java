/*
 * CMnetDataLinkSerial is a serial data link whose incoming bytes either go to normal packet
 * assembly or, in raw mode, into a 500-byte ring buffer, with a notify on the RawTap monitor to
 * wake a waiting caller. The direct-network methods use raw mode: testForDirectNetwork listens for
 * a "#xx]" token, sendNDGrabNet waits for a whole token and then sends bursts of '!' until the
 * line goes quiet, and sendNDReleaseNet sends the captured token back and waits for a reply. The
 * reader thread in assembleData and the caller thread share the ring buffer, ndtokstr and the
 * rawMode monitor. Every packet carries one dummy "serial" address with a single zero byte.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.DataLinkSerial;
import com.callazo.green.commbase.IDLNotify;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.RingBuffer;
import com.callazo.green.commbase.RingBufferException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

public class CMnetDataLinkSerial extends DataLinkSerial implements CMnetDataLink
{

    private static final CJTrace trace = new CJTrace(CMnetDataLinkSerial.class);

    /**
     * Shared by the reader thread, which fills it, and the handshake methods, which read it
     * through RawTap.
     */
    private RingBuffer ringBuffer = new RingBuffer(500);

    /**
     * Standard constructor: leaves serialPort null.
     */
    public CMnetDataLinkSerial()
    {
        super(null);
    }

    /**
     * This constructor "imports" an existing serialport.
     * @param serialPort   Serial port to be used.
     */
    public CMnetDataLinkSerial(SerialPort serialPort)
    {
        super(serialPort);
    }

    private RawTap rawMode = new RawTap();
    private boolean dnMode = false;
    /**
     * Set only by the grab and release handshakes; in DN mode it decides whether incoming bytes
     * reach packet assembly.
     */
    private boolean networkGrabbed = false;

    public void registerRawMode()
    {
        // Clearing before registering drops bytes left from an earlier raw session.
        ringBuffer.clear();
        rawMode.setResults(ringBuffer);
        rawMode.register();
    }

    public void unregisterRawMode()
    {
        rawMode.unregister();
    }

    public void setDNMode(boolean value)
    {
        dnMode = value;
    }


    protected void assembleData(byte[] readBuffer, int numBytes)
    {
        // raw mode grabs data before the check on full packets or
        // direct network (<-- that will be on serial line sometimes).
        if (rawMode.haveListener())
        {
            if (trace.detail)
            {
                trace.info("IN(RAW): " + new String(readBuffer, 0, numBytes));
            }

            try
            {
                // The notify under the monitor wakes a handshake method blocked in rawMode.wait;
                // if the add fails, the fault is logged and those bytes are lost.
                ringBuffer.add(readBuffer, numBytes);
                synchronized (rawMode)
                {
                    rawMode.notify();
                }
            }
            catch (RingBufferException e)
            {
                CJProduct.logFault("RawMode date could not be added to the ring buffer. ", e);
            }
        }
        else if ((dnMode && networkGrabbed) || !dnMode)
        {
            // Outside DN mode data always goes to assembly; in DN mode only after a successful
            // grab, otherwise it is dropped.
            super.assembleData(readBuffer, numBytes);
        }
    }


    protected Packet createPacket(byte[] existingBuffer, int length)
    {
        Packet pkt = new CMnetPacket(existingBuffer, length);
        // Every received packet gets the same dummy source address, since a serial line has only
        // one peer.
        pkt.setSourceAddress(getDummyCMnetAddress());
        return pkt;
    }

    protected void process(Packet p)
    {
        // Counts the data length, where the IP link counts the buffer size.
        DLObservable.addIn(p.getData().length);
        super.process(p);
    }


    /** Gets the Address of the underlying device represented by this DataLink object.
     *
     * @return a dummy serial Address.
     */
    public Address getAddress()
    {
        return getDummyCMnetAddress();
    }

    /** Start the DataLink (open streams, init data structures, start I/O).
     *
     */
    public void start(String name)
    {
        super.start(name);
    }


    /**
     * Reports whether the serial link is alive.
     *
     * @return always returns true
     */
    public boolean isAlive()
    {
        return true;
    }

    public void send(CMnetPacket p)
    {
        // Raw mode is switched off so that replies to a normal send reach packet assembly instead
        // of the ring buffer.
        unregisterRawMode();
        sendSpecial(p);
    }

    private void sendSpecial(CMnetPacket p)
    {
        // add dummy address here since all serial commands will go down interface. Don't
        // need name of computer.
        p.setDestinationAddress(getDummyCMnetAddress());
        DLObservable.addOut(p.getBuffer().getBufferSize());
        super.send(p);
    }

    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(new String(p.getData()));

        return sb.toString();
    }


    private CMnetAddress getDummyCMnetAddress()
    {
        byte[] ipAddress = getDummyIPAddress();
        return new CMnetAddress("serial", ipAddress, null);

    }


    private byte[] getDummyIPAddress()
    {
        byte[] ipAddress = new byte[1];
        ipAddress[0] = 0x00;
        return ipAddress;
    }

    /**
     * Holds the direct-network token; foundToken overwrites the two middle characters, so "#07]"
     * seen on the line makes the release send "#07]".
     */
    char[] ndtokstr = { '#', '0', '1', ']' };

    /**
     *
     * @param p
     * @param retries not used
     * @throws CommException
     */
    public void sendNDReleaseNet(CMnetPacket p, int retries) throws CommException
    {
        p.encodeASCII(new String(ndtokstr));
        sendSpecial(p);
        registerRawMode();
        // Up to 10 polls with 100 ms waits, about one second; a reply of 't', '[' or '!' ends the
        // release early.
        for (int i = 0; i < 10; i++)
        {
            // it is expected that only one wait will happen here before
            // the reading thread captures the data and notifies the wake up.
            if (rawMode.hasData())
            {
                char c = rawMode.getChar();
                if ((c == 't') || (c == '[') || (c == '!'))
                {
                    unregisterRawMode();
                    networkGrabbed = false;
                    return;
                }
            }
            synchronized (rawMode)
            {
                try
                {
                    rawMode.wait(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // With no reply the fixed token "#01]" is sent instead of the captured one; networkGrabbed
        // ends false on either path.
        p.resetWritePointers();
        p.encodeASCII("#01]");
        sendSpecial(p);
        unregisterRawMode();
        networkGrabbed = false;
    }


    public void sendNDGrabNet(CMnetPacket p, int retries) throws CommException
    {
        boolean done = false;
        registerRawMode();
        // Each pass clears the buffer and waits 500 ms; a silent pass ends the wait, and while raw
        // mode is registered a token cut off by the end of the data does not count, so the loop
        // waits for a whole one.
        while (!done)
        {
            rawMode.clear();
            synchronized (rawMode)
            {
                try
                {
                    rawMode.wait(500);
                }
                catch (InterruptedException e)
                {
                }
            }
            if (!rawMode.hasData())
            {
                break;
            }
            if (rawMode.foundToken())
            {
                done = true;
            }
        }

        p.encodeASCII("!   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   !   ");
        // The retries argument sets how many bursts are sent.
        for (int i = 0; i < retries; i++)
        {
            sendSpecial(p);
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
            }

            // Up to 91 windows of 18 ms after each burst; the first window with no incoming data
            // means the network is grabbed.
            for (int j = 0; j < 91; j++)
            {
                // if no data arrives during a short wait then the network is grabbed
                rawMode.clear();
                synchronized (rawMode)
                {
                    try
                    {
                        rawMode.wait(18);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (!rawMode.hasData())
                {
                    unregisterRawMode();
                    networkGrabbed = true;
                    return;
                }
            }
        }
        unregisterRawMode();
        networkGrabbed = false;

        // An exception is thrown only when data is still arriving after all bursts; a quiet line
        // simply returns with networkGrabbed false.
        if (rawMode.hasData())
        {
            throw new CMnetException((short) 28171);
        }
    }


    public boolean testForDirectNetwork() throws CommException
    {
        registerRawMode();
        rawMode.clear();
        synchronized (rawMode)
        {
            try
            {
                // Waits 500 ms, then a further 2000 ms if nothing has arrived, holding the monitor
                // throughout.
                rawMode.wait(500);
            }
            catch (InterruptedException e)
            {
            }

            if (!rawMode.hasData())
            {
                try
                {
                    rawMode.wait(2000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        unregisterRawMode();

        // The tap is already unregistered here, so a "#" too near the end of the data still counts
        // as a direct network.
        if (rawMode.foundToken())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    class RawTap implements IDLNotify
    {
        RingBuffer rb;
        boolean listener = false;

        public void register()
        {
            listener = true;
        }

        public void unregister()
        {
            listener = false;
        }

        public boolean haveListener()
        {
            return listener;
        }


        /**
         * The argument is cast to RingBuffer; any other type throws ClassCastException.
         */
        public void setResults(Object resultData)
        {
            rb = (RingBuffer) resultData;
        }

        public boolean hasData()
        {
            if (rb.numberBytesAvailable() > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public void clear()
        {
            rb.clear();
        }

        public char getChar()
        {
            try
            {
                return (char) rb.getByte();
            }
            catch (RingBufferException e)
            {
                // A failed read yields character 0.
                return 0;
            }
        }


        public boolean foundToken() throws CommException
        {
            int size;
            char c;
            if (rawMode.hasData())
            {
                size = rb.numberBytesAvailable();
                while (size > 0)
                {
                    c = rawMode.getChar();

                    // skip bytes with the high bit set
                    if ((byte) c >= 0)
                    {
                        size--;
                        if (c == '#')
                        {
                            // Two digits and the closing ']' must still be available.
                            if (rb.numberBytesAvailable() < 3)
                            {
                                // a cut-off token is not kept; it still shows a direct network
                                // to a test that has stopped listening, while a grab waits for
                                // a whole token
                                return !listener;
                            }
                            ndtokstr[1] = rawMode.getChar();
                            ndtokstr[2] = rawMode.getChar();
                            rawMode.getChar(); // grab ']'
                            size = size - 3;
                            return true;
                        }
                    }

                }
            }
            return false;
        }
    }



}
