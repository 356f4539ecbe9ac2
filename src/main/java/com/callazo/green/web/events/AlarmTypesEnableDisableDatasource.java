package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.DataSourceAuditLog;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is the server side event datasource for the enable disable form.
 *
 */
public class AlarmTypesEnableDisableDatasource extends AbstractDataSource
{
    /**
     * This audit log lives on the instance, so it collects entries across every update this
     * datasource handles.
     */
    DataSourceAuditLog auditLog = new DataSourceAuditLog();

    private Collection alarmSources = null;
    private Collection alarmTypes = null;
    private CoreNode treeLocation = null;

    private EventConfigManager eventConfigManager = null;

    /**
     * Filled by updateRowCallback during applyChanges, then consumed by setValueImpl; it is
     * cleared at the start of each set so earlier settings are never replayed.
     */
    private ArrayList updatedSettings = new ArrayList();

    private Collection unprivilegedEqs = null;

    private Collection partlyConfigurableAlarmSrcs = null;
    /**
     * Alarm sources under the selected nodes which are still
     * using an old style alarm template; reported back to the user.
     */
    private Collection oldStyleTemplateAlarmSrcs = null;


    private static HashMap alarmSettingStates = new HashMap();
    private static HashMap alarmSettingStatesInt = new HashMap();
    private static HashMap alarmSettingsName = new HashMap();

    static
    {
        // Codes the alarm settings report for a state: 1 means all, -1 means some, 0 means none, 2
        // means unknown.
        alarmSettingStates.put(new Integer(1), "all");
        alarmSettingStates.put(new Integer(-1), "some");
        alarmSettingStates.put(new Integer(0), "none");
        alarmSettingStates.put(new Integer(2), "unknown");

        // Inverse of alarmSettingStates, used to turn the client's state string back into its
        // code.
        alarmSettingStatesInt.put("all", new Integer(1));
        alarmSettingStatesInt.put("some", new Integer(-1));
        alarmSettingStatesInt.put("none", new Integer(0));
        alarmSettingStatesInt.put("unknown", new Integer(2));

        // Setting type codes 1 to 5 map to the cell name prefixes; any other code yields null,
        // which produces a cell named "null_alarmState".
        alarmSettingsName.put(new Integer(1), "alarm_enabled");
        alarmSettingsName.put(new Integer(2), "return_enabled");
        alarmSettingsName.put(new Integer(3), "alarm_critical");
        alarmSettingsName.put(new Integer(4), "alarm_ack");
        alarmSettingsName.put(new Integer(5), "return_ack");
    }

    private static String getAlarmSettingName(int alarmSettingType)
    {
        return (String) alarmSettingsName.get(new Integer(alarmSettingType));
    }

    private static int getAlarmSettingStateInt(String alarmSettingState)
    {
        // A state string not found in the map makes intValue throw a NullPointerException, which
        // aborts the update.
        return ((Integer) alarmSettingStatesInt.get(alarmSettingState)).intValue();
    }

    private static String getAlarmSettingState(int alarmSettingState)
    {
        String state = (String) alarmSettingStates.get(new Integer(alarmSettingState));
        // Any code outside the map is shown as "UNINIT" instead of null.
        if(state == null) state = "UNINIT";
        return state;
    }

