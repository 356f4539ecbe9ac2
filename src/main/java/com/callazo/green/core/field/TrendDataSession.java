/*
 * Collects nodes that callers ask to refresh with historical values, maps them to trend logs, and
 * writes the trend sample nearest a chosen time into each node. Requests build up through
 * makeFresh or makeTreeFresh. getDeferredNodes then resolves them into HistorianTrendAdapter
 * entries, using one WireTracer per equipment group. For each entry it fetches or reuses cached
 * samples for the start/end range and tick spacing, and copies the closest sample's value or error
 * onto the request node. The tds_action lock guards the request set, the resolved list and the
 * sample cache, and setRange and setTicks empty that cache.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * The TrendDataSession holds a user requests for trend data along with the details of how to process that data as needed.  The session can access trends and trendfolders as needed in a generic manner and filters <br>
 *  user requests to most efficiently access the data logs.
 */
public class TrendDataSession implements IProgressReporting {

    private static final CJTrace trace = new CJTrace(TrendDataSession.class);
    private String traceIntro;
    private CoreDataSession session;
    private CJServiceRequestMonitor requestMonitor;
    /**
     * Nodes queued by makeFresh since the last resolve; created on first request and cleared each
     * time getDeferredNodes consumes it.
     */
    private Set<CoreNode> requestedSet;
    private InternalProgressReporter progress;
    /**
     * Copy of the last request set that was actually resolved; getDeferredNodes compares new
     * requests against it, and getNumberOfRequests reports its size.
     */
    private Set<CoreNode> debugcopyRequestedSet;
    /**
     * Lock shared by request handling, resolving and the sample cache; progress reporting and the
     * per-trend sample writes run outside it.
     */
    private Object tds_action = new Object();
    private List<HistorianTrendAdapter> trendlist;
    /**
     * Samples per trend adapter for the current range and ticks; a missing key or a null value
     * means the samples must be generated again.
     */
    private Map<TrendAdapter,List<TimeMachineSample>> trend_cache;
    /**
     * Request nodes that could not be mapped to a trend in the last resolve; each also gets an
     * error set by updateNodeWithError.
     */
    private List<CoreNode> unknownList;
    /**
     * Milliseconds since the epoch, the same scale as Date.getTime, which setRange compares
     * against.
     */
    private long startDate, endDate, nowDate;
    /**
     * Sample spacing stored in seconds whatever unit setTicks receives; defaults to 60 seconds.
     */
    private int ticks = 60;

    /**
     * Fans each progress call out to every registered reporter in turn; with no reporters
     * registered, every call does nothing.
     */
    private static class InternalProgressReporter implements ProgressReporter {
        ListenerList<ProgressReporter> listeners = new ListenerList<ProgressReporter>();

        public void registerReporter(ProgressReporter reporter){
            listeners.add(reporter);
        }

        public void unregisterReporter(ProgressReporter reporter){
            listeners.remove(reporter);
        }

        public void addOperations(int operations){
            for(ProgressReporter reporter : listeners){
                reporter.addOperations(operations);
            }
        }

        public void beginOperation(String operation){
            for(ProgressReporter reporter : listeners){
                reporter.beginOperation(operation);
            }

        }

        public void operationComplete(){
            for(ProgressReporter reporter : listeners){
                reporter.operationComplete();
            }

        }

        public void setTotalSteps(int totalSteps){
            for(ProgressReporter reporter : listeners){
                reporter.setTotalSteps(totalSteps);
            }

        }

        public void updateSteps(int updateCount){
            for(ProgressReporter reporter : listeners){
                reporter.updateSteps(updateCount);
            }
        }
    }

    private CJTimer timer = new CJTimer();
    /**
     * resolve_time holds the duration of the last resolve only, while build_cache_time keeps the
     * longest sample pass seen so far.
     */
    private long build_cache_time = 0, resolve_time = 0;

