/*
 * Dials out to a remote BACnet network through the half routers reachable over another connection,
 * the via connection, which must be a BACnetIPConnection because its protocol stack is borrowed by
 * casting. physicalConnect registers this object as a stack listener, broadcasts Who-Is-Router for
 * the destination network and polls flags that stackEvent sets on the stack's thread. When a reply
 * arrives, stackEvent claims the answering half router in a static set shared by every instance.
 * physicalConnect then asks that router to dial and waits for the route to become active.
 * physicalDisconnect undoes these steps, and client and server services are taken from the via
 * connection.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectMessage;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.Service;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class BACnetExternalDialOutConnection extends Connection
                                             implements StackListener
{
    private static final CJTrace trace = new CJTrace(BACnetExternalDialOutConnection.class);

    /**
     * Half routers currently claimed by any instance, shared across all dial-out connections so
     * two of them never dial through the same router at once; every access is synchronized on the
     * set itself.
     */
    private static final Set busyHalfRouters = new HashSet();                    

    private Connection viaConnection = null;
    private int destinationNet = 0;
    /**
     * Seconds to wait for the half router to complete the dial; 60 is kept when the node gives no
     * value.
     */
    private int establishmentTimeout = 60;
    private BACnetAddress allocatedHalfRouter;
    private final UserSession myUserSession;
    private ConnectionSession viaConnectionSession;
    /**
     * Both flags are written by stackEvent and read by the polling loops in physicalConnect, and
     * are reset at the start of each connect attempt.
     */
    private boolean foundPossibleRoute = false;
    private boolean foundActiveRoute = false;

    /**
     * Network numbers of the destination network and of every network nested below it in the data
     * tree, computed once at load time; used to remove bindings on disconnect and to filter reject
     * messages.
     */
    private Set subNetworks = new TreeSet();

    public BACnetExternalDialOutConnection(CoreNode connNode){
        super(connNode);  
        // The UserSession is for use by this connection as an agent for something else.
        // (namely, the viaConnection).
        myUserSession = new ServiceUserSession(getName());
    }

    protected void loadConfiguration(CoreNode connNode) throws ConnectionException{
        viaConnection = ConnectionUtility.getViaConnection(connNode);
        if (viaConnection == null){
            throw new ConnectionException("Via Connection invalid or not specified.  Check the settings for this connection ("+getName()+").");
        }

        destinationNet = ConnectionUtility.getNetworkNode(connNode,null).getNetworkNumber();

        establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode,establishmentTimeout);

        // Example: if network 5 sits under a router whose parent is network 1000 and
        // destinationNet is 1000, the set holds 1000 and 5.
        subNetworks = getConnectionNetworks(connNode.getSession(), destinationNet);
        if(trace.detail)
            trace.info("SubNetworks found are "+subNetworks.toString());
    }

    private Set getConnectionNetworks(CoreDataSession session,int network)
    {
        Set netNumbers = new  TreeSet();
        // Every node of type 202 is cast to CoreNetwork, so any node of that type that is not a
        // CoreNetwork would throw here.
        List allBNETNodes = session.selectNodesByType((short) 202);
        Iterator iter = allBNETNodes.iterator();
        while(iter.hasNext())
        {
            CoreNetwork netNode = (CoreNetwork)iter.next();
            if(isRelatedToNetwork(netNode, network))
            {                    
                netNumbers.add(new Integer(netNode.getNetworkNumber()));
            }
        }
        return netNumbers;
    }

    /**
     * Climbs two levels per step, from a network to its parent and then to that parent's parent,
     * which is taken to be the enclosing network; it returns true on a number match and false once
     * a parent of node type 105 is reached.
     */
    private boolean isRelatedToNetwork(CoreNetwork node, int network)
    {
        if(node.getNetworkNumber() == network)
        {
            return true;
        }
        if(node.getParent().getNodeType() == 105)
        {
            return false;
        }
        CoreNetwork newNet = (CoreNetwork) node.getParent().getParent();
        return isRelatedToNetwork(newNet,network);
    }

    protected synchronized int physicalConnect(UserSession user) throws ConnectionException{
        if (destinationNet == 0)
            throw new ConnectionNotEstablishedException("Cannot connect: 0 is not a valid network number");

        // The via connection is connected first because the net layer used below belongs to its
        // stack.
        viaConnectionSession = viaConnection.connect(myUserSession);

        // Flags are cleared and the listener is registered before Who-Is-Router is sent, so
        // replies to this request are not missed and results from an earlier attempt do not count.
        foundPossibleRoute = false;
        foundActiveRoute = false;
        tapNetLayer();
        getNetLayer().sendWhoIsRouter(destinationNet);

        // First wait, capped at 5 seconds and checked every 100 ms; an interrupt is swallowed and
        // the loop keeps running until the timer expires or a route is seen.
        CJTimer timer = new CJTimer(5, TimeUnit.SECONDS);
        while (!foundActiveRoute && !timer.expired()){
            try{
                //noinspection BusyWait
                Thread.sleep(100);
            }catch (InterruptedException e){
                // fall through...
            }
        }

        // An active route appeared without this connection dialing, so any router claimed
        // meanwhile is released and returned to the pool.
        if (foundActiveRoute){
            // the route was established by some other means
            freeHalfRouter();
            return 1;
        }else if (!foundPossibleRoute){
            String msg = "Could not establish connection to remote network (" + destinationNet + ")"
                    + " because no half router can reach it.";
            physicalDisconnect();
            throw new ConnectionNotEstablishedException(msg);
        }else if (allocatedHalfRouter == null){
            // the half router that answered is already claimed by another dial-out connection
            return 2;
        }

        user.notifyUser(4100,"Dialing remote network ("+ destinationNet +") through half router "+ allocatedHalfRouter);
        getNetLayer().sendEstablishConnectionToNetwork(allocatedHalfRouter, destinationNet);

        // Second wait, for the dial itself, uses the configured establishmentTimeout instead of
        // the fixed 5 seconds.
        timer = new CJTimer(establishmentTimeout,TimeUnit.SECONDS);
        while (!foundActiveRoute && !timer.expired()){
            try{
                //noinspection BusyWait
                Thread.sleep(100);
            }catch (InterruptedException e){
                // fall through...
            }
        }

        if (!foundActiveRoute){
            String msg = "Could not establish connection to remote network (" + destinationNet + ")"
                    + " through half router " + allocatedHalfRouter + ".";
            physicalDisconnect();
            throw new ConnectionNotEstablishedException(msg);
        }

        user.notifyUser(4102,"Connection established.");

        getClient().sendIAmBroadcast(-1); // tell everybody who we are

        return 1;
    }

    /**
     * Also called from the failure paths of physicalConnect. The listener is removed first so no
     * further events change state, and the disconnect request is sent only if a router was
     * claimed; bindings are cleared before the via session is closed.
     */
    protected synchronized void physicalDisconnect(){
        BACnetNetLayer netLayer = getNetLayer();

        netLayer.unregisterStackListener(this);
        if (allocatedHalfRouter != null){
            netLayer.sendDisconnectConnectionToNetwork(allocatedHalfRouter, destinationNet);
            freeHalfRouter();
        }
        removeBindings();

        viaConnectionSession.disconnect();
        viaConnectionSession = null;

    }

    protected void protocolConnect(UserSession user) throws ConnectionException{
        // nothing to do - everything done in physicalConnect (so disconnect can happen during connection)
    }

    protected void protocolDisconnect(){
    }

    public Service getClientService(){
        return viaConnection.getClientService();
    }

    /**
     * This server service returns the server service of the "viaConnection" so that
     * BACnet requests that come through the router are routed correctly.
     * @return the server service of the viaConnection.
     */
    public Service getServerService(){
        return viaConnection.getServerService();
    }

    /**
     * For each network number in subNetworks, drops its net binding from the address binding table
     * of the via connection's device, so no route to those networks remains after the dial-out
     * ends.
     */
    private void removeBindings()
    {
        BACnetIPConnection ipCon = (BACnetIPConnection)viaConnection;
        BACnetProtocol protocol = ipCon.getProtocol();

        BACnetDevice device = protocol.getDevice();

        Iterator iter = subNetworks.iterator();
        while(iter.hasNext())
        {
            int network = ((Integer)iter.next()).intValue();
            device.getAddressBindingTable().removeNetBinding(network);
        }
    }

    /**
     * Always requests a time sync whenever this connection connects.
     */
    public boolean needsTimeSyncOnConnect()
    {
        return true;
    }

    /**
     * Event type 1 carries a router address binding, type 2 a router address and type 3 a reject
     * message; other types are ignored.
     */
    public void stackEvent(int type, Object argument){
        if (type == 1){
            BACnetRouterAddressBinding addressBinding = (BACnetRouterAddressBinding) argument;
            if (addressBinding.getNetwork() == destinationNet){
                BACnetDevice device = ( (BACnetIPConnection) viaConnection).getProtocol().getDevice();
                foundPossibleRoute = true;
                // Only the first binding seen in an attempt triggers a claim; later replies are
                // ignored once a router is held or the route is active.
                if (!foundActiveRoute && allocatedHalfRouter == null)
                    allocateHalfRouter(addressBinding.getAddress());
            }
        }else if (type == 2){
            BACnetRouterAddress address = (BACnetRouterAddress) argument;
            if (address.getNetwork() == destinationNet){
                BACnetDevice device = ( (BACnetIPConnection) viaConnection).getProtocol().getDevice();
                foundActiveRoute = true;
            }
        }else if (type == 3){
            BACnetRejectMessage rejectMessage = (BACnetRejectMessage) argument;
            BACnetRouterAddressBinding addressBinding = rejectMessage.getBinding();
            // Rejects are acted on only while connected and only for networks in subNetworks;
            // reason codes 0 and 1 drop the connection.
            if (getState() == CONNECTED){
                if(subNetworks.contains(new Integer(addressBinding.getNetwork()))){
                    int reason = rejectMessage.getReason();
                    if (reason == 0
                            || reason == 1){
                        disconnect(null,true);  // this gets it off the poll list
                    }// else we don't care because there could be many, many other reasons.
                }
            }
        }
    }

    private BACnetClientHelper getClient(){
        return ((BACnetClientRequestProcessor) getClientService().getRequestProcessor()).getClientHelper();
    }

    private BACnetNetLayer getNetLayer(){
        return ((BACnetIPConnection) viaConnection).getProtocol().getNetLayer();
    }

    private void tapNetLayer(){
        getNetLayer().registerStackListener(this);
    }

    /**
     * Set.add returns false when another instance already holds addr, leaving allocatedHalfRouter
     * null, which makes physicalConnect return 2; this relies on equals and hashCode of
     * BACnetAddress.
     */
    private void allocateHalfRouter(BACnetAddress addr){
        synchronized(busyHalfRouters){
            if (busyHalfRouters.add(addr)){
                allocatedHalfRouter = addr;
            }
        }
    }

    /**
     * Does nothing when no router is held, so it can be called more than once.
     */
    private void freeHalfRouter(){
        synchronized(busyHalfRouters){
            if (allocatedHalfRouter != null){
                busyHalfRouters.remove(allocatedHalfRouter);
                allocatedHalfRouter = null;
            }
        }
    }


    public String getParamDescription(){
        return "ViaConnection=\"" + viaConnection.getName()+ "\""
                        + " DestinationNet=" + destinationNet
                        + " establishmentTimeout=" + establishmentTimeout
                        + " idleDisconnectTime=" + idleDisconnectTime;
    }

    protected boolean isMonitored(){
        return false;
    }

    /**
     * Guards initializeServices so its body runs once until shutdownServices clears the flag.
     */
    private boolean beenInitialized = false;

    /**
     * Initializes the via connection's services once and sets up the static bindings.
     */
    protected void initializeServices() throws ConnectionInitializationException{
        if(beenInitialized)
            return;
        beenInitialized = true;

        viaConnection.initializeServices();

        try
        {
            // A failure here is logged with code 4903 but not rethrown, so initialization still
            // completes without static bindings.
            new StaticBindingUtility(this).establishCacheAndBindings();
        }
        catch (Exception e)
        {
            String msg = "Can't statically bind. ";
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(4903, msg+e);
        }    
    }

    protected void shutdownServices()
    {
        beenInitialized = false;
    }

    public int getBACnetSystemNetworkNumber()
    {
        return viaConnection.getBACnetSystemNetworkNumber();
    }

    protected boolean isDialup()
    {
        return true;
    }
}
