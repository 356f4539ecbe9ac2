/*
 * Serves the event types used by a set of alarm sources and applies a newly chosen category to
 * those sources. getValue reads the source and type ids from the query, keeps the sources in a
 * field, and rebuilds the dataset as one row per event type with its id and category display name.
 * setValueImpl stores the change reason and applies the client change set. addRowCallback sets the
 * chosen category using the stored sources, that reason and the tree location captured at
 * construction. Because the fields carry state between these calls, getValue must run on the same
 * instance before an add, or alarmSources is still null.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlarmTypesUsedDatasource extends AbstractDataSource
{
    private static final CJTrace trace = new CJTrace(AlarmTypesUsedDatasource.class);
    /**
     * getValue uses it to reach the core data session and, through it, the browser session's
     * location.
     */
    private PrimitiveAssociator primAssociator = null;
    /**
     * Set by getValue from the query and passed to setEventType as the sources to change.
     */
    private HashSet alarmSources = null;
    private Collection alarmTypes = null;
    /**
     * Resolved once in the constructor and read by addRowCallback and setValueImpl; stays null if
     * the associator is unhealthy or the location is invalid.
     */
    private CoreNode treeLocation = null;
    /**
     * Result of the last setEventType call, also registered as the status source for unprivileged
     * equipment.
     */
    private Collection unprivilegedEqs = null;
    /**
     * Copied from the client change set in setValueImpl before the changes are applied.
     */
    private String changeReason = null;

    public AlarmTypesUsedDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);
        this.primAssociator = primAssociator;
        // Without a healthy associator no location is resolved and treeLocation stays null.
        if (primAssociator.isHealthy())
        {
            CoreDataSession cds = primAssociator.getCoreDataSession();
            WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
            Location location = wbs.getLocationObject();
            try
            {
                treeLocation = location.getEvaluatedTreeLocation(cds);
                if (trace.general)
                    trace.info("created using a location of " + treeLocation.getFullPath());
            }
            catch (InvalidLocationException e)
            {
                // An invalid location is only logged; construction still completes with
                // treeLocation null.
                trace.error("Could not create AlarmTypesUsedDatasource ", e);
            }
        }
    }
    
    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException
    {
        try
        {
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);

            String alarmCategory = atomicAddTransaction.getValue("alarmTypeId");
            // setEventType returns the equipment the user could not change; the sources come from
            // the last getValue and the reason from the last setValueImpl.
            unprivilegedEqs = eventConfigManager.setEventType(treeLocation.getSession().getUserSession(), alarmSources, alarmCategory, changeReason);
            // The operation counts as successful only when nothing came back unprivileged.
            lastOperationStatus = unprivilegedEqs.isEmpty();
            registerStatusSource("secureEquipment", "unprivEq", unprivilegedEqs);
            // Returns null rather than a new dataset row.
            return null;
        }
        catch (Exception e)
        {
            // Any exception is wrapped with its message and kept as the cause.
            throw new AbstractDataSourceCallbackException("failed to set category: " + e.getMessage(), e);
        }
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet clientChanges) throws AbstractDataSourceException
    {
        try
        {
            // Stored before the changes are applied so that addRowCallback, which reads it, sees
            // the reason of this change set.
            changeReason = clientChanges.getChangeReason();
            getDatasourceHds().applyChanges(clientChanges);
        }
        catch (AbstractDataSourceCallbackException e)
        {
            // The message names the location from the constructor's treeLocation, not the one
            // getValue evaluates per call.
            throw new AbstractDataSourceException("Setting of alarm types for alarm sources failed "
                    + "at location " + treeLocation.getDisplayName() + " due to a problem "
                    + "in the datasource callback.", e);
        }

    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException
    {
        // Clears rows from any earlier call so each response holds only this query's types.
        this.getDatasourceHds().reset();
        CoreDataSession cds = primAssociator.getCoreDataSession();
        WebBrowserSession wbs = (WebBrowserSession)cds.getUserSession();
        // A local evaluated on every call; it shadows the field, which keeps the constructor's
        // location.
        CoreNode treeLocation;
        try
        {
            Collection sources = AbstractEventDatasource.getAlarmSourceIds(qparms, true);
            // Copied into a new HashSet so duplicate ids collapse; a null collection becomes an
            // empty set.
            alarmSources = sources == null ? new HashSet() : new HashSet(sources);
            alarmTypes = AbstractEventDatasource.getAlarmTypeIds(qparms, true);

            treeLocation = wbs.getLocationObject().getEvaluatedTreeLocation(cds);

            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            CoreNode eventCategories = treeLocation.evalToNode(RefName.EVENT_CATEGORIES.toString());

            getDatasourceHds().setId(getDatasourceId());

            getDatasourceHds().setRecurse(false);
            // The row named defaultClone, with the same two cell names as the data rows, is passed
            // to appendClone before any data row is added.
            getDatasourceHds().appendClone(getDatasourceHds().createRow("defaultClone").append(getDatasourceHds().createCell("alarmTypeId"))
                                                                                       .append(getDatasourceHds().createCell("alarmTypeUsed")));
            // getEventTypes receives both the type ids and the sources; each element is used as a
            // String ref name below.
            Set eventTypes = eventConfigManager.getEventTypes(alarmTypes, alarmSources);
            Iterator alarmTypesIterator = eventTypes.iterator();
            if (trace.general)
                trace.info("Got " + eventTypes.size() + " alarm types using a location of " + treeLocation.getFullPath()
                                    + " and " + alarmTypes.size() + " types and " + alarmSources.size() + " sources.");
            while (alarmTypesIterator.hasNext())
            {
                // Example: for ref name X the row id and alarmTypeId are X, and alarmTypeUsed is
                // the display name of child X under the event categories node.
                String refName = (String)alarmTypesIterator.next();
                HierarchicalDatasetRow hdr = getDatasourceHds().createRow(refName);
                hdr.append(getDatasourceHds().createCell("alarmTypeId").setValue(refName))
                        .append(getDatasourceHds().createCell("alarmTypeUsed").setValue(eventCategories.getChild(refName).getDisplayName()))
                        .setDelayed(false);
                getDatasourceHds().append(hdr);
            }
        }
        catch (Exception e)
        {
            // Every failure surfaces as a CoreExpressionException carrying only e.toString().
            throw new CoreExpressionException(e.toString());
        }
        return getDatasourceHds().asPrettyXml();
    }
}
