/*
 * Carries the data needed to create a report instance, and the metadata of an existing report. An
 * instance is filled either from setters and the five-argument constructor, or from a core report
 * node. In the core-node case it also reads the definition node's "~meta-inf" children into flags
 * and into feature, tree and node lists. The parameter_list methods need the core-node
 * constructor, because they use the report node and the sessions it stores. Ad-hoc reports keep a
 * per-operator copy under the operator's reports node, rebuilt in a separate session when it no
 * longer matches; other reports use their own child.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLPath;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This should be called ReportBean. It is used to pass the data necessary to create a report instance.
 * 
 * Special methods have been provided to extract various meta information on a report.
 */
public class ReportDefinition {

    private static final CJTrace trace = new CJTrace(ReportDefinition.class);

    /**
     * Reference names of "~meta-inf/features" children whose value is "true"; hasFeature tests
     * membership here.
     */
    private List features = new ArrayList();

    /**
     * Allowed tree numbers as Integer; hasTree treats an empty list as allowing every tree.
     */
    private List trees = new ArrayList();

    /**
     * Allowed node numbers as Integer, with the same empty-means-all rule as trees.
     */
    private List nodes = new ArrayList();

    /**
     * Source dbids stored as Long; unlike trees and nodes, an empty list matches nothing in
     * hasSource.
     */
    private List sources = new ArrayList(); // ArrayList<Long> dbids

    private String displayName = "";

    private String refName = "";

    private boolean adhoc = false;

    private boolean persistant = false;

    private String categoryDefName;

    private String categoryName;

    private String facetPath;

    /**
     * Either a report design file name or a definition reference name; ReportCoreInstanceCreator
     * tells them apart by the file suffix.
     */
    private String parentRefName = "";
    
    private String fileName = "";
    
    private String layoutFileName = "";

    // cached ReportLayoutDefinition instance, buit on first call to getLayoutDefinition()
    private ReportLayoutDefinition layoutDefinition;

    /**
     * Set only by the core-node constructor; null for beans built from parameters or the
     * no-argument constructor.
     */
    private CoreNode reportNode;

    private CoreNode reportDefinitionNode;

    private CoreNode metaInfNode;

    private UserSession userSession;

    private CoreDataSession cds;

    private boolean alreadyExisted = true;

    public ReportDefinition()
    {
    }

    /**
     * Order matters: the session and definition node must be set before initFromCore, which reads
     * "~meta-inf" from the definition node. The cast in the last step requires a CoreReportNode.
     */
    public ReportDefinition(CoreNode reportNode) throws CoreNotFoundException {
        this.reportNode = reportNode;
        cds = reportNode.getSession();
        userSession = cds.getUserSession();
        reportDefinitionNode = findDefinition(reportNode);
        initFromCore((CoreReportNode) reportNode);
    }

    /**
     * The data series string is a comma-separated list of dbids; see addSources for how it is
     * parsed.
     */
    public ReportDefinition(String refName, String reportName, String displayName, String reportCatName, String dataseries)
    {
        setRefName(refName);
        setParentRefName(reportName);
        setDisplayName(displayName);
        setCategoryDefName(reportCatName);
        addSources(dataseries);
    }

    private CoreNode findDefinition(CoreNode rptNode) throws CoreNotFoundException {
        // a report definition node is its own definition
        if (rptNode.getNodeType() == 43)
            return rptNode;

        // Any other node type resolves to the node named by its DEFINITION attribute.
        return rptNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
    }

