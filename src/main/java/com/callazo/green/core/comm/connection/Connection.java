package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * The general connection interface that is implemented for each type of supported connection.
 * <p/>
 * Each connection is in one of the states defined below, for example not_connected, connecting, connected or stopped.
 * <p/>
 * NOT_CONNECTED is the starting disconnected state.
 * <p/>
 * DISCONNECTING and CONNECTING are temporary states that are used for reentrant code handling while a
 * transition from connected to disconnected (or the reverse) is occurring.
 * <p/>
 * STOPPED means that a monitoring process for the connection is not running. It is the state
 * at server initialization time and should be the state at server shutdown.
 *
 * Instances of this interface must provide internal locking to ensure any all internal methods are safely callable
 * from multiple threads.
 */
public abstract class Connection {
    private static final CJTrace trace = new CJTrace(Connection.class);

    /**
     * Returned by physicalConnect: LOWLEVEL_CONNECTED on success, LOWLEVEL_NO_RESOURCES to make
     * doConnect free the caller's least recently used connection and retry.
     */
    protected static final int LOWLEVEL_CONNECTED = 1;
    protected static final int LOWLEVEL_NO_RESOURCES = 2;

    /**
     * Only stored and reported here; nothing in this class reads it to change behaviour.
     */
    private boolean needNetworkBindings = false;     // true if the connection wants network bindings associated with it
    
    //See if a property is set to turn segmentation off. Cached up front for convenience.
    public static boolean useBACnetSegmentation = CJProduct.getBooleanProperty("bacnet.segmentation.on", true);

    /**
     * States are compared by identity throughout, so only the constants below exist; the private
     * constructor keeps new instances from being made elsewhere.
     */
    public static class State {
        private String name;
        private String key;

        private State(String name, String key){
            this.name = name;
            this.key = key;
        }
        
        @Override
        public String toString() {
            return name;
        }
        public String getKey() {
        	return key;
        }
    }

    public static final State NOT_CONNECTED     = new State("Not connected", "Not_Connected");
    public static final State CONNECTING        = new State("Connecting", "Connecting");
    public static final State CONNECTED         = new State("Connected", "Connected");
    public static final State DISCONNECTING     = new State("Disconnecting", "Disconnecting");
    public static final State CONNECTION_LOST   = new State("Connection Lost", "Connection_Lost");
    public static final State CONNECTION_FAILED = new State("Connection failed", "Connection_Failed");
    public static final State STOPPED           = new State("Stopped", "Stopped");
    public static final State NOT_SUPPORTED     = new State("Not Supported", "Not_Supported");

    /**
     * Every state that counts as disconnected for isDisconnectedState and for the wait loop in
     * stop. CONNECTING, CONNECTED and DISCONNECTING are the only states left out.
     */
    private static final List DISCONNECTED_STATES =
            Arrays.asList(NOT_CONNECTED, CONNECTION_LOST, CONNECTION_FAILED, STOPPED, (Object)NOT_SUPPORTED);

    /**
     * Minutes. connect multiplies it by 60 before setting a session's activity timer, so 20 gives
     * 1200.
     */
    protected static final int DEFAULT_IDLE_DISCONNECT_TIME = 20; // 20 minutes

    /**
     * Synchronized, but iteration still needs a lock on the map itself, as checkTimers takes. The
     * TreeMap needs UserSession keys that are mutually comparable.
     */
    protected final Map<UserSession,ConnectionSession> userMap = Collections.synchronizedMap(new TreeMap<UserSession,ConnectionSession>());

    protected String connNodePath;
    protected int idleDisconnectTime = DEFAULT_IDLE_DISCONNECT_TIME;
    protected String name;
    private ConnectionType type = null;

    protected boolean disableFieldEvents = false;
    
    protected Map<String, TuningParameter> tuningParameters = new TreeMap<String, TuningParameter>();

    /**
     * Reentrant because connect, start and stop hold it while calling disconnect, which enters
     * checkForAutoDisconnect and locks again on the same thread.
     */
    protected final Lock connectionLock = new ReentrantLock();

    /**
     * Starts as STOPPED, so start must run before connect will accept a request.
     */
    private final CJObservableValueImpl<State> stateObservable = new CJObservableValueImpl<State>(STOPPED);