    /**
     *
     *  Constructor requires a parent session to be used for node level access.
     * @param session The parent session that will have dirty data notifications issued.
     */
    public TrendDataSession(CoreDataSession session){
        // The session is dereferenced here, so a null session fails at construction.
        traceIntro = "TDS"+session.getSessionId()+": ";
        this.session = session;
        requestMonitor = null;
        progress = new InternalProgressReporter();
    }

    /**
     * Generates a TDS session but defaults the start/end ranges, ticks, and time settings off an existing TDS as a prototype.
     * @param session The parent session that will have dirty data notifications issued.
     * @param protoTDS the prototype TDS session to use for start/end/time/ticks setup.
     */
    public TrendDataSession(CoreDataSession session, TrendDataSession protoTDS){
        // Copies only the range, current time and ticks from the prototype; requests, resolved
        // trends and cached samples start empty.
        this(session);
        startDate = protoTDS.startDate;
        endDate = protoTDS.endDate;
        nowDate = protoTDS.nowDate;
        ticks = protoTDS.ticks;
    }

    public void close(){
    }

    public void setRequestMonitor(CJServiceRequestMonitor requestMonitor){

        this.requestMonitor = requestMonitor;
    }

    protected CJServiceRequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    protected CoreDataSession getSession(){
        return session;
    }


    /**
     * Only queues the node; no trend lookup happens until getDeferredNodes. Always returns false.
     */
    public boolean makeFresh(final CoreNode node) throws CJException{
        synchronized(tds_action) {
            //TODO: Code below used for test/debug
            if (trendlist != null && debugcopyRequestedSet != null) {
                // A node requested after a resolve that was not part of that resolve is only
                // logged here; it is still queued below and picked up by the next
                // getDeferredNodes.
                if (!debugcopyRequestedSet.contains(node)) {
                    traceDetail("makefresh called after getdeferrednodes, request was for " + node);
                }
            }

            if (requestedSet == null) {
                requestedSet = new HashSet<CoreNode>();
            }
            traceVerbose(node + " added to requests.");
            requestedSet.add(node);
        }
        return false;

    }

    public boolean makeTreeFresh(final CoreNode node) throws CJException{

        // walk the tree and request every uploaded node that is not a sub access
        try{
            // Visits the start node and recurses through children, queueing each uploaded node
            // that is not a sub access; other nodes are skipped but their children are still
            // walked.
            new TreeWalker(){
                @Override
                protected void process(CoreNode node) throws Exception {
                    if(node.getIsUploaded() && !node.isSubAccess())
                        TrendDataSession.this.makeFresh(node);
                    walkChildrenList(node.getChildren());
                }
            }.start(node);
        }
        catch(TreeWalkerException e){
            // Walker failures are rethrown as CJException with the same message and cause, so
            // callers handle a single exception type.
            throw new CJException(e.getMessage(),e.getCause());
        }

        return false;
    }

