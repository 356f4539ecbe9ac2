/*
 * Lists the alarm sources matching the requested type and source ids as read-only dataset rows.
 * getValue resolves the tree location of the browser session and asks the event config manager for
 * the sources through a separately opened core session. It writes one row per source with display
 * path, name, a path, the template and category display names, and the enable, critical and
 * acknowledgement flags. The extra session is closed in a finally block whether or not the rows
 * were built. Client changes have no effect.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EventSourcesDatasource extends AbstractDataSource
{
    public final static String NONE = "none";
    public final static String CATEGORIES = "categories";
    public final static String TEMPLATES = "templates";
    public final static String ENABLE_DISABLE = "enable_disable";

    public EventSourcesDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet value)
    {
        // sources are read only here
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException
    {
        // Clears earlier rows so each call returns only the current sources.
        this.getDatasourceHds().reset();
        // Both id collections come from the query parameters and are passed to getEventSources
        // unchanged.
        Collection types = AbstractEventDatasource.getAlarmTypeIds(qparms, true);
        Collection aSources = AbstractEventDatasource.getAlarmSourceIds(qparms, true);
        final CoreDataSession cds = getAssociator().getCoreDataSession();
        WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
        Location location = wbs.getLocationObject();
        // getEventSources needs a read-only session; it is closed once the rows are built.
        CoreDataSession sourcesSession = null;

        try
        {
            // Counter for row ids, giving x0, x1, x2 and so on in source order.
            int id = 0;

            CoreNode treeLocation = location.getEvaluatedTreeLocation(cds);
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            // Opened inside the try, so an exception before this point leaves the variable null
            // and the finally skips the close.
            sourcesSession = CoreDataSession.open();
            List sources = eventConfigManager.getEventSources(sourcesSession, types, aSources);

            Iterator sourceIter = sources.iterator();
            HierarchicalDatasetRow hdr = null;
            HierarchicalDatasetCell cell = null;
            getDatasourceHds().setRecurse(false);
            while (sourceIter.hasNext())
            {
                // Each element is cast to CoreNode; any other element throws ClassCastException,
                // which the catch below wraps.
                CoreNode sourceNode = (CoreNode) sourceIter.next();

                hdr = getDatasourceHds().createRow("x" + id++);

                cell = getDatasourceHds().createCell("disp_path");
                cell.setValue(sourceNode.getDisplayPath());
                hdr.append(cell);

                cell = getDatasourceHds().createCell("name");
                cell.setValue(sourceNode.getDisplayName());
                hdr.append(cell);

                // equipment in category 524288 gets its own path plus a popup location
                if (sourceNode.findMyEquipment().isInCategory(NodeType.PROTOCOL_CMNET))
                {
                    // Here the path cell holds the equipment's full path rather than the source's,
                    // and popup encodes the source's own path with the action-set and events
                    // arguments.
                    CoreNode sourceEquip = sourceNode.findMyEquipment();
                    cell = getDatasourceHds().createCell("path");
                    cell.setValue(CJIO.js(sourceEquip.getFullPath()));
                    hdr.append(cell);

                    cell = getDatasourceHds().createCell("popup");
                    cell.setValue(LocationRequest.encodeLocationUri(sourceNode.getFullPath(), "action-set", "events", null, null, null));
                    hdr.append(cell);
                }
                else
                {
                    // Other sources get only a path cell with their own full path and no popup
                    // cell, so rows can differ in cell count.
                    cell = getDatasourceHds().createCell("path");
                    cell.setValue(CJIO.js(sourceNode.getFullPath()));
                    hdr.append(cell);                    
                }

                String alarmTemplateDispName;
                cell = getDatasourceHds().createCell("template");
                try
                {
                    // Looks up the display name under the BACnet templates node by the source's
                    // ~event_template value; e.g. a value T resolves EVENT_TEMPLATES_BACNET/T.
                    alarmTemplateDispName = treeLocation.evalToNode(RefName.EVENT_TEMPLATES_BACNET.toString() + "/" + sourceNode.getExpectedChild("~event_template").getValueString()).getDisplayName();
                }
                catch (CoreExpressionException e)
                {
                    // template not found: fall back to its raw name
                    alarmTemplateDispName = sourceNode.getExpectedChild("~event_template").getValueString();
                }
                cell.setValue(CJIO.js(alarmTemplateDispName));
                hdr.append(cell);

                String alarmCategoryDispName;
                cell = getDatasourceHds().createCell("category");
                try
                {
                    // Same lookup for the category under EVENT_CATEGORIES using ~event_category;
                    // only CoreExpressionException triggers the fallback, and other exceptions
                    // abort the whole listing.
                    alarmCategoryDispName = treeLocation.evalToNode(RefName.EVENT_CATEGORIES.toString() + "/" + sourceNode.getExpectedChild("~event_category").getValueString()).getDisplayName();
                }
                catch (CoreExpressionException e)
                {
                    // category not found: fall back to its raw name
                    alarmCategoryDispName = sourceNode.getExpectedChild("~event_category").getValueString();
                }
                cell.setValue(CJIO.js(alarmCategoryDispName));
                hdr.append(cell);

                // The adapter supplies the flags below, each written as the string true or false.
                EventAdapter adapter = EventAdapter.createAdapter(sourceNode);
                cell = getDatasourceHds().createCell("alarm_enabled");
                cell.setValue(adapter.isAlarmEnabled() ? "true" : "false");
                hdr.append(cell);

                cell = getDatasourceHds().createCell("return_enabled");
                cell.setValue(adapter.isReturnEnabled() ? "true" : "false");
                hdr.append(cell);

                cell = getDatasourceHds().createCell("alarm_critical");
                cell.setValue(adapter.isCritical() ? "true" : "false");
                hdr.append(cell);

                HierarchicalDatasetCell alarmAckCell = getDatasourceHds().createCell("alarm_ack");
                HierarchicalDatasetCell returnAckCell = getDatasourceHds().createCell("return_ack");

                // With the new event template both ack cells copy isAlarmEnabled; otherwise both
                // read na.
                if (adapter.usesNewEventTemplate())
                {
                    alarmAckCell.setValue(adapter.isAlarmEnabled() ? "true" : "false");
                    returnAckCell.setValue(adapter.isAlarmEnabled() ? "true" : "false");
                }
                else
                {
                    alarmAckCell.setValue("na");
                    returnAckCell.setValue("na");
                }

                hdr.append(alarmAckCell);
                hdr.append(returnAckCell);
                // Rows go into the dataset's current table rather than through the dataset's own
                // append.
                getDatasourceHds().getCurrentTable().append(hdr);
            }
        }
        catch (Exception e)
        {
            // Any failure aborts the listing, and rows built so far are not returned.
            throw new CoreExpressionException(e.getMessage(), e);
        }
        finally
        {
            // Runs on success and failure alike, and is skipped when the exception came before the
            // session was opened.
            if (sourcesSession != null)
                sourcesSession.close();
        }
        // Returns the rows built above as pretty-printed XML.
        return getDatasourceHds().asPrettyXml();
    }
}