    /**
     * Blocks until the state differs from fromState or the timeout ends, and returns the state
     * seen then. stop relies on this to follow a disconnect.
     */
    public State waitForStateChange(State fromState, long timeout) {
        return stateObservable.waitForValueChange(fromState, timeout);
    }

    public State waitForState(State waitState, long timeout) {
        return stateObservable.waitForValue(waitState, timeout);
    }

    // timer to determine if a connection was recently locked
    private CJTimer lockTimer = new CJTimer();
    /**
     * Armed for 60 seconds whenever the state becomes CONNECTION_FAILED. checkTimers returns the
     * connection to NOT_CONNECTED only after it expires, which keeps failed connects from being
     * retried at once.
     */
    private CJTimer retryTimer = new CJTimer();
    /**
     * Nonzero holds a connected connection open even with no sessions. It is cleared by a forced
     * disconnect or when lockTimer expires.
     */
    private int lockCount = 0;

    /**
     * Used to create an instance of a Connection that is based on the type of the connection node
     * passed in as a parameter.
     *
     * @param connNode the connection node used to create the connection
     * @return a new connection instance based on the connection type of the node passed in.
     */
    static Connection createConnection(CoreNode connNode) throws ConnectionException {
        try {
            ConnectionType connType = getConnectionType(connNode);

            if(connType == ConnectionType.BACNET_IP)
                return new BACnetIPConnection(connNode);
            else if(connType == ConnectionType.BACNET_IPV6)
                return new BACnetIPv6Connection(connNode);
            else if(connType == ConnectionType.BACNET_SC)
                return new BACnetSCConnection(connNode);
            else if (connType == ConnectionType.BACNET_IP_SERVICE_PORT)
                return new BACnetIPServicePortConnection(connNode);
            else if(connType == ConnectionType.CMNET_IP)
                return new CMnetIPConnection(connNode);
            else if(connType == ConnectionType.BACNET_EXTERNAL_DIALOUT)
                return new BACnetExternalDialOutConnection(connNode);
            else if(connType == ConnectionType.CMNET_SERIAL)
                return new CMnetSerialConnection(connNode);
            else if(connType == ConnectionType.CMNET_INTERNAL_DIALOUT)
                return new CMnetInternalDialOutConnection(connNode);
            else if(connType == ConnectionType.CMNET_INTERNAL_DIALIN)
                return new CMnetInternalDialInConnection(connNode);
            else if(connType == ConnectionType.BACNET_RNET)
                return new BACnetRnetConnection(connNode);
            else if(connType == ConnectionType.BACNET_SERIAL)
                return new BACnetSerialConnection(connNode);
            else if(connType == ConnectionType.BACNET_INTERNAL_DIALOUT)
                return new BACnetInternalDialOutConnection(connNode);
            else if(connType == ConnectionType.BACNET_INTERNAL_DIALIN)
                return new BACnetInternalDialInConnection(connNode);
            else if(connType == ConnectionType.NO_CONNECT)
                return new NoConnectConnection(connNode);
            else if(connType == ConnectionType.CCN_IP) {
                return new CcnIPConnection(connNode);

            }
            // Reached only for a type that fromString accepts but that has no subclass listed
            // above.
            throw new ConnectionException("Unhandled connection type " + connType);

        } catch (CJDataValueException e) {
            throw new ConnectionException(connNode + " has unknown connection type: " + e.getMessage());
        }
    }

    /**
     * Gets the connection type from the specified connection.
     *
     * @param connNode the connection node to query the CoreDefinition node to retrieve the connection type
     * @return the connection type based on the configured connection node
     * @throws CJDataValueException if the connection type is unknown
     */
    public static ConnectionType getConnectionType(CoreNode connNode) throws CJDataValueException {
        final String defPath = connNode.getAttribute(CoreNode.DEFINITION);
        // The type name is the last path segment of the definition path; a path with no '/' gives
        // the whole string, because lastIndexOf returns -1.
        String connStr = defPath.substring(defPath.lastIndexOf('/')+1);

        return ConnectionType.fromString(connStr);
    }

    public ConnectionType getType() {
        return type;
    }