    /**
     * For a definition node (type 43) the parent name is its own reference name; otherwise it is
     * the DEFINITION attribute. The category is read only when the report carries ACTION_CATEGORY,
     * and the meta-inf lists only for definition nodes. A missing "features", "adhoc" or "create"
     * child propagates to the caller, while missing file names default to "" and missing tree or
     * node lists stay empty.
     */
    private void initFromCore(CoreReportNode rptNode) throws CoreNotFoundException
    {
        setDisplayName(rptNode.getDisplayName());
        setRefName(rptNode.getReferenceName());
        setFacetPath(rptNode.getAttribute(CoreNodeConstants.ACTION_INSTANCE));
        if (rptNode.getNodeType() == 43)
            setParentRefName(rptNode.getReferenceName());
        else
            setParentRefName(rptNode.getAttribute(CoreNodeConstants.DEFINITION));
        metaInfNode = reportDefinitionNode.getChild("~meta-inf");
        if (rptNode.hasAttribute(CoreNodeConstants.ACTION_CATEGORY))
        {
            try {
                // When the category node cannot be resolved, only its reference name is kept and
                // categoryName stays unset.
                CoreNode categoryNode = rptNode.getCategoryNode();
                setCategoryDefName(categoryNode.getReferenceName());
                setCategoryName(categoryNode.getDisplayName());
            } catch (CoreNotFoundException e) {
                // fall back to the category reference name
                setCategoryDefName(rptNode.getCategoryRefName());
            }

            if (rptNode.getNodeType() == 43)
            {
                CoreNode feature = metaInfNode.getChild("features");
                setAdhoc(metaInfNode.getChild("adhoc").getValueString());
                setPersistant(metaInfNode.getChild("create").getValueString());
                try {
                    setFileName(metaInfNode.getChild("file_name").getValueString());
                } catch (CoreNotFoundException ex) {
                    setFileName("");
                }
                try {
                    setLayoutFileName(metaInfNode.getChild("layout_file_name").getValueString());
                } catch (CoreNotFoundException ex) {
                    setLayoutFileName("");
                }
                List features = feature.getChildren();
                Iterator featureIter = features.iterator();
                while(featureIter.hasNext()){
                    CoreNode featureNode = (CoreNode) featureIter.next();
                    // E.g. a "make_default" child with value "TRUE" is added, which makes
                    // getMakeDefault return true; any other value is skipped.
                    if(featureNode.getValueString().equalsIgnoreCase("true")) {
                        addFeature(featureNode.getReferenceName());
                    }
                }
                // Add allowed trees if they exist
                try
                {
                    CoreNode tree = metaInfNode.getChild("allowed_trees");
                    List trees = tree.getChildren();
                    Iterator treeIter = trees.iterator();
                    while(treeIter.hasNext()){
                        CoreNode treeNode = (CoreNode) treeIter.next();
                        // Values that are not integers are dropped by addTree(String).
                        addTree(treeNode.getValueString());
                    }
                }
                catch (CoreNotFoundException e)
                {
                    //ok if none
                }
                // Add allowed nodes if they exist
                try
                {
                    CoreNode node = metaInfNode.getChild("allowed_nodes");
                    List nodes = node.getChildren();
                    Iterator nodeIter = nodes.iterator();
                    while(nodeIter.hasNext()){
                        CoreNode nodeNode = (CoreNode) nodeIter.next();
                        addNode(nodeNode.getValueString());
                    }
                }
                catch (CoreNotFoundException e)
                {
                    //ok if none
                }

            }
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setLayoutFileName(String layoutFileName) 
    {
        this.layoutFileName = layoutFileName;
    }

    public String getLayoutFileName()
    {
        return layoutFileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    public void setCategoryName(String categoryName)
    {
        this.categoryName = categoryName;
    }

    public String getFacetPath()
    {
        return facetPath;
    }

    public void setFacetPath(String facetPath)
    {
        this.facetPath = facetPath;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setCategoryDefName(String categoryName)
    {
        this.categoryDefName = categoryName;
    }

    public String getCategoryDefName()
    {
        return categoryDefName;
    }

    public void setParentRefName(String parentRefName)
    {
        this.parentRefName = parentRefName;
    }

    public String getParentRefName()
    {
        return parentRefName;
    }

    public void setRefName(String refName)
    {
        this.refName = refName;
    }

    public String getRefName()
    {
        return refName;
    }

    public void setAdhoc(boolean adhoc)
    {
        this.adhoc = adhoc;
    }

    /**
     * Only switches the flag on: "TRUE" sets it, while "false" or any other text leaves the
     * current value; null throws NullPointerException.
     */
    public void setAdhoc(String adhoc)
    {
        if (adhoc.equalsIgnoreCase("true"))
            this.adhoc = true;
    }

    public boolean isAdhoc()
    {
        return adhoc;
    }

    public void setPersistant(boolean persistant)
    {
        this.persistant = persistant;
    }

    public void setPersistant(String persistant)
    {
        // Same one-way rule as setAdhoc(String).
        if (persistant.equalsIgnoreCase("true"))
            this.persistant = true;
    }

	public boolean isPersistant()
	{
		return persistant;
	}

    public void addFeature(String featureName)
    {
        features.add(featureName);
    }

    public boolean hasFeature(String featureName)
    {
        return features.contains(featureName);
    }

    /**
     * Returns the live list, so changes made through it affect hasFeature.
     */
    public List getFeature()
    {
        return features;
    }

    public void addTree(int tree)
    {
        trees.add(tree);
    }

    public void addTree(String tree)
    {
        // Non-numeric text is ignored silently, e.g. "7" adds 7 and "x" adds nothing.
        try {
            trees.add(Integer.valueOf(tree));
        } catch (NumberFormatException e) {
        }
    }

    public boolean hasTree(int tree)
    {
        if (trees.isEmpty())
            return true;
        // The int is boxed to Integer, matching the Integer values the adders store.
        return trees.contains(tree);
    }

    public List getTrees()
    {
        return trees;
    }

    public void addNode(int node)
    {
        nodes.add(node);
    }

    public void addNode(String node)
    {
        try {
            nodes.add(Integer.valueOf(node));
        } catch (NumberFormatException e) {
        }
    }

    public boolean hasNode(int node)
    {
        if (nodes.isEmpty())
            return true;
        return nodes.contains(node);
    }

    public List getNodes()
    {
        return nodes;
    }

    public List getSources()
    {
        return sources;
    }

    /**
     * Splits on commas without trimming, so "12, 34,x" yields "12", " 34" and "x"; Long.valueOf
     * rejects the space and the letter, leaving only 12. Null or empty input adds nothing.
     */
    public void addSources(String sourceString)
    {
        if (sourceString == null || sourceString.length() <= 0)
            return;
        StringTokenizer tokenizer = new StringTokenizer(sourceString, ",");
        while(tokenizer.hasMoreTokens())
        {
            String dbidToken = tokenizer.nextToken();
            addSource(dbidToken);
        }
    }

    public void addSource(long dbid)
    {
        sources.add(dbid);
    }

    public void addSource(String dbid)
    {
        try {
            sources.add(Long.valueOf(dbid));
        } catch (NumberFormatException e) {
        }
    }

    public boolean hasSource(long dbid)
    {
        // The long is boxed to Long, matching the stored values.
        if (sources.isEmpty())
            return false;
        return sources.contains(dbid);
    }

    public boolean getMakeDefault() {
        return hasFeature("make_default");
    }

    /**
     * Requires the core-node constructor, since it reads reportNode.
     */
    public boolean hasLayoutDefinition() {
        return reportNode.hasChild("layout");
    }

    /**
     * The parsed layout is cached after the first success. When there is no "layout" child or
     * parsing throws, null is returned and the check repeats on the next call; errors are logged
     * only when general tracing is on.
     */
    public ReportLayoutDefinition getLayoutDefinition() {

        if (layoutDefinition == null) {

            try {
                if (reportNode.hasChild("layout") ) {
                    layoutDefinition = new ReportLayoutDefinition(this);
                }
            }
            catch (Exception e) {
                if (trace.general) {
                    trace.error( "Unexpected exception parsing report definition", e);

                }
            }
        }
        return layoutDefinition;
    }

    /**
     * Returns the parameter_list node for a report, including built-in report definitions.
     * @return parameter list node for the given rport
     */
    public CoreNode getParametersNode()
    {
        // TODO: This _can_ return null.

        CoreNode parametersNode = null;
        // Any failure is logged and swallowed, so callers get null; ad-hoc reports read the
        // per-operator copy, others the report's own child.
        try
        {
            if (isAdhoc())
            {
                parametersNode = getOperatorParametersNode();
            }
            else
            {
                parametersNode = getReportParametersNode();
            }
        } catch (Exception e) {

            if (trace.general)
                trace.error("Unable to determine parameter_list node", e);
        }
        return parametersNode;
    }

    /**
     * Walks two parameter trees and records whether they differ. A difference is any node present
     * on one side only, any pair reported as a different family, or any pair whose DEFINITION
     * attributes both exist and differ. Returning the target node from nodeInBoth lets the walk
     * continue below a matching pair; null stops it there.
     */
    private static class ParameterListDifferencesWalker extends CoreNodeUtility.TwoTreeWalker {
        private boolean isDifferent = false;

        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode sourceNode) {
            isDifferent = true;
        }

        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode targetNode) {
            isDifferent = true;

        }

        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent,
                                             CoreNode targetNode) {
            isDifferent = true;
            return null;
        }

        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {
            // A definition present on only one side is not counted as a difference.
            if (sourceNode.hasAttribute(CoreNodeConstants.DEFINITION)
                    && targetNode.hasAttribute(CoreNodeConstants.DEFINITION)
                    && !sourceNode.getAttribute(CoreNodeConstants.DEFINITION).equals(
                        targetNode.getAttribute(CoreNodeConstants.DEFINITION)))
            {
                isDifferent = true;
                return null;
            }

            if (sourceNode.getNodeType() == 503)
                return null; // don't descend into nodes of this type

            return targetNode;
        }

        public boolean IsDifferent() {
            return isDifferent;
        }
    }


    /**
     * Builds the copy in a separate session opened from the same user session, commits it there,
     * and maps the result into this bean's session cds. The temporary session is closed even on
     * failure. The operator entry is named by the refName field, which initFromCore sets to the
     * report node's reference name.
     */
    private CoreNode createParametersList(CoreNode configOperatorReportsNode, CoreNode reportDefinitionNode)
            throws CoreDatabaseException
    {
        CoreDataSession tempSession = CoreDataSession.open(configOperatorReportsNode.getSession().getUserSession(),
                                                           5);
        CoreNode newParametersNode = null;
        try
        {
            CoreNode tempParent = tempSession.getCorrespondingCoreNode(configOperatorReportsNode);
            CoreNode tempReportDef = tempSession.getCorrespondingCoreNode(reportDefinitionNode);
            CoreNode operReport;
            // An existing entry keeps its node and loses only its old parameter_list, so its other
            // children survive; otherwise a fresh child of type 4 is created.
            if (tempParent.hasChild(refName))
            {
                operReport = tempParent.getChild(refName);
                if (operReport.hasChild("parameter_list"))
                    operReport.getChild("parameter_list").delete();
            }
            else
            {
                operReport = tempParent.createChild((short) 4, refName);
            }
            // The clone is parented under the operator entry, giving it a fresh copy of the
            // template's parameter_list.
            CoreNode tempParametersNode = tempReportDef.getChild("parameter_list").clone(operReport);
            tempSession.commit();
            // After the commit the node is looked up in cds, so the returned node belongs to the
            // bean's session rather than the temporary one about to close.
            newParametersNode = cds.getCorrespondingCoreNode(tempParametersNode);
        }
        finally
        {
            if (tempSession != null)
                tempSession.close();
        }
        return newParametersNode;
    }

    /**
     * Returns the parameter_list node for an ad-hoc report.
     *
     * @return the paramater node for given report.
     * @throws CoreDatabaseException if something bad happens with core.
     */
    public CoreNode getOperatorParametersNode() throws CoreDatabaseException
    {
        try
        {
            // The report node itself is passed as the template, so the operator copy is compared
            // against, and cloned from, the report node's own parameter_list. A missing operator
            // node is rethrown as CoreIntegrityException.
            CoreNode reportParent = userSession.getOperator().getNode(cds).getExpectedChild(XMLPath.OPERATOR_REPORTS);
            return getRelativeReportParametersNode(reportParent, reportNode);
        }
        catch (CoreNotFoundException ex)
        {
            throw new CoreIntegrityException("Can't find node for operator");
        }
    }

    /**
     * Returns the parameter_list node stored under the report node.
     *
     * @return the paramater node for given report.
     * @throws CoreDatabaseException if something bad happens with core.
     */
    public CoreNode getReportParametersNode() throws CoreDatabaseException
    {
        return reportNode.getChild("parameter_list");
    }

    private CoreNode getRelativeReportParametersNode(final CoreNode reportParent, final CoreNode reportDefinitionNode) throws CoreDatabaseException{

        String refName = reportNode.getReferenceName();
        CoreNode parametersNode = null;
        try
        {
            if (reportParent.hasChild(refName))
            {
                // Get the parameter list node
                parametersNode = reportParent.getChild(refName).getChild("parameter_list");
                String defPath = parametersNode.getAttribute(CoreNode.DEFINITION);
                // A definition path containing "vts" in any letter case keeps the stored list
                // without checking it; a missing definition or any other path triggers the
                // comparison.
                if ((defPath == null)
                        || (defPath.toLowerCase().indexOf("vts") < 0)) { // if not VTS, compare with the report defn's
                                                                                        // parameter list
                    // Compare this parameter list with the reportDefinition parameter list
                    ParameterListDifferencesWalker differencesWalker = new ParameterListDifferencesWalker();
                    // The stored copy is the source side and the template's list is the target
                    // side of the walk.
                    CoreNodeUtility.walkTwoTrees(differencesWalker, parametersNode, reportDefinitionNode.getChild("parameter_list"));

                    if (differencesWalker.IsDifferent())
                    {
                        // They're different, make a new one.
                        parametersNode = createParametersList(reportParent, reportDefinitionNode);
                    }
                }
            }
            else
            {
                // We need to init the parameter list under the report
                parametersNode = createParametersList(reportParent, reportDefinitionNode);

            }
            return parametersNode;
        }
        catch (CoreNotFoundException e)
        {
           // Any CoreNotFoundException while reading either list is rethrown unchecked with the
           // report's reference name.
           throw new CJRuntimeException("Error cloning parameter-list for report:["+refName+"]"+e.toString()); 
        }
    }

    /**
     * creates a new show parameter on the parameter_list; sets its value to the default value
     * @param parameterName name of the parameter on the parameter_list node
     * @param defaultValue default value of the parameter
     * @throws CJDataValueException if something goes wrong with the data
     * @throws CoreNotFoundException if the show node is not found
     */
    public void createShowParameter(String parameterName, String defaultValue) throws CJDataValueException, CoreNotFoundException {
        // Requires getParametersNode to resolve a list that has a "show" child.
        final CoreNode parameterListNode = getParametersNode();
        final CoreNode showNode = parameterListNode.getChild("show");
        // The new flag is created with type 401, given the default as its value and bound to the
        // "#CommonUI/TrueFalse" definition; nothing here commits, while commitChanges commits cds.
        CoreNode parameterInstanceNode = showNode.createChild((short) 401, parameterName);
        parameterInstanceNode.setValueString(defaultValue);
        parameterInstanceNode.setAttribute(CoreNodeConstants.DEFINITION, "#CommonUI/TrueFalse");
    }

    public CoreNode getReportNode()
    {
        return reportNode;
    }

    public boolean alreadyExisted()
    {
        return alreadyExisted;
    }

    public void commitChanges(){
       // Commits the session captured by the core-node constructor; beans built any other way have
       // no session here.
       cds.commit();
    }

    public void delete() throws CoreDatabaseException {
        reportNode.delete();
    }

    public CoreNode getMetaInfNode()
    {
        return metaInfNode;
    }

    @Override
    public String toString()
    {
        // Sources print as a list, e.g. "[12, 34]".
        return "refname=[" + getRefName()
               + "] reportname=[" + getParentRefName()
               + "] displayname=[" + getDisplayName()
               + "] reportcatname=[" + getCategoryDefName()
               + "] dataseries=[" + getSources().toString()
               + "]";
    }
}
