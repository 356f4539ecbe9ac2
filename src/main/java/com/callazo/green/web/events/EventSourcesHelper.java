/*
 * Finds event sources for the browser session's current location and offers small helpers for
 * event pages. getSourceNodes splits comma-separated source IDs and category names into lists. It
 * evaluates the session location to a tree node with the data session and asks that node's event
 * configuration manager for matching sources. The other methods each wrap a single call on one
 * node.
 */
package com.callazo.green.web.events;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class EventSourcesHelper
{

    public static final String NONE = "none";	
    public static final String CATEGORIES = "categories";
    public static final String TEMPLATES = "templates";
    public static final String ENABLE_DISABLE = "enable_disable";
	
	/**
	 * Gives the current location that getSourceNodes evaluates; cds is the data session used both
	 * for that evaluation and for the source query.
	 */
	private WebBrowserSession wbs;
	private CoreDataSession cds;
	
	public EventSourcesHelper(WebBrowserSession wbs, CoreDataSession cds)
	{
		this.wbs = wbs;
		this.cds = cds;
	}
	
	public List getSourceNodes(String sources, String catagories, int threshold) throws CoreExpressionException
	{
        List types = null;
        List aSources = null;
        // A null argument leaves its list null and passes it on unchanged. StringTokenizer skips
        // empty tokens, so "a,,b" yields two entries.
        if ( sources != null )
        {
            aSources = new ArrayList();
            StringTokenizer st = new StringTokenizer(sources, ",");
            while(st.hasMoreTokens())
                aSources.add(AlarmSourceDatasource.getSourceByID(st.nextToken()));
        }
        if ( catagories != null )
        {
            types = new ArrayList();
            StringTokenizer st = new StringTokenizer(catagories, ",");
            while(st.hasMoreTokens())
                types.add(st.nextToken());
        }

        Location location = this.wbs.getLocationObject();
        List eventSources = null;
        // Any failure while resolving the location or querying sources is rethrown as a
        // CoreExpressionException whose message is the failure's toString text.
        try
        {
            CoreNode treeLocation = location.getEvaluatedTreeLocation(cds);

            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            eventSources = eventConfigManager.getEventSources(cds, types, aSources, threshold);
            return eventSources;
        }
        catch(Exception ex)
        {
            throw new CoreExpressionException(ex.toString());
        }
	}
	
	public EventAdapter getEventAdapter(CoreNode node) throws CoreEventManagerException
	{
		return EventAdapter.createAdapter(node);
	}
	
	public String getPopupUrl(CoreNode node)
	{
		// Builds a link to the node's full path with action set "events"; the three trailing
		// parameters stay null.
		return LocationRequest.encodeLocationUri(node.getFullPath(), "action-set", "events", null, null, null);
	}

    public boolean isLegacy(CoreNode node) throws CoreNotFoundException
    {
        // legacy equipment is marked by this category bit
        return node.findMyEquipment().isInCategory(0x080000);
    }
}