    /**
     * Creates a connection object based on a safe connection node
     *
     * @param connNode the connection node object
     */
    protected Connection(CoreNode connNode){
        this.name = connNode.getAttribute(CoreNode.DISPLAY_NAME);
        this.connNodePath = connNode.getPath();
        
        try {
            this.type = getConnectionType(connNode);
        } catch (CJDataValueException e) {
            if (trace.general)
                trace.error("Failed to determine connection type", e);
            // An unknown type falls back to NO_CONNECT instead of failing, so the object can still
            // be built.
            this.type = ConnectionType.NO_CONNECT;
        }
    }

    /**
     * Creates the connection with an explicitly given type.
     * @param connNode a core node representing the connection on which this
     *                  interface resides
     * @param type the connection type
     */
    protected Connection(CoreNode connNode, ConnectionType type) {
        this.name = connNode.getAttribute(CoreNode.DISPLAY_NAME);
        this.connNodePath = connNode.getPath();
        this.type = type;
    }

    /**
     * Return whether this connection needs network bindings to be associated with it
     * @return true if the connection needs network bindings associated
     */
    public boolean isNeedNetworkBindings() {
        return needNetworkBindings;
    }

    /**
     * Specify whether this connection needs network bindings associated with it
     * @param needNetworkBindings true if it does need bindings
     */
    public void setNeedNetworkBindings(boolean needNetworkBindings) {
        this.needNetworkBindings = needNetworkBindings;
    }

    public String getName(){
        return name;
    }

    public State getState() {
        return stateObservable.getValue();
    }

    @NotNull
    public String getStateDetails() {
        return "";
    }

    public static boolean isDisconnectedState(State state) {
        return DISCONNECTED_STATES.contains(state);
    }

    public CJObservableValue<State> getStateObservable() {
        return stateObservable;
    }

    /**
     * The retry timer is set before the value is published, so a thread woken by the change
     * already sees the timer armed.
     */
    protected void setState(State newState) {
        if (newState == CONNECTION_FAILED) {
            retryTimer.set(60, TimeUnit.SECONDS);
        }
        stateObservable.setValue(newState);
    }

    /**
     * Get a Collection of connections sessions that belong to this connection.
     *
     * Returns a view backed by the internal session map.
     *
     * @return a list of connection sessions which belong to this
     * connection.
     */
    public Collection getSessions() {
        // The view is backed by the synchronized map; callers must lock userMap while iterating
        // it, or the iteration can fail under concurrent changes.
        return userMap.values();
    }

    public int getUserCount() {
        return userMap.size();
    }

    public int getLockCount() {
        return lockCount;
    }

    public int getLockTimeRemaining() {
        return (int)lockTimer.remaining(TimeUnit.SECONDS);
    }

    public String getConnectionPath() {
        return connNodePath;
    }
    
    public boolean getDisableFieldEvents() {
        return disableFieldEvents;
    }

    public List getStatistics() {
        return new ArrayList();
    }

    public List getStackStatistics() { return new ArrayList(); }

    /**
     * Disconnects all sessions of this connection.
     */
    public void disconnectAll() {
        // A null session clears every session, but without force a lock still holds the connection
        // open.
        disconnect(null, false);
    }

    boolean isRemovable() {
        return getState() == STOPPED;
    }

    /**
     * @return true if a time sync should be done following connection,
     *         otherwise false
     */
    public abstract boolean needsTimeSyncOnConnect();

    public Service getClientService() {
        // The service is found by its display name plus a fixed suffix, so renaming the connection
        // changes which service is returned.
        return ServiceManager.lookup(getName() + " Client");
    }

    public Service getServerService() {
        return ServiceManager.lookup(getName() + " Server");
    }

    protected abstract boolean isMonitored();

    /**
     * This method is called to initialize the necessary services required for this connection.
     * Services should be created and initialized in the sub-class implementation and available for
     * stopping and starting during a connection.
     * <P/>
     * This method is called before connect() is called.
     *
     * @throws com.callazo.green.core.comm.connection.ConnectionInitializationException if the service cannot be initialized correctly
     */
    protected abstract void initializeServices() throws ConnectionInitializationException;

    protected abstract void shutdownServices();

