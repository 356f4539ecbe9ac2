/*
 * Keeps a process-wide registry of Connection objects, keyed by reference name and mirrored from
 * the children of the configuration connections node, and hands out per-user ConnectionSession
 * objects on them. initialize builds the map, sets up the comm environment logs and starts each
 * connection. It then launches a background thread that every ten seconds calls checkTimers on
 * connections in the check-timer list. shutdown undoes all of this and sets the map back to null.
 * Lookups pull newly added database nodes into the map on demand, and listeners hear of each
 * addition and removal.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.ILogConsumer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.core.comm.WebctrlCommEnvironment;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages instances of Connection.
 * <br>
 * @see Connection
 */
public final class ConnectionManager
{
    private static final CJTrace trace = new CJTrace(ConnectionManager.class);
    /**
     * Product property name. When it is unset or true, no debug log files are opened and protocol
     * debug messages are dropped. When it is false, each protocol gets its own error file, with
     * console output as a fallback.
     */
    private static final String LIMITED_LOGS = "limited_logs";

    /**
     * Period of the TimeoutThread loop, used with TimeUnit.SECONDS.
     */
    private static final int TIMEOUT_CHECK_FREQUENCY = 10;  // seconds

    /**
     * Created at the end of initialize (its constructor starts it), then stopped and joined in
     * shutdown.
     */
    private static TimeoutThread timeoutThread;

    /**
     * Null means not initialized; isInitialized and every guard depend on that. Entries are stored
     * under the node's reference name, but name lookups lower-case the argument first, so they
     * only match keys stored in lower case.
     */
    private static Map<String,Connection> connectionMap;  // Map of Connection objects created by this manager
    /**
     * Connections whose checkTimers the timeout thread calls on each pass. addToCheckTimerList
     * uses addIfNew, so a connection is never registered twice.
     */
    private static ListenerList<Connection> checkTimerList = new ListenerList<Connection>();
    /**
     * Called synchronously on whichever thread adds or removes a connection, including initialize
     * and shutdown.
     */
    private static ListenerList<Listener> listeners = new ListenerList<Listener>();

    /**
     * Each child of this node describes one configured connection.
     */
    private static CoreNode getConnectionBase(CoreDataSession session)
    {
        return session.getExpectedNode("/trees/config/connections");
    }

    private ConnectionManager()
    {
        // Don't let anyone instantiate this class.
    }

    /**
     * Builds the log sink the comm layer writes to and registers it with WebctrlCommEnvironment.
     * FileWriter is opened without append, so each start overwrites the three error logs in the
     * system directory.
     */
    public static void initializeCommEnvironment()
    {
        final ConnectionLogs logs = new ConnectionLogs();
        if (CJProduct.getBooleanProperty(LIMITED_LOGS, true))
            logs.setupDebug(null, null, null);
        else
            logs.setupDebug(new File(Core.getSystemDirectory(), "BACnetComm_errors.log"),
                            new File(Core.getSystemDirectory(), "CMnetComm_errors.log"),
                            new File(Core.getSystemDirectory(), "CcnComm_errors.log"));

        WebctrlCommEnvironment.init(logs);
    }

    /**
     * The map is assigned before anything else, so isInitialized is true from that point on. For
     * each child node, a Connection is created, stored, announced to listeners and then started.
     * If start throws, the connection stays in the map and listeners have already seen it. If
     * creation throws, nothing is stored. Either way the failure is traced and printed, and the
     * loop goes on to the next node.
     */
    public static void initialize()
    {
        connectionMap = Collections.synchronizedMap(new HashMap<String,Connection>());

        initializeCommEnvironment();

        CoreNode connections = getConnectionBase(CoreDataSession.getRootSession());
        for (CoreNode connNode : connections.getChildren())
        {
            try
            {
                Connection conn = Connection.createConnection(connNode);
                connectionMap.put(connNode.getReferenceName(), conn);
                fireConnectionAdded(conn);

                conn.start(true);
            }
            catch (Exception e)
            {
                final String displayName = connNode.getAttribute(CoreNode.DISPLAY_NAME);
                final String msg = displayName + " failed to start up.  Reason: " + e.getMessage();
                if (trace.on)
                    trace.error(msg, e);

                System.out.println("WARNING: " + msg);
            }
        }
        // Created last, so timer checks begin only after every node has been tried.
        timeoutThread = new TimeoutThread();
    }

