/*
 * Singleton that holds the BACnet Rnet connection found in the ConnectionManager and drives a
 * small state machine over it from a repeating timed event. init() builds the instance on a
 * low-priority background thread, opens a data session and schedules the first tick. getInstance()
 * and close() both join that thread first, so callers see a fully built instance or none. On each
 * tick the current state's getNextState() picks the successor from this class's shared state
 * objects, connection, session, host and location, and the chosen state sets the delay before the
 * next tick.
 */
package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;

public class RnetListener
{
    private final static CJTrace trace = new CJTrace(RnetListener.class);
    /**
     * Set by the load thread in init() and cleared by close(); getInstance() throws while it is
     * null.
     */
    private static RnetListener theInstance;
    private BACnetRnetConnection rnetConnection;
    private RnetHost currentHost;
    private CoreDataSession session;
    /**
     * Each state object is created once and shared. States return these very fields and
     * nextState() compares them by identity, so a state must return one of them rather than a new
     * instance.
     */
    RnetState notConnectedState = new RnetNotConnectedState(this);
    RnetState connectedState = new RnetConnectedState(this);
    RnetState locationLookupState = new RnetLocationLookupState(this);
    RnetState disabledState = new RnetDisabledState(this);
    RnetState deniedState = new RnetDeniedState(this);
    RnetState unsupportedState = new RnetUnsupportedState(this);
    private RnetState currentState = notConnectedState;
    /**
     * Id object of the located device; set by location lookup and cleared to null when lookup
     * fails or the device is denied.
     */
    private Long currentLocation;

    private static Thread loadThread;

    private RnetListeningEvent listeningEvent;

    private RnetListener()
    {
        findConnection();
        listeningEvent = new RnetListeningEvent();
    }

    /**
     * Takes the first BACnetRnetConnection registered with the ConnectionManager; if there is
     * none, rnetConnection keeps its previous value.
     */
    private void findConnection()
    {
        for (Connection thisConnection : ConnectionManager.getConnections())
        {
            if (thisConnection instanceof BACnetRnetConnection)
            {
                rnetConnection = (BACnetRnetConnection) thisConnection;
                break;
            }
        }
    }

    public static void init()
    {
        // Re-initialising first tears down any previous instance and load thread.
        if (loadThread != null)
            close();
        loadThread = new Thread("RnetListener Pre-Load Thread")
        {
            @Override
            public void run()
            {
                theInstance = new RnetListener();
                if(trace.general)
                	trace.info("RnetListener pre-load finished.");
                try {
					// If opening the session fails, the connection is dropped and listening never
					// starts, but the instance stays set, so getInstance() still returns it.
					theInstance.session = CoreDataSession.open(9);
					theInstance.startListening();
				} catch (CoreDatabaseException e) {
					theInstance.rnetConnection = null;
					e.printStackTrace();
				}
            }
        };
        loadThread.setPriority(Thread.MIN_PRIORITY);
        loadThread.start();
    }
   
    private void startListening()
    {
        listeningEvent.schedule(0);
    }

    /**
     * Interrupts and waits for any pending load, releases the session and stops the timed event,
     * then forgets the instance.
     */
    public static void close()
    {
        // Interrupts the load thread and waits for it, so an instance it was still building is
        // released below rather than left running.
        if (loadThread != null && loadThread.isAlive())
        {
            loadThread.interrupt();
            try
            {
                loadThread.join();
            } catch (InterruptedException e)
            {
            }
        }
        if (theInstance != null)
        {
            if(theInstance.rnetConnection != null)
            	theInstance.rnetConnection = null;
            if(theInstance.session != null){
            	theInstance.session.close();
            	theInstance.session = null;
            }
            if (theInstance.listeningEvent.isScheduled())
                theInstance.listeningEvent.unschedule();
        }
        loadThread = null;
        theInstance = null;
    }

    public static RnetListener getInstance() throws CJServiceException
    {
        // Blocks until a pending init() load finishes; an interrupt while waiting is ignored and
        // the null check below decides the result.
        if (loadThread != null && loadThread.isAlive())
        {
            try
            {
                loadThread.join();
            } catch (InterruptedException e)
            {
            }
        }
        if (theInstance == null)
            throw new CJServiceException("RnetListener is not running");
        return theInstance;
    }

    public RnetState getCurrentState()
    {
        return currentState;
    }

    public Long getCurrentLocation()
    {
        return currentLocation;
    }

    void setCurrentLocation(Long currentLocation)
    {
        this.currentLocation = currentLocation;
    }

    /**
     * Finds the connection lazily and otherwise keeps it running. A connection found here is
     * returned without being started. A connected connection whose data link is no longer alive is
     * stopped and restarted, a not-connected or stopped one is started, and any other state is
     * returned as it is.
     */
    public BACnetRnetConnection getRnetConnection()
    {
    	if(rnetConnection == null)
    	{
    		findConnection();
    		return rnetConnection;
    	} else {
	        Connection.State myState = rnetConnection.getState();    		
	    	if(myState == Connection.CONNECTED)
	    	{
	    		// restart the connection if its data link has died
	    		BACnetClientRequestProcessor clientProcessor = (BACnetClientRequestProcessor)rnetConnection.getClientService().getRequestProcessor();
	    		if(!clientProcessor.getProtocol().getDataLink().isAlive())
	    		{
	    			rnetConnection.stop(2000);
	    			return startRnetConnection();
	    		}
	    	}    	
	    	if(myState == Connection.NOT_CONNECTED || myState == Connection.STOPPED )
	    		return startRnetConnection();
	    	return rnetConnection;
    	}
    }
    /**
     * Start errors are swallowed, so callers get the same connection object whether or not it
     * started and can only tell from its state.
     */
    private BACnetRnetConnection startRnetConnection()
    {
    	try {
			rnetConnection.start(false);
		} catch (ConnectionInitializationException e) {
		}
		return rnetConnection;
    }
    
    public RnetHost getCurrentHost()
    {
        return currentHost;
    }

    void setCurrentHost(RnetHost currentHost)
    {
        this.currentHost = currentHost;
    }

    CoreDataSession getSession()
    {
        return session;
    }

    /**
     * Takes one step and returns the delay for the next tick: 4 for not-connected, connected,
     * disabled and unsupported, and 0 for location lookup and denied. For example, not-connected
     * finding a configured host moves to location lookup, so 0 is returned, and the lookup's own
     * result then sets the following delay.
     */
    private int nextState()
    {
        currentState = currentState.getNextState();
        if(currentState == notConnectedState || 
           currentState == connectedState ||
           currentState == disabledState  ||
           currentState == unsupportedState
           )
        	return 4;
        else
        	return 0;
    }

    /**
     * Timed event whose run() takes one step and reschedules itself with the returned delay, so it
     * repeats until close() unschedules it.
     */
    class RnetListeningEvent extends TimedEvent
    {
        /**
         * Holds only the most recent delay; the initial 4 is overwritten on the first run.
         */
        private int interval = 4;

        @Override
        public String getName()
        {
            return "RnetListeningEvent";
        }

        @Override
        public void run()
        {
        	interval = nextState();
            reschedule(interval);
        }
    }
}