    /**
     * Start the connection. A monitored connection also attempts an initial connect.<br>
     *
     *
     * The sub-class must implement an initialize that will setup and start any services that are
     * used for this connection.
     *
     * @param startAsync if true will start connect in a new thread so the caller does not block.
     * @throws ConnectionInitializationException thrown if the configuration or services fail to load
     */
    public void start(boolean startAsync) throws ConnectionInitializationException {

        // Holding the lock for the whole start means a synchronous connect below also runs under
        // it. The async thread must wait until this method releases the lock.
        connectionLock.lock();
        try {

            // A disabled type goes straight to NOT_SUPPORTED and loads no configuration or
            // services.
            if (!getType().isEnabled())
                setState(NOT_SUPPORTED);
            else if(getState() == STOPPED){
                // Configuration is loaded before the services are initialized, so validation
                // failures surface before any service is started.
                loadConfiguration();

                try {
                    initializeServices();
                } catch (ConnectionInitializationException e) {
                    // Services that were partly started are shut down before rethrowing. A runtime
                    // failure is wrapped so callers only ever see
                    // ConnectionInitializationException.
                    shutdownServices();
                    throw e;
                } catch (CJRuntimeException e) {
                    shutdownServices();
                    throw new ConnectionInitializationException(e.getMessage());
                }

                // If no connect was done, transition directly to NOT_CONNECTED
                if (getState() != CONNECTED)
                    setState(NOT_CONNECTED);

                // An unmonitored connection waits for a user or internal request to connect. A
                // monitored one connects at once.
                if (isMonitored()) {
                    if (startAsync) {
                        // Errors are swallowed here because connect already records the failure in
                        // the state and the audit log.
                        new Thread(new Runnable(){

                            public void run() {
                                try {
                                    connect(null);
                                } catch (ConnectionException e) {
                                    // The connect code will handle all connection errors
                                }
                            }
                        }).start();

                    }
                    else {
                        try {
                            connect(null);
                        } catch (ConnectionInitializationException e) {
                            // An initialization failure is passed back to the caller, and connect
                            // has already moved the state to STOPPED. Ordinary connect failures
                            // leave the state as CONNECTION_FAILED.
                            throw e;
                        } catch (ConnectionException e) {
                            // The connect code will handle all connection errors
                        }
                    }
                }
            }

        } finally {
            connectionLock.unlock();
        }

    }

    /**
     * Attempts to connect to connection. If connection has not been connected, a physical and
     * logical connect will be requested.
     * <p/>
     * A session is found or created for the given user.
     *
     * @param user the user requesting the connection, or null for an internal request.
     *
     * @throws com.callazo.green.core.comm.connection.ConnectionException if the connect failed
     *
     * @return ConnectionSession if user is not null or null if user is null.
     */
    protected ConnectionSession connect(UserSession user) throws ConnectionException {
        ConnectionSession session;

        try {

            // Taken inside the try; if lock() itself threw, the finally would unlock a lock that
            // is not held.
            connectionLock.lock();
            if (getState() == STOPPED) {
                throw new ConnectionException("Connection in stopped state.");
            }

            // A failed connection rejects requests until checkTimers resets it after the 60 second
            // retry delay.
            if (getState() == CONNECTION_FAILED) {
                throw new ConnectionException("Connection in failed state.");
            }

            // A physical connect happens only from NOT_CONNECTED; when already CONNECTED, the code
            // just finds or adds the session.
            if(getState() == NOT_CONNECTED){
                try {
                    setState(CONNECTING);
                    // Registered before doConnect so the timer checks can see a connection that is
                    // still CONNECTING.
                    ConnectionManager.addToCheckTimerList(this);
                    doConnect(user);
                    recordConnectedState(user);
                } catch (ConnectionInitializationException e) {
                    // An initialization failure is treated as permanent: the connection stops,
                    // leaves the timer list, and its services are shut down.
                    setState(STOPPED);
                    ConnectionManager.removeFromCheckTimerList(this);
                    shutdownServices();

                    auditMe(user, "Failed to connect to \"" + getName() + "\" connection.  Transitioned to STOPPED.");

                    if (trace.verbose)
                        trace.error("Connection initialization error:" + e.getMessage());
                    throw e;

                } catch (ConnectionException e) {
                    // This path does not remove the connection from the timer list, so checkTimers
                    // can see the failed state and later reset it.
                    setState(CONNECTION_FAILED);
                    
                    if (user != null && isDialup())
                    	user.notifyUser(4101, e.getMessage());
                    
                    auditMe(user, "Failed to connect to \"" + getName() + "\" connection.");
                    throw e;
                }

            }

            if(user == null)
                session = null;
            else {
                session = findSession(user);

                if(session == null)
                    session = createSession(user);

                // Every connect call by the user restarts that session's idle timer.
                session.setActivityTimer(idleDisconnectTime * 60);
            }

        } finally {
            connectionLock.unlock();
        }

        return session;
    }

