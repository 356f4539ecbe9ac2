package com.callazo.green.core.event;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerInterruptedException;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *
 * A cache to store the display names and event types of all the points in
 * a controller.  This data can be used by other classes that need to know
 * the reference names (descriptions) of points without having to fetch the
 * point itself each time it is needed.
 *
 *
 */
public class EventPointCache implements CoreEquipmentNode.EqChangeCallback {

    /**
     * The string constants are the keys UpdateHandler accepts, matched ignoring case.
     */
    private static final CJTrace trace = new CJTrace(EventPointCache.class);
    public static final String EQUIPMENT_ADD = "equipment_add";
    public static final String EQUIPMENT_DELETE = "equipment_delete";
    public static final String EQUIPMENT_RESET = "equipment_reset";
    public static final String ALARM_SRC_UPDATE = "alarm_src_update";
    public static final String ALARM_SRC_ADD = "alarm_src_add";
    public static final String ALARM_SRC_DELETE = "alarm_src_delete";


    static public class PointData {
        public Long dbidObject;
        public String displayName;
        public String eventTypeRef;
    }

    private static EventPointCache theInstance = null;

    /**
     * Maps equipment dbid to its point list, and alarm source dbid to a PointData object. The same
     * PointData objects are shared by both maps, so an update through one shows in the other.
     */
    private Map<Long, List<PointData>> eqPointMap = new HashMap<Long, List<PointData>>();
    private Map<Long, PointData> alarmSrcMap = new HashMap<Long, PointData>();

    private static Thread loadThread = null;

    /**
     * Initialize and launches a pre-load thread.  Currently loading the
     * cache is an expensive operation, so doing it ahead of time allows us to
     * hide some of that load time.
     */
    public static synchronized void init() {
        loadThread = new Thread("EventPointCache Pre-Load Thread") {
            @Override
            public void run() {
                theInstance = new EventPointCache();
                CoreEquipmentNode.registerChangeCallback(theInstance);
                if (trace.general)
                    trace.info("EventPointCache pre-load finished.  Size of eqPointMap: " +
                            theInstance.eqPointMap.size() + ", size of alarmSrcMap: " + theInstance.alarmSrcMap.size());
            }
        };
        loadThread.setPriority(Thread.MIN_PRIORITY);
        loadThread.start();
    }

    /**
     * Closes the EventPointCache.  If the pre-load thread is still running, the
     * change callback is unregistered and the thread is interrupted.
     */
    public static synchronized void close() {
        // The callback is only unregistered while loading; once the load has finished, close
        // leaves the callback in place.
        if(loadThread != null && loadThread.isAlive()) {
            CoreEquipmentNode.unregisterChangeCallback(theInstance);
            loadThread.interrupt();
        }
    }

    /**
     * Gets the singleton of Event Point Cache. If the pre-load thread is
     * running, this method will join the thread.
     *
     * @return - the singleton EventPointCache Object
     */
    public static synchronized EventPointCache getInstance() {
        // Blocks until the preload is done. An interrupt during the wait is swallowed, and the
        // result may still be null.
        if (loadThread != null && loadThread.isAlive()) {
            try {
                loadThread.join();
            } catch (InterruptedException e) {
                //do nothing;
            }
        }
        return theInstance;
    }

    /**
     * Retrieves a unique list of all the event type refs in the system.
     *
     * @return A list of the event type refs
     */
    public Set<String> getAllEventTypes() {
        Set<String> eventTypeRefNames = new TreeSet<String>();
        synchronized (EventPointCache.class) {
            Iterator it = alarmSrcMap.keySet().iterator();
            while (it.hasNext()) {
                Long dbidObj = (Long) it.next();
                PointData pointData = alarmSrcMap.get(dbidObj);
                eventTypeRefNames.add(pointData.eventTypeRef);
            }
        }
        return eventTypeRefNames;
    }

