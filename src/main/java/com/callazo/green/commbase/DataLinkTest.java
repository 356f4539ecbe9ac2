/*
 * Simulates a data link without hardware. A packet passed to send is turned into a hex key and
 * looked up in the mapping table; when a DataInformation entry matches, its stored response goes
 * through the single newIncoming slot to the thread blocked in read. The notifyMe lock guards that
 * slot, and send, read and close all hand off through it. Subclasses build the packets and
 * addresses and fill the mapping.
 */
package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.HashMap;
import java.util.Map;

public abstract class DataLinkTest extends BaseDataLink
{
    private static final CJTrace trace = new CJTrace(DataLinkTest.class);


    private Address myAddress;

    /**
     * One canned exchange: the request bytes that trigger it, the response bytes returned for it,
     * and the two addresses.
     */
    protected class DataInformation
    {
        public Address destAddress;
        public Address sourceAddress;
        public byte dataBufferRequest[];
        public byte dataBufferResponse[];//Data to read next when presented with request
        public int pid;

        public DataInformation(DataLinkTest link, Address source, Address dest, byte[] req, byte[] response)
        {
            this(source, dest, req, response);
        }

        /**
         * Both arrays are copied and both addresses cloned, so later changes by the caller do not
         * alter the stored entry.
         */
        public DataInformation(Address source, Address dest, byte[] req, byte[] response)
        {
            this.destAddress = (Address)dest.clone();
            this.sourceAddress = (Address)source.clone();
            dataBufferRequest = new byte[req.length];
            System.arraycopy(req, 0, dataBufferRequest, 0, req.length);

            dataBufferResponse = new byte[response.length];
            System.arraycopy(response, 0, dataBufferResponse, 0, response.length);
        }
    }

    /**
     * Holds at most one pending response; a second matching send before the reader takes it
     * replaces the first.
     */
    private DataInformation newIncoming = null;
    private Object notifyMe = new Integer(1);

    protected Map mapping = null;
    protected boolean debug = false;


    /**
     * Sets up statistics with a 38400 rate, address id 99 and an empty mapping before base
     * initialization.
     */
    public void init() throws CommException
    {
        DLObservable = new DLStatGroup("DataLink Test", 38400);
        myAddress = createAddress(99);
        mapping = new HashMap();
        super.init();
    }

    /**
     * Clears any pending response and wakes a waiting reader. That reader finds nothing and leaves
     * read only if its thread has been interrupted; otherwise it waits again.
     */
    public void close()
    {
        synchronized(notifyMe)
        {
            newIncoming = null;
            notifyMe.notify();//Tell the queued read to die
        }
        super.close();
    }

    public Address getAddress()
    {
        return myAddress;
    }

    public void send(Packet p)
    {
        // The lookup and handoff run in the sender's thread under this lock, so concurrent sends
        // are handled one at a time.
        synchronized(this)
        {
            DLObservable.updateRawOut( p.getData().length );
            
            if( trace.verbose ) trace.info("OUT: " + debugDump(p));
            if( debug ) System.out.println("OUT: " + debugDump(p));
            findAndRespondIfPossible(p);
        }
    }

    public void enableDebug(boolean debug) { this.debug = debug; }

    /**
     * Each byte becomes two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff " with
     * a trailing space. Mapping keys must use this exact form to match.
     */
    public static String createKey(byte[] data)
    {
        StringBuffer buf = new StringBuffer(data.length * 2 );

        for( int i = 0; i < data.length; i++ )
        {
            int val = data[i] & 0xff;
            if( val < 0x10 ) buf.append('0'); //Hex requires 0s before numbers < 0x10
            buf.append(Integer.toHexString(val));
            buf.append(" ");
        }

        return buf.toString();
    }

    //Reading from "serial" port
    protected Packet read() throws InterruptedException
    {
        // Interruption is checked only after a wake-up that brought no data.
        do
        {
            synchronized(notifyMe)
            {
                // wait sits inside a loop, so a wake-up with no data just waits again. Data stored
                // before this thread waits is taken without waiting.
                if (newIncoming == null) notifyMe.wait();//Wait for either I am interrupted or I am given data.

                if (newIncoming != null)
                {
                     // Taking the response here keeps the same response from being read twice.
                     DataInformation incoming = newIncoming;
                     newIncoming = null;
                     return createIncomingPacket(incoming);
                }
            }
        }
        while( Thread.interrupted() == false );
        throw new InterruptedException();
    }

    protected Packet createIncomingPacket(DataInformation newIncoming)
    {
        // The addresses are swapped, so the response appears to come from the request's
        // destination and go back to its source.
        Packet p = createPacket(newIncoming.dataBufferResponse, newIncoming.dataBufferResponse.length);
        p.setSourceAddress( newIncoming.destAddress );
        p.setDestinationAddress( newIncoming.sourceAddress );
        return p;
    }


    protected void process(Packet p)
    {
        DLObservable.updateRawIn( p.getData().length );

        if( trace.verbose ) trace.info("IN: " + debugDump(p));
        if( debug ) System.out.println("IN: " + debugDump(p));

        super.process(p);
    }

    protected void closeDataLink()
    {
        if (mapping == null) return;
        mapping.clear();
        mapping = null;
    }

    protected void initializeDataLink() throws CommException
    {
    }


    /**
     * Needs the mapping created by init. A packet with no matching key gives null, and no response
     * is produced.
     */
    protected DataInformation findThisPacketResponse(Packet p)
    {
        String key = createKey(p.getData());
        if (mapping.containsKey(key) ) return (DataInformation)mapping.get(key);

        return null;
    }

    private void findAndRespondIfPossible(Packet p)
    {
        DataInformation searchPacket = null;
        searchPacket = findThisPacketResponse(p);

        if (searchPacket != null)
        {
            synchronized (notifyMe)
            {
                newIncoming = searchPacket;
                notifyMe.notify();
            }
        }
    }

    protected abstract Packet createPacket(byte[] buffer, int length);
    protected abstract Address createAddress(int id);

    public abstract void initializeMappings(Object[] keys, Object[] values);
}
