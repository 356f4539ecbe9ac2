package com.callazo.green.web.events;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.Location;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This datasource returns a list of alarm sources based on the provided
 * location and alarm types.  The source names depend on the current
 * page tab (actions, messages or any other tab).
 * <p>
 * Each source name is mapped to a generated short id which is used as the
 * row id; {@link #getSourceByID(String)} maps it back.
 */
public class AlarmSourceDatasource extends AbstractDataSource
{
    /**
     * Maps each alarm source name to its generated row id; shared by every instance and never
     * cleared, so an id stays stable for the life of the class once issued.
     */
    private static HashMap keyMappings = new HashMap();
    /**
     * Reverse of keyMappings, from generated id back to source name; both maps are written
     * together inside the same synchronized block.
     */
    private static HashMap idMappings = new HashMap();
    /**
     * Counter behind the generated ids; each new source name takes the current value and advances
     * it, so ids run "x0", "x1", "x2"...
     */
    private static int mappingValue = 0;

    /**
     * create a new datasource
     *
     * @param dataDefinitionTemplate the data definition template for the source
     * @param primAssociator    the underlying AXS association using the source
     */
    public AlarmSourceDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);
    }

    /**
     * Get the current value of the datasource.
     *
     * @param assoc the Association referencing an instance of a display primitive
     * @param qparms the query parameters (alarm types and optional locationPath)
     * @return the current value of the external element
     */
    @Override
    public String getValue(Association assoc, QueryParameters qparms)
    {
        // clean out the existing data source
        getDatasourceHds().reset();

        // get the relevant alarm type Ids
        Collection list = AbstractEventDatasource.getAlarmTypeIds(qparms, true);
        String locationPath = null;

        // get the location path, if any
        QueryParameter qparm = qparms.getParameter("locationPath");
        if(qparm != null) locationPath = qparm.getValue();

        // Get the session and current tree location from the association
        CoreDataSession cds = getAssociator().getCoreDataSession();
        WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
        Location location = wbs.getLocationObject();

        try
        {
            // get the location to work from
            CoreNode treeLocation = null;
            if (locationPath != null)
            {
                //filter the tree location if filter is specified
                treeLocation = location.getEvaluatedTreeLocation(cds).evalToNode(locationPath);
            }
            else
            {
                // no filter specified, just use the node we are on
                treeLocation = location.getEvaluatedTreeLocation(cds);
            }

            // alarm source filtering depends on the current action tab
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);

            //get current page tab
            String tabName = ((PlatformUserSession)treeLocation.getSession().getUserSession())
                                .getLocationObject().getCurrentFacet().getName();
            Set alarmTypes = null;
            if (tabName.equalsIgnoreCase("actions")) {
            	// The number passed selects the filtering for the tab: 3 for actions, 2 for
            	// messages, 4 for every other tab.
            	alarmTypes = eventConfigManager.getSourceNames(list, 3);
            } else if (tabName.equalsIgnoreCase("messages")) {
            	alarmTypes = eventConfigManager.getSourceNames(list, 2);
            } else {
            	// any other tab
            	alarmTypes = eventConfigManager.getSourceNames(list, 4);
            }
            
            Iterator types = alarmTypes.iterator();
        	HierarchicalDatasetRow hdr = null;
        	HierarchicalDatasetCell pointRef = null;
            getDatasourceHds().setRecurse(false);
        	String value;
        	String alarmSourceName;
        	// set the values in the HDS.
            while (types.hasNext())
            {
                alarmSourceName = (String) types.next();
            	// create a row using the generated id of the source name; the check, the read and
            	// the new id are done under one lock, so one name never gets two ids
                synchronized(keyMappings)
                {
                    if(keyMappings.containsKey(alarmSourceName))
                    {
                        value = (String)keyMappings.get(alarmSourceName);
                    }
                    else
                    {
                        // generate a new id for this source name
                        value = "x" + mappingValue++;
                        keyMappings.put(alarmSourceName, value);
                        idMappings.put(value, alarmSourceName);
                    }
                }
                // The row id is the generated id rather than the source name, so the client only
                // ever sees "x<n>" ids; getSourceByID turns them back into names.
                hdr = getDatasourceHds().createRow(value);
                // create the alarmSource cell

                pointRef = getDatasourceHds().createCell("pointRef");
                pointRef.setValue(alarmSourceName);
                // attach the cell to the row
                hdr.append(pointRef);
                // append this row to the current table
                getDatasourceHds().getCurrentTable().append(hdr);
            }
        }
        catch(Exception e)
        {
            // squash, return what has been built so far
        }

        // Returned even after a failure, so the client can receive a partial or empty list with no
        // sign of the error.
        return getDatasourceHds().asPrettyXml();
    }

    /**
     * Get the value using an empty set of query parameters.
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        return getValue(assoc, new QueryParameters());
    }

    /**
     * This datasource does not support updates
     *
     * @param assoc the Association referencing an instance of a display primitive
     * @param value If the value parameter is specified, this is the XmlChangeSet
     */
    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet value)
    {
    }
    
    /**
     * Return the alarm source name for the given generated id.
     */
    public static String getSourceByID(String id)
    {
    	// Returns null for an id that was never issued by this class.
    	synchronized(keyMappings)
    	{
    	    return (String)idMappings.get(id);
    	}
    }
    

}
