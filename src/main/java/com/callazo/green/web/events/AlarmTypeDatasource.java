package com.callazo.green.web.events;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.Location;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.Facet;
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

import java.util.Iterator;
import java.util.Set;

/**
 * This data source returns a list of alarm types, sorted by display name.
 */
public class AlarmTypeDatasource extends AbstractDataSource
{
	/**
	 * Each error is logged only when trace.general is on; otherwise failures here pass silently.
	 */
	private static final CJTrace trace = new CJTrace(AlarmTypeDatasource.class);
	
    /**
     * create a new datasource
     *
     * @param dataDefinitionTemplate the data definition template for the source
     * @param primAssociator         the underlying AXS association using the source
     */
    public AlarmTypeDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);
    }

    /**
     * This datasource is read only; changes are ignored.
     */
    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet value)
    {
        // this datasource is a read only source
    }

    /**
     * Get the current value of the datasource
     */
    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException
    {
        //get the LOCATION passed into the ds.
        //filter of types is determined by this location.
        String locationPath = null;

        QueryParameter qparm = qparms.getParameter("locationPath");
        if(qparm != null) locationPath = qparm.getValue();

        // Get the session and current tree location from the association
        CoreDataSession cds = getAssociator().getCoreDataSession();
        WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
        Location location = wbs.getLocationObject();

        // The reset and the sorter setup both happen inside this try, so if location lookup fails
        // first, the sort and XML output below run on whatever the dataset held from before.
        try{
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
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            // A missing categories node throws right here and aborts the whole list; a missing
            // single category is handled per row further down.
            CoreNode eventCategories = treeLocation.evalToNode(RefName.EVENT_CATEGORIES.toString());


            // alarm type filtering depends on the current action tab
            //get current page tab
            
            String tabName = getFilterType(((PlatformUserSession)treeLocation.getSession().getUserSession())
                                .getLocationObject().getCurrentFacet());
            Set alarmTypes = null;
            
            if (tabName.equalsIgnoreCase("actions")) {
            	// The tab value picks the type set: 3 for actions, 2 for messages, 1 for view, 4
            	// for anything else.
            	alarmTypes = eventConfigManager.getEventTypes(3);
            } else if (tabName.equalsIgnoreCase("messages")) {
            	alarmTypes = eventConfigManager.getEventTypes(2);
            } else if (tabName.equalsIgnoreCase("view")) {
            	// the system location has its own set of types
            	if (treeLocation == treeLocation.getSession().getSystemLocation()) {
            		alarmTypes = EventConfigManager.getEventTypesForGeoRootViewTab();
            	} else {
            		alarmTypes = eventConfigManager.getEventTypes(1);
            	}
            } else {
            	alarmTypes = eventConfigManager.getEventTypes(4);
            }

            Iterator types = alarmTypes.iterator();

        	HierarchicalDatasetRow hdr = null;
        	HierarchicalDatasetCell alarmTypeDisp = null;
        	// clean out the existing data source
            getDatasourceHds().reset();
            // set the sorter
            getDatasourceHds().getCurrentTable().setCurrentSortOrderAscending();
            getDatasourceHds().getCurrentTable().addSorter("alarmTypeDisp", new StringWithNumbersComparator(LanguageManager.getSystemLocale()));
            getDatasourceHds().getCurrentTable().setCurrentSort("alarmTypeDisp");
            getDatasourceHds().setRecurse(false);

            while (types.hasNext())
            {
            	String refName = (String)types.next();
                try{
                	// create a row using the reference name as the id
                	hdr = getDatasourceHds().createRow(refName.trim());
                	hdr.setDelayed(false);
                    CoreNode category = eventCategories.getChild(refName);

                    // create the alarmType cell
                    alarmTypeDisp = getDatasourceHds().createCell("alarmTypeDisp");
                    // set the value of the cell to the display name of the category
                    alarmTypeDisp.setValue(category.getDisplayName());
                    // attach the cell to the row
                    hdr.append(alarmTypeDisp);
                    // append this row to the current table
                    getDatasourceHds().getCurrentTable().append(hdr);
                }
                catch(CoreNotFoundException cnfe)
                {
                	// Only this category is skipped; the remaining types still get rows.
                	if (trace.general) trace.error("Could not create a row for category " + refName, cnfe);
                }
            }
        }
        catch(Exception e)
        {
        	// log only; the table built so far is returned
        	if (trace.general) trace.error("Could not create data for AlarmTypeDatasource "
        			+ "at " + wbs.getCurrentTreeLocation(), e);
        }
        // sort the data
        getDatasourceHds().getCurrentTable().sort();

        return getDatasourceHds().asPrettyXml();
    }
    
    // on the alarm report pages the filter type follows the report instance, elsewhere the facet name
    private String getFilterType(Facet facet) {
    	// This assumes the facet has a parent instance, category and action; if any link in that
    	// chain is null, the NullPointerException is caught by getValue's outer catch and logged.
    	if (facet.
                getParentActionInstance().getParentActionCategory().
                getParentAction().getName().equals("reports")) 
        {
	    	String instanceName = facet.getParentActionInstance().getName();
	    	if (instanceName.equals("~alarms")) return "view";
	    	if (instanceName.equals("~alarm-actions")) return "actions";
	    	if (instanceName.equals("~alarm-messages")) return "messages";
	    	// Any other report instance maps to "default", which the caller then treats as the
	    	// "any other tab" case.
	    	return "default";
        } else return facet.getName();
    }

    /**
     * Get the value using an empty set of query parameters.
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        return getValue(assoc, new QueryParameters());
    }
}