    public static boolean isInitialized()
    {
        return connectionMap != null;
    }

    public static boolean isInDesignMode()
    {
        return CoreApp.isInDesignMode();
    }

    /**
     * Precondition: initialize has run, because connectionMap and timeoutThread are used without a
     * null check. Every connection is first asked to disconnect, and connections still connecting
     * are interrupted first. The method then waits up to 60 seconds for all of them to reach a
     * disconnected state. Stragglers are stopped at once, and the connections that did disconnect
     * are stopped after a 500 ms pause.
     */
    public static void shutdown()
    {
        // Works on a copy, so entries can be removed from the list while the shared map stays
        // unchanged.
        List<Connection> connList = new ArrayList<Connection>(connectionMap.values());
        List<Connection> stoppedConns = new ArrayList<Connection>(connList.size());

        for (Connection conn : connList)
        {
            if (conn.getState() == Connection.CONNECTING)
                conn.interruptConnect();

            conn.disconnect(null, true);
        }

        CJTimer countdownTimer = new CJTimer(60, TimeUnit.SECONDS);
        // Ends when every connection is disconnected or when the 60 second countdown expires,
        // whichever comes first.
        while (!connList.isEmpty() && !countdownTimer.expired())
        {
            // Moves each connection that has reached a disconnected state from connList to
            // stoppedConns.
            for (Iterator it = connList.iterator(); it.hasNext();)
            {
                Connection conn = (Connection)it.next();
                Connection.State connState = conn.getState();
                if (Connection.isDisconnectedState(connState)) {
                    stoppedConns.add(conn);
                    it.remove();
                }
            }

            // Wait for the first connection in our list to change...
            if (!connList.isEmpty()) {
                // Waits only on the first remaining connection, for at most 500 ms, and then
                // rescans the whole list. If that connection is stuck, the others are still
                // re-checked about twice a second until the deadline.
                Connection conn = connList.get(0);
                Connection.State connState = conn.getState();
                if (!Connection.isDisconnectedState(connState))
                    conn.waitForStateChange(connState, 500);
            }
        }
        // A connection may not disconnect in a timely fashion.  If this is
        // the case, go ahead and shutdown the connection anyway.
        for (Connection conn : connList)
        {
            if (trace.general)
                trace.error("Connection " + conn.getName() + " did not disconnect in a " +
                            "timely fashion.  Shutting it down anyway.");

            // At this point connList holds only the connections that missed the deadline.
            conn.stop(0);
        }

        // Slight delay before stopping the disconnected connections...
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
        }

        for (Connection conn : stoppedConns)
            conn.stop(0);

        timeoutThread.stopThread();
        // From here on isInitialized is false, getConnections returns an empty list and the
        // connect methods throw.
        connectionMap = null;

        ModemManager.shutdown();

        // Listeners are told of removals only after the map is cleared, with stragglers first and
        // then the connections that disconnected cleanly.
        for (Connection removedConn : connList)
            fireConnectionRemoved(removedConn);

        for (Connection stoppedConn : stoppedConns)
            fireConnectionRemoved(stoppedConn);

        NetworkPortChangeNotifier.INSTANCE.clear();