    protected void recordConnectedState(UserSession user) {
        setState(CONNECTED);

        // NoConnectConnection connects without writing an audit entry.
        if (!(this instanceof NoConnectConnection)){
            auditMe(user, "Connected to \"" + getName() + "\" connection.");
        }
    }

    /**
     * Returns true if the connection is dialup.  Dialup connections that fail to connect
     * notify the requesting user.
     * 
     * @return true if this is a dialup connection otherwise false for all other connection types.
     */
    protected boolean isDialup() {
    	return false;
    }
    
    /**
     * Called to perform a physical connect that handles services.
     * If LOWLEVEL_NO_RESOURCES is returned then physicalDisconnect() will not be called.
     * @param user the (possibly null) user that is causing the connection.
     * @return LOWLEVEL_CONNECTED if the connection was successful
     * @throws ConnectionException if there was an error trying to physically connect
     */
    protected abstract int physicalConnect(UserSession user) throws ConnectionException;


    /**
     * Called to physically disconnect the connection.
     */
    protected abstract void physicalDisconnect();

    /**
     * Called to perform a logical connection after the physical connection
     * has been established. Should throw an exception if the connect failed.
     * @param user the user initiating the connection or null if not processing a UserAction
     * @throws ConnectionException if there was an error trying to make the logical connection
     */
    protected abstract void protocolConnect(UserSession user) throws ConnectionException;

    /**
     * This will only get called if protocolConnect actually succeeded.
     */
    protected abstract void protocolDisconnect();

    /**
     * Performs the physical and protocol connect. While the physical connect reports missing
     * low level resources, the least recently used connection of the user is disconnected and
     * the physical connect is retried.
     * 
     * @param user user that initiated the connection.
     * 
     * @throws OutOfConnectionResources thrown if there is not an existing connection
     * that can be disconnected to free low level resources.
     */
    private void doConnect(UserSession user) throws ConnectionException {
        // This loop repeats as long as physicalConnect reports no resources. It ends only when
        // freeing an LRU connection succeeds and the retry works, or when disconnectLRUConnection
        // throws.
        int status;
    	while (true) {
        	status = physicalConnect(user);
        	if (status != LOWLEVEL_NO_RESOURCES)
        		break;
    		disconnectLRUConnection(user);
    	}
    	try {
	    	protocolConnect(user);
    	}
    	catch(ConnectionException ce) {
    		// The physical link is undone when the protocol connect fails. protocolDisconnect is
    		// not called, because the protocol never came up.
    		physicalDisconnect();
    		throw ce;
    	}
    }

    private void doDisconnect() {
        // The protocol is torn down before the physical link, in the reverse order of doConnect.
        protocolDisconnect();
        physicalDisconnect();
    }

    protected void interruptConnect() {
        // Default implementation for derived classes is to do nothing
    }

    /**
     * Stops the connection immediately.<br>
     *
     * @param session the user session that is requesting the disconnect, or null for an internal system event
     * @param force  true forces a disconnect even if the connection is owned
     */
    protected void disconnect(ConnectionSession session, boolean force) {
        // A session is removed only while it is still the one mapped for its user, so a stale
        // session cannot remove a newer one.
        if(session != null) {
            UserSession user = session.getUser();
            ConnectionSession connSession = findSession(user);
            if(connSession == session) {

                userMap.remove(user);
            }
        }
        else
            userMap.clear();

        // Force drops any lock so the auto-disconnect check below can proceed.
        if(force)
            lockCount = 0;

        checkForAutoDisconnect(force);
    }

