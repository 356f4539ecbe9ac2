package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serial data link that buffers incoming bytes as packets on a queue and writes outgoing packets
 * straight to the port. Subclasses decide how raw bytes become a Packet.
 */
public abstract class DataLinkSerialEx extends BaseDataLink
    implements SerialPortEventListener
{
    private static final CJTrace trace = new CJTrace(DataLinkSerialEx.class);

    /** Maximum number of bytes that I read from the serial port at a single time */
    private static final int MAX_DG_SIZE = 2000;


    /**
     * This is the serial port which this data link sends/receives data on.
     */
    private SerialPort mySerialPort;

    /**
     * Serial port synchronizes send/close on this object.
     */
    private Object serialPortMonitor = new Object();


    /**
     * Construct this data link using the given serial port.
     * @param  serialPort Serial port to link to
     */
    public DataLinkSerialEx(SerialPort serialPort)
    {
        mySerialPort = serialPort;
        int datarate = 9600;
        // Without a port the statistics group is built for 9600 baud; with one it takes the port's
        // own rate.
        if (mySerialPort != null) datarate = mySerialPort.getBaudRate(); 
        DLObservable = new DLStatGroup("DataLink Serial", datarate);
    }

    /**
     * Sets the serial port and initializes the data link. If the serial port
     * was previously set, an exception is thrown.
     * @param  serialPort New serial port to use
     * @throws CommException if the serial port has already been set.
     */
    public void init(SerialPort serialPort) throws CommException
    {
        // A port set here must be released by closeDataLink, which nulls the field, before a
        // second init can succeed.
        if (mySerialPort != null)
            throw new CommException(4017,
                                    "Serial port can not be initialized multiple times. " +
                                    "Check that the port was correctly closed before " +
                                    "calling initialize again. ");

        mySerialPort = serialPort;
        init();
    }

    /**
     * Get current serial port
     * @return serial port
     */
    public SerialPort getSerialPort() {

        return mySerialPort;
    }

    /**
     * Use this object for synchronization.
     * @return object used to synchronize on
     */
    public Object getMonitor() { return serialPortMonitor; }


    public void init() throws CommException
    {
        // With no port attached this does nothing, so the base link stays uninitialized and
        // isAlive stays false.
        if (mySerialPort != null) super.init();
    }

    public String toString()
    {
        if( mySerialPort == null ) return "No serial port attached ";
        return mySerialPort.getName();
    }


    /**
     * Returns whether this data link is "alive".
     * This method returns true if: (port is not null) and (base class thinks I'm alive).
     * @return true if this data link object is "alive".
     */
    public boolean isAlive()
    {
        return mySerialPort != null && super.isAlive();
    }

    /**
     * Whether this data link needs to pace outgoing data.
     * 
     * @return true if the network is ticklish (needs to pace data)
     */
    public boolean isTicklish() {
        return true;
    }

    public void uninitializeDataLink()
    {
        closeDataLink();
    }

    public void send(Packet p)
    {
        try
        {
            if( mySerialPort == null )
            {
                if( trace.verbose ) trace.error("Serial port is null! " +
                                                     "Cannot write packet " + debugDump(p) + " to serial port", new Throwable());
                return;
            }
            // Holding the monitor keeps closeDataLink from nulling the port or removing the
            // listener while a packet is written.
            synchronized( serialPortMonitor )
            {
                if( trace.verbose ) trace.info("OUT(" + mySerialPort.getName() +  "): " + debugDump(p));

                // Outgoing bytes are counted before the second null check, so a packet dropped by
                // a concurrent close is still counted.
                DLObservable.updateRawOut( p.getData().length );

                //Check port again because it might have been closed before entering this synch block.
                if( mySerialPort == null ) return;

                OutputStream os = mySerialPort.getOutputStream();
                os.write(p.getData());
            }
        }
        catch(IOException e)
        {
            String msg = "DL_UNITDATA_request() IOException. No request could be made due to input/output exception. ";
            if( trace.general ) trace.error(msg + e );
            CommEnvironment.logError(4016, msg + e.toString());
            // Any write failure closes the whole link rather than retrying the packet.
            close();
        }
    }

    protected void initializeDataLink() throws CommException
    {
        // Without a port there is nothing to listen on, so initialization quietly succeeds.
        if (mySerialPort == null) return;

        synchronized( serialPortMonitor )
        {
			try
			{
                mySerialPort.addEventListener(this);
			}
			catch (Exception e)
			{
                String msg = "Exception while adding serial port listener: ";
                CommEnvironment.logError(4021, msg + e.getMessage());
                if (trace.general) trace.error(msg, e);
                throw new CommException(msg, 106);
			}

            // Data events are switched on only after the listener is added, so no DATA_AVAILABLE
            // event arrives with no listener.
            mySerialPort.notifyOnDataAvailable(true);

        }
    }

    protected void closeDataLink()
    {
        // Closing twice is harmless; the second call sees a null port and returns.
        if (mySerialPort == null)return;

        synchronized( serialPortMonitor )
        {
            try
            {
                mySerialPort.notifyOnDataAvailable(false);
            }
            catch( NullPointerException ne )
            {}
            mySerialPort.removeEventListener();
            mySerialPort = null;
        }
    }

    /**
     * Filled by the serial event thread through assembleData and drained by read on the processing
     * thread.
     */
    protected BlockingQueue<Packet> serialQueue = new LinkedBlockingQueue<Packet>();
    protected Packet read() throws InterruptedException
    {
        Packet packet = null;
        try
        {
            // The one second poll is repeated until a packet arrives, so this call only returns
            // with data or by throwing.
            do
            {
                packet = serialQueue.poll(1, TimeUnit.SECONDS);
            }
            while( packet == null );
            return packet;
        }
        catch (Exception e)
        {
            // Any failure while polling, including a real interrupt, reaches the caller as
            // InterruptedException.
            throw new InterruptedException();
        }
    }

    private void processData()
    {
        if (mySerialPort == null)return;

        SerialPort localCopy = null;
        synchronized( serialPortMonitor )
        {
            if( mySerialPort == null )return; //Serial port was closed between the check and the synch statement

            // The port is copied under the lock so reading can go on without the lock while close
            // nulls the field.
            localCopy = mySerialPort;
        }

        try
        {
            while(localCopy.getInputStream().available() > 0)
            {
                // A new buffer for each chunk, since assembleData hands the array to createPacket,
                // which may keep it.
                byte[] readBuffer = new byte[MAX_DG_SIZE];

                // One read takes up to MAX_DG_SIZE bytes. The loop goes on while the stream still
                // reports bytes available.
                int numBytes = localCopy.getInputStream().read(readBuffer);

                DLObservable.updateRawIn(numBytes);

                assembleData(readBuffer, numBytes);
                
                // The 10 ms pause lets more bytes arrive, so a message is less often split over
                // many small packets.
                try { Thread.sleep(10); } catch (InterruptedException ie) {} //Give the data a chance to pile up
            }
       }
        catch(IOException e)
        {
            String msg = "Exception while reading from serial port";
            if (trace.general) trace.error(msg, e);
            CommEnvironment.logError(4017, msg + e.toString());
        }
        catch( IllegalStateException ilse )
        {
            if( trace.general ) trace.error("Exception while reading from serial port", ilse);
        }
    }

    protected void assembleData(byte[] readBuffer, int numBytes)
    {
        Packet p = createPacket(readBuffer, numBytes);
        // Uses the field rather than the local copy, so a close during reading can make this
        // verbose trace fail.
        if( trace.verbose ) trace.info("IN(" + mySerialPort.getName() + "): " + debugDump(p));
        serialQueue.offer(p);
    }

    public void serialEvent( SerialPortEvent event )
    {
    	switch( event.getEventType() )
        {
            // Only data-available events are handled; every other serial event type is ignored.
            case SerialPortEvent.DATA_AVAILABLE:
                if( mySerialPort != null ) processData();
                
                break;
            default:
        }
    }

    /**
     * Builds a packet from the first length bytes of buffer. The buffer is not reused by the
     * caller.
     */
    protected abstract Packet createPacket(byte[] buffer, int length);




    //************************************************************************
    //************************************************************************
    // MAIN METHOD FOLLOWS - Allows for standalone testing
    //************************************************************************
    //************************************************************************
    private static class CListener implements CJTrace.Listener
    {
        public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
        {
            if (trace.on)
            {
                System.out.println(traceFor.getClassName() + " " + msg);
                if( t != null ) t.printStackTrace();
            }
        }
    }
    private static CListener clistener = new CListener();


    private static String getInput()
    {
        try
        {
            java.io.InputStreamReader isr = new java.io.InputStreamReader(System.in);
            java.io.BufferedReader br = new java.io.BufferedReader(isr);
            return br.readLine();
        }
        catch (java.io.IOException e)
        {
            return "";
        }
    }

    public static void main(String[] args)
    {
        CJTrace.init();
        CJTrace.addListener(clistener);
        trace.setLevel(CJTrace.VERBOSE);

        SerialPort serialPort = null; 
        try
        {
            // Default values: "COM1", 9600, 8, 1, 0
            serialPort = SerialPortManager.initializeSerialPort("COM1", 9600, 8, 1, 0);
        }
        catch( SerialPortException ce )
        {
            if( trace.general ) trace.error(ce.getMessage(), ce);
            System.out.println(ce.getMessage());
            throw new com.callazo.green.common.CJRuntimeException(ce.getMessage());
        }

        DataLinkSerialEx me = new DataLinkSerialEx(serialPort)
        {
            // The buffer is copied to exactly len bytes because it is sized MAX_DG_SIZE and only
            // part of it is filled.
            protected Packet createPacket(byte[] buffer, int len)
            {
                byte[] newbuff = new byte[len];
                System.arraycopy(buffer, 0, newbuff, 0, len);
                return new Packet(new Buffer(newbuff));
            }

        };

        try
        {
            me.init();
            me.start("dlsex");
        }
        catch(CommException e)
        {
            e.printStackTrace();
        }

        byte[] data = "This is a test".getBytes();

        Packet packettest1 = new Packet(new Buffer(data));


        String s = "1";
        // Console loop: "1" sends the test packet again, "0" quits, and any other input is read
        // and ignored.
        while (!"0".equals(s))
        {
            if (s.equals("1"))
            {
            	me.send(packettest1);
            }
            s = getInput();
        }

        me.close();

        System.exit(0);
    }

}
