/*
 * Collects report definitions from the core data tree, filters them by license, location, product
 * and node type, and wraps each surviving definition node in a ReportDefinition bean. Instance
 * methods list definitions through the CoreDataSession given to the constructor and its user
 * session, while static helpers hold the single checks that isReportDefAllowed and
 * getReportChoices combine. getReportChoices merges ad hoc definitions, report instances stored at
 * a location and add-on data tables flagged for the report menu, then sorts them for the
 * operator's locale. createReportInstance builds a report instance node and, when the definition
 * has sources, fills it with subgraphs and data series cloned from templates.
 */
package com.callazo.green.web.reports;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.impl.CoreNodeLocationReferenceImpl;
import com.callazo.green.addonsupport.access.impl.OperatorImpl;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.RequireHelper;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.reports.enhancedreporting.designer.SchemaElementBean;
import com.callazo.green.web.util.CategoryHelper;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ReportHelper
{

    private static final CJTrace trace = new CJTrace(ReportHelper.class);
    /**
     * Name of the child under ~meta-inf/features whose string value "true" marks a definition as a
     * system report in getAllReportDefs.
     */
    public static final String SYSTEM_REPORT = "system_report";
    /**
     * Reference name of the trend graph definition; it is dropped when excludeTrendGraph is set,
     * and validForNode limits it to a few node types.
     */
    public static final String TRENDGRAPH = "~trendgraph";
	/**
	 * Compared ignoring case in isReportDefAllowed; a definition node with this reference name is
	 * never allowed.
	 */
	public static final String REPORT_CLONE_DIR = "clone_sources";
    
	/**
	 * Taken from cds in the constructor; getAllowedReportDefs casts it to PlatformUserSession to
	 * find the current location.
	 */
	private UserSession session = null;
	private CoreDataSession cds;
    
    public ReportHelper(CoreDataSession cds)
	{
	    this.cds = cds;
	    session = cds.getUserSession();
	}

    public List<ReportDefinition> getAllReportDefsAllowedForLicense()
    {
        // Filters by license only, so the trend graph and system reports stay in the list.
        return getAllReportDefs(true, false, false);
    }

    public List<ReportDefinition> getAllNonTrendReportDefs()
    {
        return getAllReportDefs(true, true, false);
    }

    /**
     * Walks every definition sorted by CoreNode.sort and applies the exclusions in the order trend
     * graph, system report, license; each kept node becomes a new bean. Any exception, including
     * one from building a bean, ends the whole listing as a CJRuntimeException that carries only
     * the message.
     */
    private List<ReportDefinition> getAllReportDefs(boolean excludeNonLicensedReports, boolean excludeTrendGraph, boolean excludeSystemReports)
    {
        List reports = new ArrayList();
        try
        {
        	List children = CoreNode.sort( CoreReportNode.getAllDefinitions(cds) );
        	for (Iterator iter = children.iterator(); iter.hasNext();)
            {
                CoreNode child = (CoreNode) iter.next();
                if(excludeTrendGraph)
                {
                    if(TRENDGRAPH.equals(child.getReferenceName()))
                    {
                        continue;
                    }
                }
                if(excludeSystemReports)
                {
                    try
                    {
                        // If ~meta-inf, features or system_report is absent, the
                        // CoreNotFoundException skips the whole test below, so the four named
                        // definitions are excluded by name only when the flag node exists.
                        CoreNode metaInf = child.getChild("~meta-inf");
                        CoreNode feature = metaInf.getChild("features");
                        String system = feature.getChild(SYSTEM_REPORT).getValueString();
                        if((system != null && system.equals("true")) || child.getReferenceName().equals("~equipment-summary") ||  
                            child.getReferenceName().equals("~custom_clone_source_equipment") || child.getReferenceName().equals("~custom_clone_source_trend")   
                             || child.getReferenceName().equals("~custom_protocol_mapping"))
                        {
                            continue;
                        }
                    }
                    catch (CoreNotFoundException e)
                    {
                        // no system report flag, keep the report
                    }
                }
                if(excludeNonLicensedReports)
                {
                    if(isReportAllowedForLicense(child))
                    {
                        reports.add(getReportBean(child));
                    }
                }
                else
                {
                    reports.add(getReportBean(child));
                }               
            }
        }
        catch (Exception e)
        {
            if(session == null)
            {
                System.out.println("Why am I null");
            }
            throw new CJRuntimeException("Error getting all reports " + e.getMessage());
        }
        return reports;
    }

    /**
     * Applies two gates. A definition whose requires_security_domains flag is true is refused
     * while security domains are off, and a missing flag counts as no requirement. A custom
     * definition, for example one named "~custom_x", is refused when advanced reporting is not
     * available.
     */
    public static boolean isReportAllowedForLicense(CoreNode reportDefNode)
	{
		//Check Security Domains
        try
		{
			if(reportDefNode.evalToNode("~meta-inf/features/requires_security_domains").getBooleanAttribute(CoreNode.VALUE) && !Operator.securityDomainsEnabled())
			{
				return false;
			}
		}
		catch (CoreExpressionException e)
		{
			// If it doesn't exist, that is fine
		}

        // check Advanced Reporting
        if(isReportCustom(reportDefNode) && !CoreProduct.doesAdvReporting())
        {
            return false;
        }

	    return true;
	}
	
	/**
	 * Grants access when the operator is privileged for the report's category at the given
	 * location; any CJException while reading the category is logged and treated as a denial.
	 */
	public static boolean isReportAllowedAtLocation(CoreNode testLocation, CoreReportNode reportNode)
	{
		try
		{
			CoreNode catNode = reportNode.getCategoryNode();
			return CategoryHelper.isOperatorPriviledgedForCategory(catNode, testLocation);
		}
		catch (CJException e)
		{
			trace.error("Error getting report category information", e);
			return false;
		}
	}

    /**
     * Hides two definitions, matched by path ignoring case, only when the SimpleNetTree feature is
     * supported and the location is in category 1048576; every other combination is allowed.
     */
    public static boolean isReportAllowedForProduct(CoreNode loc, CoreNode reportDefNode)
    {
        if(Feature.SimpleNetTree.isSupported())
        {
            if( loc.isInCategory(1048576) )
            {
                if(reportDefNode.getPath().equalsIgnoreCase("/defs/reports/~network-status") 
                    || reportDefNode.getPath().equalsIgnoreCase("/defs/reports/~module-version"))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A definition counts as custom when its reference name starts with "~custom"; an exception
     * while reading the name yields false.
     */
    public static boolean isReportCustom(CoreNode reportDefNode)
    {
        return isReportWebCustom(reportDefNode);
    }

    private static boolean isReportWebCustom(CoreNode reportDefNode)
    {
        try
        {
            return reportDefNode.getReferenceName().startsWith("~custom");
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Keeps the trend graph in the result.
     */
    public List getAllowedReportDefs() throws CoreNotFoundException
    {
        return getAllowedReportDefs(false);
    }

    /**
     * Resolves the session's current tree location and returns an empty list at once when its node
     * type is 0 or not in category 65536. Each definition then goes through isReportDefAllowed,
     * which repeats that location test and builds its own bean, so every accepted definition is
     * turned into a bean twice. The result is not sorted.
     */
    public List getAllowedReportDefs(boolean excludeTrendGraph) throws CoreNotFoundException
	{
        List reports = new ArrayList();
        try
        {           
            // Requires the user session of cds to be a PlatformUserSession; the cast fails
            // otherwise.
            CoreNode currentLoc = ((PlatformUserSession)session).getLocationObject().getTreeLocationNode(cds);
            short nodeType = currentLoc.getNodeType();
            if(nodeType == 0 || !NodeType.isInCategory(nodeType, 65536))
            {
                return reports;
            }
            List children = CoreReportNode.getAllDefinitions(cds);
            for (Iterator iter = children.iterator(); iter.hasNext();)
            {
                CoreNode child = (CoreNode) iter.next();
                if(isReportDefAllowed(currentLoc, child, excludeTrendGraph))
                {
                    ReportDefinition reportBean = getReportBean(child);
                    reports.add(reportBean);
                        
                }
            
            }
        }
        catch (InvalidLocationException e)
        {
            throw new CJRuntimeException("Error getting allowed reports" + e.getMessage());
        }
        return reports;
	}

    /**
     * Runs the cheap tests first: location node type, trend graph exclusion and the clone source
     * directory name. Only then is a bean built, and it must include the location's tree type,
     * pass validForNode, be persistent and pass the license check. A CoreNotFoundException from
     * building the bean is rethrown as a runtime exception with its cause.
     */
    public static boolean isReportDefAllowed(CoreNode currentLoc, CoreNode child, boolean excludeTrendGraph)
    {
        boolean result = true;
    	try
		{
	        short nodeType = currentLoc.getNodeType();
	        if(nodeType == 0 || !NodeType.isInCategory(nodeType, 65536))
            {
	        	result = false;
            }
	        else if(excludeTrendGraph && TRENDGRAPH.equals(child.getReferenceName()))
	        {
	            result =  false;
	        }
			else if( child.getReferenceName().equalsIgnoreCase(REPORT_CLONE_DIR) )
			{
	            result =  false;
			}
	        else if(result)
	        {
	        	ReportDefinition reportBean = getReportBean(child);
	        	if(!(reportBean.hasTree(currentLoc.getTreeType()))
		       		|| !validForNode(currentLoc, child)
		       		|| !reportBean.isPersistant()
		       		|| !isReportAllowedForLicense(child) )
	        	{
	        		result = false;
	        	}
	        }
		}
		catch (CoreNotFoundException e)
		{
			throw new CJRuntimeException("Error getting report definigion", e);
		}
        return result;
    }

    /**
     * Evaluates #datasourcedefs relative to the location and maps its children of node type 4, in
     * child order, to beans holding reference name and display name.
     */
    public static List getDatasourceDefs(CoreNode location) throws CoreExpressionException
	{
		CoreNode dataSourceDir = location.evalToNode("#datasourcedefs");
    	List datasourceList = dataSourceDir.getChildrenByType((short) 4);
    	List datasourceRefnames = new ArrayList();
    	for (int i = 0; i < datasourceList.size(); i++)
		{
    		datasourceRefnames.add(new SchemaElementBean.DatasourceSchemeBean(((CoreNode)datasourceList.get(i)).getReferenceName(), ((CoreNode)datasourceList.get(i)).getDisplayName()));
		}
		return datasourceRefnames;
	}
    
	/**
	 * Reads #datasourcedefs/<datasourceRefName>/<itemId> and maps its type 4 children to reference
	 * and display name beans. For example, getFieldDefs("x", loc) reads #datasourcedefs/x/fields.
	 * A missing step raises CoreNotFoundException to the caller.
	 */
	private static List getSchemaItemDefs(String datasourceRefName, CoreNode location, String itemId) throws CoreExpressionException, CoreNotFoundException
	{
		CoreNode dataSourceDir = location.evalToNode("#datasourcedefs");
    	CoreNode fieldSourceDir = dataSourceDir.getChild(datasourceRefName);
    	CoreNode fieldsList = fieldSourceDir.getChild(itemId);
    	
    	List fieldDirsList = fieldsList.getChildrenByType((short) 4);
    	List fieldsRefnames = new ArrayList();
    	for (int i = 0; i < fieldDirsList.size(); i++)
		{
    		fieldsRefnames.add(new SchemaElementBean.DatasourceSchemeBean(((CoreNode)fieldDirsList.get(i)).getReferenceName(), ((CoreNode)fieldDirsList.get(i)).getDisplayName()));
		}
		return fieldsRefnames;
	}    
    
	public static List getFieldDefs(String referenceName, CoreNode location) throws CoreExpressionException, CoreNotFoundException
	{
		return getSchemaItemDefs(referenceName, location, "fields");
	}
      
	public static List getRestrictionDefs(String referenceName, CoreNode location) throws CoreExpressionException, CoreNotFoundException
	{
		return getSchemaItemDefs(referenceName, location, "restrictions");
	} 
	 
	/**
	 * Only the trend graph definition is restricted, to location node types 5, 9, 207 and 302;
	 * every other definition is valid at any node.
	 */
	public static boolean validForNode(CoreNode currentLoc, CoreNode reportDef)
	{
    	if(TRENDGRAPH.equals(reportDef.getReferenceName()))
    	{
    		short nodeType = currentLoc.getNodeType();
    		// trend graphs are only valid for these node types
    		if(nodeType == 5 || nodeType == 9 || nodeType == 207 || nodeType == 302)
    		{
				return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    		
    	return true;
	}
	
	/**
	 * Builds a new bean on every call; nothing is cached.
	 */
	public static ReportDefinition getReportBean(CoreNode reportDefNode) throws CoreNotFoundException
	{
		return new ReportDefinition(reportDefNode);
	}

	/**
	 * The creator builds the instance node under the given node; data series are added only when
	 * the definition lists sources. An audit comment with the new display and reference names is
	 * written after building, and any exception is rethrown as a CJRuntimeException carrying only
	 * the message.
	 */
	public static CoreReportNode createReportInstance(CoreNode node, ReportDefinition theNewReportDefinition)
	{
		try
		{
			ReportCoreInstanceCreator reportCreator = new ReportCoreInstanceCreator();
			CoreReportNode reportInstanceCoreNode = reportCreator.createReportInstance(node, theNewReportDefinition);
			if(!theNewReportDefinition.getSources().isEmpty())
			{
				addReportInstanceDataseries(node, reportInstanceCoreNode, theNewReportDefinition);
			}

            AuditLog.logComment(node.getSession().getOperator(), node, "Creating report / custom trend graph \"" + reportCreator.getDisplayName() + "\" (" + reportCreator.getRefName() + ")");
			return reportInstanceCoreNode;
    	}
    	catch ( Exception e )
        {
            throw new CJRuntimeException("Error creating report node or setting definition or displayname " + e.getMessage());
	    }	
	}
	
	/**
	 * The DEFINITION attribute of the sub_graphs list points to a template whose single child is
	 * the subgraph template, and likewise for data_series. The first existing subgraph is reused
	 * for the first trend log group, and later groups get a clone named after that subgraph. Each
	 * trend log adds one cloned data series whose data_source holds the log's path. Example:
	 * groups of 3 and 1 logs give 3 series in the existing subgraph and 1 series in a new clone.
	 */
	private static void addReportInstanceDataseries(CoreNode location, CoreReportNode report, ReportDefinition reportBean)
	{		
		TrendLogCollectionManager manager = getTrendPathManager(report, reportBean);
        CoreNode subgraphsList;
		try
		{
			subgraphsList = report.getChild("sub_graphs");
		}
		catch (CoreNotFoundException e)
		{
			trace.error("No subgraph list node available");
			throw new CJRuntimeException("No subgraph list node available");
		}
        CoreNode subgraphCloneDef;
        try
        {
            subgraphCloneDef = subgraphsList.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        catch (CoreNotFoundException e)
        {
            trace.error("No subgraph definition node available");
            throw new CJRuntimeException("No subgraph definition node available");
        }

        List listElements = subgraphCloneDef.getChildren();
        if(listElements.size() != 1)
        {
            trace.error("Definition for \"subgraphs\" must have only one child");
            throw new CJRuntimeException("Definition for \"subgraphs\" must have at least one child");
        }
        CoreNode subgraphClone = (CoreNode) listElements.get(0);
        // Requires sub_graphs to already hold at least one subgraph; its reference name becomes
        // the base name for cloned subgraphs.
        CoreNode currentSubgraph = subgraphsList.getChildren().get(0);
        String subgraphRefName = currentSubgraph.getReferenceName();
        
        CoreNode currentDataseriesList;
        try
		{
            currentDataseriesList = currentSubgraph.getChild("data_series");
		}
		catch (CoreNotFoundException e)
		{
			trace.error("No dataseries list node available");
			throw new CJRuntimeException("No dataseries list node available");
		}

        CoreNode dataseriesCloneDef;
        try
        {
        	dataseriesCloneDef = currentDataseriesList.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        catch (CoreNotFoundException e)
        {
            trace.error("No dataseries definition node available");
            throw new CJRuntimeException("No dataseries definition node available");
        }

        listElements = dataseriesCloneDef.getChildren();
        if(listElements.size() != 1)
        {
            trace.error("Definition for \"data_series\" must have only one child");
            throw new CJRuntimeException("Definition for \"data_series\" must have at least one child");
        }
        CoreNode dataseriesClone = (CoreNode) listElements.get(0);
        
		Iterator iter;
    	Iterator iter2;
    	int subgraphIndex = 0;
    	for(iter = manager.getSubgraphs().iterator(); iter.hasNext();)
    	{
    		// The first group fills the existing subgraph; only later groups need a fresh clone.
    		if(subgraphIndex != 0)
    		{
    			currentSubgraph = cloneIntoList(subgraphsList, subgraphClone, subgraphRefName);
    		}
    		
        	for(iter2 = ((TrendLogCollection)iter.next()).getIterator(); iter2.hasNext();) 
        	{
        		CoreNode trendlog = (CoreNode)iter2.next();
        		try
				{
			        // Looked up again for every log because currentSubgraph may have just been
			        // replaced by a new clone.
			        currentDataseriesList = currentSubgraph.getChild("data_series");
				}
				catch (CoreNotFoundException e)
				{
					trace.error("No dataseries list node available");
					throw new CJRuntimeException("No dataseries list node available");
				}

				CoreNode currentDataseries = cloneIntoList(currentDataseriesList, dataseriesClone, null);
        		CoreNode dataSourceNode = null;
 				try
				{
 					dataSourceNode = currentDataseries.getChild("data_source");
				}
				catch (CoreNotFoundException e)
				{
					e.printStackTrace();
				}
				// Stored relative to the location passed in, not as an absolute path.
				dataSourceNode.setValueString(trendlog.getRelativePath(location));
        	}
    		subgraphIndex++;
    	}
	}
    
	
	/**
	 * Uses cloneRefName as the base name, or the template's own reference name when it is null,
	 * and asks the list for a unique variant. The name is checked with RefName.validate; a
	 * rejection is logged and rethrown before anything is cloned. The template is then cloned into
	 * the list under that name.
	 */
	private static CoreNode cloneIntoList(CoreNode listNode, CoreNode cloneNode, String cloneRefName)
    {
        String newCloneRefName;
        
		if (cloneRefName==null)
		{
			newCloneRefName = listNode.makeUniqueRefName(cloneNode.getReferenceName());
		}
		else
		{
			newCloneRefName = listNode.makeUniqueRefName(cloneRefName);
		}
		
		try
        {
            RefName.validate(newCloneRefName);
        }
        catch (CJDataValueException e)
        {
        	String msg = "Invalid reference name: "+e.getMessage();
            trace.error(msg, e);
            throw new CJRuntimeException(msg);
        }
        return cloneNode.clone(listNode, newCloneRefName);
    }
    
	/**
	 * Each source is expected to be a Long database id and is cast as such. Ids that no longer
	 * resolve are logged with code 3010 and skipped, so the manager can hold fewer logs than there
	 * are sources. regroupByUnitType runs after all inserts, and its groups are the subgraphs that
	 * addReportInstanceDataseries iterates.
	 */
	public static TrendLogCollectionManager getTrendPathManager(CoreNode node, ReportDefinition bean)
	{
		CoreDataSession cs = node.getSession();
    	TrendLogCollectionManager manager = new TrendLogCollectionManager();
	    for (Iterator iter = bean.getSources().iterator(); iter.hasNext();)
	    {
	        //remember to convert dbid object to long
	        Long dbidObject = (Long)iter.next();
	        try
	        {
	            manager.insertNode(cs.getNode(dbidObject.longValue()));
	        }
	        catch (CoreNotFoundException e)
	        {
	        	trace.error(e.getMessage());
	            cs.logError(3010, "cannot find node with dbid=" + dbidObject, e);
	        }
	    }
	    manager.regroupByUnitType();
		return manager;
	}
	
    /**
     * Looks only at type 35 children of the location's reports child and returns an empty list
     * when that child is absent. Instances whose DEFINITION attribute does not evaluate are logged
     * and skipped. The rest must pass the license check, must not be trend graphs and must be
     * allowed at the location.
     */
    public List<ReportDefinition> getCustomReportDefsAllowedForUser(CoreNode loc) throws CoreNotFoundException
    {
        List<ReportDefinition> results = new ArrayList<ReportDefinition>();
        if(loc.hasChild(RefName.REPORTS))
        {
            CoreNode reports = loc.getExpectedChild(RefName.REPORTS);
            List<CoreNode> reportList = reports.getChildrenByType((short) 35);

            for (CoreNode node: reportList)
            {
                CoreReportNode report = (CoreReportNode)node;
                // skip invalid report definitions node
                try {
                    report.evalToNode(report.getAttribute(CoreNodeConstants.DEFINITION));
                }
                catch(CoreExpressionException e)
                {
                    trace.error("Failed to find the report definition for Report: "+ report.toString());
                    continue;
                }
               
                if(isReportAllowedForLicense(report)
                    && !report.isTrendGraph())
                {
                    if(isReportAllowedAtLocation(loc, report))
                    {
                        results.add(getReportBean(report));
                    }
                }
            }
        }
        return results;
    }

    

    /**
     * Produces "Category/Report", for example "Energy/Daily". When the category's
     * promote_instances value is true, the result is just the report name. An unreadable promote
     * value counts as false, and a missing category is logged and also leaves only the report
     * name.
     */
    public static String getFullReportName(CoreReportNode reportNode)
    {
        StringBuilder result = new StringBuilder();

        // first, get the category info
        try {
            CoreNode catNode = reportNode.getCategoryNode();
            boolean promote = false;
            if(catNode.hasChild("promote_instances"))
            {
                try {
                    promote = catNode.getExpectedChild("promote_instances").asBoolean().getValue();
                }
                catch(CJDataValueException e) {}
            }

            if(promote)
            {
                // do not include category
            }
            else
            {
                result.append(catNode.getDisplayName());
                result.append("/");
            }
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Error looking up report category", e);
        }
        result.append(reportNode.getDisplayName());
        return result.toString();
    }

    /**
     * All four conditions must hold in order: the definition is ad hoc, includes the location's
     * tree type, includes its node type, and the requirements in its facets child are met at the
     * location.
     */
    public static boolean isAdhocReportAllowed(CoreNode locationNode, ReportDefinition def)
    {
        boolean result = false;
        if(def.isAdhoc())
        {
            if (def.hasTree(locationNode.getTreeType()))
            {
                if(def.hasNode(locationNode.getNodeType()))
                {
                    if(RequireHelper.checkLocationRequires(def.getReportNode().getExpectedChild("facets"), locationNode))
                    {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gathers three kinds of entries: ad hoc definitions keyed by definition path, report
     * instances keyed by instance path, and add-on tables keyed "dynamic:" plus their name.
     * onlyEnhanced drops the first two kinds when they have no layout definition; dynamic entries
     * are added without that filter. The combined list is sorted with the operator's locale.
     */
    public List<SetDefinitionEntry> getReportChoices(CoreNode locationNode, boolean onlyEnhanced) throws CoreNotFoundException
    {
        List<SetDefinitionEntry> results = new ArrayList<SetDefinitionEntry>();

        // get adhoc reports first
        List<ReportDefinition> defs = getAllReportDefsAllowedForLicense();
        for (ReportDefinition def : defs)
        {
            if(isAdhocReportAllowed(locationNode, def))
            {
                if(onlyEnhanced && !def.hasLayoutDefinition())
                {
                    continue;
                }
                results.add(new SetDefinitionEntry(def.getReportNode().getPath(), getFullReportName((CoreReportNode)def.getReportNode())));
            }
        }

        // now get any report instances
        defs = getCustomReportDefsAllowedForUser(locationNode);
        for (ReportDefinition def : defs)
        {
            if(onlyEnhanced && !def.hasLayoutDefinition())
            {
                continue;
            }
            
            CoreReportNode reportNode = (CoreReportNode)def.getReportNode();
            results.add(new SetDefinitionEntry(reportNode.getPath(), getFullReportName(reportNode)));
        }

        addDynamicReportDefintions(locationNode, results);
        //sort the list before we return it
        Collections.sort(results,  new SetDefinitionEntry.SetDefinitionEntryComparator(locationNode.getSession().getOperator().getUserLocale()));
        
        return results;
    }
    
    /**
     * Adds any dynamic report definitions registered by add-ons to the list.
     * 
     * @param locationNode the location node
     * @param results the result list
     */
    private void addDynamicReportDefintions(CoreNode locationNode, List<SetDefinitionEntry> results) {
        // A system operator reads through the root connection, and any other operator through a
        // connection for its login name.
        final Operator locationOperator = locationNode.getSession().getOperator();
        final boolean isSystem = locationOperator.isSystem();
        
        try {
            final OperatorImpl impl = new OperatorImpl(locationOperator);
            final DirectAccessInternal directAccess = (DirectAccessInternal) DirectAccess.getDirectAccess();
            final SystemConnection connection;
            if (isSystem) {
                connection = directAccess.getRootSystemConnection();
            } else {
                connection = directAccess.getOperatorSystemConnection(impl.getLoginName());
            }

            // The registry is queried inside the read action so the location reference can be
            // resolved with systemAccess; only tables flagged for the report menu are added to
            // results. Any failure is rethrown as a RuntimeException.
            connection.runReadAction(systemAccess -> {
            	CoreNodeLocationReferenceImpl locationReference = new CoreNodeLocationReferenceImpl(locationNode);
            	
            	DataTableRegistry dataTableRegistry = DataTableRegistry.create();
            	List<TableReference> dynamicReportReferences = dataTableRegistry.getTablesForLocation(impl, locationReference.resolve(systemAccess));
		        for (TableReference tableReference : dynamicReportReferences) {
		        	if (tableReference.getShowInReportMenu()) {
		        		results.add(createDynamicReportEntry(tableReference, locationNode));
		        	}
		        }
            	return;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The display name gets the category's display name as a prefix only when the category is
     * non-null, non-empty, not "default" ignoring case, and present under #reportCategories.
     * Example: category "hvac" with display name "HVAC" and table name "Runtime" gives
     * "HVAC/Runtime". The key is "dynamic:" plus the table's reference name.
     */
    private SetDefinitionEntry createDynamicReportEntry(TableReference tableReference, CoreNode locationNode) {
        final Locale locale = locationNode.getSession().getOperator().getUserLocale();
        final String name = tableReference.getReferenceName();
        final String reportDisplayName = tableReference.getDisplayName(locale);
        final String category = tableReference.getCategory();
        
    	String displayName = reportDisplayName;
    	
    	if ( category != null &&
    		"".equalsIgnoreCase( category ) == false &&
    		"default".equalsIgnoreCase( category ) == false) {
    		//this is a non-default category name!
        	CoreNode catParent = locationNode.getSession().getExpectedNode( "#reportCategories");
			if ( catParent.hasChild(category)) {
				CoreNode categoryNode = catParent.getExpectedChild(category);
	            displayName = new StringBuilder(categoryNode.getDisplayName()).append("/").append(reportDisplayName).toString();
			}
    	}

        final String key = "dynamic:" + name;

    	return new SetDefinitionEntry(key, displayName);
    }
    
    /**
     * Delegates to the creator, which writes the design file for the report instance; overwrite is
     * passed through unchanged.
     */
    public void saveReportDesignFile(CoreReportNode reportNode, boolean overwrite) throws Exception {
        final ReportCoreInstanceCreator reportCreator = new ReportCoreInstanceCreator();
    	reportCreator.saveProxyFileForReportInstance(reportNode, overwrite);
    }
    
    public Set<File> getReportDesignFiles() {
        // Returns whatever the report design file type's helper finds available.
        return CJFileType.reportdesign.getHelper().findAvailable();
    }
}