    /**
     * Resolves pending requests if they differ from the last resolved set, then evaluates every
     * resolved trend at nowDate. Example: makeFresh(A), makeFresh(B), getDeferredNodes resolves
     * {A,B}; after setTime(t2), a second call with no new requests reuses that trend list and the
     * cached samples, only re-picking the closest sample for t2.
     */
    public void getDeferredNodes(boolean historianWaitForReturn) throws CJException{

        // Before the first makeFresh there is nothing to resolve or to reuse, so the call does
        // nothing.
        if(requestedSet == null){
            traceGeneral("GetDeferredNodes returning with no action. Requested set is empty.");
            return;
        }

        List<HistorianTrendAdapter> mycopy;
        synchronized (tds_action) {
            //This will fully process the request once and, unless the request list changes, simply reuse the trend list
            if (requestedSet.size() > 0) {
                //TODO: The next line is for development/debug only. Remove ASAP.
                if (debugcopyRequestedSet != null && debugcopyRequestedSet.equals(requestedSet)) {
                    // Requests identical to the last resolved set skip the costly resolve; the
                    // existing trend list and cache stay in use.
                    traceDetail("Don't re-resolve.  List is identical. Size=" + requestedSet.size());
                    requestedSet.clear();
                } else {
                    timer.clear();//TODO for devel/performance only
                    progress.addOperations(1);//TODO: This routine must be updated to allow authentic progress reporting during all processes including deeper levels...
                    progress.beginOperation("Resolving Trends ... Requested " + requestedSet.size() + " nodes.");
                    // resolveNodesToTrends returns the trendlist field itself after reinitializing
                    // it, so this also empties the sample cache and the unknown list.
                    trendlist = resolveNodesToTrends(requestedSet);
                    traceDetail("Resolved Trendlist size=" + trendlist.size());
                    // Snapshot taken before the clear below, so the next call can detect an
                    // identical request set.
                    debugcopyRequestedSet = new HashSet<CoreNode>(requestedSet);
                    requestedSet.clear();//Reset the recieved nodes.
                    progress.operationComplete();
                    resolve_time = timer.elapsed(TimeUnit.MILLISECONDS);
                }
            }
            // Reached only when nothing has ever been resolved, for example when the only requests
            // arrived but the set was empty.
            if(trendlist == null){
                traceGeneral("Resolved Trend list is null.  Cannot refresh the deferred nodes.");
                return;
            }
            // A private copy taken under the lock, so a later resolve that clears trendlist does
            // not change what this loop sees.
            mycopy = new ArrayList<HistorianTrendAdapter>(trendlist);
        }

        //WARNING also don't clear the trend list until all the values have been obtained for each time step operation.

        processTrendsForCurrentTime(mycopy, startDate, endDate, nowDate, ticks);
    }

    /**
     * Only the start is checked against the current clock; the end time is stored as given. The
     * cache is emptied so the next getDeferredNodes regenerates samples for the new range.
     */
    public void setRange(long startTime, long endTime){
        long now = new Date().getTime();
        if(startTime > now)
            throw new IllegalArgumentException("Start time must be before current time.");
        startDate = startTime;
        endDate = endTime;
        clearCachedTrends();//TODO: If ticks are adjusted then we must requery the trends for new data in any event...
    }

    /**
     * The bounds are inclusive: a time equal to startDate or endDate is accepted.
     */
    public void setTime(long currentTimeInTimeMachine){
        if(currentTimeInTimeMachine < startDate || currentTimeInTimeMachine > endDate)
            throw new IllegalArgumentException("Time requested is out of range. The time of "
                    +new Date(currentTimeInTimeMachine)+" must be between "+new Date(startDate) +" and "+new Date(endDate));
        // Changing only the current time keeps the cached samples; the next getDeferredNodes just
        // selects a different sample from them.
        nowDate = currentTimeInTimeMachine;
    }

    public long getTime(){
        return nowDate;
    }

    public long getEndTime(){
        return endDate;
    }

    public long getStartTime(){
        return startDate;
    }

    /**
     * Converts the stored seconds into the requested unit, truncating: 90 seconds read in minutes
     * gives 1.
     */
    public int getTicks(TimeUnit tu){
        return (int) tu.convert(ticks, TimeUnit.SECONDS);
    }

    public void setTicks(int numTicks, TimeUnit tu){
        // Stored in seconds: setTicks(2, MINUTES) stores 120. A unit finer than seconds truncates,
        // so 500 milliseconds becomes 0.
        ticks =(int) TimeUnit.SECONDS.convert(numTicks, tu);
        clearCachedTrends();
    }

    public boolean hasProblemColorSamples(){
        throw new UnsupportedOperationException("This feature of Time Machine is not supported yet.  Please ask Core Team about this.");
    }
    /**
     * Empties the sample cache under the lock. trendlist is non-null only after
     * initializeTrendCache has also created trend_cache, so the map is never null here.
     */
    private void clearCachedTrends(){
        synchronized (tds_action) {
        if(trendlist != null){
            for(HistorianTrendAdapter hta : trendlist){
                    trend_cache.put(hta.getTrendAdapter(),null);
            }
            trend_cache.clear();
        }
        }
    }

