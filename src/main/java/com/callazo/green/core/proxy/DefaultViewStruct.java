/*
 * Captures the default-view action entries from a node's action set files during a copy, writes
 * them to and reads them back from DEFAULT-VIEW-STRUCT XML elements, and replays them onto a
 * target node during paste. copyList builds the list of entries, toXmlElement and fromXmlElement
 * round-trip that list through XML, and pasteList passes each entry to paste. paste re-creates an
 * action info from the stored fields and changes it in the target's action set file. For nodes in
 * category 8192, the whole subtree is walked and each entry records the relative path of the node
 * that holds it, so paste can resolve the same relative node under a new target.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Copies, pastes and serializes the default view information of a node.  The default
 * view entries are stored in an action set file.
 *
 * For equipment, each entry also keeps an expression relative to the equipment that
 * locates the node whose action set file holds the entry.  An empty expression means
 * the equipment node itself.
 */

public class DefaultViewStruct
{
    /**
     * Relative path from the category 8192 node to the node whose file holds the entry, or empty
     * for that node itself; null for entries copied from other nodes. toXml writes it only when
     * non-empty, so both null and empty read back from XML as null.
     */
    private String expression;
    /**
     * Only the first UI type of the copied action info is kept, and paste adds it back as the
     * single UI type.
     */
    private String uiType;
    private String action;
    private String actionCategory;
    private String actionInstance;
    private String facet;

