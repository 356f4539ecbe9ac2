package com.callazo.green.core.comm;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.Constant;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AbstractChangeWatcherGlobal;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.utility.ErrorManager;

import java.util.HashSet;
import java.util.List;

/*
    This class listens to changes in the datastore.  It listens for changes in the:
        Network subtree (it will do a full reload of bindings for any change)
        BACnet routers
 */
public class DeviceBindingListener extends AbstractChangeWatcherGlobal implements ChangeSetWatcher
{
    /**
     * The session is opened in init and closed in close; this class owns it and every lookup in
     * checkDbid runs in it.
     */
    private CoreDataSession listenSession;
    private ChangeWatchContext watchContext;

    private Connection connection;

    /**
     * Networks tied to this connection; rebuilt in postChanges so later checks see networks added
     * or removed by the last change set.
     */
    List<CoreNode> networkNodesToWatch;

    public DeviceBindingListener(Connection connection)
    {
        this.connection = connection;
    }

    @Override
    public boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> changed)
    {
        if (node != null)
        {
            // node types 105 and 202, or anything in category 4352
            short nodeType = node.getNodeType();
            // A null node is never claimed, so deletions reported without a node are not watched
            // here.
            return (nodeType == 105 ||
                        nodeType == 202 ||
                        node.isInCategory(4352));
        }
        else
            return false;
    }

    // setups up the listener
    public void init()
    {
        try
        {
            listenSession = CoreDataSession.open();
            // and we own this listen context as we just obtained it.
            StaticBindingUtility sbu = new StaticBindingUtility(connection);
            networkNodesToWatch = sbu.findNetworksWithConnection(listenSession);

            watchContext = ChangeWatchContext.getWatchContext(listenSession);
            HashSet<NodeAttribute> attributes = new HashSet<NodeAttribute>();
            attributes.add(CoreNode.MAC_ADDRESS);
            attributes.add(CoreNode.INSTANCE_NUMBER);
            attributes.add(CoreNode.NETWORK_NUMBER);

            // Only changes to these three attributes, plus the structural callbacks below, reach
            // this watcher.
            watchContext.addGlobalWatch(this, attributes, true);
            watchContext.addChangeSetWatcher(this);
        }
        catch (CoreDatabaseException e)
        {
            throw new CJRuntimeException("Cannot get session to listen with " + e.getMessage());
        }
    }

    // call this to stop the listener
    public void close()
    {
        if (watchContext != null)
            watchContext.close();
        if (listenSession !=null)
            listenSession.close(); // and also this, we own it
        listenSession = null;
    }

    // check the node's ancestry and its parent if asked
    private void checkDbid(Long dbid, boolean checkParent)
    {
         try
        {
            CoreNode node = listenSession.getNode(dbid);
            // check the node and all of its parents against the nodes being watched
            // remember that the node is modified within the listen session...
            for (CoreNode netNode : networkNodesToWatch)
            {
                // A match in any watched network sets the flag; the loop does not stop early, so
                // every network is still tested.
                if (netNode.isAncestorOf(node))
                    foundOne = true;

                if (checkParent)
                {
                    // With checkParent, a change on the node directly above a watched network also
                    // counts, as its children include that network.
                    if (node.equals(netNode.getParent()))
                        foundOne = true;
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            // nothing...
        }
    }

    @Override
    public void nodeAttrChange(Object notNeeded, Long nodeDbid, List<NodeAttribute> attr)
    {
        // Once a match is found in this change set, later callbacks are skipped until postChanges
        // clears the flag.
        if (foundOne)
            return;

        // changes to these attributes will require a full reload of bacnet device, etc bindings
        if (attr.contains(CoreNode.MAC_ADDRESS))
            checkDbid(nodeDbid, false);
        else if (attr.contains(CoreNode.INSTANCE_NUMBER))
            checkDbid(nodeDbid, false);
        else if (attr.contains(CoreNode.NETWORK_NUMBER))
            checkDbid(nodeDbid, false);
    }

    @Override
    public void childChange(Object notNeeded, Long nodeDbid)
    {
        if (foundOne)
            return;

        // changes inside its kids... these should hit any given device or router...
        checkDbid(nodeDbid, true);
    }

    @Override
    public void nodeReload(Object notNeeded, Long nodeDbid, NodeAttribute attr)
    {
    }

    @Override
    public void nodeMove(Object notNeeded, Long nodeDbid, Long toParentDbid)
    {
        if (foundOne)
            return;

        // check where its been and where its going
        checkDbid(nodeDbid, false);
        // The destination parent is checked too, so a node moved into a watched network triggers a
        // rebuild even when it came from outside.
        checkDbid(toParentDbid, false);
    }

    @Override
    public void nodeAdd(Long newNodeDbid)
    {
        if (foundOne)
            return;

        // if anything under the network is ADDED then we need to establish static bindings on this connection
        checkDbid(newNodeDbid, false);
    }

    @Override
    public void childAdd(Object notNeeded, Long addIntoDbid, Long childDbid)
    {
    }

    @Override
    public void childMove(Object notNeeded, Long fromParent, Long childDbid)
    {
    }

    @Override
    public void nodeDelete(Object notNeeded, Long nodeDbid)
    {
    }

    @Override
    public void propertyChange(Object notNeeded, Long mbDbid, List<? extends Constant> change)
    {
    }

    // when a change set completes and any of its changes matched, all of the address bindings
    // for this connection are rebuilt on a background thread
    boolean foundOne = false;
    /**
     * Set on every matched change set and never cleared here.
     */
    boolean testFound = false;

    @Override
    public void preChanges()
    {
    }

    /**
     * Guarded by threadLock: activeWork is non-null while a worker thread runs, and pendingWork
     * asks that worker to do one more pass.
     */
    boolean pendingWork = false;
    Runnable activeWork = null;
    final Object threadLock = new Object();

    @Override
    public void postChanges()
    {
        if (foundOne)
        {
            testFound = true;

            synchronized (threadLock)
            {
                // do a refresh of the network nodes considered relevant
                StaticBindingUtility sbu = new StaticBindingUtility(connection);
                // Refreshed under the lock so the worker and later checks do not see a
                // half-updated list.
                networkNodesToWatch = sbu.findNetworksWithConnection(listenSession);

                // Only one worker runs at a time; a match during a rebuild sets pendingWork, and
                // several matches fold into a single extra pass.
                if (activeWork != null)
                    pendingWork = true;
                else
                {
                    pendingWork = false;
                    activeWork = new Runnable(){
                        @Override
                        public void run()
                        {
                            // Repeats while new requests arrive; exits only under the lock after
                            // finding no pending work, so a request is never lost between the
                            // check and the exit.
                            while(true)
                            {
                                try
                                {
                                    StaticBindingUtility sbu = new StaticBindingUtility(connection);
                                    sbu.establishCacheAndBindings();
                                }
                                catch (Exception e)
                                {
                                    String msg = "Can not establish static bindings or router network cache. ";
                                    ErrorManager.logError(4903, msg + e);
                                }

                                synchronized (threadLock)
                                {
                                    if (pendingWork)
                                        pendingWork = false;
                                    else
                                    {
                                        activeWork = null;
                                        return;
                                    }
                                }
                            }
                        }
                    };

                    String threadName = connection.getName() + " binding update listener";
                    new Thread(activeWork, threadName).start();
                }
            }
  
            // Cleared after scheduling so the next change set starts matching again.
            foundOne = false;
        }
    }

}