    /**
     * Whenever an exception is thrown that indicates the connection to the field equipment has been lost, call this method
     * to cleanup and mark the connection as truly having been "lost".
     */
    protected void handleDroppedConnection(){
        // CONNECTION_LOST makes checkForAutoDisconnect take its lost branch, which does only a
        // physical disconnect.
        setState(CONNECTION_LOST);
        disconnect(null, true);
    }

    /**
     * When the configuration changes or when server is stopping this routine may be called. This will disconnect 
     * from the remote device
     *
     * @param waitTime time to wait for connection to disconnect before the services are shut down anyway.
     */
    public void stop(int waitTime) {

        // Read before taking the lock, so a connect that is under way can be interrupted instead
        // of blocking this thread on the lock.
        if(getState() != STOPPED) {

            if(getState() == CONNECTING)
                interruptConnect();
            
            connectionLock.lock();
            try {

                disconnect(null, true);

                final State initialState = getState();
                State curState = initialState;

                final CJTimer waitTimer = new CJTimer(waitTime);
                // Waits up to waitTime for a disconnected state. Services are shut down and the
                // state set to STOPPED even if that never arrives.
                while (!waitTimer.expired() && !isDisconnectedState(curState))
                    curState = waitForStateChange(curState, waitTimer.remaining());

                if (!isDisconnectedState(curState)) {
                    if (trace.general)
                        trace.info("Could not disconnect connection. Shutting down anyway.");
                }

                shutdownServices();
                setState(STOPPED);
            } finally {
                connectionLock.unlock();
            }
        }

    }

    /**
     * Checks the session, lock and retry timers on a connection.
     */
    protected final void checkTimers() {
        // Sessions with no activity time left are dropped while the map is locked. Once the last
        // one goes and no lock remains, an unmonitored connection disconnects.
        if(getState() == CONNECTED){
            // See if sessions have timed out
            synchronized (userMap){
                Iterator<ConnectionSession> it = userMap.values().iterator();
                while(it.hasNext()){
                    ConnectionSession session = it.next();

                    if(session.getActivityTimeRemaining() == 0){
                        it.remove();
                    }
                }
            }
            // See if the lock is still in effect
            if(lockTimer.expired()){
                lockCount = 0;
            }

            // Check if connection should be disconnected
            checkForAutoDisconnect(false);
        }
        else if (getState() == CONNECTION_FAILED && retryTimer.expired()) {
            // Leaving the timer list at NOT_CONNECTED means timer checks stop until the next
            // connect adds the connection back.
            ConnectionManager.removeFromCheckTimerList(this);
            setState(NOT_CONNECTED);
        }
    }

    /**
     * Will disconnect automatically when the connection is connected, not monitored (or a stop was initiated) and:
     * <li>User list is empty
     * <li>Lock is not in effect
     *
     * A lost connection is physically disconnected. Both cases are recorded in the audit log.
     */
    protected final void checkForAutoDisconnect(boolean stopInitiated) {

        connectionLock.lock();
        try {
            State state = getState();
            // stopInitiated lets a monitored connection disconnect too. Without it, a monitored
            // connection stays connected when idle.
            if((!isMonitored() || stopInitiated) && state == CONNECTED && userMap.isEmpty() && lockCount == 0){

                // DISCONNECTING is published while doDisconnect runs, so waiters in stop see the
                // transition.
                setState(DISCONNECTING);

                ConnectionManager.removeFromCheckTimerList(this);
                doDisconnect();

                setState(NOT_CONNECTED);
                if (!(this instanceof NoConnectConnection))
                    auditMe(null, "Disconnected from \"" + getName() + "\" connection.");
            }
            else if(state == CONNECTION_LOST){
                ConnectionManager.removeFromCheckTimerList(this);
                physicalDisconnect();
                setState(NOT_CONNECTED);
                auditMe(null, "Lost \"" + getName() + "\" connection.");
            }
        } finally {
            connectionLock.unlock();
        }

    }

    /**
     * This method will ensure the start conditions exist to start the connection.  Connections that
     * have not valid start conditions will not start.
     * 
     * For example, when no connection points are attached to the path then Core will prohibit connection
     * from starting.
     * 
     * @param node connection node
     * @throws ConnectionInitializationException if the network has no connection points attached
     */
    protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException {
    	
        // No network or CCN group targets this connection path, so starting it would be pointless
        // and it is refused.
        List<CoreNode> connPoints = findMyConnectionPoints(node.getSession());
        if (connPoints.isEmpty())
        	throw new ConnectionInitializationException("Connection is not used.");
    }