    /**
     * Builds one DefaultViewStruct per default action entry and returns null rather than an empty
     * list when none are found; pasteList and toXmlElement both accept null as no entries. Walker
     * failures are wrapped in CopyException with the node path.
     */
    public static List copyList(CopyContextImpl context, ProxyObject forProxy, CoreNode node) throws CopyException
    {
        List viewList = new ArrayList();

        // Category 8192 nodes gather entries from the node and its subtree, keyed by relative
        // path; any other node reads only its own action set file.
        if (node.isInCategory(8192))
        {
            Map defActMap = new HashMap();
            try
            {
                new MapBuilderTreeWalker(node, defActMap).process(node);
            }
            catch (Exception e)
            {
                throw new CopyException("Could not copy default view information for " + node.getFullPath()
                                        + ". Message:" + e.getMessage());
            }
            Iterator it = defActMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                String expression = (String) entry.getKey();
                Iterator iterator = ((List) entry.getValue()).iterator();
                while (iterator.hasNext())
                {
                    ActionInfo info = (ActionInfo) iterator.next();
                    DefaultViewStruct dvs = new DefaultViewStruct();
                    // The file manager here is built on the walked top node, not on the descendant
                    // holding the entry, so copy looks up the action category through the top
                    // node's manager.
                    dvs.copy(context, forProxy, new ActionSetFileManager(node), info, expression);
                    viewList.add(dvs);
                }
            }
        }
        else
        {

            // get all default view nodes
            ActionSetFileManager fileManager = new ActionSetFileManager(node);
            List defActInfoList = fileManager.getAllDefaultActionInfo();
            viewList = new ArrayList(defActInfoList.size());

            for (Object element : defActInfoList)
            {
                ActionInfo fileInfo = (ActionInfo)element;
                DefaultViewStruct dvs = new DefaultViewStruct();
                dvs.copy(context, forProxy, fileManager, fileInfo, null);
                viewList.add(dvs);
            }
        }
        return (!viewList.isEmpty() ? viewList : null);

    }

    /**
     * Fills the shared map for each visited node in category 16 that has at least one default
     * action entry, putting that node's list under its path relative to equipmentNode, or under
     * the empty string for equipmentNode itself.
     */
    private static class MapBuilderTreeWalker extends TreeWalker
    {
        private final CoreNode equipmentNode;
        private Map map;

        public MapBuilderTreeWalker(CoreNode equip, Map map)
        {
            equipmentNode = equip;
            this.map = (map == null ? new HashMap() : map);
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            if (node.isInCategory(16))
            {
                List  currentDefActInfoList = new ActionSetFileManager(node).getAllDefaultActionInfo();
                if (!currentDefActInfoList.isEmpty())
                {
                    if (node.equals(equipmentNode))
                    {
                        // Means the default view is at the equipment node.
                        map.put("", currentDefActInfoList);
                    }
                    else
                    {
                        // relative path from the equipment node
                        map.put(node.getRelativePath(equipmentNode), currentDefActInfoList);
                    }
                }
            }
            // Children are handed to the walker whether or not this node matched or had entries.
            walkChildrenList(node.getChildren());
        }
    }

    /**
     * Entries are pasted in list order onto the same target node, and a null list pastes nothing.
     */
    public static void pasteList(PasteContextImpl context, CoreNode node, List viewFileList) throws PasteException
    {
        if (viewFileList != null)
        {
            Iterator it = viewFileList.iterator();
            while (it.hasNext())
            {
                DefaultViewStruct viewFile = (DefaultViewStruct)it.next();
                viewFile.paste(context, node);
            }
        }
    }

    /**
     * Adds one DEFAULT-VIEW-STRUCT child per entry, which fromXmlElement reads back.
     */
    public static void toXmlElement(Element elem, List viewFileList)
    {
        if (viewFileList != null)
        {
            Iterator it = viewFileList.iterator();
            while (it.hasNext())
            {
                DefaultViewStruct viewFile = (DefaultViewStruct)it.next();
                viewFile.toXml(JDomHelper.addChild(elem, "DEFAULT-VIEW-STRUCT"));
            }
        }
    }

    /**
     * Returns null when there are no DEFAULT-VIEW-STRUCT children, so an empty copy stays null
     * after an XML round trip.
     */
    public static List fromXmlElement(Element elem) throws XMLInputException
    {
        List viewElems = elem.getChildren("DEFAULT-VIEW-STRUCT");
        if (!viewElems.isEmpty())
        {
            List returnList = new ArrayList(viewElems.size());
            Iterator it = viewElems.iterator();
            while (it.hasNext())
            {
                Element viewEl = (Element) it.next();
                DefaultViewStruct viewFile = new DefaultViewStruct();
                viewFile.fromXml(viewEl);
                returnList.add(viewFile);
            }
            return returnList;
        }
        return null;
    }

    /**
     * Snapshots the action info fields, then has the context ensure the action category for the
     * proxy, using the child named by actionCategory under the categories node for the action.
     * When there is no categories node, the ensure step is skipped. A CoreNotFoundException from
     * the lookup is reported as a CopyException naming the manager's location.
     */
    private void copy(CopyContextImpl context, ProxyObject forProxy, ActionSetFileManager fileManager, ActionInfo actionInfo,
                      String expression) throws CopyException
    {
        this.expression = expression;
        uiType = (String) actionInfo.getUiTypes().get(0);
        action = actionInfo.getAction();
        actionCategory = actionInfo.getActionCategory();
        actionInstance = actionInfo.getActionInstance();
        facet = actionInfo.getFacet();

        try
        {
            CoreNode categoryNode = fileManager.getCategoriesNode(action);
            if (categoryNode != null)
            {
                CoreNode actionCatNode = categoryNode.getChild(actionCategory);
                context.ensure(forProxy, actionCatNode, "actionCategory", actionCategory);
            }
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Missing required category of view info for "
                                    + fileManager.getLocationCoreNode().getFullPath() + ".  Message: " + e.getMessage());
        }
    }


    /**
     * Chooses which action set file to change. For a category 8192 target with a non-empty
     * expression, the expression is evaluated from the target: an entry copied from a child at
     * relative path x goes to the node at x under the new target. Otherwise the target node itself
     * is used. A CoreExpressionException is reported to the context as a missing expected child
     * instead of aborting, and any other failure becomes a PasteException.
     */
    private void paste(PasteContextImpl context, CoreNode node) throws PasteException
    {
        ActionSetFileManager fileManager;

        try
        {
            if (node.isInCategory(8192) && expression != null  && !"".equals(expression))
            {
                fileManager = new ActionSetFileManager(node.evalToNode(expression));
            }
            else
            {
                fileManager = new ActionSetFileManager(node);
            }
            // action info built from the stored fields, used to mark the entry as the default view
            class PasteDefaultViewInfo extends ActionInfo
            {
                private PasteDefaultViewInfo(String action,
                                             String actionCategory,
                                             String actionInstance,
                                             String facet,
                                             String uitype) throws CJParameterException
                {

                    // Any null field, as when an XML element lacks one of the five children,
                    // aborts with CJParameterException, which the outer catch turns into a
                    // PasteException.
                    if (action == null || actionCategory == null || actionInstance == null
                            || facet == null || uitype == null )
                    {
                        throw new CJParameterException("Invalid definition of a default view.");
                    }
                    setAction(action);
                    setActionCategory(actionCategory);
                    setActionInstance(actionInstance);
                    setFacet(facet);
                    addUiType(uitype);
                    setBaseUrl("");
                }
            }
            PasteDefaultViewInfo actionInfo = new PasteDefaultViewInfo(action, actionCategory, actionInstance, facet, uiType);
            fileManager.changeValue("true", 7, actionInfo);
            // Each entry builds its own file manager, so each one is saved separately.
            fileManager.save();
        }
        catch (CoreExpressionException e)
        {
            context.problemFound(ProxyConflictConstant.EQ_MISSING_EXPECTED_CHILD, node, expression);
        }
        catch(Exception e)
        {
            throw new PasteException("Error creating default view info for " + node.getFullPath()
                                     + ".  Message: " + e.getMessage());
        }
    }

    /**
     * The five fields become child elements that fromXml reads back with trimmed text, so
     * surrounding whitespace is not kept.
     */
    private void toXml(Element elem)
    {
        if (null != expression && !"".equals(expression))
        {
            elem.setAttribute("expression", expression);
        }
        JDomHelper.addChildWithText(elem, "ACTION", action);
        JDomHelper.addChildWithText(elem, "ACTION-CATEGORY", actionCategory);
        JDomHelper.addChildWithText(elem, "ACTION-INSTANCE", actionInstance);
        JDomHelper.addChildWithText(elem, "FACET", facet);
        JDomHelper.addChildWithText(elem, "UI-TYPE", uiType);

    }

    private void fromXml(Element elem) throws XMLInputException
    {
        // A missing attribute or child yields null, and paste rejects null for the five action
        // fields.
        expression = elem.getAttributeValue("expression");
        action = elem.getChildTextTrim("ACTION");
        actionCategory = elem.getChildTextTrim("ACTION-CATEGORY");
        actionInstance = elem.getChildTextTrim("ACTION-INSTANCE");
        facet = elem.getChildTextTrim("FACET");
        uiType = elem.getChildTextTrim("UI-TYPE");
    }
}
