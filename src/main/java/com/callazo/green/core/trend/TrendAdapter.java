/*
 * Base for reading trend samples from a node, with static factories that pick a concrete adapter
 * from the node's type. The public query methods wrap their arguments in a container (interval,
 * sequence or count) and hand it to the abstract processByInterval or processByCount, which
 * subclasses implement. Some query methods then read the results back out of the container's
 * lists, while others return the processor's list directly. Connection lookup, a lazily cached
 * access specifier and path, and vertical-axis settings read from the node's trend subtree are
 * shared by every subclass. Two adapters are equal when their full paths match.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.connection.BACnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.CMnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class TrendAdapter
{
    private final static CJTrace trace = new CJTrace(TrendAdapter.class);

    private CoreNode node;
    private AccessSpecifier access;
    /**
     * Filled on the first getFullPath call and reused afterwards; equals and hashCode both read
     * it.
     */
    private String fullPath;
    /**
     * Set by setConnection or by getConnection; only an internal dial-in connection survives a
     * later getConnection call unchanged.
     */
    private Connection conn;

    public static final int CALCULATED=0;
    public static final int OUTPUT=1;
    public static final int INPUT=2;
    public static final int UNKNOWN=3;

    protected TrendAdapter(CoreNode node)
    {
        // access and fullPath start null so their getters load them lazily on first use.
        this.node = node;
        access = null;
        fullPath = null;
    }

    /**
     * Mutable accumulator handed to processByInterval or processByCount; getByRange and
     * getByRangeUsingSequenceNumber read resultList, filteredOutList and lastRecordInRange back
     * out of it afterwards.
     */
    abstract static class BaseContainer
    {
        /**
         * Both lists are created once and returned by reference, so every caller adds to and reads
         * the same instances.
         */
        private final List<CoreTrendRecord> resultList;
        private final List<CoreTrendRecord> filteredOutList;
        private CoreTrendRecord lastRecordInRange;
        private Date highestDate;

        public BaseContainer()
        {
            resultList = new ArrayList<CoreTrendRecord>();
            filteredOutList = new ArrayList<CoreTrendRecord>();
        }

        public List<CoreTrendRecord> getResultList()
        {
            return resultList;
        }

        public List<CoreTrendRecord> getFilteredOutList()
        {
            return filteredOutList;
        }

        /**
         * Starts at -1 and stays there until setLastSequenceNumber is called.
         */
        private int lastSequenceNumber = -1;
        private int currentItemCount = 0;

        public int getCurrentItemCount()
        {
            return currentItemCount;
        }

        /**
         * Adds count to the running total rather than replacing it; a negative count lowers it.
         */
        public void updateCurrentItemCount(int count)
        {
            currentItemCount += count;
        }

        public void addFilteredOutItem(CoreTrendRecord trendRecord)
        {
            filteredOutList.add(trendRecord);
        }

        public int getLastSequenceNumber()
        {
            return lastSequenceNumber;
        }

        public void setLastSequenceNumber(int lastSequenceNumber)
        {
            this.lastSequenceNumber = lastSequenceNumber;
        }

        public CoreTrendRecord getLastRecordInRange()
        {
            return lastRecordInRange;
        }

        public void setLastRecordInRange(CoreTrendRecord lastRecordInRange)
        {
            this.lastRecordInRange = lastRecordInRange;
        }

        public Date getHighestDate()
        {
            return highestDate;
        }

        public void setHighestDate(Date highestDate)
        {
            this.highestDate = highestDate;
        }
    }

    /**
     * Parameters of a count-based query: a reference record, how many samples to take and a
     * direction flag; getByCount builds one with a null record and backward set.
     */
    static class CountContainer extends BaseContainer
    {
        private CoreTrendRecord record;
        private int sampleCount;
        private boolean backwardDirection;

        private CountContainer()
        {
        }

        public CountContainer(CoreTrendRecord record, int count, boolean backward)
        {
            this.record = record;
            this.sampleCount = count;
            this.backwardDirection = backward;
        }

        public int getSampleCount()
        {
            return sampleCount;
        }

        public CoreTrendRecord getRecord()
        {
            return record;
        }

        public boolean isBackward()
        {
            return backwardDirection;
        }

        @Override
        public String toString()
        {
            return "count=" + sampleCount + " backwards=" + backwardDirection;
        }
    }

    /**
     * Time window for interval queries; after either public constructor with two non-null dates,
     * startDate is never later than endDate unless the setters change them.
     */
    static class IntervalContainer extends BaseContainer
    {
        private Date startDate;
        private Date endDate;

        private IntervalContainer()
        {
        }

        /**
         * Negates the span so the private constructor ends the window at now: 3,600,000 gives
         * start = now - 1 h and end = now, zero gives start = end = now, and a negative argument
         * gives a window from now into the future.
         */
        public IntervalContainer(long deltaIntervalMillis)
        {
            this(new Date(), -deltaIntervalMillis);
        }

        /**
         * A positive delta counts forward from startDate; zero or negative makes startDate the end
         * and moves the start back by the delta. A null startDate means now.
         */
        private IntervalContainer(Date startDate, long deltaIntervalMillis)
        {
            this.startDate = startDate == null ? new Date() : startDate;
            if (deltaIntervalMillis > 0)
            {
                this.endDate = new Date(this.startDate.getTime() + deltaIntervalMillis);
            }
            else
            {
                this.endDate = this.startDate;
                this.startDate = new Date(this.endDate.getTime() + deltaIntervalMillis);
            }
            if(trace.general)
                trace.info("startDate=" + this.startDate + " endDate=" + this.endDate);
        }

        /**
         * If either bound is null both are stored as given, with no ordering or trace; getAll
         * passes two nulls and so reaches this branch.
         */
        public IntervalContainer(Date startDate, Date endDate)
        {
            if (startDate == null || endDate == null)
            {
                this.startDate = startDate;
                this.endDate = endDate;
            }
            else
            {
                // Reversed bounds are swapped, so (10:00, 09:00) is stored as start 09:00, end
                // 10:00.
                if (startDate.getTime() > endDate.getTime())
                {
                    this.endDate = startDate;
                    this.startDate = endDate;
                }
                else
                {
                    this.startDate = startDate;
                    this.endDate = endDate;
                }
                if(trace.general)
                    trace.info("startDate=" + this.startDate + " endDate=" + this.endDate);
            }
        }

        public void setEndDate(Date endDate)
        {
            this.endDate = endDate;
        }

        public void setStartDate(Date startDate)
        {
            this.startDate = startDate;
        }

        public Date getStartDate()
        {
            return startDate;
        }

        public Date getEndDate()
        {
            return endDate;
        }

        @Override
        public String toString()
        {
            return "Start=" + startDate + " End=" + endDate;
        }
    }

    /**
     * Interval window plus a first sequence number and an expected first start date, both stored
     * as given for the processor to read.
     */
    static class SequenceContainer extends IntervalContainer
    {
        private Date expectedFirstStartDate;
        private int firstSequenceNumber;

        public SequenceContainer(Date startDate, Date endDate, int firstSequenceNumber, Date expectedFirstStartDate)
        {
            super(startDate, endDate);
            this.firstSequenceNumber = firstSequenceNumber;
            this.expectedFirstStartDate = expectedFirstStartDate;
            // Seeds highestDate from the startDate argument as passed, not from the field the
            // superclass may have swapped.
            setHighestDate(startDate);
        }

        public Date getExpectedFirstStartDate()
        {
            return expectedFirstStartDate;
        }

        public int getFirstSequenceNumber()
        {
            return firstSequenceNumber;
        }

        @Override
        public String toString()
        {
            return super.toString() + " seq=" + firstSequenceNumber + " expectedFirstStartDate" + expectedFirstStartDate;
        }
    }

    public static TrendAdapter getMyAdapter(CoreNode node) throws CJException
    {
        return getMyAdapter(node, false);
    }

    /**
     * Chooses the concrete adapter from node.getNodeType(); for types 230 and 252 the BACnet
     * choice depends on whether the node both supports and enables 2001b trends, and readRawData
     * is only passed to those BACnet adapters. A type without a case raises CJException naming the
     * node path and type.
     */
    public static TrendAdapter getMyAdapter(CoreNode node, boolean readRawData) throws CJException
    {
        switch (node.getNodeType())
        {
            case 76:
                return new DatabaseTrend(node);
            case 230:
            case 252:
                if(BACnetTrend.supports2001bTrends(node) && BACnetTrend.enabled2001bTrends(node))
                    return new BACnetNewTrend(node, readRawData);
                else
                    return new BACnetTrend(node, readRawData);
            case 293:
                return new TrendLogMultipleAdapter(node);
            case 344:
                return new CMnetExtendedTrend(node);
            case 343:
                return new CMnetStandardTrend(node);
            case 342:
                return new CMnetNewTrend(node);
            case 345:
                return new CMnetEnhancedTrend(node);
            case 292:
                return new EventLogAdapter(node);
            default:
                String msg = "Can't create TrendAdapter for node " + node.getPath() + ". Reason: no case for node type " + node.getNodeType();
                throw new CJException(msg);
        }
    }



    /**
     * Narrower factory: handles types 76, 230, 252, 342, 343 and 344 only, uses BACnetTrend for
     * the BACnet types without the 2001b check, and throws CJException for 292, 293, 345 and any
     * other type.
     */
    public static TrendAdapter getMySimpleAdapter(CoreNode node) throws CJException
    {
        switch (node.getNodeType())
        {
            case 76:
                return new DatabaseTrend(node);
            case 230:
            case 252:
                return new BACnetTrend(node);
            case 344:
                return new CMnetExtendedTrend(node);
            case 343:
                return new CMnetStandardTrend(node);
            case 342:
                return new CMnetNewTrend(node);

            default:
                String msg = "Can't create TrendAdapter for node " + node.getPath() + ". Reason: no case for node type " + node.getNodeType();
                throw new CJException(msg);
        }
    }


    public static boolean isTrendNode(CoreNode node) {
        return isTrendType(node.getNodeType());
    }

    /**
     * The int is narrowed to short before the category lookup, so values outside the short range
     * wrap around.
     */
    public static boolean isTrendType(int nodeType) {
        return TrendCategory.isTrend((short)nodeType);
    }

    /*
    The trend's network visibility follows its parent only on MPX or Gen5 BACnet devices
    that are set up that way.
     */
    public boolean isTrendVisiblityDeterminedByParent() {
        try {
            CoreHWDevice device = (CoreHWDevice) this.getNode().findMyDevice();
            boolean isMpxOrGen = device.isAccessTypeMpx() || device.isAccessTypeGen5();
            // first check device is supported
            if(!isMpxOrGen)
                return false;
            // only BACnet devices carry this setting
            if(!(device instanceof CoreBACnetHWDevice))
                return false;
            return ((CoreBACnetHWDevice) device).getDoesTrendObjNetVisibleMatchesParent();
        } catch (CJException e) {
            if(trace.on) {
                trace.error("Could not find device or protocol node or value for 'trend_obj_net_visible_matches_parent' is invalid. ", e);
            }
        }
        // on failure, treat visibility as not determined by the parent
        return false;
    }

    /**
     * Loaded from the node on first call and cached; a null result from the node is fetched again
     * on the next call.
     */
    protected AccessSpecifier getAccess()
    {
        if (access == null)
            access = this.getNode().getAccess();
        return access;
    }

    public CoreNode getNode()
    {
        return this.node;
    }

    public String getFullPath()
    {
        if (fullPath == null)
        {
            fullPath = node.getPath();
        }
        return fullPath;
    }

    public float getVerticalMinimum() throws CoreExpressionException, CJDataValueException
    {
        // Evaluates the path relative to this node and casts the result to CoreRealNode;
        // getVerticalMaximum reads the sibling y_maximum node the same way.
        CoreRealNode minNode = (CoreRealNode) node.evalToNode("~trend/sub_graphs/newsubgraph/y_minimum");
        return minNode.getValue();
    }

    public float getVerticalMaximum() throws CoreExpressionException, CJDataValueException
    {
        CoreRealNode maxNode = (CoreRealNode) node.evalToNode("~trend/sub_graphs/newsubgraph/y_maximum");
        return maxNode.getValue();
    }

    public boolean isVerticalAutoScaled() throws CoreExpressionException, CJDataValueException
    {
        CoreNode maxNode = node.evalToNode("~trend/sub_graphs/newsubgraph/y_autoscale");
        // Only the exact string "true" counts as auto-scaled; any other value string gives false.
        return "true".equals(maxNode.getValueString());
    }

    public abstract String getReportDisplayName(Locale locale);

    public CoreNode getDisplayNameSource() throws CJException
    {
        return node;
    }


    public CoreNode getReportIdentityNode() {
        return this.node;
    }

    public void setConnection(Connection aConn) {
        conn = aConn;
    }
    /**
     * Returns a connected connection for this node's device. A null or ordinary connection is
     * replaced by a fresh one from ConnectionManager on every call, while an internal BACnet or
     * CMnet dial-in connection set through setConnection is kept. The checks then run in order: a
     * No Connect connection, a connection not in CONNECTED state and an out-of-service device each
     * raise an exception, and the field keeps the new connection even when one of them throws.
     */
    Connection getConnection() throws CJException {
        //internal dial-in connections are kept as they are; any other connection is looked up again

        if(conn == null) {
            conn =  ConnectionManager.connectTo(getNode()).getConnection();
        }
        else if (conn instanceof BACnetInternalDialInConnection || conn instanceof CMnetInternalDialInConnection ) {
            //don't do anything
        }
        else {
            conn =  ConnectionManager.connectTo(getNode()).getConnection();
        }

        if(conn instanceof NoConnectConnection)
            throw new ConnectionException("Field access disabled since this device uses a No Connect connection");
        if(conn.getState() != Connection.CONNECTED)
            throw new ConnectionException("Connection is not connected, can not retrieve trends.");
        CoreHWDevice node = (CoreHWDevice) this.getNode().findMyDevice();
        
        if(node.isOutOfService()) {
            throw new CJException("Can not gather trends because device is out of service.");
        }


        return conn;
    }

    /**
     * get all trends
     */
    public TrendSampleSequenceContainer getAll() throws CJException
    {
        // Passing two nulls makes IntervalContainer keep both bounds null, leaving the range
        // unbounded for processByInterval to interpret.
        return getByRange(null, null);
    }

    /**
     * get selected trends by time range
     */
    public TrendSampleSequenceContainer getByRange(Date startDate, Date endDate) throws CJException
    {
        final IntervalContainer container = new IntervalContainer(startDate, endDate);
        // The list returned by processByInterval is ignored; results are read from the container's
        // lists instead.
        processByInterval(container);
        return new TrendSampleSequenceContainer(container.getResultList(), container.getFilteredOutList(), container.getLastRecordInRange());
    }

    /**
     * get selected trends by time range and sequence number
     */
    public TrendSampleSequenceContainer getByRangeUsingSequenceNumber(Date startDate, Date endDate, int firstSequenceNumber, Date expectedFirstStartDate) throws CJException
    {
        // Same flow as getByRange but with a SequenceContainer, so the processor also receives the
        // first sequence number and expected first start date.
        final SequenceContainer container = new SequenceContainer(startDate, endDate, firstSequenceNumber, expectedFirstStartDate);
        processByInterval(container);
        return new TrendSampleSequenceContainer(container.getResultList(), container.getFilteredOutList(), container.getLastRecordInRange());
    }
    
    /**
     * get the trends of the last deltaMillis milliseconds
     */
    public List getByInterval(long deltaMillis) throws CJException
    {
        // Unlike getByRange, returns processByInterval's list directly; the window ends now and
        // starts deltaMillis earlier.
        final IntervalContainer container = new IntervalContainer(deltaMillis);
        return processByInterval(container);
    }

    /**
     * get the last N trends
     */
    public List getByCount(int count) throws CJException
    {
        // A null reference record with backward set to true; the result is whatever processByCount
        // returns.
        final CountContainer container = new CountContainer(null, count, true);
        return processByCount(container);
    }

    public abstract int getIOType();

    protected abstract List processByCount(BaseContainer container) throws CJException;

    /**
     * get selected trends by start/end date
     */
    protected abstract List processByInterval(BaseContainer container) throws CJException;

    public abstract boolean isEnabled();

    public abstract boolean isNetworkVisible();

    public abstract CoreNode getEnabledNode() throws CoreNotFoundException;

    public abstract boolean isHistorical();

    public abstract boolean canGetFieldTrends() throws CJException;

    public abstract String getSourceProperty(ServiceUserSession userSession) throws TrendHistorianServiceException;

    public abstract short getTrendType();

    public abstract boolean isCOV();

    public boolean isModeled()
    {
        return false;
    }

    /**
     * True for a database color trend, or for any node carrying the COLOR_TREND attribute set to
     * true; hasAttribute is checked first and false is the default.
     */
    public boolean isColorType() {
        CoreNode node = getNode();
        if (isDbColorTrend(node)) {
            return true;
        }
        else if (node.hasAttribute(CoreNode.COLOR_TREND) && node.getBooleanAttribute(CoreNode.COLOR_TREND, false)) {
            return true;
        }
        return false;
    }

    public static boolean isDbColorTrend(CoreNode node) {
        // Requires both node type 76 and the COLORTREND reference name; getReferenceName must be
        // non-null here, since equals is called on it.
        if (node.getNodeType() == 76 && node.getReferenceName().equals(RefName.COLORTREND.toString())) {
            return true;
        }
        else {
            return false;
        }
    }

    public abstract long getInterval() throws CJDataValueException;

    /**
     * Whether this trend defines a log interval; if not, a default interval can be used.
     */
    public abstract boolean hasLogInterval();

    public abstract int getBufferSize() throws CoreNotFoundException, CJDataValueException;

    /**
     * Identity is the full path alone, so adapters of different subclasses on the same path are
     * equal; hashCode matches by hashing the same string.
     */
    @Override public boolean equals(Object that)
    {
        return (that instanceof TrendAdapter && this.getFullPath().equals(((TrendAdapter) that).getFullPath()));
    }

    @Override public int hashCode()
    {
        return getFullPath().hashCode();
    }
}
