/*
 * Copies a report node into a storable state and rebuilds it on paste or merge. copyFrom picks one
 * of two forms. Version 1 keeps the definition name, a flat list of expression/value overrides and
 * a list of parameter records. Version 2 keeps a JDOM snapshot of the whole report subtree. The
 * chosen version decides which fields create, applyValues, toXmlElement and fromXmlElement read,
 * so those fields must be filled by copyFrom or fromXmlElement first. OverridesWalker finds the
 * overrides by walking the definition tree beside the instance tree, and ParamInfo holds one
 * parameter for version 1.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class ProxyReportNode extends ProxyBaseNode
{
    /**
     * Starts at 1, so a report without a "parameter_list" child, or XML without a "version"
     * attribute, is handled in the override/parameter form.
     */
    private int version = 1;
    private String definition;
    /**
     * List of ParamInfo, or null when none were captured; applyValues skips parameter recreation
     * on null.
     */
    private List parameters;
    /**
     * Flat list of pairs: expression at even index i, its value at i + 1; values may be null.
     * Every writer adds two entries at a time, so the size stays even.
     */
    private List overrides = new ArrayList();
    /**
     * Set only in version 2, where it replaces overrides and parameters as the stored state.
     */
    private Element tree;

    public int getTreeType()
    {
        return 0;
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        try
        {
            if (targetNode.hasChild("parameter_list"))
            {
                CoreNode params = targetNode.getExpectedChild("parameter_list");
                // A parameter_list with at least one child of type 4 selects version 2; otherwise
                // version 1. Without a parameter_list the version keeps its current value.
                version = params.getChildrenByType((short) 4).isEmpty() ? 1 : 2;
            }
            CoreNode definitionNode = targetNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            definition = definitionNode.getReferenceName();
            // Only non-system definitions are registered with the copy context under "reportdef",
            // so they are carried along with the copy.
            if (!ProxyReportDefinition.isSystemReport(definitionNode))
                context.ensure(this, definitionNode, "reportdef", definition);

            if (version == 1)
            {
                // The walker compares values, sort and display names only, so this flag is
                // recorded as an explicit override whose expression starts with "." and addresses
                // the report node itself.
                if (targetNode.getBooleanAttribute(CoreNode.IS_DYNAMICALLY_CREATED))
                    addOverride("." + CoreNode.IS_DYNAMICALLY_CREATED.toString(), "true");

                // The definition is walked as the source and the instance as the target; a null
                // prefix keeps expressions relative to the report.
                OverridesWalker walker = new OverridesWalker(context, targetNode, null);
                CoreNodeUtility.walkTwoTrees(walker, definitionNode, targetNode);
            }
        }
        catch (CJException ex)
        {
            // A CopyException carried as the cause is rethrown unchanged, so the caller sees the
            // original copy failure and not the generic wrapper.
            if (ex.getCause() instanceof CopyException)
                throw (CopyException)ex.getCause();
            throw new CopyException("Failed to copy parameters: "+ex.getMessage(), ex);
        }
        if (version == 1)
        {
            try
            {
                // getChild throws CoreNotFoundException when there is no parameter_list; it is
                // caught below and parameters stays null. Sorted order is kept so parameters are
                // recreated in the same order.
                List params = targetNode.getChild("parameter_list").getSortedChildren();
                parameters = new ArrayList(params.size());
                for (Iterator it = params.iterator(); it.hasNext();)
                {
                    CoreNode param = (CoreNode) it.next();
                    // Throws CopyException for an unsupported parameter node type, which ends
                    // copyFrom.
                    parameters.add(new ParamInfo(param));
                }
            }
            catch (CoreNotFoundException e)
            {
                // ignore -- no parameters
            }
        }
        else
        {
            try
            {
                // Assumes the target is a CoreReportNode; its category node is registered with the
                // context under its parent's reference name so it travels with the copy.
                CoreNode catNode = ((CoreReportNode)targetNode).getCategoryNode();
                context.ensure(this, catNode, catNode.getParent().getReferenceName(), catNode.getReferenceName());
            }
            catch (CoreNotFoundException e)
            {
                // ignore -- no category node
            }
            // Snapshot of the full subtree, with link paths made relocatable, read back by
            // convertToCoreNodeTree on paste.
            tree = convertToElementTree(context, targetNode);
        }
    }

    /**
     * Builds the new report under the reports directory of parentNode, creating that directory if
     * it is missing.
     */
    protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef) throws PasteException
    {
        CoreNode baseNode = getOrCreateReportsDir(parentNode);
        if (version == 1)
        {
            // Version 1 creates an empty node of type 35 and fills it from the stored state;
            // version 2 rebuilds the saved tree, with newRef naming only its root.
            CoreNode newNode = baseNode.createChild((short) 35, newRef);
            applyValues(context, newNode);
            return newNode;
        }
        try
        {
            return convertToCoreNodeTree(context, baseNode, tree, newRef);
        }
        catch (Exception e)
        {
            // Any failure while rebuilding the tree, checked or not, is reported as a
            // PasteException.
            throw new PasteException("Error recreating report: ", e);
        }
    }

    /**
     * Returns the existing reports child of node, or else clones the "/defs/core/~reports"
     * template under node and returns that clone.
     */
    public static CoreNode getOrCreateReportsDir(CoreNode node)
    {
        try
        {
            return node.getChild(RefName.REPORTS);
        }
        catch (CoreNotFoundException e)
        {
            // The target node has no reports directory, so create one from the template.
            CoreNode reportsClone = node.getSession().getExpectedNode("/defs/core/~reports");
            return reportsClone.clone(node);
        }
    }

    /**
     * Applies state in a fixed order: base values, then the definition, then overrides, then
     * parameters; override expressions are evaluated against the node as it stands after
     * setDefinition.
     */
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        CoreReportNode reportNode = (CoreReportNode) targetNode;
        try
        {
            reportNode.setDefinition(definition);
        }
        catch (Exception ex)
        {
            throw new PasteException("Cannot set report definition to \"" + definition + "\" for \"" +
                    targetNode + "\": " + ex.getMessage(), ex);
        }

        // Walks the list in pairs: for [".sort", "3", "a/~new", ""] the loop runs at i = 0 and i =
        // 2.
        for (int i = 0; i < overrides.size(); i += 2)
        {
            String expr = (String) overrides.get(i);
            String value = (String) overrides.get(i + 1);
            try
            {
                CoreNode.ExpInfo expInfo = targetNode.evalToExpInfo(expr);
                // An expression without an attribute part sets the node's VALUE; for example "a/b"
                // sets b's value and "a/b.sort" sets its sort.
                NodeAttribute na = expInfo.attribute != null ? expInfo.attribute : CoreNode.VALUE;
                // Link attributes hold paths that were stored in relocatable form when copied, so
                // they are resolved against the new location before being set.
                if (LinkTable.hasLinkAttribute(expInfo.node, na))
                    value = context.resolvePath(expInfo.node, value);
                expInfo.set(value);
            }
            catch (CoreExpressionException ex)
            {
                // A bad override is reported as a problem and the loop goes on, so one failed
                // expression does not stop the rest of the paste.
                context.problemFound(ProxyConflictConstant.REPORT_PARAMETER, targetNode, "parameter \"" + expr + "\" not found in instance: " + ex.getMessage());
            }
            catch (CJDataValueException ex)
            {
                context.problemFound(ProxyConflictConstant.REPORT_PARAMETER, targetNode, "parameter value \"" + expr + "\" is invalid: " + ex.getMessage());
            }
        }

        if (parameters != null)
        {
            try
            {
                // The newly created report must already have a parameter_list; if it is missing,
                // the paste fails.
                CoreNode paramList = targetNode.getChild("parameter_list");
                for (Iterator it = parameters.iterator(); it.hasNext();)
                {
                    ParamInfo info = (ParamInfo) it.next();
                    info.createNode(targetNode, paramList);
                }
            }
            catch (CoreNotFoundException e)
            {
                throw new PasteException("Missing required data in newly created report.", e);
            }
        }
    }

    /**
     * Merge override -- we actually *delete* the report instance and create a new one in its place.
     */
    protected void merge(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException
    {
        // The category check comes before any deletion, so a refused merge leaves the target's
        // reports untouched.
        if (!targetNode.isInCategory(2105344))
            throw new PasteException("Can only merge reports into equipment instances");

        CoreNode reportsDir = getOrCreateReportsDir(targetNode);

        // Empty by default, so the relinking loop does nothing when there was no old report to
        // replace.
        Collection<LinkTable.LinkData> assocLinks = Collections.emptyList();
        try
        {
            CoreNode oldReport = reportsDir.getChild(refName);
            // grab all association nodes linking into the report.  Do this before deleting the old report
            // because the *to* paths become invalid once the report is destroyed.
            assocLinks = oldReport.getSession().linkTable.findLinksToStartsWith(oldReport.getPath(), (short) 19);

            oldReport.delete();
        }
        catch (CoreNotFoundException e)
        {
            // doesn't exist -- no problem
        }
        catch (CoreDatabaseException e)
        {
            throw new PasteException("Error removing old report instance \"" + refName +
                    "\" during merge: " + e.getMessage(), e);
        }
        // The new report takes the old reference name, so it sits where the deleted one was.
        CoreNode newReport = create(contextImpl, targetNode, refName);
        for (Iterator it = assocLinks.iterator(); it.hasNext();)
        {
            LinkTable.LinkData assocLink = (LinkTable.LinkData)it.next();
            try
            {
                final String fromPath = assocLink.getFrom();
                // Each saved association is found again by its "from" path, and its VALUE is
                // pointed at the new report; an association that cannot be found is logged and
                // skipped.
                final CoreNode fromNode = targetNode.evalToNode(fromPath);
                fromNode.setCoreNodeAttribute(CoreNode.VALUE, newReport);
            }
            catch (CoreExpressionException e)
            {
                CJProduct.logFault("missing association node for linking report to alarm action", e);
            }
        }
        // The base merge runs only after the replacement report exists and the associations are
        // relinked.
        super.merge(contextImpl, targetNode);
    }

    protected CoreNode findMergeTarget(PasteContextImpl contextImpl, CoreNode parent)
    {
        try
        {
            // Returns null when either the reports directory or a report with this reference name
            // is missing.
            return parent.getChild(RefName.REPORTS).getChild(getRefName());
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    protected String getCloneSource()
    {
        return "/defs/core/reportclones/report";
    }

    /**
     * Always adds expression and value together, keeping the list in pairs.
     */
    private void addOverride(String expr, String value)
    {
        overrides.add(expr);
        overrides.add(value);
    }

    /**
     * Callbacks for CoreNodeUtility.walkTwoTrees with the definition as source and the instance as
     * target; every override found is appended to the enclosing proxy's overrides list. Nested
     * walkers share that list but use their own prefix and root node.
     */
    private class OverridesWalker extends CoreNodeUtility.TwoTreeWalker
    {
        CoreNode reportNode;
        String prefix;
        CopyContextImpl context;
        /**
         * Sort overrides are held here until postProcessing; keyed by expression, so only the last
         * value per expression is kept.
         */
        Hashtable<String,String> overridesToAdd = new Hashtable<String,String>();

        OverridesWalker(CopyContextImpl context, CoreNode reportNode, String prefix)
        {
            this.context = context;
            this.reportNode = reportNode;
            this.prefix = prefix;
        }

        private void addOverrideHelper(String expr, String value)
        {
            // A non-empty prefix is prepended as is: prefix "items/~last/" with "x.sort" gives
            // "items/~last/x.sort".
            if (prefix != null && prefix.length() > 0)
                addOverride(prefix + expr, value);
            else
                addOverride(expr, value);
        }

        /**
         * Records each DISPLAY_NAME extension present on the instance when there is no definition
         * node (a newly added node) or when the instance value differs from the definition's
         * value.
         */
        private void addDisplayNameOverrides(CoreNode instNode, CoreNode defNode, String relativePath)
        {
            List dispAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
            for (int i = 0; i < dispAttrs.size(); i++)
            {
                NodeAttribute attr = (NodeAttribute) dispAttrs.get(i);
                if (instNode.hasAttribute(attr))
                {
                    String instValue = instNode.getAttribute(attr);
                    if (defNode == null || !instValue.equals(defNode.getAttribute(attr)))
                        addOverrideHelper(relativePath + "." + attr.toString(), instValue);
                }
            }
        }

        public void onlyInSource(CoreNode defParent, CoreNode instParent, CoreNode defNode)
        {
            // Nothing to record for nodes that exist only in the definition.
        }

        /**
         * A node present only in the instance must be created on paste. The "~new" entry comes
         * first, then "~last" entries for value, sort and display names; applyValues replays pairs
         * in list order.
         */
        public void onlyInTarget(CoreNode defParent, CoreNode instParent, CoreNode instNode)
        {
            String defVal = instNode.getValueString();
            // A link value is stored as a relocatable path so resolvePath can map it to the paste
            // location.
            if (LinkTable.hasLinkAttribute(instNode, CoreNode.VALUE))
                defVal = context.makeRelocatablePath(instNode, defVal);

            // When the parent is the report root, its reference name is used; otherwise the path
            // from the report to the parent.
            String relativePath = instParent == reportNode ? instParent.getReferenceName() : instParent.getRelativePath(reportNode);
            addOverrideHelper(relativePath + "/~new", "");
            addOverrideHelper(relativePath + "/~last.value", defVal);
            addOverrideHelper(relativePath + "/~last.sort", instNode.getAttribute(CoreNode.SORT));
            addDisplayNameOverrides(instNode, null, relativePath + "/~last");
            // Children of the new node are compared against the single child of the parent's
            // definition, with a nested walker whose paths are relative to instNode and whose
            // prefix points inside the node created by "~new".
            if (instNode.hasChildren())
            {
                try
                {
                    CoreNode prototype = instParent.getCoreNodeAttribute(CoreNode.DEFINITION).getOnlyChild();
                    String usePrefix = relativePath + "/~last/";
                    // Nested prefixes build up: an outer prefix "a/~last/" and relativePath "b"
                    // give "a/~last/b/~last/".
                    if (prefix != null)
                        usePrefix = prefix + usePrefix;
                    OverridesWalker walker = new OverridesWalker(context, instNode, usePrefix);
                    CoreNodeUtility.walkTwoTrees(walker, prototype, instNode);
                }
                catch (CoreNotFoundException ex)
                {
                    // A parent definition without exactly one reachable prototype child stops the
                    // copy with a runtime exception.
                    throw new CJRuntimeException("Cannot find prototype child for \"" + instNode + "\"", ex);
                }
            }
        }

        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode)
        {
            // Tools-locked nodes and the parameter_list get no overrides and return null; every
            // other matching node returns instNode.
            if (instNode.hasAttribute(CoreNodeConstants.TOOLS_LOCKED))
            {
                return null; // don't muck with tools node instances
            }

            if (instNode.getReferenceName().equals("parameter_list"))
                return null;

            String defVal = defNode.getValueString();
            int defSort = defNode.getSort();
            String instVal = instNode.getValueString();
            String relativePath = instNode == reportNode ? instNode.getReferenceName() : instNode.getRelativePath(reportNode);

            // Null-safe comparison: definition "5" against instance "7" records (relativePath,
            // "7"); two nulls record nothing; null against "x" records "x".
            if (defVal == null ? instVal != null : !defVal.equals(instVal))
            {
                // the instance value differs from the definition, so it is an override
                if (LinkTable.hasLinkAttribute(instNode, CoreNode.VALUE) && instVal != null)
                    instVal = context.makeRelocatablePath(instNode, instVal);
                addOverrideHelper(relativePath, instVal);
            }
            // Sort differences are deferred rather than added at once, so postProcessing can
            // replace an earlier entry for the same expression.
            if (instNode.getSort() != defSort)
                // sort overrides are collected here and added in postProcessing
                putIntoOverridesToAdd(relativePath + ".sort", instNode.getAttribute(CoreNode.SORT));
            // Display names are compared against defNode, so only changed or instance-only names
            // are recorded.
            addDisplayNameOverrides(instNode, defNode, relativePath);
            return instNode;
        }

        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode)
        {
            return null;
        }

        @Override
        public void postProcessing()
        {
            // For each deferred sort expression, an existing pair with the same expression is
            // removed and the new pair appended; otherwise the pair is simply appended. Hashtable
            // enumeration order is unspecified, so the order among these sort entries is not
            // fixed.
            super.postProcessing();

            // Add the collected sort overrides, replacing any existing override for the same expression.
            if (overridesToAdd.size() > 0)
            {
                for(Enumeration<String> keys = overridesToAdd.keys(); keys.hasMoreElements(); )
                {
                    String expr = keys.nextElement();
                    String value = overridesToAdd.get(expr);
                    boolean found = false;
                    for (int i = 0; i < overrides.size(); i++) {
                        final String overrideEntry = (String) overrides.get(i);
                        if (overrideEntry != null && overrideEntry.equals(expr)) {
                            // Removing twice at index i drops the expression and then its value,
                            // which has shifted into index i.
                            overrides.remove(i);
                            overrides.remove(i);
                            addOverrideHelper(expr, value);
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        addOverrideHelper(expr, value);
                }
            }
        }

        private void putIntoOverridesToAdd(String expr, String value)
        {
            // Removing before put gives the same result as a plain put: the last value for an
            // expression wins.
            if (overridesToAdd.get(expr) != null)
            {
                overridesToAdd.remove(expr); // in case there are multiple overrides for the same attribute
            }
            overridesToAdd.put(expr, value);
        }
    }

    final static String[] xmlElementNames = { "REPORT" };
    /**
     * Internal parameter types; they choose the template in createNode and the XML element name in
     * toXmlElement, and fromXmlElement maps those names back.
     */
    private static final int STRING_TYPE_PI = 0;
    private static final int NUMBER_TYPE_PI = 1;
    private static final int BOOLEAN_TYPE_PI = 2;
    private static final int TIMESTAMP_TYPE_PI = 3;

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    /**
     * Writes version and definition as attributes; version 1 adds OVERRIDE and parameter children
     * to baseElem, while version 2 appends the saved tree under paramElem.
     */
    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        baseElem.setAttribute("version", String.valueOf(version));
        baseElem.setAttribute("definition", definition);
        if (version == 1)
        {
            if (overrides != null)
            {
                for (int i = 0; i < overrides.size(); i += 2)
                {
                    String expr = (String) overrides.get(i);
                    String value = (String) overrides.get(i + 1);
                    Element overrideElem = JDomHelper.addChild(baseElem, "OVERRIDE");
                    overrideElem.setAttribute("expression", expr);
                    // A null value is marked with "value-is-null" instead of text, so reading back
                    // can tell null from an empty string.
                    if (value != null)
                        overrideElem.setText(value);
                    else
                        overrideElem.setAttribute("value-is-null", "true");
                }
            }
            ParamInfo.toXmlElement(baseElem, parameters);
        }
        else
        {
            paramElem.addContent(tree);
        }
    }

    /**
     * A missing "version" defaults to 1; a non-numeric version makes parseInt throw
     * NumberFormatException. "definition" is required in both versions.
     */
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        String verStr = baseElem.getAttributeValue("version", "1");
        version = Integer.parseInt(verStr);
        definition = baseElem.getAttributeValue("definition");
        if (definition == null)
            throw new XMLInputException("\"definition\" is a required attribute");

        if (version == 1)
        {
            List overridesList = baseElem.getChildren("OVERRIDE");
            // The list is replaced only when OVERRIDE children exist; otherwise the current list
            // (empty for a new proxy) is kept.
            if (!overridesList.isEmpty())
            {
                overrides = new ArrayList(overridesList.size()*2);
                for (Iterator it = overridesList.iterator(); it.hasNext();)
                {
                    Element el = (Element) it.next();
                    String expr = el.getAttributeValue("expression");
                    String value = null;
                    if (!"true".equals(el.getAttributeValue("value-is-null")))
                        value = el.getTextTrim();
                    overrides.add(expr);
                    overrides.add(value);
                }
            }
            // Reads the parameter elements among baseElem's children; null when there are none.
            parameters = ParamInfo.fromXmlElement(baseElem);
        }
        else
        {
            // Version 2 takes the first child of paramElem as the tree; get(0) throws
            // IndexOutOfBoundsException when paramElem has no children.
            tree = (Element) paramElem.getChildren().get(0);
        }
        
        // Runs only after every value has been read, because it discards baseElem's OVERRIDE and
        // parameter children.
        baseElem.removeContent();
    }

    /**
     * One report parameter in version 1: key becomes both display name and key on paste, value1
     * holds the value (the date for timestamps), and value2 holds the time for timestamps only.
     */
    private static class ParamInfo
    {
        public int type;
        public String key;
        public String value1;
        public String value2;

        /**
         * Used by fromXmlElement, which fills the fields directly.
         */
        private ParamInfo()
        {
        }

        /**
         * Maps node type 500 to timestamp, 404 to number, 407 to string and 401 to boolean; any
         * other type throws CopyException naming the type and path. A timestamp missing its date
         * or time child leaves that value null.
         */
        public ParamInfo(CoreNode node) throws CopyException
        {
            key = node.getAttribute(CoreNode.KEY);
            switch (node.getNodeType())
            {
                case 500:
                    type = TIMESTAMP_TYPE_PI;
                    try
                    {
                        value1 = node.getChild("date").getValueString();
                    }
                    catch (CoreNotFoundException e)
                    {
                        // ignore - no default date value
                    }
                    try
                    {
                        value2 = node.getChild("time").getValueString();
                    }
                    catch (CoreNotFoundException e)
                    {
                        // ignore - no default time value
                    }
                    break;
                case 404:
                    type =  NUMBER_TYPE_PI;
                    value1 = node.getValueString();
                    break;
                case 407:
                    type = STRING_TYPE_PI;
                    value1 = node.getValueString();
                    break;
                case 401:
                    type = BOOLEAN_TYPE_PI;
                    value1 = node.getValueString();
                    break;
                default:
                    throw new CopyException("Unknown type (" + NodeType.toString(node.getNodeType())
                            + ") of parameter (" + node.getFullPath() + ") for report.");
            }
        }

        /**
         * Picks a template name from the type, finds it as a child of parent's DEFINITION node,
         * and clones it under parent; a missing template fails the paste.
         */
        public void createNode(CoreNode definition, CoreNode parent) throws PasteException
        {
            String cloneSrc;
            switch (type)
            {
                case TIMESTAMP_TYPE_PI:
                    cloneSrc = "param_timestamp";
                    break;
                case STRING_TYPE_PI:
                    cloneSrc = "param_string";
                    break;
                case NUMBER_TYPE_PI:
                    cloneSrc = "param_number";
                    break;
                case BOOLEAN_TYPE_PI:
                    cloneSrc = "param_boolean";
                    break;
                default:
                    throw new PasteException("Unknown type of parameter for report.");
            }
            CoreNode cloneNode;
            try
            {
                cloneNode = parent.getCoreNodeAttribute(CoreNode.DEFINITION).getChild(cloneSrc);
            }
            catch (CoreNotFoundException e)
            {
                throw new PasteException("Missing required data for report.", e);
            }
            // A unique reference name built from "param" avoids clashing with parameters already
            // in the list.
            String newRef = parent.makeUniqueRefName("param");
            CoreNode paramNode = cloneNode.clone(parent, newRef);
            try
            {
                paramNode.setAttribute(CoreNode.DISPLAY_NAME, key);
                paramNode.setAttribute(CoreNode.KEY, key);
                // Timestamp values go into the clone's "date" and "time" children; every other
                // type sets the clone's own value.
                if (type != TIMESTAMP_TYPE_PI)
                {
                    paramNode.setValueString(value1);
                }
                else
                {
                    paramNode.getChild("date").setValueString(value1);
                    paramNode.getChild("time").setValueString(value2);
                }
            }
            catch (CJDataValueException e)
            {
                throw new PasteException("Error setting data on newly created report.", e);
            }
            catch (CoreNotFoundException e)
            {
                throw new PasteException("Error setting data on newly created report.", e);
            }
        }

        /**
         * Writes one element per parameter with the key as "name"; timestamps get DATE and TIME
         * child elements, the other types plain text. A null list writes nothing.
         */
        public static void toXmlElement(Element elem, List params)
        {
            if (params != null)
            {
                for (Iterator it = params.iterator(); it.hasNext();)
                {
                    ParamInfo info = (ParamInfo) it.next();
                    String elementName;
                    switch(info.type)
                    {
                        case STRING_TYPE_PI:
                            elementName = "STRING-PARAMETER";
                            break;
                        case NUMBER_TYPE_PI:
                            elementName = "NUMBER-PARAMETER";
                            break;
                        case BOOLEAN_TYPE_PI:
                            elementName = "BOOLEAN-PARAMETER";
                            break;
                        // The default branch covers TIMESTAMP_TYPE_PI and any other type value.
                        default:
                            elementName = "TIMESTAMP-PARAMETER";
                            break;
                    }
                    Element paramEl = JDomHelper.addChild(elem, elementName);
                    paramEl.setAttribute("name", info.key);
                    if (info.type != TIMESTAMP_TYPE_PI)
                        paramEl.setText(info.value1);
                    else
                    {
                        JDomHelper.addChildWithText(paramEl, "DATE", info.value1);
                        JDomHelper.addChildWithText(paramEl, "TIME", info.value2);
                    }
                }
            }
        }

        /**
         * Scans every child of elem and skips names other than the four parameter names, so
         * OVERRIDE children are ignored here.
         */
        public static List fromXmlElement(Element elem)
        {
            List infoList = new ArrayList();
            List childrenEls = elem.getChildren();
            for (Iterator it = childrenEls.iterator(); it.hasNext();)
            {
                Element childEl = (Element) it.next();
                int elType;
                if (childEl.getName().equals("STRING-PARAMETER")) // NON-NLS
                    elType = STRING_TYPE_PI;
                else if (childEl.getName().equals("NUMBER-PARAMETER")) // NON-NLS
                    elType = NUMBER_TYPE_PI;
                else if (childEl.getName().equals("BOOLEAN-PARAMETER")) // NON-NLS
                    elType = BOOLEAN_TYPE_PI;
                else if (childEl.getName().equals("TIMESTAMP-PARAMETER")) // NON-NLS
                    elType = TIMESTAMP_TYPE_PI;
                else
                    continue;

                ParamInfo info = new ParamInfo();
                info.type = elType;
                info.key = childEl.getAttributeValue("name");
                if (info.type != TIMESTAMP_TYPE_PI)
                    info.value1 = childEl.getTextTrim();
                else
                {
                    info.value1 = childEl.getChildTextTrim("DATE"); // NON-NLS
                    info.value2 = childEl.getChildTextTrim("TIME"); // NON-NLS
                }
                infoList.add(info);
            }
            // An empty result becomes null, matching the null check in applyValues.
            return infoList.isEmpty() ? null : infoList;
        }
    }

    /**
     * Builds one element per node, named by its node type. Database-only attributes,
     * IS_NOT_AUDITED and NODE_TYPE are skipped, and NODE_TYPE is already carried by the element
     * name. Children follow recursively in sorted order.
     */
    private Element convertToElementTree(CopyContextImpl context, CoreNode node)
    {
        Element elem = new Element(NodeType.toString(node.getNodeType()));
        for (Iterator it = node.getAttributes().iterator(); it.hasNext();)
        {
            NodeAttribute na = (NodeAttribute) it.next();
            if (na.isDb() || na == CoreNode.IS_NOT_AUDITED || na == CoreNode.NODE_TYPE)
                continue;
            String value;
            // A flag is written as "true" only when set; a cleared flag is left out, so on rebuild
            // it keeps whatever value createChild gives it.
            if (na.isFlag())
            {
                if (node.getBooleanAttribute(na))
                    value = "true";
                else
                    continue;
            }
            else
            {
                value = node.getAttribute(na);
            }
            if (LinkTable.hasLinkAttribute(node, na))
            {
                // Link paths are stored in relocatable form so convertToCoreNodeTree can resolve
                // them at the paste location.
                value = context.makeRelocatablePath(node, value);
            }
            elem.setAttribute(na.toString(), value);
        }
        for (Iterator it = node.getSortedChildren().iterator(); it.hasNext();)
        {
            CoreNode child = (CoreNode) it.next();
            Element childElem = convertToElementTree(context, child);
            elem.addContent(childElem);
        }
        return elem;
    }

    /**
     * Recreates nodes in document order. The root uses the refName passed in; children get null
     * and use their saved "reference-name" attribute.
     */
    private CoreNode convertToCoreNodeTree(PasteContextImpl context, CoreNode parent, Element elem, String refName) throws Exception
    {
        short nodeType = NodeType.toNodeType(elem.getName());
        if (refName == null)
            refName = elem.getAttributeValue("reference-name");
        CoreNode node = parent.createChild(nodeType, refName);
        for (Iterator it = elem.getAttributes().iterator(); it.hasNext();)
        {
            Attribute attr = (Attribute) it.next();
            NodeAttribute na = NodeAttribute.lookup(attr.getName());
            // Attribute names unknown to NodeAttribute are ignored, and REFERENCE_NAME is skipped
            // because createChild already set it.
            if (na == null || na == CoreNode.REFERENCE_NAME)
                continue;
            String value = attr.getValue();
            if (LinkTable.hasLinkAttribute(node, na))
            {
                // Link values saved as relocatable paths are resolved against the newly created
                // node before being set.
                value = context.resolvePath(node, value);
            }
            node.setAttribute(na, value);
        }
        for (Iterator it = elem.getChildren().iterator(); it.hasNext();)
        {
            Element childElem = (Element) it.next();
            convertToCoreNodeTree(context, node, childElem, null);
        }
        return node;
    }
}