        CommEnvironment.close();
    }

    /**
     * Returns an iterator of all the <code>Connections</code> instantiated by this class.
     * @return an iterator of <code>Connections</code>.
     */
    @Deprecated
    public static Iterator getConnectionsIterator()
    {
        // Returns an empty iterator before initialize or after shutdown. Otherwise it first pulls
        // in new database connections, then returns an iterator over the live map values.
        if (isInitialized())
        {
            synchronizeWithDatabase();
            return connectionMap.values().iterator();
        }

        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Provides access to the list of currently configured connections.
     * Note that this synchronizes against the database before returning.
     * @return the list of connections.
     */
    public static Collection<Connection> getConnections()
    {
        // The returned view is read-only but live, so later additions and removals in the map show
        // through it.
        if (isInitialized())
        {
            synchronizeWithDatabase();
            return Collections.unmodifiableCollection(connectionMap.values());
        }

        return Collections.emptyList();
    }

    /**
     * Checks to ensure that all connection point changes in the database have
     * been mirrored in the <code>connectionMap</code>.  This is done by doing
     * a quick check to see if each connection exists.
     */
    private static void synchronizeWithDatabase()
    {
        // Only adds connections. A node deleted from the database stays in the map until
        // removeConnection drops it. A node that fails to create is traced and left out, so the
        // next call tries it again.
        CoreNode connections = getConnectionBase(CoreDataSession.getRootSession());
        for (CoreNode connNode : connections.getChildren())
            if (!connectionMap.containsKey(connNode.getReferenceName()))
            {
                try
                {
                    // found new connection that wasn't in map
                    addConnection(connNode);
                }
                catch(ConnectionException e)
                {
                    if(trace.general)
                        trace.error("Unexpected Error", e);
                }
            }
    }

    /**
     * Get a <code>Connection</code> being managed by this class by getting the connection
     * reference from the passed in connection point's <code>TARGET</code> attribute.
     * <br>
     * @param connectionPoint a connection point (BACnetNetwork, CMnetNetwork, CcnNetwork).
     * @return the connection for the specified connection point.
     * @throws ConnectionException if the connection point is invalid.
     */
    public static Connection getConnection(CoreNode connectionPoint) throws ConnectionException
    {
        // Takes the last path segment of the ~connection child's TARGET as the reference name. For
        // example, "/trees/config/connections/ip1" gives "ip1", and a value without '/' is used
        // whole because lastIndexOf returns -1. Returns null if no connection has that name, even
        // after a database sync.
        try
        {
            CoreNode connectionNode = connectionPoint.getChild("~connection");
            String targetPath = connectionNode.getAttribute(CoreNode.TARGET);
            String refName = targetPath.substring(targetPath.lastIndexOf('/') + 1);
            return getConnection(refName);
        }
        catch (CoreNotFoundException e)
        {
            throw new ConnectionException("Connection point (" + connectionPoint +
                            ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * Same TARGET lookup as getConnection(CoreNode), but it returns the target node itself rather
     * than a managed Connection, so it does not need initialize.
     */
    public static CoreNode getConnectionNode(CoreNode connectionPoint) throws ConnectionException
    {
        try
        {
            CoreNode connectionNode = connectionPoint.getChild("~connection");
            return connectionNode.getCoreNodeAttribute(CoreNode.TARGET);
        }
        catch (CoreNotFoundException e)
        {
            throw new ConnectionException("Connection point (" + connectionPoint +
                            ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * Get a connection by using the connection's node name.
     * <br>
     * @param connectionName The name of the connection to retrieve.
     * @return The connection whose name matches connectionName.
     */
    public static Connection getConnection(String connectionName) {
        // A null name, or a call before initialize, returns null. On a miss, the database is
        // synced once and the lookup is retried, so a connection created after initialize is found
        // on its first request.
        if (isInitialized() && connectionName != null) {
            Connection conn = connectionMap.get(connectionName.toLowerCase());
            if (conn == null) {
                synchronizeWithDatabase();
                conn = connectionMap.get(connectionName.toLowerCase());
            }
            return conn;
        }

        return null;
    }

    /**
     * Creates the manager on demand if needed. put replaces any entry with the same reference
     * name. Unlike initialize, this method does not start the new connection.
     */
    public static void addConnection(CoreNode connNode) throws ConnectionException
    {
        if(!isInitialized())
            initialize();

        final Connection conn = Connection.createConnection(connNode);
        ConnectionManager.connectionMap.put(connNode.getReferenceName(), conn);
        fireConnectionAdded(conn);
    }

    /**
     * Removes a connection from the <code>connectionMap</code>
     *
     * @param connectionName The name of the connection to be removed
     * @param session The session used to repoint the connection's connection points
     */
    public static void removeConnection(String connectionName, CoreDataSession session) throws ConnectionException
    {
        // An unknown name returns quietly. If the connection is in use, it throws and the
        // connection stays registered. Otherwise the connection's connection points are first
        // re-pointed to the no-connect connection, then the entry is dropped and listeners are
        // told. The connection is not disconnected or stopped here.
        if (!isInitialized())
            initialize();

        Connection conn = getConnection(connectionName);
        if (conn == null)
            return;

        if (conn.isRemovable())
        {
            fixUpNetworks(conn, session);
            connectionMap.remove(connectionName.toLowerCase());
            fireConnectionRemoved(conn);
        }
        else
            throw new ConnectionInUseException("Cannot delete " + conn.getName() + " because it is in use.");
    }

    /**
     * Connects to the specified device.
     * <br>
     * @param deviceId The id of the device to connect to.
     * @param user The user that is intended to use the connection.
     * @return A <code>ConnectionSession</code> with the <code>Connection</code>
     * associated with the specified device.
     * @throws com.callazo.green.core.comm.connection.ConnectionException If there is an error in connecting to the network.
     */
    public static ConnectionSession connectToDevice(String deviceId, UserSession user) throws ConnectionException
    {

        // Opens a short-lived data session for the user only to find the device node. It is closed
        // in finally, even if connectTo throws. Database errors are rethrown as
        // ConnectionException carrying only their message.
        if (user == null)
            throw new ConnectionException("Cannot connectToDevice - user is null");

        if (!isInitialized())
            throw new ConnectionException("ConnectionManager has not been initialized");


        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(user);

            CoreNode device = DeviceAndObjectCache.findDeviceNode(session, deviceId);

            return connectTo(device);
        } catch (CoreDatabaseException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * Finds the existing session of the node's user on the Connection of the node's connection point.
     * <br>
     * @param node A node below a connection point.
     * @return The <code>ConnectionSession</code> of the node's user with the <code>Connection</code>
     * associated with the specified node.
     * @throws ConnectionException If the connection or the session cannot be found.
     */
    public static ConnectionSession getConnectionSession(CoreNode node)
            throws ConnectionException
    {
        // Only looks up an existing session and never connects. A null from findSession means this
        // user has no session on the connection.
        try
        {
            final CoreNetwork connPoint = node.findMyConnectionPoint();
            final Connection connection = getConnection(connPoint);
            if (connection == null)
                throw new ConnectionException("Connection is invalid.  Make sure " + connPoint +
                                " has a valid connection specified and that connection did not have errors when initializing.");

            final ConnectionSession cs = connection.findSession(node.getSession().getUserSession());
            if(cs == null)
                throw new ConnectionException("Cannot find user \"" + node.getSession().getUserSession().getDisplayName() +
                                                "\" of connection \"" + connection.getName() + "\".  Perhaps the connection session " +
                                                "expired from inactivity.");
            return cs;
        }
        catch (CoreNotFoundException ex)
        {
            throw new ConnectionException("Connection point could not be found for "+node);
        }
    }

    /**
     * Connects to the system or Connection specified by <code>node</code>.
     * <br>
     * @param node A system or a connection point like Ccn or BACnetNetwork.
     * @return A <code>ConnectionSession</code> with the <code>Connection</code>
     * associated with the specified node.
     * @throws ConnectionException If there is an error in connecting to the network.
     */
    public static ConnectionSession connectTo(CoreNode node)
        throws ConnectionException
    {
        // Connects as the user who owns the node's data session.
        return connectTo(node, node.getSession().getUserSession());
    }

    /**
     * Nodes in the tested category go through their site: they use the site's child of type 599,
     * cast to CoreCcnGroup, and its CCN IP connection. All other nodes use their nearest
     * connection point.
     */
    public static ConnectionSession connectTo(CoreNode node, UserSession user)
            throws ConnectionException
    {
        if (user == null)
            throw new ConnectionException("Cannot connectTo - user is null");

        if (!isInitialized())
            throw new ConnectionException("ConnectionManager has not been initialized");

        try
        {
            CoreNode connPoint;
            Connection connection;

            if (node.isInCategory(134217728))
            {
                final CoreSiteNode site = (CoreSiteNode)node.findMySite();
                connPoint = site.getExpectedChildByType((short) 599);
                connection = ((CoreCcnGroup)connPoint).findMyCcnIPConnection();
            }
            else
            {
                connPoint = node.findMyConnectionPoint();
                connection = getConnection(connPoint);
            }

            if (connection == null)
                throw new ConnectionException("Connection is invalid.  Make sure " + node +
                                " has a valid connection specified and that connection did not have errors when initializing.");

            // Captured before connect, because connect changes the state. A service-port
            // connection must already be connected or connecting. Time sync runs only when this
            // call found the connection idle and the connection asks for it.
            final boolean wasNotConnected = connection.getState() != Connection.CONNECTED && connection.getState() != Connection.CONNECTING;
            if (wasNotConnected && connection.getType() == ConnectionType.BACNET_IP_SERVICE_PORT)
                throw new ConnectionException("Service Port connection is not connected.");

            final ConnectionSession connectionSession = connection.connect(user);

            if(wasNotConnected && connection.needsTimeSyncOnConnect())
                TimeSyncService.timeSyncConnectionPoint(connPoint);

            return connectionSession;
        }
        catch (CoreNotFoundException e)
        {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Unlike the node overloads, this one skips the service-port check and time sync and connects
     * straight by name.
     */
    public static ConnectionSession connectTo(String connectionName, UserSession user)
            throws ConnectionException
    {
        if (user == null)
            throw new ConnectionException("Cannot connectTo - user is null");

        if (!isInitialized())
            throw new ConnectionException("ConnectionManager has not been initialized");

        Connection connection = getConnection(connectionName);
        if (connection == null)
            throw new ConnectionException("Cannot connectTo - " + connectionName +
                                            " is not a valid connection");

        return connection.connect(user);
    }

    /**
     * Disconnects this user's session on every connection that has one. Does nothing before
     * initialize.
     */
    public static void disconnectUser(UserSession user)
    {
        if (!isInitialized())
            return;

        for (Connection connection : connectionMap.values())
        {
            ConnectionSession connSession = connection.findSession(user);
            if (connSession != null)
                connSession.disconnect();
        }
    }

    public static void addToCheckTimerList(Connection c)
    {
        checkTimerList.addIfNew(c);
    }

    static void removeFromCheckTimerList(Connection c)
    {
        checkTimerList.remove(c);
    }

    /**
     * Resolves the no-connect connection from the $cfg node through the expression
     * connections/noconnect.
     */
    public static String getNoConnectPath(CoreDataSession session)
            throws CoreExpressionException
    {
        final CoreNode noConnectConnNode = session.getExpectedNode("$cfg").evalToNode("connections/noconnect");
        return noConnectConnNode.getPath();
    }

    /**
     * Every element must be a CoreNode, because each is cast. A failure to set TARGET is traced
     * and the loop moves on, so the other points are still changed. The detail message always
     * names No-Connect, whatever path is passed.
     */
    public static void changeConnectionPointsTo(List connPoints, String connectionPath)
    {
        for (Iterator it = connPoints.iterator(); it.hasNext();)
        {
            CoreNode networkConnNode = (CoreNode)it.next();
            try
            {
                networkConnNode.setAttribute(CoreNode.TARGET, connectionPath);
                if (trace.detail)
                    trace.info("Changed " + networkConnNode + " to point to No-Connect connection");
            }
            catch(CJDataValueException e)
            {
                if (trace.general)
                    trace.error("Cannot set TARGET for " + networkConnNode, e);
            }

        }
    }

    /**
     * If the no-connect connection cannot be resolved, the connection points keep their old target
     * and only a trace is written. removeConnection still drops the connection afterwards.
     */
    private static void fixUpNetworks(Connection conn, CoreDataSession session)
    {
        try
        {
            final List connPoints = conn.findMyConnectionPoints(session);
            final String noConnectNodePath = getNoConnectPath(session);
            changeConnectionPointsTo(connPoints, noConnectNodePath);
        }
        catch(CoreExpressionException ex)
        {
            if (trace.general)
                trace.error("Cannot locate the no-connect connection :", ex);
        }
    }

    /**
     * Starts itself in its constructor. running is volatile so that stopThread's write is seen by
     * the loop.
     */
    private static final class TimeoutThread extends Thread
    {
        private volatile boolean running = true;

        private TimeoutThread()
        {
            super("Connection Timeout Thread");
            start();
        }

        @Override
        public void run()
        {
            // The timer is set before the checks, so the ten seconds include the time checkTimers
            // takes. For example, a 3 s pass of checks is followed by about a 7 s sleep.
            final CJTimer elapsedTimer = new CJTimer();
            while(running)
            {
                elapsedTimer.set(TIMEOUT_CHECK_FREQUENCY, TimeUnit.SECONDS);

                for (Connection connection : checkTimerList)
                    connection.checkTimers();

                try
                {
                    elapsedTimer.sleepUntilExpired();
                }
                catch(InterruptedException e)
                {
                    // don't worry about it
                }
            }
        }

        /**
         * Clears the flag, then interrupts to cut the current sleep short. join waits for the pass
         * in progress to finish, so no checkTimers call runs after shutdown continues.
         */
        private void stopThread()
        {
            running = false;
            this.interrupt();
            try
            {
                this.join();
            }
            catch (InterruptedException e)
            {
                // oh well.  we tried...
            }
        }
    }

    /**
     * Callbacks run synchronously inside the add and remove paths of the manager.
     */
    public interface Listener
    {
        void connectionAdded(Connection connection);

        void connectionRemoved(Connection connection);
    }

    /**
     * Scans database nodes in child order rather than the map, so it works without initialize. CCN
     * types skip the scan and return null, and so does a type with no matching node.
     */
    public static CoreNode findFirstConnectionOfType(ConnectionType type, CoreDataSession session)
            throws CJException
    {
        if (!type.isCCN())
        {
            CoreNode connections = getConnectionBase(session);
            for (CoreNode connNode : connections.getChildren())
                if (type == Connection.getConnectionType(connNode))
                    return connNode;
        }

        return null;
    }

    /**
     * Matches by runtime class with isInstance. Goes through getConnections, so it syncs with the
     * database first. Returns null before initialize or when no matching connection is connected.
     */
    public static Connection getFirstConnectedConnectionOfType(Class type)
            throws CJException
    {
        for (Connection connection : getConnections())
        {
            if (type.isInstance(connection) && connection.getState() == Connection.CONNECTED)
                return connection;
        }

        return null;
    }

    /**
     * An exception from a listener propagates and the listeners after it are skipped. In
     * initialize, the per-node catch absorbs it.
     */
    private static void fireConnectionAdded(Connection conn)
    {
        for (Listener listener : listeners)
            listener.connectionAdded(conn);
    }

    private static void fireConnectionRemoved(Connection conn)
    {
        for (Listener listener : listeners)
            listener.connectionRemoved(conn);
    }

    public static void addListener(Listener l)
    {
        listeners.add(l);
    }

    public static void removeListener(Listener l)
    {
        listeners.remove(l);
    }

    /**
     * Sends comm-layer errors and info to ErrorManager. Per-protocol debug errors go to that
     * protocol's file if one was opened; otherwise they go to the console when limited_logs is
     * false, and nowhere when it is true.
     */
    private static class ConnectionLogs implements ILogConsumer
    {
        private PrintWriter BACnetErrorWriter = null;
        private PrintWriter CMnetErrorWriter = null;
        private PrintWriter CcnErrorWriter = null;

        /**
         * A null file leaves that protocol's writer null, so it uses the fallback path.
         */
        public void setupDebug(File bacnet_log, File cmnet_log, File ccn_log)
        {
            // Setup the Debug logs
            if (bacnet_log != null)
                BACnetErrorWriter = openDebugFile(bacnet_log);
            if (cmnet_log != null)
                CMnetErrorWriter = openDebugFile(cmnet_log);
            if (ccn_log != null)
                CcnErrorWriter = openDebugFile(ccn_log);
        }

        @Override
        public void logError(int num, String msg)
        {
            ErrorManager.logError(num, msg);
        }

        public void logInfo(int num, String msg)
        {
            ErrorManager.logInfo(num, msg);
        }

        @Override
        public void writeBACnetDebugError(String msg, Throwable t)
        {
            if (BACnetErrorWriter != null)
            {
                writeDebugError(BACnetErrorWriter, msg, t);
            }
            else if (!CJProduct.getBooleanProperty(LIMITED_LOGS, true))
            {
                // The stack trace is appended only when a throwable is given.
                String error = "";
                if (t != null) error = " : " + CJIO.traceToString(t);
                System.out.println("BACnet Debug: " + msg + error);
            }
        }

        @Override
        public void writeCMnetDebugError(String msg, Throwable t)
        {
            if (CMnetErrorWriter != null)
            {
                writeDebugError(CMnetErrorWriter, msg, t);
            }
            else if (!CJProduct.getBooleanProperty(LIMITED_LOGS, true))
            {
                String error = "";
                if (t != null) error = " : " + CJIO.traceToString(t);
                System.out.println("CMnet Debug: " + msg + error);
            }
        }

        @Override
        public void writeCcnDebugError(String msg, Throwable t)
        {
            if (CcnErrorWriter != null)
            {
                writeDebugError(CcnErrorWriter, msg, t);
            }
            else if (!CJProduct.getBooleanProperty(LIMITED_LOGS, true))
            {
                String error = "";
                if (t != null) error = " : " + CJIO.traceToString(t);
                System.out.println("CCN Debug: " + msg + error);
            }
        }

        /**
         * Returns null when the file cannot be created. Files are only requested when limited_logs
         * is false, so that protocol's debug output then falls back to the console. The writer
         * auto-flushes on println.
         */
        private PrintWriter openDebugFile(File errorFile)
        {
            try
            {
                if (trace.general)
                    trace.info("Creating error file: " + errorFile.getCanonicalPath());

                PrintWriter errorWriter = new PrintWriter(new BufferedWriter(new FileWriter(errorFile)), true);
                errorWriter.println("Created on: " + new Date());
                return errorWriter;
            }
            catch(IOException e)
            {
                if (trace.general)
                    trace.error("Cannot write to error file.", e);

                return null;
            }
        }

        /**
         * print alone does not flush; the closing println ends the entry and also triggers the
         * auto-flush.
         */
        private void writeDebugError(PrintWriter errorWriter, String msg, Throwable t)
        {
            errorWriter.print(new Date() + ": " + msg);
            if (t != null)
                t.printStackTrace(errorWriter);
            errorWriter.println();
        }

        @Override
        public void fatalError(String msg)
        {
            // Reported through logError with the fixed error number 1000.
            logError(1000, msg);
        }

        @Override
        public void closeFiles()
        {
            if (BACnetErrorWriter != null)
                BACnetErrorWriter.close();
            if (CMnetErrorWriter != null)
                CMnetErrorWriter.close();
            if (CcnErrorWriter != null)
                CcnErrorWriter.close();
        }

        /**
         * Logs under error number 0. The throwable reaches only the trace, not ErrorManager.
         */
        public void logFault(String s, Throwable throwable)
        {
            logError(0, s);
            if (trace.on)
                trace.error(s, throwable);
        }
    }
}