    /**
     * Creates the three collections on first use and empties them on every later resolve, so
     * results from an earlier resolve never mix with new ones.
     */
    private void initializeTrendCache(){
        //now initialize everything
        if(trendlist == null) trendlist = new ArrayList<HistorianTrendAdapter>();
        trendlist.clear();
        if(trend_cache == null) trend_cache = new HashMap<TrendAdapter,List<TimeMachineSample>>();
        trend_cache.clear();
        if(unknownList == null) unknownList = new ArrayList<CoreNode>();
        unknownList.clear();

    }

    /**
     * Returns exactly two sets, category 256 equipment first and all other equipment second. A
     * node with no equipment is logged and left out of both, and it is not added to the unknown
     * list.
     */
    private List<Set<CoreNode>> sortAndGroupNodes(Set<CoreNode> nodes){
        //first, group by Bexpanel and Cmnet, for this split wiretracing
        List<Set<CoreNode>> subLists = new ArrayList<Set<CoreNode>>();
        Set<CoreNode> bacnetSet = new HashSet<CoreNode>();
        Set<CoreNode> cmnetSet = new HashSet<CoreNode>();
        subLists.add(bacnetSet);
        subLists.add(cmnetSet);
        CoreEquipmentNode equip;
        for(CoreNode node : nodes){
            try {
                equip = (CoreEquipmentNode)node.findMyEquipment();
                // findMyEquipment is cast to CoreEquipmentNode, so the equipment returned must be
                // of that type.
                if(equip.isInCategory(256))
                    bacnetSet.add(node);
                else
                    cmnetSet.add(node);
            } catch (CoreNotFoundException e) {
               if(trace.on)trace.info("Node does not have an equipment and therefore cannot find trend: "+node);
            }
        }
        return subLists;
    }

    /**
     * Builds a WireTracer rooted at the given node; a node without equipment raises
     * CoreNotFoundException.
     */
    @NotNull
    public WireTracer setWireTracer(CoreNode node) throws CoreNotFoundException {
        return WireTracer.createWireTracer(node);
    }

    /**
     * Uses the tracer to find the trend node relevant to the request node, then pairs the request
     * node with that trend's adapter. Any lookup failure is raised as CJException.
     */
    @NotNull
    public HistorianTrendAdapter setHistorianTrendAdapter(WireTracer wt, CoreNode node)throws CJException{
        // Any lookup failure is raised as CJException.
        CoreNode result = wt.findRelevantTrend(node);
        TrendAdapter adapter  = TrendAdapter.getMyAdapter(result);
        return new HistorianTrendAdapter(node,adapter);
    }

