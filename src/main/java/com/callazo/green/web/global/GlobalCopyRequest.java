/*
 * Captures a global-copy form submission for one source node: the request parameters are copied
 * once into a key list and a lookup table, and initialize then works out from them which copy
 * categories, report and trend graph primitives and embedded-trend options were selected. Both
 * constructors set the custom report flags, fill the parameter store, and only then call
 * initialize, because every derived field reads keys and paramHash. If initialize hits a
 * CoreNotFoundException it stops early and isConstructed reports false. Later helpers resolve the
 * selected primitive ids back to report nodes under the source equipment and test whether a node
 * has a default trends view.
 */
package com.callazo.green.web.global;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CopyCategory;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class GlobalCopyRequest 
{
	/**
	 * Prefixes of per-primitive checkbox keys; the text after the prefix is the reference name of
	 * a child of the equipment's reports node, so reportprimitive_Daily selects the child Daily.
	 */
	static final String REPORTPREFIX = "reportprimitive_";
	static final String TRENDPREFIX  = "trendgraphprimitive_";
	
	/**
	 * copyEmbeddedTrends is true when an embedded_trends parameter is present with any value,
	 * while copyAllEmbeddedTrends needs that value to be "true" in any letter case.
	 */
	protected boolean copyEmbeddedTrends    = false;
	protected boolean copyAllEmbeddedTrends = false;
	
	protected boolean locationIsNotPoint     = false;
	protected String  locationIsNotPointString = "";
	protected boolean locationIsLegacy       = false;
	protected boolean locationIsTrend        = false;
	
	protected boolean hasCustomReports      = false;
	protected boolean hasCustomTrendGraphs  = false;
	
	protected CoreNode srcNode;
	protected CoreEquipmentNode srcEq;
	protected List<CopyCategory> cats;
	protected List<String> reportsAndGraphs;
	
	/**
	 * Stays false when initialize fails, and the fields it would have set then keep their
	 * defaults.
	 */
	protected boolean constructed = false;
	
	/**
	 * Holds the same keys as paramHash, so every loop over keys can look up a value with
	 * getParameter.
	 */
	protected List<String> keys;             // request map keys
	protected Hashtable<String,String> paramHash; // request parameters for ease of lookup
	
	public GlobalCopyRequest(HttpServletRequest req, CoreNode node) {
		srcNode = node;
		checkForCustomReportNodes();
		buildListAndHash(req);
		initialize();
	}
	
	/**
	 * Stores the given table itself rather than a copy; an empty table instead calls
	 * generateMockListAndHash, which does nothing here, so a base-class instance built this way
	 * has no keys.
	 */
	protected GlobalCopyRequest(Hashtable<String,String> paramHash, CoreNode node) {
		srcNode = node;
		checkForCustomReportNodes();
		this.paramHash = paramHash;
		keys = new ArrayList<String>( );
		if(paramHash.size() > 0) {
			for(String key : paramHash.keySet()) {
				keys.add(key);
			}
		}
		else
			generateMockListAndHash();
		initialize();
	}
	
	// set attributes
	protected void initialize() {
		try {
			srcEq = (CoreEquipmentNode)srcNode.findMyEquipment();
			
			// The not-point flag is the inverse of membership in category 64, and its string form
			// is kept alongside it.
			locationIsNotPoint       = !srcNode.isInCategory(64);
			locationIsNotPointString = String.valueOf(locationIsNotPoint);
			locationIsLegacy = srcNode.isInCategory(524288);
			
			// Any failure along the session, location, action or name chain, including a session
			// that is not a WebBrowserSession, is treated as not being at the trends action.
			try {
				locationIsTrend        = ((WebBrowserSession)srcNode.getSession().getUserSession()).getLocationObject().getCurrentAction().getName().equals("trends");
			}
			catch(Exception e) {
				locationIsTrend = false;
			}
			
			// These must run after the parameter store is filled; the report and graph list also
			// depends on the trend_graphs and reports switches read inside it.
			cats = acquireCloneParameterSettings();
			reportsAndGraphs = acquireReportAndGraphParameters();
			
			copyEmbeddedTrends = areEmbeddedTrendsCopied();
			copyAllEmbeddedTrends = areAllEmbeddedTrendsCopied();

			constructed = true;
		}
		catch(CoreNotFoundException e) {
			// the equipment of the source node was not found
			constructed = false;
		}
	}
	
	public CoreNode getSrcNode() {
		return srcNode;
	}
	
	public boolean isCopyEmbeddedTrends(){
		return this.copyEmbeddedTrends;
	}
	
	public boolean isCopyAllEmbeddedTrends(){
		return this.copyAllEmbeddedTrends;
	}
	
	public CoreEquipmentNode getSrcEq() {
		return srcEq;
	}
	
	public List<CopyCategory> getCats() {
		return cats;
	}
	
	public boolean isConstructed() {
		return constructed;
	}
	
	public String getParameter(String key) {
		return paramHash.get(key);
	}
	
	public boolean isLocationLegacy() {
		return locationIsLegacy;
	}
	
	public boolean isLocationNotPoint() {
		return locationIsNotPoint;
	}
	
	public boolean isLocationTrend() {
		return locationIsTrend;
	}
	
	public List<String> getReportsAndGraphs() {
		return reportsAndGraphs;
	}

	/**
	 * A null request leaves both collections empty, so every lookup returns null and the derived
	 * category and primitive lists end up null. For a parameter with several values, getParameter
	 * keeps only the first.
	 */
	private void buildListAndHash(HttpServletRequest req) {
		keys = new ArrayList<String>();              // initialize our keys to use in list/hash
		paramHash = new Hashtable<String,String>();
		
		if(req != null) { // req may be null
			Enumeration names = req.getParameterNames();
			String key;
			// populate the list and hash once so later lookups need no further looping over the request
			while(names.hasMoreElements()){
				key = (String)names.nextElement(); 
				keys.add(key);
				paramHash.put(key, req.getParameter(key));
			}
		}
	}

	/**
	 * Each key is tried as a CopyCategory name; keys that do not parse throw CJDataValueException
	 * and are skipped. A category is kept once, and only when its value is "true" ignoring case.
	 * The result is null rather than empty, which is why callers test getCats() against null.
	 */
	private List<CopyCategory> acquireCloneParameterSettings() {
		List<CopyCategory> list = new ArrayList<CopyCategory>();
		
		for(String key : keys) {
			try {
				CopyCategory copyCat = CopyCategory.fromString(key);
				
				String value = getParameter(key);
				if(value != null && value.equalsIgnoreCase("true") && !list.contains(copyCat))
					list.add(copyCat);
			}
			catch (CJDataValueException e) {
				// ignore any extraneous parameters that come in
			} 
		}
		
		return list.size() > 0 ? list : null;
	}
	
	/**
	 * Sets the custom report and trend graph flags only when the source has a reports child that
	 * itself has children; the legacy branch inspects each CoreReportNode and stops once both
	 * flags are set.
	 */
	private void checkForCustomReportNodes()
	{
		if(srcNode.hasChild(RefName.REPORTS) && srcNode.getExpectedChild(RefName.REPORTS).getChildren().size() > 0){
						
			if(locationIsLegacy){
				CoreReportNode reportNode;
				for(CoreNode node : srcNode.getExpectedChild(RefName.REPORTS).getChildren()){
					if(node instanceof CoreReportNode){
						reportNode = (CoreReportNode)node;
						if(reportNode.isTrendGraph())
							hasCustomTrendGraphs = true;
						else
							hasCustomReports = true;
						if(hasCustomReports && hasCustomTrendGraphs) return; // both are true - no need to continue looping
					}
				}
			}
			else{
				// non-legacy locations are assumed to have both custom reports and trend graphs
				hasCustomReports = true;
				hasCustomTrendGraphs = true;
			}
		}
	}
	
	/**
	 * The reports and trend_graphs switches act as gates for the prefixed keys. For example, with
	 * reports=true, no trend_graphs, reportprimitive_A=true and trendgraphprimitive_B=true, the
	 * result is just [reportprimitive_A]. Returns null when nothing qualifies.
	 */
	private List<String> acquireReportAndGraphParameters() {

		List<String> list = new ArrayList<String>();
		boolean hasTrends  = areTrendGraphsCopied();
		boolean hasReports = areReportsCopied();
		
		boolean addThisOne=false;
		
		for(String key : keys) {
				if(key.equals("trend_graphs") || key.equals("reports"))
					continue;
				addThisOne=false;
				
            // indexOf equal to 0 means the key starts with the prefix.
            if(key.indexOf(REPORTPREFIX) == 0 && hasReports)
            	addThisOne=true;
            else if(key.indexOf(TRENDPREFIX) == 0 && hasTrends)
            	addThisOne=true;
            
            if(addThisOne){
            	String value = getParameter(key);
            	if(value != null && value.equalsIgnoreCase("true"))
         	      	list.add(key);
            }
		}
		
		return list.size() > 0 ? list : null;
	}
	
	/**
	 * Reads the source node's reports children in CoreNode.sort order and casts each one, so every
	 * child there must be a CoreReportNode. The trend selection leaves out a child whose reference
	 * name is "~trend" in any case. Unlike the other list helpers, it returns an empty list rather
	 * than null.
	 */
	private List<CoreReportNode> getReportNodesAtSource(boolean lookForTrends)
	{
		List<CoreReportNode> list = new ArrayList<CoreReportNode>();
		if(hasCustomTrendGraphs || hasCustomReports){
			List<CoreNode> customReports = CoreNode.sort(srcNode.getExpectedChild(RefName.REPORTS).getChildren());
			CoreReportNode item;
			
			for(CoreNode node : customReports){
				item = (CoreReportNode)node;
				if(lookForTrends){
					if(item.isTrendGraph() && !"~trend".equalsIgnoreCase(item.getReferenceName()))
						list.add(item);
				}
				else if(!item.isTrendGraph()){
					list.add(item);
				}
			}
		}
		
		return list;
	}
	
	public List<CoreReportNode> getSourceCustomReportNodes()
	{
		return getReportNodesAtSource(false);
	}
	
	public List<CoreReportNode> getSourceCustomTrendGraphNodes()
	{
		return getReportNodesAtSource(true);
	}
	
	/**
	 * Searches the category 16 children depth first: a child that has default action info for
	 * "trends" at "lvl5" counts, and otherwise its own children are searched. The loop does not
	 * stop at the first hit, so the whole subtree is visited.
	 */
	public boolean checkChildrenForDefaultTrends(CoreNode node)
	{
		boolean result=false;
		List<CoreNode> treeViewableChildren = node.getChildrenByCategory(16);
		for(CoreNode cNode : treeViewableChildren)
		{
			if(new ActionSetFileManager(cNode).getDefaultActionInfo("trends", "lvl5") != null){
				result |= true;
			}
			else
				result |= checkChildrenForDefaultTrends(cNode);
		}
		
		return result;
	}
	
	/**
	 * A category 8192 node is decided by the recursive child search. Any other node is checked
	 * against the facets that sit beside the session's current facet at that node's location, and
	 * the answer is true at the first facet marked as the default view. An
	 * InvalidLocationException gives false.
	 */
	public boolean checkForDefaultTrends(CoreNode node)
	{
		WebBrowserSession wbs = (WebBrowserSession)node.getSession().getUserSession();
		boolean hasDefault = false;
		
		if(node.isInCategory(8192)){
			hasDefault = checkChildrenForDefaultTrends(node);
		}
		else{
			ActionSetFileManager fm = new ActionSetFileManager(wbs.getCurrentTreeLocation());		
			try {
				ActionLocation location = new ActionLocation(node);
				List siblingTrendFacets = wbs.getLocationObject().getCurrentFacet().getParentActionInstance().getFacets(location);
				for(Iterator iterator = siblingTrendFacets.iterator(); iterator.hasNext();){
					Facet facet = (Facet)iterator.next();
					if("true".equalsIgnoreCase(fm.getValue(ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, facet.getActionInfo()))){
						hasDefault=true;
						break;
					}
				}
				
			} catch (InvalidLocationException e)
			{
				// this node should always be found
				return false;
			}
		}
		return hasDefault;
	}

	/**
	 * The srcNode parameter hides the field, and the public callers pass srcEq. An id without the
	 * prefix is ignored, and a reference name with no matching child is skipped through
	 * CoreNotFoundException. The result is null when the input is null, there is no reports child,
	 * or nothing resolves.
	 */
	private List<CoreNode> getPrefixedNodes(List<String> primIds, CoreNode srcNode, String prefix)
	{
		List<CoreNode> results = new ArrayList<CoreNode>();

		if(srcNode.hasChild(RefName.REPORTS) && primIds != null){
			for(String id : primIds){
		         try
		         {
		            int index = id.indexOf(prefix);
		            if (index == 0)
		            {
		               String refName = id.substring((prefix).length());  
		               CoreReportNode node = (CoreReportNode)srcNode.getChild(RefName.REPORTS).getChild(refName);
		               results.add(node);
		            }
		         }
		         catch (CoreNotFoundException e)
		         {
		            // continue
		         } 
			}
		}
		return results.size() > 0 ? results : null;
	}
	
	public List<CoreNode> getReportNodes()
	{
		return getPrefixedNodes(reportsAndGraphs, srcEq, GlobalCopyRequest.REPORTPREFIX);
	}
	
	public List<CoreNode> getTrendGraphNodes()
	{
		return getPrefixedNodes(reportsAndGraphs, srcEq, GlobalCopyRequest.TRENDPREFIX);
	}
	
	public boolean areTrendGraphsCopied() {
		return areItemsCopied("trend_graphs");
	}
	
	public boolean areReportsCopied() {
		return areItemsCopied("reports");
	}
	
	// check for embedded trends
	private boolean areEmbeddedTrendsCopied() {
		// Presence alone counts, so embedded_trends=false still returns true here.
		return getParameter("embedded_trends") != null;
	}
	
	private boolean areAllEmbeddedTrendsCopied(){
		return areItemsCopied("embedded_trends");
	}
	
	/**
	 * True only when the parameter's value equals "true" ignoring case; an absent key or any other
	 * value gives false.
	 */
	private boolean areItemsCopied(final String key) {
		boolean retVal = false;
		
		if(key != null) {
			final String val = getParameter(key);
			
			if(val != null && val.equalsIgnoreCase("true"))
				retVal = true;
		}
		
		return retVal;
	}
	
	// overridden by subclasses to supply the parameters when none are given
	protected void generateMockListAndHash()
	{
	}
}