    /**
     * create a new datasource
     *
     * @param dataDefinitionTemplate the data definition template for the source
     * @param primAssociator         the underlying AXS association using the source
     */
    public AlarmTypesEnableDisableDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);
        // If the associator is unhealthy or the lookup fails, the fields stay null and every later
        // call fails on them.
        try
        {
            if (primAssociator.isHealthy())
            {
                WebBrowserSession wbs = (WebBrowserSession) primAssociator.getCoreDataSession().getUserSession();
                treeLocation = wbs.getLocationObject().getEvaluatedTreeLocation(primAssociator.getCoreDataSession());
                eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            }
        }
        catch (InvalidLocationException e)
        {
            // ignore
            e.printStackTrace();
        }
        catch(CJException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects the changed alarm settings; they are applied in setValueImpl.
     */
    @Override
    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException
    {
        // These are fixed placeholder texts; the audit entry does not contain the actual types or
        // sources.
        String types = "list of types";
        String sources = "list of sources";

        auditLog.logUpdate("nodes that have types of: " + types + " and sources of:" + sources);

        for(int i = 0; i < atomicUpdateTransaction.getLinearValueList().length; i++)
        {
            // Each changed cell maps back to its setting type through the MyLinearHdsMapEntry
            // attached in getValue.
            XmlChangeValue xmlChangeValue = atomicUpdateTransaction.getLinearValueList()[i];
            // get the alarmsetting object for this entry
            int alarmSetting = ((MyLinearHdsMapEntry) currentRow.
                    getLinearMapEntryByIdOfChild(xmlChangeValue.getPrimitiveId())).alarmSetting;
            // create a new alarm setting and set it up
            EventConfigManager.AlarmSetting setting = new EventConfigManager.AlarmSetting(alarmSetting);
            // Converts a client state such as "all" into the code 1 before the setting is stored.
            setting.setValue(getAlarmSettingStateInt(xmlChangeValue.getPrimitiveValue()));
            // add this item to the list of items that need to be updated
            updatedSettings.add(setting);
        }

        // do not update the values in the ds yet
        return false;
    }

    /**
     * Set the value when the 'set' component of this primitive has been called.
     * An AbstractDataSourceCallbackException from the callbacks is
     * wrapped in an AbstractDataSourceException and re-thrown from this method.
     */
    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet clientChanges) throws AbstractDataSourceException
    {
        try {
            // clean out the existing alarm settings
            updatedSettings.clear();
            // have the datasource apply the changes
            getDatasourceHds().applyChanges(clientChanges);

            try
            {
                // New sets are created on every call so that results from an earlier set never
                // carry over; setAlarmSettings fills them.
                unprivilegedEqs = new TreeSet();
                oldStyleTemplateAlarmSrcs = new TreeSet();

                partlyConfigurableAlarmSrcs = new TreeSet();

                // Applies to the alarmTypes and alarmSources captured by the most recent getValue.
                eventConfigManager.setAlarmSettings(
                        treeLocation.getSession().getUserSession(),
                        alarmTypes, alarmSources, updatedSettings,
                        (Set)unprivilegedEqs,
                        (Set)oldStyleTemplateAlarmSrcs,
                        (Set)partlyConfigurableAlarmSrcs);

                // succeeded only if there is no unprivileged equipment and no
                // old style template based source
                lastOperationStatus = unprivilegedEqs.isEmpty() && oldStyleTemplateAlarmSrcs.isEmpty();

                // pass back the status source...
                registerStatusSource("secureEquipment", "unprivEq", unprivilegedEqs);
                registerStatusSource("oldStyleTemplates", "oldStyleTemplate", oldStyleTemplateAlarmSrcs);
            }
            catch(CJException e)
            {
                throw new AbstractDataSourceException(
                        "Enable/Disable of alarm sources failed " +
                        "at location " + treeLocation.getDisplayName() + " due to problem in " +
                        "EventConfigManager.", e);
            }
        }catch(AbstractDataSourceCallbackException e){
            throw new AbstractDataSourceException(
                    "Enable/Disable of alarm sources failed " +
                    "at location " + treeLocation.getDisplayName() + " due to a problem in " +
                    "the datasource callback.", e);
        }
    }

    /**
     * Get the current value of the datasource
     */
    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException
    {
        // clean out the existing data source
        getDatasourceHds().reset();

        // use the QueryParameter list to get the source and type set...
        try
        {
            alarmSources = AbstractEventDatasource.getAlarmSourceIds(qparms, true);
            alarmTypes = AbstractEventDatasource.getAlarmTypeIds(qparms, true);

            // check to see if this ds needs to be refreshed...
            QueryParameter makeFreshParam = qparms.getParameter("makeFresh");
            // Only a case-insensitive "true" forces a refresh; a missing or any other value leaves
            // makeFresh false.
            boolean makeFresh = (makeFreshParam != null && makeFreshParam.getValue().equalsIgnoreCase("true"));

            // get the alarm setting objects for these types and sources
            List settingsList = eventConfigManager.getAlarmSettings(alarmTypes, alarmSources,makeFresh);

            getDatasourceHds().setId(getDatasourceId());
            getDatasourceHds().setRecurse(false);

            // set the values in the HDS.
            Iterator settingsListIterator = settingsList.iterator();

            // only one row for this ds...
            HierarchicalDatasetRow hdr = getDatasourceHds().createRow("main_and_only_row");
            // Every setting becomes one cell, named after its type, in the single row.
            HierarchicalDatasetCell stateCell;
            EventConfigManager.AlarmSetting currSetting;
            String name;
            while(settingsListIterator.hasNext())
            {
                currSetting = (EventConfigManager.AlarmSetting) settingsListIterator.next();

                // get the name of this particular item
                name = getAlarmSettingName(currSetting.getType());

                // create a cell for it
                stateCell = getDatasourceHds().createCell(name + "_alarmState");
                // set the value
                stateCell.setValue(getAlarmSettingState(currSetting.getValue()));
                // set the dataSourceMapping
                stateCell.setDataSourceMapping(new MyLinearHdsMapEntry(currSetting.getType()));
                // append it to the row
                hdr.append(stateCell);
            }
            // attach the row to the ds
            getDatasourceHds().append(hdr);
        }
        catch(Exception e)
        {
            throw new CoreExpressionException(e.getMessage(), e);
        }

        return getDatasourceHds().asPrettyXml();
    }

    private class MyLinearHdsMapEntry extends LinearHdsMapEntry
    {
        public int alarmSetting;

        public MyLinearHdsMapEntry(int alarmSetting)
        {
            // The entry id is the same for every cell; the only thing telling cells apart is the
            // alarmSetting type.
            super(new LinearMapEntryId("none"));
            this.alarmSetting = alarmSetting;
        }
    }
}