    /**
     * Maps requested nodes to trend adapters group by group. Nodes that fail go to unknownList
     * with an error on the node instead of aborting the whole resolve. Returns the shared
     * trendlist field.
     */
    private List<HistorianTrendAdapter> resolveNodesToTrends(Set<CoreNode> nodes){

        traceVerbose("Running resolve to trends... Requested List size="+nodes.size());

        initializeTrendCache();

        // An empty request still resets the trend list and cache and returns an empty list.
        if(nodes.size() == 0)
            return trendlist;

        // Each group is traced with its own WireTracer.
        List<Set<CoreNode>> subLists = sortAndGroupNodes(nodes);

        //wiretracers and wiretracing only happen inside each subgroup (should be only two, bacnet and cmnet)
        // below loop does them both as long as groups make sense...
        for(Set<CoreNode> subNodes : subLists){

            traceVerbose("Running subNodes resolve to trends... Requested List size="+subNodes.size());
            if(subNodes.size() == 0)
                continue;

            WireTracer wt = null;
            try {
                // The tracer for a group is built from the first node in it whose equipment can be
                // found, and then reused for every node in that group.
                CoreNode sample = findNodeWithEquipment(subNodes);
                wt = setWireTracer(sample);
            } catch (CoreNotFoundException e) {
                traceError("Could not create WireTracer for subNodes: "+subNodes, e);
                // Without a tracer no node in the group can be resolved, so every node in it is
                // marked as unknown with the same error.
                for(CoreNode node : subNodes){
                    unknownList.add(node);
                    updateNodeWithError(node,e);
                }
                //keep going, nothing else to do
                continue;
            }
            // Each node is resolved separately, so one missing trend only moves that node to
            // unknownList.
            if(wt != null){
                for(CoreNode node : subNodes){
                    try {
                        HistorianTrendAdapter hta = setHistorianTrendAdapter(wt,node);
                        // Color nodes are flagged on the adapter while the tracer that recognised
                        // them is at hand.
                        if(wt.isColorNode(node))
                            hta.setColorType(true);
                        trendlist.add(hta);
                    } catch (CJException e) {
                        traceGeneral("No relevant trend found for "+node+" Error: "+e.getMessage());
                        unknownList.add(node);
                        updateNodeWithError(node,e);
                    }
                }
            }
        }

        // A single dirty-data notification covers all error updates made during this resolve.
        if(unknownList.size() > 0){
            //this issues notification after all samples are tried.
            getSession().doTemporaryDirtyDataNotification();
        }

        return trendlist;
    }

    /**
     * Errors are written only to uploaded nodes: the temporary value is cleared with 48, the
     * timestamp is zeroed and the exception is attached.
     */
    private void updateNodeWithError(CoreNode node, CJException e){
        if(node.getIsUploaded()) {
            //TODO future: add tests for these return values...
            node.clearTempValueString(48);
            node.setTimestamp(0);
            node.setError(e);
        }
    }

    /**
     * Walks the set until a node's equipment lookup succeeds and returns that node. An empty set,
     * or one where every lookup fails, ends in NoSuchElementException from the iterator, which is
     * rethrown as CoreNotFoundException.
     */
    private CoreNode findNodeWithEquipment(Set<CoreNode> nodes) throws CoreNotFoundException {
        try{
            Iterator iter = nodes.iterator();
            CoreNode sample = (CoreNode)iter.next();
            while(true){

                try{
                    sample.findMyEquipment();
                    break;
                }
                catch(CoreNotFoundException cne){
                    sample = (CoreNode)iter.next();
                }

            }
            return sample;
        }
        catch(NoSuchElementException e){
            throw new CoreNotFoundException("None of the nodes selected belong to an equipment. ");
        }
    }

