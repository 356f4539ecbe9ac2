/*
 * Writes one `trend-log` record per trend log found beneath a location. A `TreeWalker` descends
 * from the location and processes each equipment node, expanding hardware devices into their
 * equipment. For every trend node it sets the display name and passes the node's `TrendAdapter` to
 * `testAndOutput` as the target object. The public getters each compute one property of a
 * `TrendAdapter`, matching the fields declared in the constructor. `trendDB` is set at the start
 * of `doOutput`, and `meta` caches one trend's database metadata so that the first-sample,
 * last-sample and sample-count lookups share a single query.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.CMnetEnhancedTrend;
import com.callazo.green.core.trend.CMnetExtendedTrend;
import com.callazo.green.core.trend.CMnetNewTrend;
import com.callazo.green.core.trend.CMnetStandardTrend;
import com.callazo.green.core.trend.CoreMetaDataCriteriaBuilder;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.xml.sax.SAXException;

public class TrendLogRequest extends Request
{
    /**
     * This is assigned in `doOutput`, so the database-backed getters depend on that call having
     * run first.
     */
    private TrendDB trendDB;
    /**
     * The cache is cleared after each trend is output, so every trend queries its own metadata.
     */
    private MetaDataObjectBean meta;
    /**
     * The display name is set for each trend before `testAndOutput` runs.
     */
    private Field displayName = createField("display-name", STRING, EvaluationCost.MEDIUM, null, null);

    public TrendLogRequest()
    {
        // The three fields that read the trend database are registered with `HIGH` cost, and the
        // rest with `MEDIUM`.
        createField("sample-interval", INT, EvaluationCost.MEDIUM);
        createField("cov-increment", REAL, EvaluationCost.MEDIUM);
        createField("maximum-samples", INT, EvaluationCost.MEDIUM);
        createField("trend-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("historian-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("stop-when-full", BOOLEAN, EvaluationCost.MEDIUM);
        createField("historian-trigger", INT, EvaluationCost.MEDIUM);
        createField("equipment-definition", STRING, EvaluationCost.MEDIUM);
        createField("days-kept", INT, EvaluationCost.MEDIUM);
        createField("first-sample", DATETIME, EvaluationCost.HIGH);
        createField("samples-in-database", INT, EvaluationCost.HIGH);
        createField("last-sample", DATETIME, EvaluationCost.HIGH);
    }

    public void doOutput(final Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception
    {
        trendDB = CoreDatabaseServer.getTrendDB();
        TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                // Nodes in the first two categories are processed as equipment and are not walked
                // further. Category 4096 nodes are cast to `CoreHWDevice`, their equipment is
                // processed, and then only their children of category 32768 are walked. Any other
                // node walks its sorted children of the listed categories.
                if (node.isInCategory(8192) || node.isInCategory(1048576))
                    // Process ED or VAV
                    processEquipment(node, context);
                else if (node.isInCategory(4096))            // All equipment under HW device is trended - no filtering
                {
                    List eqForDevice = ((CoreHWDevice) node).getEquipment();
                    for (Iterator it = eqForDevice.iterator(); it.hasNext();)
                    {
                        CoreEquipmentNode eq = (CoreEquipmentNode) it.next();
                        processEquipment(eq, context);
                    }
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
            }
        };

        walker.start(location);
    }

    private void processEquipment(CoreNode eqNode,  Context context) throws Exception
    {
        // The cast assumes the caller passes only equipment nodes.
        CoreEquipmentNode eq = (CoreEquipmentNode) eqNode;
        // Cant process detached equipment
        if (!eq.isAttached() || eq.isDiscovered() || eq.isPhantom())
            return;

        // For this protocol the equipment's own trends are output first, followed by each
        // microblock's trends in list order.
        if (eqNode.isInCategory(NodeType.PROTOCOL_BACNET))
        {
            processTrends(eqNode, context);

            List mbAdapters = eq.getAllMicroblocks();
            for (Iterator it = mbAdapters.iterator(); it.hasNext();)
            {
                MicroblockAdapter adapter = (MicroblockAdapter) it.next();
                CoreNode mb = adapter.getNode();
                processTrends(mb, context);
            }
        }

        if (eqNode.isInCategory(NodeType.PROTOCOL_CMNET))            // ColorServer
        {
            processTrends(eqNode, context);
        }
    }

    private void processTrends(CoreNode node, Context context) throws CJException, SAXException
    {
        // The trend children are sorted before the color trend, when present, is appended at the
        // end.
        List trends = CoreNode.sort(node.getChildrenByCategory(TrendCategory.ALL));
        if (node.isInCategory(8192))                // VAV
        { // Include the color trend when color polling is enabled
            CoreNode colorTrend = getColorTrend(node);
            if (colorTrend != null)
                trends.add(colorTrend);
        }

        for (Iterator trendIter = trends.iterator(); trendIter.hasNext();)
        {
            CoreNode trendNode = (CoreNode) trendIter.next();
            // The adapter's report identity node becomes the record's location, and the adapter
            // itself is the target object.
            TrendAdapter ta = TrendAdapter.getMyAdapter(trendNode);
            CoreNode myLocation = ta.getReportIdentityNode();
            String dispName = ta.getReportDisplayName(null);
            displayName.setValue(dispName);
            testAndOutput(context, "trend-log", myLocation, ta);
            // Clearing `meta` keeps the next trend from reusing this trend's metadata.
            meta = null;
        }

    }

    /**
     * Returns null when `POLL_COLOR` is false or absent, or when either the trends child or the
     * color trend child is missing.
     */
    private CoreNode getColorTrend(CoreNode eqNode)
    {
        if (eqNode.getBooleanAttribute(CoreNode.POLL_COLOR, false))
        {
            try
            {
                CoreNode colorTrend = eqNode.getChild(RefName.DB_TRENDS).getChild(RefName.COLORTREND);
                return colorTrend;
            }
            catch (CoreNotFoundException e)
            {
                return null;
            }
        }
        return null;
    }


    protected Class getTargetObjectClass()
    {
        return TrendAdapter.class;
    }

    /**
     * Returns null for COV trends and for trends without a log interval. For example, an interval
     * of 15000 ms becomes "1500".
     */
    public String getSampleInterval(TrendAdapter ta) throws CoreNotFoundException, CJDataValueException
    {
        if (isCOV(ta))
            return null;

        if (!ta.hasLogInterval())
            return null;

        long interval = ta.getInterval();
        interval = convertIntervalToCentiSeconds(interval);

        return String.valueOf(interval);
    }

    /**
     * Integer division truncates, so 15005 ms also becomes 1500 centiseconds.
     */
    private long convertIntervalToCentiSeconds(long intervalInMillis)
    {
        return intervalInMillis / 10;
    }

    private boolean isCOV(TrendAdapter ta)
    {
        return ta.isCOV();
    }

    /**
     * When the parent determines visibility, the trend also has to be network visible to count as
     * enabled.
     */
    public Boolean getTrendEnabled(TrendAdapter ta)
    {
        if (ta.isTrendVisiblityDeterminedByParent())
            return ta.isEnabled() && ta.isNetworkVisible();

        return ta.isEnabled();
    }

    public Boolean getHistorianEnabled(TrendAdapter ta)
    {
        return ta.isHistorical();
    }

    /**
     * Only BACnet trends have a trigger. For COV trends the COV timeout is appended after three
     * spaces.
     */
    public String getHistorianTrigger(TrendAdapter ta) throws CoreNotFoundException
    {
        if (ta instanceof BACnetTrend)
        {
            CoreNode trigger = ta.getNode().getChild("notification_threshold");
            String historianTrigger = trigger.getValueString();
            if (ta.isCOV())
                historianTrigger = historianTrigger +  "   " + getHistorianCovTriggerTimeout(ta);
            return historianTrigger;
        }
        return null;
    }

    public String getHistorianCovTriggerTimeout(TrendAdapter ta) throws CoreNotFoundException
    {
        if ( (ta instanceof BACnetTrend) && ta.isCOV() && ta.getNode().hasChild("cov_notification_interval")) 
        {
            CoreNode covTrigger = ta.getNode().getChild("cov_notification_interval");
            // The stored value is in seconds. For example, "90" becomes 90000 ms and is formatted
            // as "00:01:30".
            long milliseconds = Long.parseLong(covTrigger.getValueString()) * 1000;
            return DurationFormatUtils.formatDuration(milliseconds, "HH:mm:ss");
        }
        return null;
    }

    /**
     * For BACnet trends, `Boolean.valueOf` gives true only for the text "true", ignoring case.
     * `CMnetStandardTrend` gives false, and any other type gives null.
     */
    public Boolean getStopWhenFull(TrendAdapter ta) throws CoreNotFoundException
    {
        if (ta instanceof BACnetTrend)
        {
            CoreNode node = ta.getNode().getChild("stop_when_full");
            return Boolean.valueOf(node.getValueString());
        }
        else if (ta instanceof CMnetStandardTrend)
            return Boolean.FALSE;
        return null;
    }

    /**
     * BACnet trends read their buffer size, the listed trend types return fixed capacities, and
     * any other type gives null.
     */
    public String getMaximumSamples(TrendAdapter ta) throws CoreNotFoundException
    {
        if (ta instanceof BACnetTrend)
        {
            CoreNode node = ta.getNode().getChild("buffer_size");
            return node.getValueString();
        }
        else if ( (ta instanceof CMnetNewTrend) || (ta instanceof CMnetEnhancedTrend) || (ta instanceof CMnetExtendedTrend))
            return "288";
        else if (ta instanceof CMnetStandardTrend)
            return "60";
        return null;
    }

    /**
     * A value of "0" falls back to the system-wide deletion days. An expression failure is
     * rethrown as `CoreNotFoundException`, and a missing child throws that exception directly.
     */
    public String getDaysKept(TrendAdapter ta) throws CoreNotFoundException
    {
        CoreNode node = ta.getNode().getChild("days_to_keep_historical_trends");
        String daysKept = node.getValueString();
        if ("0".equals(daysKept.trim()))
        {
            try
            {
                daysKept = node.eval("/trees/config/system/historicaltrending/deletiondays");
            }
            catch (CoreExpressionException e)
            {
                throw new CoreNotFoundException(e.getMessage(), e);
            }
        }
        return daysKept;
    }

    /**
     * Returns null for non-COV trends, and also when the increment path cannot be evaluated.
     */
    public String getCovIncrement(TrendAdapter ta)
    {
        if (!isCOV(ta))
            return null;

        try
        {
            CoreNode node = ta.getNode().evalToNode("client_cov_increment/real_increment");
            return node.getValueString();
        }
        catch (CoreExpressionException e)
        {
            return null;
        }
    }

    /**
     * Whichever of the three sample getters runs first loads `meta`. A null result or a
     * `DatabaseException` makes the getter return null.
     */
    public Date getFirstSample(TrendAdapter ta) throws TrendRecordManagerException
    {
        CoreNode trendLog = ta.getNode();
        CoreDataSession session = trendLog.getSession();
        try
        {
            if (meta == null)
                meta = trendDB.selectMetaData(new CoreMetaDataCriteriaBuilder(session), trendLog.getFullPath(), false);
            if (meta == null)
                return null;
            return meta.getOldestSampleTime();
        }
        catch (DatabaseException e)
        {
            return null;
        }
    }

    /**
     * This shares the cached `meta` and returns the newest sample time. It returns null when no
     * metadata is found or the query fails.
     */
    public Date getLastSample(TrendAdapter ta)
    {
        CoreNode trendLog = ta.getNode();
        CoreDataSession session = trendLog.getSession();
        try
        {
            if (meta == null)
                meta = trendDB.selectMetaData(new CoreMetaDataCriteriaBuilder(session), trendLog.getPath(), false);
            if (meta == null)
                return null;
            return meta.getNewestSampleTime();
        }
        catch (DatabaseException e)
        {
            return null;
        }
    }

    /**
     * This shares the cached `meta` and returns the record count as a string. It returns null when
     * no metadata is found or the query fails.
     */
    public String getSamplesInDatabase(TrendAdapter ta)
    {
        CoreNode trendLog = ta.getNode();
        CoreDataSession session = trendLog.getSession();
        try
        {
            if (meta == null)
                meta = trendDB.selectMetaData(new CoreMetaDataCriteriaBuilder(session), trendLog.getFullPath(), false);
            if (meta == null)
                return null;
            return String.valueOf(meta.getRecordCount());
        }
        catch (DatabaseException e)
        {
            return null;
        }
    }

    /**
     * Returns the text after the last '/' of the definition path, so "/a/b/vav_def" gives
     * "vav_def", and a path with no slash is returned whole. If no equipment is found, the fault
     * is logged and null is returned.
     */
    public String getEquipmentDefinition(TrendAdapter ta)
    {
        try
        {
            CoreNode eqNode = ta.getNode().findMyEquipment();
            String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
            return defFullPath.substring(defFullPath.lastIndexOf('/')+1);
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Cant find definition for " + ta.getNode(), e);
            return null;
        }
    }

}
