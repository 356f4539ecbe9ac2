package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.InvalidLocationException;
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
import java.util.Iterator;
import java.util.Set;

/**
 * This datasource returns a list of alarm templates used by the provided
 * alarm sources and alarm types, and sets a new template for them.
 */
public class AlarmTemplateDatasource extends AbstractDataSource {
    private Collection alarmSources = null;
    private Collection alarmTypes = null;
    private CoreNode treeLocation = null;

    private EventConfigManager eventConfigManager = null;

    private String updatedTemplateRef = null;

    private Collection unprivilegedEqs = null;

    /**
     * create a new datasource
     *
     * @param dataDefinitionTemplate the data definition template for the source
     * @param primAssociator         the underlying AXS association using the source
     */
    public AlarmTemplateDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
        // On an unhealthy associator, or if a location error is caught, treeLocation and
        // eventConfigManager stay null and the later getValue and setValueImpl calls fail on them.
        try {
            if (primAssociator.isHealthy()) {
                WebBrowserSession wbs = (WebBrowserSession) primAssociator.getCoreDataSession().getUserSession();
                treeLocation = wbs.getLocationObject().getEvaluatedTreeLocation(primAssociator.getCoreDataSession());
                eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            }
        } catch (InvalidLocationException e) {
            e.printStackTrace();
        } catch (CJException e) {
            e.printStackTrace();
        }
    }

    /**
     * It is ok to add entries in this ds.  The added template ref name is
     * remembered; no new row is created.
     */
    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException {
        // get the template ref name from the add
        updatedTemplateRef = atomicAddTransaction.getValue("alarmTemplateRefName");
        // Returning null means no row is added to the dataset; the ref name is only stored for
        // setValueImpl to apply.
        return null; //no new row created now.
    }


    /**
     * Set the value when the 'set' component of this primitive has been called.
     * An AbstractDataSourceCallbackException from the callbacks is
     * wrapped in an AbstractDataSourceException and re-thrown from this method.
     */
    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet clientChanges) throws AbstractDataSourceException {
        // The order matters here: applyChanges runs addRowCallback, which sets updatedTemplateRef,
        // and that has to happen before setEventTemplate reads it.
        try {
            // have the datasource apply the changes, this will call the callbacks.
            getDatasourceHds().applyChanges(clientChanges);

            // alarmSources and alarmTypes are whatever the last getValue call stored, so a set
            // only acts on the selection that was fetched before it.
            try {
                //update template for all source and type combination.
                unprivilegedEqs = eventConfigManager.setEventTemplate(
                        treeLocation.getSession().getUserSession(),
                        alarmTypes, alarmSources, updatedTemplateRef);

                // The operation counts as successful only when no equipment was refused for lack
                // of privilege.
                lastOperationStatus = unprivilegedEqs.isEmpty();
                registerStatusSource("secureEquipment", "unprivEq", unprivilegedEqs);
            }
            catch (CJException e) {
                throw new AbstractDataSourceException(
                        "Changing alarm template for alarm sources failed " +
                                "at location " + treeLocation.getDisplayName() + " due to problem in " +
                                "EventConfigManager.", e);
            }
        }
        catch (AbstractDataSourceCallbackException e) {
            throw new AbstractDataSourceException(
                    "EChanging alarm template for alarm sources failed " +
                            "at location " + treeLocation.getDisplayName() + " due to problem in " +
                            "EventConfigManager.", e);
        }
    }

    /**
     * Get the current value of the datasource
     */
    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // clean out the existing data source
        getDatasourceHds().reset();

        // use the QueryParameter list to get the source and type set...
        try {
            // always include these if present
            alarmSources = AbstractEventDatasource.getAlarmSourceIds(qparms, true);
            // Both collections are kept on the instance so that a later setValueImpl can use them.
            alarmTypes = AbstractEventDatasource.getAlarmTypeIds(qparms, true);
            // get the templates used by these sources and types
            Set usedEventTemplates = eventConfigManager.getEventTemplates(alarmTypes, alarmSources);

            // The id and the clone row are set again after every reset, so each fetch builds the
            // complete dataset structure from scratch.
            getDatasourceHds().setId(getDatasourceId());
            getDatasourceHds().setRecurse(false);

            // add the default clone row as a clone (externally, it is not considered as a clone...)
            getDatasourceHds().appendClone(
                    getDatasourceHds().createRow("defaultClone").append(
                            getDatasourceHds().createCell("alarmTemplateDispName")).append(getDatasourceHds().createCell("alarmTemplateRefName")));

            // set the values in the HDS.
            Iterator eventTemplateSetIterator = usedEventTemplates.iterator();
            while (eventTemplateSetIterator.hasNext()) {
                String eventTemplateRefName = (String) eventTemplateSetIterator.next();

                HierarchicalDatasetRow hdr = getDatasourceHds().createRow(eventTemplateRefName);

                // The display name comes from the template node under the BACnet event templates
                // path; if that node is missing, the exception ends the whole fetch with a
                // CoreExpressionException.
                String alarmTemplateDispName = treeLocation.evalToNode
                        (RefName.EVENT_TEMPLATES_BACNET.toString() + "/" + eventTemplateRefName).getDisplayName();

                // create the display name and ref name cells and attach them to the row
                hdr.append(getDatasourceHds().createCell("alarmTemplateDispName").setValue(alarmTemplateDispName)).
                        append(getDatasourceHds().createCell("alarmTemplateRefName").setValue(eventTemplateRefName)).setDelayed(false);

                // append this row to the current table
                getDatasourceHds().append(hdr);
            }

        } catch (Exception e) {
            // Any failure, including a null eventConfigManager, reaches the caller as a
            // CoreExpressionException carrying the original cause.
            throw new CoreExpressionException(e.getMessage(), e);
        }
        return getDatasourceHds().asPrettyXml();
    }
}