    //Note: this method calls into the core layer...
    private void handleSamplesResults(HistorianTrendAdapter hta, List<TimeMachineSample> samples, long nowDate){
        // Writes the sample closest to nowDate onto the request node: either its error, its value
        // converted according to the node's base data type, or a cleared value when there is no
        // sample. A ZombieException from the session is swallowed.
        try{
            final CoreNode node = hta.getRequestNode();
            // samples may come from the shared cache, so the same list is read for every call at a
            // different nowDate.
            TimeMachineSample sample = hta.getClosestTrendSample(samples,nowDate);
            if(sample != null){
                long time = sample.getTime();
                String val = sample.getValue();
                CJException ex = sample.getErrorIfAny();

                traceDetail("Date:"+time+" Value: "+val);
                //convert value to common string rep
                node.setTimestamp(0);
                // A sample error replaces the value: the value is cleared with 0 and the exception
                // is attached to the node.
                if(ex != null){
                    //null value string and set error/time to also null it...
                    node.clearTempValueString(0);
                    node.setError(ex);
                }
                else{
                    if(val != null){
                        // Boolean-text samples stay "true"/"false" only for base data type 1; for
                        // any other type "true" becomes "1" and "false" becomes "0".
                        if(val.equals("true") || val.equals("false")){
                            //we know we have a boolean type...
                            if(node.getBaseDataType() != 1){
                                // For example, "true" on a node whose base type is 9 is stored as
                                // "1".
                                val = (val.equals("true") ? "1" : "0");
                            }
                        }
                        else{
                            //we have an int type or float type, so 1 is pt val and 0 is false. just case to int for now
                            if(node.getBaseDataType() == 9
                                    || node.getBaseDataType() == 3
                                    || node.getBaseDataType() == 4){
                                // Truncates toward zero through a float parse: "22.6" becomes "22"
                                // and "-3.9" becomes "-3". Text that is not numeric throws
                                // NumberFormatException, which the ZombieException catch does not
                                // handle.
                                int test = (int)Float.parseFloat(val);
                                val = ""+test;
                            }
                            else if(node.getBaseDataType() == 1){
                                // For base type 1 a numeric sample becomes "true" only when it
                                // truncates to exactly 1: "1.0" gives "true" and "2" gives
                                // "false".
                                int test = (int)Float.parseFloat(val);
                                val = (test == 1 ? "true" : "false");
                            }

                        }
                    }
                    
                    // A null value (no error) is passed on unchanged, and any earlier error on the
                    // node is cleared.
                    node.setTransientValueString(val);
                    node.setError(null);
                }
            }else{
                //no sample found, TM didnt get any sample from this node at this point in time
                node.clearTempValueString(0);
                traceDetail("No sample found for: "+node+" at time "+nowDate);
            }
            // Notifies once per trend, so listeners see each node update as it is written.
            getSession().doTemporaryDirtyDataNotification();
        }
        catch(CoreDataSession.ZombieException e){
            //there's nothing we can do... probably the user switched sessions or deleted them
        }
    }


    /**
     * Runs outside the lock over the caller's private copy of the list. It reports one progress
     * step per trend, and the finally block sends operationComplete even when a trend throws.
     */
    private void processTrendsForCurrentTime(@NotNull final List<HistorianTrendAdapter> trendlistcopy, long startDate, long endDate, long nowDate, final int ticks){

        try {
            timer.clear();
            progress.addOperations(1);
            // The total equals the list size, matching the one updateSteps(1) call made for each
            // trend.
            progress.setTotalSteps(trendlistcopy.size());
            progress.beginOperation("Process Trends for Current Time");
            for(HistorianTrendAdapter hta : trendlistcopy){
                List<TimeMachineSample> samples = resolveSamples(hta, startDate, endDate, ticks);
                handleSamplesResults(hta,samples,nowDate);
                progress.updateSteps(1);
            }
            // The recorded time is kept only if it exceeds the longest earlier pass.
            build_cache_time = Math.max(timer.elapsed(TimeUnit.MILLISECONDS), build_cache_time);
        }
        finally {
            // Every addOperations(1) above is balanced by this completion, whatever happens in the
            // loop.
            progress.operationComplete();
        }
    }

    /**
     * Returns the cached samples for the adapter's trend, or generates them for the range and
     * ticks and caches them. The lock is held only around the map reads and writes, not while
     * samples are generated.
     */
    private List<TimeMachineSample> resolveSamples(HistorianTrendAdapter hta, long startDate, long endDate, int ticks) {
        List<TimeMachineSample> cache_data;
        synchronized (tds_action) {
            cache_data = trend_cache.get(hta.getTrendAdapter());
        }
        // A cache hit ignores the range and ticks arguments; setRange and setTicks keep these
        // consistent by emptying the cache.
        if(cache_data != null)
            return cache_data;
        
        // Several request nodes sharing one trend adapter share a single cache entry, so their
        // samples are generated once.
        cache_data = hta.generateCacheData(startDate, endDate, ticks);
        synchronized (tds_action) {
            trend_cache.put(hta.getTrendAdapter(),cache_data);
        }

        return cache_data;
    }