    protected void loadConfiguration() throws ConnectionInitializationException {
        CoreDataSession session = null;
        try {

            session = CoreDataSession.open();
            final CoreNode connNode = session.getRoot().evalToNode(connNodePath);

            validateStartConditions(connNode);

            name = connNode.getAttribute(CoreNode.DISPLAY_NAME);

            if(connNode.hasChild("idledisconnect")){
                // Minutes; without the child the previous value, 20 by default, is kept.
                idleDisconnectTime = connNode.getChild("idledisconnect").asInteger().getValue();
            }

            loadTuningParameters(connNode);

            try {
            	loadConfiguration(connNode);
            } catch (ConnectionException e) {
            	// A positive error number from the subclass is kept on the wrapped exception.
            	if (e.getErrorNumber() > 0)
            		throw new ConnectionInitializationException(e.getErrorNumber(), "Cannot load configuration information for " + getName() + ".  Reason: " + e.getMessage());
            	else
            		throw new ConnectionInitializationException("Cannot load configuration information for " + getName() + ".  Reason: " + e.getMessage());
            }

        } 
        catch (ConnectionInitializationException e) {
        	// Rethrown unchanged so it is not wrapped a second time by the general handler below.
        	throw e;
        }
        catch (Exception e){

        	final String msg = "Error loading configuration information for " + getName() + ".  Reason: ";

        	if (trace.general) {
        		trace.error(msg, e);
        	}

        	throw new ConnectionInitializationException(msg + e.getMessage());

        } finally {
            if(session != null)
                session.close();
        }
    }

    /**
     * Keys are the child reference names, and later entries overwrite earlier ones on duplicate
     * names. A value missing from a child reads as 0.
     */
    private void loadTuningParameters(CoreNode node){
        // Load tuning parameters
        try{
            if(node.hasChild("tuningparams")){
                CoreNode parent = node.getChild("tuningparams");
                final List<CoreNode> children = parent.getChildren();
                for(final CoreNode child : children){
                    String description = name + " " + child.getDisplayName();
                    TuningParameter myTune = new TuningParameter(description, child.getIntAttribute(CoreNode.VALUE, 0));
                    tuningParameters.put(child.getReferenceName(), myTune);
                }
            }
        }
        catch(CoreNotFoundException e){
            // nothing to do, we just won't have any tuning parameters
        }
    }

    protected abstract void loadConfiguration(CoreNode connNode) throws ConnectionException;

    /**
     * @return a session if one already exists for the user. Only available to derived classes.
     */
    protected final ConnectionSession findSession(UserSession user){
        // Returns null when the user has no session.
        return userMap.get(user);
    }

    /**
     * Creates a user session for this connection.  Use this method to create a session the first time a
     * user is created.  This routine does *not* authenticate.
     *
     * @return Session that is created by this method
     */
    protected final ConnectionSession createSession(UserSession user) {

        ConnectionSession session = new ConnectionSession(this, user);
        // Replaces any existing session for the user, which makes the old one inactive according
        // to isActive.
        userMap.put( user, session);
        return session;
    }

    public int getBACnetSystemNetworkNumber() {
        throw new UnsupportedOperationException("Call only allowed on BACnet connections");
    }

    public abstract String getParamDescription();

    /**
     * @return a string representing every important parameter of the connection
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String linebreak = System.getProperty("line.separator");
        builder.append(getParamDescription());
        builder.append(linebreak);
        if (tuningParameters != null) {
            builder.append("Tuning parameters:");
            builder.append(linebreak);
            for (TuningParameter par : tuningParameters.values()) {
                builder.append(par.getName());
                builder.append("=");
                builder.append(par.getValue());
                builder.append(linebreak);
            }
        }
        return builder.toString();
    }

    /**
     * Returns the connection nodes of the top level networks and CCN groups
     * whose target is this connection.
     *
     * @param session The session to locate the nodes.
     * @return list of connection nodes targeting this connection or an empty list if none are found
     */
    public List<CoreNode> findMyConnectionPoints(CoreDataSession session) {

        final List<CoreNode> pointList = new ArrayList<CoreNode>();
        try {
            List<CoreNode> networks = CoreNetworkUtility.findTopLevelNetworks(session);
            for (CoreNode network : networks){
                addConnectionPoint(pointList, network);
            }

            List<CoreCcnGroup> ccnGroups = CoreCcnGroup.findAllCcnGroups(session);
            for (CoreCcnGroup ccnGroup : ccnGroups) {
                addConnectionPoint(pointList, ccnGroup);
            }
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Error locating connection points for " + getName() + ".  Reason: ", e);
        }
        return pointList;
    }