    /**
     * EventPointCache constructor, triggers recursing through the whole system to get all
     * the children of point category nodes, resulting in a list of lists of all the event
     * alarms.  This method is expensive as it has to go through every node in the system.
     */
    private EventPointCache() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            List equipments = CoreEquipmentNode.getAllEquipmentAndDeviceInstances(session);
            Iterator it = equipments.iterator();
            while (it.hasNext()) {
                CoreNode eqNode = (CoreNode) it.next();

                //We will be dealing with discovered box points differently.
                //right now, I think we should not include the discovered box points.
                if (!eqNode.isDiscovered())
                    addEquipmentToCache(eqNode);
            }
        }
        catch (InterruptedException e)
        {
            // This is expected on system shutdown
        }
        catch (Exception e) {
            // A fault is logged only when the failure was not part of an interrupt-driven
            // shutdown.
            if (!Thread.currentThread().isInterrupted())
                CJProduct.logFault("Unexpected Exception when building event point cache: ", e);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Refresh the EventPointCache with current node on commit
     * @param action - different action types on current node
     * @param node - current node need to refresh
     */
    public static void refreshCacheOnCommit(String action, CoreNode node) {
        OnCommitHandler handler = new UpdateHandler(action, node);
        node.getSession().addNewOnCommitTask(handler);
    }

    /**
     * add a node to the cache when the node has been attached to equipment tree.
     * @param eqNode - current node need to added to cache
     * @throws CJException - When error happen
     */
    private void addEquipmentToCache(CoreNode eqNode) throws CJException, InterruptedException {
        // Replaces any existing list for this equipment, but stale alarm source entries from the
        // old list stay in alarmSrcMap unless removeEquipmentFromCache ran first.
        List pointData = collectPointData(eqNode);
        eqPointMap.put(eqNode.getDbidObject(), pointData);
        Iterator it = pointData.iterator();
        while (it.hasNext()) {
            PointData data = (PointData) it.next();
            alarmSrcMap.put(data.dbidObject, data);
        }
    }

    /**
     * Remove a node from the cache when the node has been deleted from equipment tree.
     * @param eqNode - current node need to be deleted from cache
     */
    private void removeEquipmentFromCache(CoreNode eqNode) {
        List pointData = eqPointMap.remove(eqNode.getDbidObject());
        if (pointData != null) {
            Iterator it = pointData.iterator();
            while (it.hasNext()) {
                PointData data = (PointData) it.next();
                alarmSrcMap.remove(data.dbidObject);
            }
        }
    }

    /**
     * Adds an alarm source that is a child of an equipment node already in the cache.
     *
     * @param alarmSource The alarm source being added.
     * @throws CJException
     */
    private void addAlarmSourceToCache(CoreNode alarmSource) throws CJException {
         // An existing entry is left as is; the source is added only when its equipment is already
         // cached and it qualifies as an alarm source.
         PointData data = alarmSrcMap.get(alarmSource.getDbidObject());
        if (data == null) {
            CoreNode equipment = alarmSource.findMyEquipment();
            List pointDataList = eqPointMap.get(equipment.getDbidObject());
            if (pointDataList != null) {
                data = createPointData(alarmSource);
                if (data != null) {
                    pointDataList.add(data);
                    alarmSrcMap.put(data.dbidObject, data);
                }
            }
        }
    }

    /**
     * Removes an alarm source from the cache.  The parent equipment of the
     * alarm source should be in the cache.
     *
     * @param alarmSource The node to remove from the cache
     * @throws CJException
     */
    private void removeAlarmSourceFromCache(CoreNode alarmSource) throws CJException {
        CoreNode equipment = alarmSource.findMyEquipment();
        List pointDataList = eqPointMap.get(equipment.getDbidObject());
        if (pointDataList != null) {
            PointData data = alarmSrcMap.remove(alarmSource.getDbidObject());
            pointDataList.remove(data);
        }
    }

    /**
     * Updates an entry in the cache for an alarm source.  Changes to the
     * point will NOT be reflected in the cache until this method is called
     * to update the cache.
     *
     * @param alarmSource The alarm source to update in the cache
     * @throws CJException
     */
    private void updateAlarmSourceInCache(CoreNode alarmSource) throws CJException {
        PointData data = alarmSrcMap.get(alarmSource.getDbidObject());
        // Updates the shared PointData object in place, so the equipment's list sees the change
        // too.
        if (data != null) {
            //if we have the map entry for equipment, we should also have the entry for the alarm source.
            EventAdapter adapter = EventAdapter.createAdapter(alarmSource);
            data.displayName = adapter.getSourceName().trim();
            data.eventTypeRef = adapter.getCategory();
        }
    }

    /**
     * Creates a PointData object from an alarm source
     *
     * @param alarmSource The point to extract information from
     * @return a new PointData object representing the point
     */
    private static PointData createPointData(CoreNode alarmSource) {
        try {
            EventAdapter adapter = EventAdapter.createAdapter(alarmSource);
            if (!adapter.isPotentialAlarmSource())
                return null;
            PointData data = new PointData();
            data.dbidObject = alarmSource.getDbidObject();
            data.displayName = adapter.getSourceName().trim();
            data.eventTypeRef = adapter.getCategory();
            return data;
        }
        catch (CoreEventManagerException e) {
            CJProduct.logFault("Cannot create adapter for alarm source :" + alarmSource , e);
            return null;
        }
        catch (Exception e)
        {
            String msg = "Alarm configuration options are disabled for alarm source "+alarmSource+" due to the error: "+e.getMessage();
            ErrorManager.logCriticalError(1002, msg);
            CJProduct.logFault(msg, e);
            return null;
        }
    }

    /**
     * Gets the list of point data for a given equipment node.
     *
     * @param eqDbidObj The Dbid Object of the equipment to retrieve
     * @return
     */
    List<PointData> getPointData(Long eqDbidObj) {
        // Takes the same class lock as UpdateHandler, so a read does not overlap a commit-time
        // update.
        synchronized (EventPointCache.class) {
            return eqPointMap.get(eqDbidObj);
        }
    }

    /**
     * Gets the PointData for a given alarm source
     *
     * @param alarmSrcDbidObj The dbid of the point to retrieve
     * @return
     */
    PointData getAlarmSrcPointData(Long alarmSrcDbidObj) {
        synchronized (EventPointCache.class) {
            return alarmSrcMap.get(alarmSrcDbidObj);
        }
    }

    /**
     * Run through the tree we are given and collect all the point data.
     *
     * @param equipmentNode The top node to start collecting information from
     * @return a list containing all the point data
     * @throws CJException Thrown if anything bad happens during collection.
     */
    private List collectPointData(CoreNode equipmentNode) throws CJException, InterruptedException {
        try
        {
            List results = new ArrayList();
            PointCacheBuilder cacheBuilder = new PointCacheBuilder(results);
            cacheBuilder.start(equipmentNode);
            return results;
        }
        catch(TreeWalkerInterruptedException e)
        {
            // The walker's interrupt is turned into InterruptedException so the constructor can
            // treat it as a shutdown.
            throw new InterruptedException(e.getMessage());
        }
    }

    public void attached(CoreEquipmentNode node) {
        //refresh the point cache.
        refreshCacheOnCommit(EQUIPMENT_ADD, node);
    }

    public void detached(CoreEquipmentNode node, CoreHWDevice device) {
        //refresh the point cache
        refreshCacheOnCommit(EQUIPMENT_DELETE, node);
    }

    public void reloaded(CoreEquipmentNode node, String originalDefinition) {
        //refresh the point cache
        refreshCacheOnCommit(EQUIPMENT_RESET, node);
    }

    public void deleted(CoreEquipmentNode node, String originalDefinition) {
        //refresh the point cache
        refreshCacheOnCommit(EQUIPMENT_DELETE, node);
    }

    public void definitionChanged(CoreEquipmentNode node, String originalDefinition) {
        //refresh the point cache
        refreshCacheOnCommit(EQUIPMENT_RESET, node);
    }

    public void definitionSet(CoreEquipmentNode node) {
        //refresh the point cache
        refreshCacheOnCommit(EQUIPMENT_ADD, node);
    }

    /**
     *
     * A simple utility to walk the tree of equipment in the controller
     * starting from a given point.  When the utility encounters a point
     * that is an alarm source, it will collect the point data.
     *
     */
    private static class PointCacheBuilder extends TreeWalker {
        private List dataList;

        public PointCacheBuilder(List list) {
            dataList = list;
        }

        /**
         * Checks for an interrupt at each node so close() can stop a long walk.
         */
        @Override
        protected void process(CoreNode node) throws Exception {
            if (Thread.interrupted())
            {
                throw new InterruptedException("Interrupted while loading EventPointCache");
            }
            // Children other than points are removed from the list unless they are equipment or
            // sandbox nodes, which keeps the walk to points and nested equipment.
            List children = CoreNode.accessibleNodes(node.getChildren());
            Iterator it = children.iterator();
            while(it.hasNext())
            {
                CoreNode child = (CoreNode) it.next();
                // 1024: point category
                if(!child.isInCategory(1024))
                {
                    //Currently we do not allow usage for points in general-purpose
                    //box.  So discard the discovered box points.
                    // 64: equipment category, 108: sandbox node type
                    if(child.isInCategory(64) || child.getNodeType() == 108)
                    {
                        continue;
                    }
                    else
                    {
                        it.remove();
                        continue;
                    }
                }
                //If we've gotten this far, we have a point under the equiment..
                PointData data = createPointData(child);
                if (data != null)
                    dataList.add(data);
            }
            //only recursion through the acceptable children.
            walkChildrenList(children);
        }
    }

   /**
     * This is a callback executed after the transaction is committed.
     * It updates the EventPointCache based on what's changed. It is needed to ensure that
     * when the EventPointCache was first built, concurrent commits do not corrupt the
     * EventPointCache map.
     */
    public static class UpdateHandler implements OnCommitHandler {
       private String key;
       private CoreNode node;

       public UpdateHandler(String key, CoreNode node) {
           this.key = key;
           this.node = node;
       }

       public void doWork() {
           // Only a server keeps the cache current; in other modes the update is skipped.
           if (CoreDatabaseServer.getDatabaseMode() != CoreDatabaseServer.SERVER_MODE
                   )
               return;	// Do nothing if not server.

           try {
               synchronized (EventPointCache.class) {
                   // getInstance waits for any preload and can return null if the build never
                   // finished.
                   EventPointCache pointCache = EventPointCache.getInstance();
                   // if this thread is loading the EventPointCache, disregard it because
                   // it may result in entries being added after the cached object is deleted
                   // from the database...
                   if (pointCache == null)
                       return;
                   if (key.equalsIgnoreCase(ALARM_SRC_UPDATE)) {
                       pointCache.updateAlarmSourceInCache(node);
                   }
                   else if (key.equalsIgnoreCase(ALARM_SRC_ADD)) {
                       pointCache.addAlarmSourceToCache(node);
                   }
                   else if (key.equalsIgnoreCase(ALARM_SRC_DELETE)) {
                       pointCache.removeAlarmSourceFromCache(node);
                   }
                   else if (key.equalsIgnoreCase(EQUIPMENT_ADD)) {
                       pointCache.addEquipmentToCache(node);
                   }
                   else if (key.equalsIgnoreCase(EQUIPMENT_DELETE)) {
                       pointCache.removeEquipmentFromCache(node);
                   }
                   else if (key.equalsIgnoreCase(EQUIPMENT_RESET)) {
                       // Removing first clears the stale alarm source entries before the new point
                       // list is added.
                       pointCache.removeEquipmentFromCache(node);
                       pointCache.addEquipmentToCache(node);
                   }
                   else {
                       CJProduct.logFault("Unknown EventPointCache update key :" + key + " for node "+node.getFullPath());
                   }
               }
           } catch (Exception e) {
               CJProduct.logFault("Error when updating EventPointCache for node: "+node.getDisplayPath()+", Thread: "+Thread.currentThread().getName(), e);
           }
       }
   }


    /**
     * Returns read-only views, but they are live and not locked.
     */
    public Map DEBUG_ONLY_DO_NOT_USE_getEqPointMap()
    {
        return Collections.unmodifiableMap(eqPointMap);
    }

    public Map DEBUG_ONLY_DO_NOT_USE_getAlarmSrcMap()
    {
        return Collections.unmodifiableMap(alarmSrcMap);
    }

}