    /**
     * The list returned is a read-only view of the live field, so it reflects the next resolve.
     */
    public List<HistorianTrendAdapter> getHistorianTrendAdapterList(){
        if(trendlist == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(trendlist);
    }

    /**
     * Shows requests still pending; after getDeferredNodes this is empty until makeFresh is called
     * again.
     */
    public Set<CoreNode> getRequestList(){
        if(requestedSet == null)
            return Collections.emptySet();
        return Collections.unmodifiableSet(requestedSet);
    }

    /**
     * Read-only view of the nodes that failed in the last resolve.
     */
    public List<CoreNode> getUnknownList(){
        if(unknownList == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(unknownList);
    }

    public void registerProgressReporter(ProgressReporter reporter){
        progress.registerReporter(reporter);
    }

    public void unregisterProgressReporter(ProgressReporter reporter){
        progress.unregisterReporter(reporter);
    }


    //debug infrastructure
    public Set<TrendAdapter> getCacheKeys_test(){
        // Test accessors return read-only views and report empty both before any resolve and for
        // an adapter with no cached entry.
        if(trend_cache == null)
            return Collections.emptySet();
        return Collections.unmodifiableSet(trend_cache.keySet());
    }

    public List<TimeMachineSample> getCacheData_test(TrendAdapter ta){
        if(trend_cache == null)
            return Collections.emptyList();
        if(trend_cache.get(ta) == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(trend_cache.get(ta));
    }

    public String showRangeInfo(){
        return new Date(startDate)+" to "+new Date(endDate);
    }

    public String showTimeInfo(){
        return ""+new Date(nowDate);
    }

    public String showTickInfo(){
        return ticks+" seconds.";
    }

    /**
     * Counts the nodes in the last resolved request set, not requests still pending.
     */
    public int getNumberOfRequests(){
            return debugcopyRequestedSet == null ? 0 : debugcopyRequestedSet.size();
    }

    public long getBuildCacheTime(){
        return build_cache_time;
    }

    public long getResolveTime(){
        return resolve_time;
    }

    /**
     * Errors are logged at the general trace level, with the exception attached when one is given.
     */
    private void traceError(String msg, Exception e){
        if(trace.general){
            if(e == null){
                trace.error(traceIntro + msg);
            }
            else{
                trace.error(traceIntro + msg,e);
            }
        }
    }

    private void traceGeneral(String msg){
        if(trace.general)
            trace.info(traceIntro + msg);
    }

    private void traceDetail(String msg){
        if(trace.detail)
            trace.info(traceIntro + msg);
    }

    private void traceVerbose(String msg){
        if(trace.verbose)
            trace.info(traceIntro + msg);
    }


    //utility main to test stuff.
    public static void main(String[] args){
        // Prints worked conversions like those in handleSamplesResults: "22.6" gives 22 both by
        // cutting at the dot and by float truncation, and "1" gives "true" by both routes.
        String val = "22.6";
        int index = val.indexOf(".");
        if(index > 0) val = ""+Integer.parseInt(val.substring(0, val.indexOf( ".")));
        System.out.println("Val = "+val);

        val = "22.6";
        int test = (int)Float.parseFloat(val);
        val = ""+test;
        System.out.println("Val = "+val);

        String val1 = "1";
        int test1 = (int)Float.parseFloat(val1);
        val1 = (test1 == 1 ? "true" : "false");
        System.out.println("Val = "+val1);

        val1 = "1";
        int index1 = val1.indexOf(".");
        if(index1 > 0)
            val1 = (Integer.parseInt(val1.substring(0, val1.indexOf( ".")))== 1 ? "true" : "false");
        else
            val1 = (Integer.parseInt(val1)== 1 ? "true" : "false");
        System.out.println("Val = "+val1);

    }
}