	private void addConnectionPoint(List<CoreNode> pointList, CoreNode node)
			throws CoreNotFoundException
	{
		CoreNode connNode = node.getChild(RefName.CONNECTION);
		String target = connNode.getAttribute(CoreNodeConstants.TARGET, "");
		// The target is compared without regard to case; a missing target reads as an empty
		// string.
		if (target.equalsIgnoreCase(getConnectionPath()))
			pointList.add(connNode);
	}

	public TuningParameter getTuningParameter(Constant name){
        // A missing parameter is treated as a configuration error and thrown, never returned as
        // null.
        if(tuningParameters.containsKey(name.toString())){
            return tuningParameters.get(name.toString());
        }
        else {

            String msg = "Tuning parameter '" + name + "' was not found for this connection (" + getName() + "). ";
            if(trace.general)
                trace.error(msg);
            throw new CJRuntimeException(msg);
        }
    }

    /**
     * Will disconnect the LRU connection on behalf of the user.
     *
     * @param user the user that needs the connection disconnect.
     * @throws OutOfConnectionResources thrown if no connection of the user can be found that can be
     * disconnected for the user to get low level resources.
     */
    protected void disconnectLRUConnection(UserSession user) throws OutOfConnectionResources {
        // Only connections whose single session belongs to this user and that have no lock can be
        // chosen; closing that session then leaves the connection free to auto-disconnect.
        ConnectionSession lruConnSession = null;

        // default to basically "no expiry" if none found
        int lruActivityTime = 999999999;

        for (Connection conn : ConnectionManager.getConnections()) {

            if (conn.getUserCount() == 1 && conn.getLockCount() == 0) {

                ConnectionSession session = user == null ? null : conn.userMap.get(user);

                // The smallest remaining activity time marks the least recently used session,
                // since each use restarts the timer to its full idle time.
                if (session != null && session.getActivityTimeRemaining() < lruActivityTime) {
                    lruActivityTime = session.getActivityTimeRemaining();
                    lruConnSession = session;
                }
            }
        }

        if (lruConnSession != null)
            lruConnSession.getConnection().disconnect(lruConnSession, false);
        else
        	throw new OutOfConnectionResources();
    }

    /**
     * Audits the specified message and adds it to core log file
     *
     * @param user the operator that performed the action
     * @param msg the message to post in the audit log and core log file
     */
    protected void auditMe(UserSession user, String msg){

        addToCoreLog(msg);

        Operator me = null;
        if(user != null)
            me = user.getOperator();
        CoreNode location = null;

        try(CoreDataSession session = CoreDataSession.open()) {

            List<CoreNode> points = findMyConnectionPoints(session);

            // The audit location is the parent of the first connection point. With no points, the
            // entry is logged without a location.
            if(points.size() > 0) {
                location = points.get(0);
                location = location.getParent();
            }
            else {
                CJProduct.logFault("No connection points are available. ");
            }

            AuditLog.logComment(me, location, msg, "");

        } catch (CoreDatabaseException e) {
            // If the database session cannot be opened, the comment is still recorded, without a
            // location.
            AuditLog.logComment(me, null, msg, "");
        }
    }

    /**
     * Ensures the specified message is placed in the core log file
     *
     * @param msg the message to place in the core log.
     */
    private void addToCoreLog(String msg) {
        try {
            FileLogger.getLogger(FileLogger.CORE).println(msg);
        } catch (IOException e1) {
            CJProduct.logFault("Core logging failed while trying to write: " + msg);
        }
    }

    boolean isActive(ConnectionSession cs) {
        // Identity comparison: a session that was replaced or removed for its user counts as
        // inactive.
        return userMap.get(cs.getUser()) == cs;
    }

}
