package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.common.ZipEntryNotFoundException;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

/** static helpers for sorting, filtering, cloning, walking and merging CoreNode trees */
public abstract class CoreNodeUtility implements CoreNodeConstants {
    /** tracer for this class */
    private static final CJTrace trace = new CJTrace(CoreNodeUtility.class);

    public static final String DOWNLOAD_SIGNATURE_ENTRY = "download.signature";

    /** 
     * sorts a list of nodes by sort property
     * 
     * @param nodes - list of nodes to sort
     * @return the same list of nodes, but now sorted by sort property.
	 */
    public static List<CoreNode> sort(List<CoreNode> nodes) {
	Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("int", SORT));
	return(nodes);
    }

    public static List<CoreNode> sortForPresentation(List<CoreNode> nodes){
            try {
                // Comparator errors are logged and the list is returned in whatever order sorting
                // left it.
                Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("PRESENTATION"));
            } catch (IllegalArgumentException e) {
                CJProduct.logFault("Error while sorting for presentation.", e);
            }

    return(nodes);
    }

    /** 
     * sorts a list of nodes by a given tag.
     * 
     * @param nodes - list of nodes to sort
     * @param attr - attribute to sort by
     * @return the same list of nodes, but now sorted by given tag.
     */
    public static List<CoreNode> sortByAttribute(List<CoreNode> nodes, NodeAttribute attr) {
	Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("string", attr));
	return(nodes);
    }

    public static List<CoreNode> sortByAttributeForPresentation(List<CoreNode> nodes, NodeAttribute attr) {
        Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("string", attr, true));
        return(nodes);
    }

    /**
     * sorts a list of nodes by a given expression
     * @param nodes list of notes to sort
     * @param expression expression to be used to sort.
     * @return the sorted node list.
     */
    public static List<CoreNode> sortByExpression(List<CoreNode> nodes, String expression) {
	Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("expression", expression));
	return(nodes);
    }

    /**
     * filters a list of nodes keeping only those that have a given tag
     *
     * @param list - list of nodes to filter
     * @param attr - attribute to filter with
     * @return the same list of nodes, but now only containing those that
     *         have the assigned tag
     */
    public static List<CoreNode> filterByHasAttribute(List<CoreNode> list,
        NodeAttribute attr)
    {
        if(list.isEmpty())
            return list;
        Iterator<CoreNode> iter = list.iterator();
        while(iter.hasNext())
        {
            CoreNode node = iter.next();
            if(node.getAttribute(attr) == null)
                iter.remove();
		}
		return(list);
	}

    /**
     * filters a list of nodes keeping only those that have a given tag
     *
     * @param list - list of nodes to filter
     * @param attr - attribute to filter with
     * @param testVal - value to compare against
     * @param ignoreCase true if the match is to be case-insensitive
     * @return the same list of nodes, but now only containing those that
     *         have the assigned tag = value (may be case-insensitive match)
     */
    public static List<CoreNode> filterByAttribute(List<CoreNode> list,
        NodeAttribute attr, String testVal, boolean ignoreCase)
    {
        if(list.isEmpty())
            return list;
        Iterator<CoreNode> iter = list.iterator();
        while(iter.hasNext())
        {
            CoreNode node = iter.next();
            String attrVal = node.getAttribute(attr);
            boolean match;
            if(attrVal == null)
                match = (testVal == null);
            else if(ignoreCase)
                match = attrVal.equalsIgnoreCase(testVal);
            else
                match = attrVal.equals(testVal);
            if(!match)
                iter.remove();
        }
        return list;
    }

    /**
     * gets the level of a tree node in relation to the tree root
     *
     * @param locationDbid DBID of CoreNode to determine level from
     * @return int level in the tree.  Root node has a level of 1.
     *
     */
    public static int getLevelFromTreeRoot(long locationDbid) {
        int level = 1;
        CoreDataSession tmpSession = null;
        try {
            tmpSession = CoreDataSession.open();
            CoreNode node = tmpSession.getNode(locationDbid);
            level = getLevelFromTreeRoot(node);
        } catch (CoreDatabaseException e) {
            if(trace.general)
                trace.error("getLevelFromTreeRoot: Unable to find level :",e);
            // On any database error the default level 1 is returned rather than failing.
            return level;
        } finally {
            if (tmpSession != null)
                tmpSession.close();
        }
        return level;
     }


    /*
       It's assumed a CoreNode was passed so a CoreDatabaseException is not caught
     */
    public static int getLevelFromTreeRoot(CoreNode node) {
        int level = 1;
        // Climbs until a tree root is reached; if the absolute root is hit first, the node is not
        // under any tree root and level is reset to 1.
        while(!TreeType.isTreeRoot(node))
        {
            level++;
            node = node.getParent();
            if(node.isRootNode())
            {
                level = 1;
                break;
            }
        }
        return level;
    }


    /**
     * checks to see if this is a geo root location DBID
     * (i.e. the system root location)
     *
     * @param locationDbid DBID of CoreNode to check
     * @return boolean true if this is the geo root
     *
     */
    public static boolean isGeoRoot(long locationDbid) {
        return (locationDbid == HSUtil.getRealRootDbid());
    }

    /**
     * clones a core node.
     *
     * @param cloneSrc CoreNode to clone
     * @param parent   CoreNode to be the parent of the new clone
     * @return the newly created clone.
     */
    public static CoreNode cloneCoreNode(CoreNode cloneSrc, CoreNode parent)
    {
        return cloneWorker(cloneSrc, parent, null, true, null,false);
    }

    /**
     * clones a core node.
     *
     * @param cloneSrc CoreNode to clone
     * @param parent   CoreNode to be the parent of the new clone
     * @param newRefName String returns new reference name of the new clone.
     * @return the newly created clone.
     */
    public static CoreNode cloneCoreNode(CoreNode cloneSrc, CoreNode parent, String newRefName)
    {
        return cloneWorker(cloneSrc, parent, newRefName, true, null,false);
    }

    public static CoreNode cloneCoreNode(CoreNode cloneSrc, CoreNode parent,boolean isTempNotification){
        return cloneWorker(cloneSrc, parent, null, true, null,isTempNotification);
    }

    private static final class CloneTreeWalker extends TwoTreeWalker
    {
        @Override
        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
        {
            if (!node.getIsAbsent())
            {
                CoreNode newNode = cloneCoreNode(node, targetParent);
                // Clones of CLONE children are appended after the target's existing children.
                if (newNode != null)
                    newNode.setSort(targetParent.getNextSortNumber(newNode));
            }
        }

        @Override
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
        {
            if (!sourceNode.getIsAbsent())
            {
                // Nodes in both trees are merged with no old tree and no skip or test lists, so
                // every non-db attribute except name and sort is copied.
                mergeNodeData(targetNode, null, sourceNode, null,null);
                return targetNode;
            }
            return null;
        }
    }

    private static CoreNode findCorrespondingDefChild(CoreNode defNode, CoreNode instChild) throws CoreNotFoundException {
	// There should always be a corresponding definition CoreNode!
	return (defNode.getChild(instChild.getReferenceName()));
    }

    /*
     * Unfortunately, we have to do some digging to get the magic in this case!  The "newDeltaNode" is an MNODE CoreNode in
     * the process of being morphed into either a DMASTER or a DCHILD,  parent is either a DMASTER or a
     * DCHILD in the "New", i.e., merging delta tree.
     */
    private static CoreNode getDeltaDefChild(CoreNode parent, CoreNode newDeltaNode, CoreNode deltaMaster){

	if(!(parent.getIsDeltaMaster() || parent.getIsDeltaChild() || parent.getIsDeltaBlobChild())){
	    throw new IllegalArgumentException("Cannot call method with a non-delta parent.");
	}
	try {
	    CoreNode defMaster = parent.getSession().findDefNodeForDeltaMaster(deltaMaster);
	    CoreNode defParent;
	    if(parent.getIsDeltaMaster()){
		defParent = defMaster;
	    }
	    else{
		defParent = parent.getSession().findDefNodeForDeltaNode(parent, defMaster);
	    }
	    return(findCorrespondingDefChild(defParent, newDeltaNode));
	}
	catch(CoreNotFoundException e){
	    return(null);
	}
    }

    /**
     * creates a new root core node.
     *
     * @param session CoreDataSession within which the root is created
     * @param referenceName reference name of new root
     * @param displayName display name of new root
     * @return the newly created root core node.
     */
    public static CoreNode createRootNode(CoreDataSession session, String referenceName, String displayName){
        session.checkHealth();
        session.checkNotReadOnly();

        DbNodeData dnd = new DbNodeData();
        dnd.setShort(NODE_TYPE, (short) 1);
        BaseNode rootNode = session.getNodeFactory().createNode(dnd);
        rootNode.setNewlyCreated(true);
        rootNode.getDbNodeData().setLong(DBID, 1L);
        if (referenceName != null){
            rootNode.getDbNodeData().setString(REFERENCE_NAME, referenceName);
        }
        if(displayName != null){
            rootNode.getDbNodeData().setString(DISPLAY_NAME, displayName);
        }
        rootNode.session = session;
        session.registerNewRoot(rootNode);
        return rootNode;
    }

    // internal helper to create a new CoreNode
    static BaseNode createCoreNode(CoreNode parent, DbNodeData data, int sort, boolean xmlOnly, boolean isTempNotification)
    {
        BaseNode baseParent = (BaseNode) parent;
        // The parent stays locked from here until addToListOfChildren below; the new node must be
        // in the parent's child list before the lock can be released.
        baseParent.lockNodeForCreateChild();  // cannot be released until new CoreNode entered into parent's child list!

        BaseNode newNode = baseParent.session.getNodeFactory().createNode(data);
        data.setLong(PARENT_DBID, parent.getDbid());

        // note: at this point, the NEW MNODE CoreNode does NOT have a new DBID
        newNode.parent = baseParent;
        // A sort of -1 means "append": the parent hands out its next free sort number; any other
        // value is used as given, e.g. cloneTempTreeHelper passes 0,1,2... for children.
        data.setInt(SORT, sort == -1 ? parent.getNextSortNumber(newNode) : sort);

        // Runs after the parent link is set because DBID selection reads the parent's blob, delta
        // and temp flags.
        setDbidAndFlags(newNode, parent, xmlOnly);

        // whether newly created or cloned, we need to add it to parent's child list!
        baseParent.addToListOfChildren(newNode);
        if (baseParent.hasChildrenCats())
            baseParent.setChildrenCats(parent.getChildrenCats() | newNode.getCategories());

        newNode.setHasUserChangedValue(true);
        baseParent.session.registerNewCoreNode(newNode, isTempNotification);

        return newNode;
    }

    // assigns the new node's DBID (transient, blob, delta or normal) and inherits flags from its parent
    private static void setDbidAndFlags(CoreNode newNode, CoreNode parent, boolean xmlOnly){
        BaseNode baseNewNode = (BaseNode) newNode;
        DbNodeData newDBD = baseNewNode.getDbNodeData();
        baseNewNode.setNewlyCreated(true);
        baseNewNode.setIsXMLOnlyNode(false);

        if(parent.getFlag(IS_NOT_AUDITED)){
            newDBD.setFlag(IS_NOT_AUDITED, true);
        }

        if(parent.getFlag(IS_TREE_CHANGE_OBSERVER)){
            newDBD.setFlag(IS_TREE_CHANGE_OBSERVER, true);
        }

        if (xmlOnly)
        {
            baseNewNode.setIsXMLOnlyNode(true);
            newDBD.setLong(DBID, CoreDbid.getNewTransientDbid());
        }
        else if (parent.getHasTempChildrenOnly())
        {
            newDBD.setFlag(HAS_TEMP_CHILDREN_ONLY, true);
            newDBD.setLong(DBID, CoreDbid.getNewTransientDbid());
        }
        else if (parent.getIsDeltaMaster() || parent.getIsDeltaChild())
        {
            CoreNode deltaMaster = ((BaseNode) parent).getDeltaMaster();
            CoreNode defChild = getDeltaDefChild(parent, baseNewNode, deltaMaster);
            if(defChild != null){
                newDBD.setFlag(IS_DELTA_CHILD, true);
                newDBD.setLong(DBID, CoreDbid.getComputedDbidForNewMaster(defChild, deltaMaster));
            }
            else{
                newDBD.setFlag(IS_DELTA_BLOB_CHILD, true);
                newDBD.setLong(DBID, CoreDbid.getNewBlobDbid(deltaMaster));
            }
        }
        else if (parent.getIsBlobMaster() || parent.getIsBlobChild())
        {	// -------------------------------------------------------------------------------------------------------------------
            // extending blob tree! must create a new unique DBID (for BLOB CoreNode object)
            // -------------------------------------------------------------------------------------------------------------------
            newDBD.setFlag(IS_BLOB_CHILD, true);
            CoreNode blobMaster = ((BaseNode) parent).getBlobMaster();
            newDBD.setLong(DBID, CoreDbid.getNewBlobDbid(blobMaster));
        }
        else if (parent.getIsDeltaBlobChild())
        {	// -------------------------------------------------------------------------------------------------------------------
            // DELTA Blob Children get a blob DBID from their delta master
            // -------------------------------------------------------------------------------------------------------------------
            newDBD.setFlag(IS_DELTA_BLOB_CHILD, true);
            CoreNode deltaMaster = ((BaseNode) parent).getDeltaMaster();
            newDBD.setLong(DBID, CoreDbid.getNewBlobDbid(deltaMaster));
        }
        else {
            newDBD.setLong(DBID, CoreDbid.getNewDbid());
        }
        // Only nodes that did not become blob, delta-blob or delta children may be promoted to a
        // blob or delta master by category; XML-only nodes are never promoted.
        if(!newDBD.getFlag(IS_BLOB_CHILD) && !newDBD.getFlag(IS_DELTA_BLOB_CHILD) && !newDBD.getFlag(IS_DELTA_CHILD))
        {	// if we set any of above BLOB flags in "parent", skip this
            if(!baseNewNode.getIsXMLOnlyNode())
            {
                if(baseNewNode.isInCategory(131072))
                    newDBD.setFlag(IS_BLOB_MASTER, true);
                else if(baseNewNode.isInCategory(262144))
                    newDBD.setFlag(IS_DELTA_MASTER, true);
            }
        }
        else{	// BLOB and DMASTER are mutually exclusive!
            // A node inside a blob or delta tree can never itself be a master, even if the cloned
            // data carried a master flag.
            newDBD.setFlag(IS_BLOB_MASTER, false);
            newDBD.setFlag(IS_DELTA_MASTER, false);
				}
        // Every node except a delta master starts with no stored children, so the session can
        // trust its (empty) child list without a database load.
        if(!baseNewNode.getIsDeltaMaster()){
            newDBD.setFlag(HAS_CHILDREN, false);
            if (!xmlOnly){
                // allow clientSession's newly created CoreNode to (accurately!) shortcut to get all children
                baseNewNode.setHasAllChildren(true);
            }
        }

    }

    /**
     * clones a list of CoreNodes as children of a given CoreNode (internal use only)
     *
     * @param parent CoreNode to clone list of CoreNodes under.
     * @param cloneSrces List of CoreNodes to clone as children of parent.
     */
    public static void cloneListAsChildren(CoreNode parent, List<CoreNode> cloneSrces)
    {
        Iterator<CoreNode> it = cloneSrces.iterator();
        while (it.hasNext())
        {
            CoreNode cloneChild = it.next();
            cloneChild.clone(parent);
        }
    }

    /**
     * Copies the whole tree of cloneSrc under parent.
     */
    public static CoreNode cloneTempTree(CoreNode cloneSrc, CoreNode parent){
        return cloneTempTreeHelper(cloneSrc, parent, -1);
    }

    private static CoreNode cloneTempTreeHelper(CoreNode cloneSrc, CoreNode parent, int nextSort){
        if(trace.detail)
            trace.info("cloning " + cloneSrc.toString() + " under " + parent.toString());

        DbNodeData cloneSrcDBD = cloneSrc.getDbNodeData();
        DbNodeData cloneDBD = (DbNodeData)cloneSrcDBD.clone();

        boolean readOnly = parent.getIsXMLOnlyNode();
        BaseNode cloneNode = createCoreNode(parent, cloneDBD, nextSort, readOnly, false);

        // ***  CALL FOR EQUIPMENT NODE CLONES !!!
        cloneNode.cloned();

        if(cloneSrc.hasChildren()){
            List<CoreNode> cloneSrcChildren = cloneSrc.getChildren();
            cloneNode.children = cloneNode.createNodeList(cloneSrcChildren.size());
            cloneNode.setHasAllChildren(true);
            int sort = 0;
            for(CoreNode child : cloneSrcChildren){
                cloneTempTreeHelper(child, cloneNode, sort++);
            }
        }
        return cloneNode;
    }

    private static class SortCounter
    {
        private int nextSortVal = 0;

        SortCounter(int initVal) {
            nextSortVal = initVal;
        }

        int nextSort() {
            return nextSortVal++;
        }
    }

    // internal helper to clone a CoreNode
    private static CoreNode cloneWorker(CoreNode cloneSrc,
                                        CoreNode parent,
                                        String newRefName,
                                        boolean ignoreAbsentNodes,
                                        NodeSelector selector,
                                        boolean isTempNotification)
    {
        // top-level clones are numbered from the parent's next free sort number
        SortCounter counter = new SortCounter(parent.getNextSortNumber(null));

        return cloneHelper(cloneSrc, parent, newRefName, counter, ignoreAbsentNodes, selector,isTempNotification);
    }

    // clones cloneSrc (and its children) under parent, resolving CLONE and CLONEC nodes to their targets
    private static CoreNode cloneHelper(CoreNode cloneSrc,
                                        CoreNode parent,
                                        String newRefName,
                                        SortCounter sortCounter,
                                        boolean ignoreAbsentNodes,
                                        NodeSelector selector,
                                        boolean isTempNotification)
    {
        if(trace.detail)
            trace.info("cloning " + cloneSrc.toString() + " under " + parent.toString());

        List<CoreNode> cloneNodes = null;
        if (cloneSrc.getIsAbsent() && !ignoreAbsentNodes) {
            if (trace.verbose) trace.info("skipping 'absent' clone source " + cloneSrc.toString());
            return null;
        }

        if (newRefName == null)
        {
            newRefName = cloneSrc.getReferenceName();
        }
        else
        {
            try
            {
                RefName.validate(newRefName);
            }
            catch (CJDataValueException e)
            {
                String msg = "Failed to clone node with reference name " + newRefName +
                        " for parent " + parent + "Reason: " + e.getMessage();
                if(trace.general)
                    trace.error(msg, e);
                throw new CJRuntimeException(msg);
            }
        }

        // A CLONEC node (type 38) is not itself copied: its target's children are cloned straight
        // under parent, sharing the caller's sort counter, and null is returned.
        if (cloneSrc.getNodeType() == 38) {
            // need to ignore CLONEC node itself and JUST clone children of
            // the TARGET CoreNode underneath the parent we are supposed to be processing!
            if (trace.verbose) trace.info("cloning children of CLONEC " + cloneSrc.toString());
            CoreNode target;
            try { target = cloneSrc.getCoreNodeAttribute(TARGET); }
            catch (CJException ex) {
                if (trace.general) trace.error("TARGET for " + cloneSrc.toString() + " not found: ", ex);
                parent.getSession().logError(1010, "Cannot find clone target for \"" + cloneSrc.toString() + "\": " + ex);
                return null;
            }

            List<CoreNode> kids = target.getSortedChildren();
            Iterator<CoreNode> it = kids.iterator();
            while (it.hasNext()) {
                CoreNode kid = it.next();
                if (selector != null && !selector.processThisNode(kid)) continue;
                // Recursive calls pass ignoreAbsentNodes=false, so absent children are skipped;
                // only the top-level source may be absent.
                cloneHelper(kid, parent, null, sortCounter, false, selector,isTempNotification);
            }
            return null;
        }

        CoreNode useSrc = cloneSrc;

        if (trace.verbose)
            trace.info("cloning " + cloneSrc.toString());

        // Any intermediate 'CLONE' types above the clone source
        // need to be traversed to get the 'real' clone source.
        CoreNode cloneTemp = cloneSrc;
        // Follows a chain of CLONE nodes to the final target; CLONE nodes that carry their own
        // children are stacked in the list, outermost last, so they can be walked onto the clone
        // afterwards.
        while (cloneTemp.getNodeType() == 36) {
            if (cloneTemp.hasChildren()) {
                if (cloneNodes == null)
                    cloneNodes = new ArrayList<CoreNode>();

                // Inserting at index 0 reverses the order, so the innermost CLONE's children are
                // merged first and outer CLONE children can override them.
                cloneNodes.add(0, cloneTemp);
            }
            try
            {
                useSrc = cloneTemp.getCoreNodeAttribute(TARGET);
                cloneTemp = useSrc;
                if (trace.verbose) {
                    trace.info("traversing CLONE node " + cloneSrc.toString() + " to " + useSrc.toString());
                }
                continue;
            }
            catch (CJException ex) {
                if (trace.general) {
                    trace.error("TARGET for " + cloneSrc.toString() + " not found: ", ex);
                }
                // "useSrc" stays at the last node that could be resolved
                parent.getSession().logError(1010, "Cannot find clone target for \"" + cloneSrc.toString() + "\": " + ex);
            }
            // Reached only when TARGET cannot be resolved; the loop stops with useSrc at the last
            // resolved node.
            break;
        }

        DbNodeData cloneSrcDBD = cloneSrc.getDbNodeData();
        DbNodeData useSrcDBD = useSrc.getDbNodeData();

        DbNodeData cloneDBD;
        cloneDBD = (DbNodeData) useSrcDBD.clone();

        // The clone is always present and starts with no child categories; both are rebuilt as
        // children are added.
        cloneDBD.setFlag(IS_ABSENT, false);
        cloneDBD.setInt(CHILDREN_CATS, 0);
        // force to non-blob, non-delta, in case the CLONE's original useSrc is a BLOB or DELTA NODE type
        cloneDBD.setFlag(IS_BLOB_CHILD, false);
        cloneDBD.setFlag(IS_DELTA_CHILD, false);
        cloneDBD.setFlag(IS_DELTA_BLOB_CHILD, false);

        // When cloning through a CLONE, the data comes from the target but the reference name and
        // plain attributes come from the CLONE node itself, so local overrides win.
        if (useSrc != cloneSrc)
        {	// targeted to CoreNode OTHER than clone source:
            // 1. keep the reference name of the CoreNode we are CLONE'ing
            cloneDBD.setString(REFERENCE_NAME, cloneSrcDBD.getString(REFERENCE_NAME, null));
            // 2. copy over its non-db, non-primary, non-flag attributes (except TARGET)
            List<NodeAttribute> srcAttrs = cloneSrcDBD.getNodeAttributes();
            for (NodeAttribute attr : srcAttrs) {
                if (attr.isDb()) continue;
                if (attr.isPrimary() || attr.isFlag()) continue;
                if (attr == CoreNodeConstants.TARGET) continue;

                String val = cloneSrcDBD.getString(attr, null);
                if (val != null) {
                    cloneDBD.setString(attr, val);
                }
            }
        }

        if (newRefName != null)
        {   
            // the refname will be set to all lower case when it is saved to the node. However, if it is saved 
            // as mixed case here, the newly created node will maintain mixed case in getReferenceName() until the session
            // is resynced. we set it to be lower case here to be consistent for all new objects.
            cloneDBD.setString(REFERENCE_NAME, newRefName.toLowerCase());
        }

        boolean useSrcHasChildren = useSrc.hasChildren();

        // The sort number is taken before the node is created, so skipped (absent or unselected)
        // children leave no gap.
        int newSort = sortCounter.nextSort();

        // if parent is XMLOnly or a mount point, the clone is created read-only
        boolean readOnly = parent.getIsXMLOnlyNode() || parent.getIsMountPoint();

        // parent CoreNode could be a blobTree node OR a deltaTree node, so the clone could be BLOB
        // or DELTA or NORMAL, depending on the parent.
        BaseNode cloneNode = createCoreNode(parent, cloneDBD, newSort, readOnly,isTempNotification);

        // ***  CALL FOR EQUIPMENT NODE CLONES !!!
        cloneNode.cloned();

        List<CoreNode> useSrcChildrenList = null;
        int useSrcNumKids = 0;
        if (useSrcHasChildren)
        {
            // Children are loaded fresh from the session and sorted by sort number, so clone order
            // matches source order.
            useSrcChildrenList = sort(useSrc.getSession().loadChildren(useSrc));
            useSrcNumKids = useSrcChildrenList.size();
        }
        int cloneNodeNumKids = cloneNodes != null ? cloneNodes.size() : 0;

        if ((useSrcNumKids + cloneNodeNumKids) > 0)	// test not empty list
        {   // create a new children list for the clone
            cloneNode.children = cloneNode.createNodeList(useSrcNumKids + cloneNodeNumKids);
            // allow clone source's clone CoreNode to (accurately!) shortcut to get all children
            cloneNode.setHasAllChildren(true);

            if (useSrcNumKids > 0)
            {
                // if source children may be deleted, skip those marked for delete
                boolean useSrcChildrenDeleted = useSrc.getChildDeleted();
                // Each clone's children are numbered from 0, independent of the counter used for
                // this node's siblings.
                SortCounter childCounter = new SortCounter(0);
                for (int i = 0; i < useSrcNumKids; i++)
                {
                    CoreNode child = useSrcChildrenList.get(i);
                    if (useSrcChildrenDeleted && child.getMarkedForDelete())
                        continue;	// for LOCAL cloned BLOB-subTree, we must skip DELETED children!
                    if (selector != null && !selector.processThisNode(child)) continue;
                    cloneHelper(child, cloneNode, null, childCounter, false, selector,isTempNotification);
                }
            }

            if (cloneNodeNumKids > 0)
            {
                // walk each CLONE obj that had children against cloneNode, cloning children
                // from the original CLONE obj to cloneNode.
                CloneTreeWalker walker = new CloneTreeWalker();
                for (int i = 0; i < cloneNodeNumKids; i++)
                {
                    CoreNode origCLONEnode = cloneNodes.get(i);
                    // The walker merges or adds the CLONE node's own children onto the clone after
                    // the target's children are in place.
                    walkTwoTrees(walker, origCLONEnode, cloneNode);
                }
            }
        }

        // 	Note: must do it here after all children have been built!
        cloneNode.treeCloned();

        return cloneNode;
    }

    /** can be used to check for valid for a CLONE CoreNode, that a template and instance
     *  GCPs are the same version
     *  @param oldDef the old definition
     *  @param newDef the new definition
     *  @return true if the instance and definition GCPs are the same version, false else
     */
    public static boolean areDefinitionsSameVersion(CoreNode oldDef, CoreNode newDef) {
        try{
            CoreNode oldGcp = oldDef.getCoreNodeAttribute(DEFINITION);
            CoreNode newGcp = newDef.getCoreNodeAttribute(DEFINITION);
            String oldVer = oldGcp.getAttribute(VERSION);
            String newVer = newGcp.getAttribute(VERSION);
            if (oldVer == null || newVer == null) return false;

            String oldPrefix = extractDriverPrefix(oldGcp.getReferenceName(), oldVer);
            String newPrefix = extractDriverPrefix(newGcp.getReferenceName(), newVer);
            if(trace.general) {
                trace.info("old GCP version=" + oldVer + " new GCP version=" + newVer);
            }
            // the part of the reference name before the VERSION must match, otherwise
            // the definitions belong to different drivers
            if (newDef.isInCategory(524288) || newPrefix.indexOf(oldPrefix) < 0) {
                return false;
            }
            return oldVer.equalsIgnoreCase(newVer);
        }
        catch(CoreNotFoundException ex)	{
            String msg = "Gcp not found for equipment definition: ";
            CJProduct.logFault(msg, ex);
            throw new CoreIntegrityException(msg + ex.getMessage());
        }
    }

    private static String extractDriverPrefix(String name, String ver) {
        int verPos = name.indexOf(ver);
        if (verPos > 0) return name.substring(0, verPos);
        return name;
    }

    /**
     * default implementation of a TwoTreeWalker.  classes that implement
     * this class should overload the methods approprate to their purpose.
     */
    public static class TwoTreeWalker
    {
        /**
         * called when CoreNode appears only in source tree.  subclasses
         * should overload this as desired.
         *
         * @param sourceParent the parent of sourceNode in source tree
         * @param targetParent the parent of targetNode in target tree
         * @param sourceNode the CoreNode that was found exclusively in the source
         */
        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent,
            CoreNode sourceNode) {}

        /**
         * called when CoreNode appears only in target tree.  subclasses
         * should overload this as desired.
         *
         * @param sourceParent the parent of sourceNode in source tree
         * @param targetParent the parent of targetNode in target tree
         * @param targetNode the CoreNode that was found exclusively in the target
         */
        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent,
            CoreNode targetNode) {}

        /**
         * called when CoreNode appears in both trees, subclasses should overload
         * this as desired.
         *
         * @param srcParent the parent of sourceNode in source tree
         * @param sourceNode the CoreNode that was found that came from the source
         * @param targetParent the parent of targetNode in target tree
         * @param targetNode the CoreNode that was found that came from the target
         * @return CoreNode whose children are also to be walked
         */
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode,
            CoreNode targetParent, CoreNode targetNode) { return targetNode; }

        /**
         * called when CoreNode appears in both trees but the matching nodes belong to
         * different merge families.
         *
         * subclasses should overload this as desired.
         *
         * @param srcParent the parent of sourceNode in source tree
         * @param sourceNode the CoreNode that was found that came from the source
         * @param targetParent the parent of targetNode in target tree
         * @param targetNode the CoreNode that was found that came from the target
         * @return CoreNode whose children are also to be walked
         */
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode,
            CoreNode targetParent, CoreNode targetNode) { return null; }

        /**
         * called when the walker pushes down from a parent node to a child.
         * default implementation is empty.
         *
         * @param refName reference name of the child that was just pushed to.
         */
        public void push(String refName) {}

        /**
         * called when the walker pops up from a child node to its parent.
         * default implementation is empty.
         *
         * @param refName reference name of the child that is being left.
         */
        public void pop(String refName) {}

        public void postProcessing() {}
    }

    /**
     * walks two trees in an ordered comparison, matching children by reference name.
     *
     * @param walker TwoTreeWalker defining callback class
     * @param source one tree to interrogate
     * @param target other tree to interrogate and make caller desired changes to.
     */
    public static void walkTwoTrees(TwoTreeWalker walker, CoreNode source, CoreNode target)
    {
        // Children are compared as two lists sorted by reference name, like a merge join; nodes
        // with equal names are matched and the rest reported as only-in-source or only-in-target.
        if (source.hasChildren() == false && target.hasChildren() == false)
        {
            // neither has kids, so nothing to do!
            return;
        }
        Iterator sourceIter = sortByAttribute(source.getChildren(), REFERENCE_NAME).iterator();
        Iterator targetIter = sortByAttribute(target.getChildren(), REFERENCE_NAME).iterator();

        BaseNode sourceNode = getNext(sourceIter);
        BaseNode targetNode = getNext(targetIter);

        while (true)
        {
            if (targetNode == null && sourceNode == null)
                break;
            if (sourceNode == null)
            {
                if (trace.verbose) trace.info("walkTwoTrees: found only target " + targetNode.toString());
                walker.onlyInTarget(source, target, targetNode);
                targetNode = getNext(targetIter);
                continue;
            }
            if (targetNode == null)
            {
                if (trace.verbose) trace.info("walkTwoTrees: found only source " + sourceNode.toString());
                walker.onlyInSource(source, target, sourceNode);
                sourceNode = getNext(sourceIter);
                continue;
            }
            String sourceRef = sourceNode.getReferenceName();
            String targetRef = targetNode.getReferenceName();

            int sourceType = sourceNode.getNodeType();
            // CLONE (36) and CLONEC (38) nodes cannot be matched by name, so they are rejected in
            // any tree other than type 0; both checks test the source node's tree type.
            if (sourceNode.getTreeType() != 0 && (sourceType == 36 || sourceType == 38))
                throw new CJRuntimeException("walkTwoTrees: cannot handle CLONEs - " + sourceNode.toString());
            int targetType = targetNode.getNodeType();
            if (sourceNode.getTreeType() != 0 && (targetType == 36 || targetType == 38))
                throw new CJRuntimeException("walkTwoTrees: cannot handle CLONEs - " + targetNode.toString());

            // compareTo is case sensitive; this relies on the same ordering as sortByAttribute on
            // REFERENCE_NAME.
            int strTest = sourceRef.compareTo(targetRef);
            if (strTest == 0)
            {	// same reference name: found match!
                CoreNode walkerResult;

                // a REFNAME match may still be a merge family mismatch
                if (sourceNode.getMergeFamily() == targetNode.getMergeFamily()) {
                    if (trace.verbose) trace.info("walkTwoTrees: found family match " + sourceNode.toString() + " and " + targetNode.toString());

                    // By default the walker just takes the target node;
                    // subclasses such as the merge walker handle the node in both.
                    walkerResult = walker.nodeInBoth(source, sourceNode, target, targetNode);
                }
                else {
                    if (trace.verbose) trace.info("walkTwoTrees: found family mismatch " + sourceNode.toString() + " and " + targetNode.toString());
                    walkerResult = walker.nodeInBothDiffFamily(source, sourceNode, target, targetNode);
                }

                // Descends only if the callback returned a node and either side has children; a
                // null result prunes that subtree.
                if (walkerResult != null && (walkerResult.hasChildren() || sourceNode.hasChildren()))
                {
                    walker.push(sourceRef);
                    walkTwoTrees(walker, sourceNode, walkerResult);
                    walker.pop(sourceRef);
                }
                sourceNode = getNext(sourceIter);
                targetNode = getNext(targetIter);
                continue;
            }
            if (strTest < 0)
            {
                if (trace.verbose) trace.info("walkTwoTrees: found only source " + sourceNode.toString());
                walker.onlyInSource(source, target, sourceNode);
                sourceNode = getNext(sourceIter);
                continue;
            }

            if (trace.verbose) trace.info("walkTwoTrees: found only target" + targetNode.toString());
            walker.onlyInTarget(source, target, targetNode);
            targetNode = getNext(targetIter);
        }
        // Runs once per level, after every child pair at that level has been handled.
        walker.postProcessing();
    }

    private static BaseNode getNext(Iterator iter)
    {
        return iter.hasNext() ? (BaseNode) iter.next() : null;
    }

    private static final class MergeTreeWalker extends TwoTreeWalker
    {
        private CoreNode oldParent;
        private CoreDataSession session;
        private boolean keepTildeNodes;
        private NodeAttribute[] skipAttrs;
        private NodeAttribute[] testAttrs;

        MergeTreeWalker(CoreDataSession session, CoreNode oldParent,
                        boolean keepTildeNodes,
                        NodeAttribute[] skipAttrs, NodeAttribute[] testAttrs)
        {
            this.oldParent = oldParent;
            this.session = session;
            this.keepTildeNodes = keepTildeNodes;
            this.skipAttrs = skipAttrs;
            this.testAttrs = testAttrs;
        }

        @Override
        public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
        {
            try
            {
                String refName = node.getReferenceName();
                // Nodes with an empty reference name are looked up in the old tree by their sort
                // value instead.
                if (refName.length() == 0) refName = node.getAttribute(SORT);
                // A node only in the destination is deleted only if the old tree had it (it was
                // dropped from the new standard); nodes added locally, and "~" nodes when asked,
                // are kept.
                if ((oldParent != null && !oldParent.hasChild(refName)) ||
                    (keepTildeNodes && refName.startsWith("~")))
                {	// leave nodes not in the OLD tree, and "~" nodes if asked to, alone
                    if (trace.verbose) trace.info("leave alone: " + node.toString());
                }
                else
                {
                    if (trace.verbose) trace.info("deleting " + node.toString());
                    node.delete();
                }
            }
            catch (CoreDatabaseException ex)
            {
                String msg = "Cannot delete node tree: " + node.toString();
                if (trace.general) trace.error(msg, ex);
                session.logError(1004, msg + ex);
            }
        }

        @Override
        public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
        {
            if (!node.getIsAbsent())
            {
                CoreNode newNode = cloneCoreNode(node, targetParent);
                // keep the sort number of the source node
                if (newNode != null)
                    newNode.setSort(node.getSort());
            }
        }

        @Override
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
        {
            if (targetNode.getIsAbsent()) {
                onlyInSource(srcParent, targetParent, sourceNode);
                return null;
            }
            else if (sourceNode.getIsAbsent()) {
                onlyInTarget(srcParent, targetParent, targetNode);
                return null;
            }

            // Different merge families cannot be merged in place, so the destination node is
            // deleted and replaced by a fresh clone of the source.
            onlyInTarget(srcParent, targetParent, targetNode);
            onlyInSource(srcParent, targetParent, sourceNode);

            try {
                // Looked up again by name because targetNode now refers to the deleted node; the
                // replacement's subtree is already complete so null stops descent.
                targetNode = targetParent.getChild(targetNode.getReferenceName());
                targetNode.setSort(sourceNode.getSort());
                return null;
            }
            catch (CoreNotFoundException ex) {
                String msg = "MergeTreeWalker - cannot find 'new' child: " + ex;
                if (trace.general) trace.error(msg, ex);
                session.logError(1010, msg + ex);
                throw new CoreIntegrityException(msg);
            }
        }

        @Override
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
        {
            if (targetNode.getIsAbsent())
            {
                onlyInSource(srcParent, targetParent, sourceNode);
                return null;
            }
            else if (sourceNode.getIsAbsent())
            {
                onlyInTarget(srcParent, targetParent, targetNode);
                return null;
            }

            CoreNode oldNode = null;
            if (oldParent != null)
            {
                try {
                String refName = targetNode.getReferenceName();
                if (refName.length() == 0) refName = targetNode.getAttribute(SORT);
                    oldNode = oldParent.getChild(refName);
                }
                catch (CoreNotFoundException ex)
                {
                    if (trace.general) trace.error("MergeTreeWalker ", ex);
                    oldNode = null;
                }
            }
            mergeNodeData(targetNode, oldNode, sourceNode, skipAttrs, testAttrs);
            targetNode.setSort(sourceNode.getSort());
            return targetNode;
        }

        @Override
        public void push(String refName)
        {
            if (oldParent != null)
            {
                try {
                    // Keeps the old-tree cursor in step with the descent; a missing old child
                    // means the trees are inconsistent and the merge is aborted.
                    oldParent = oldParent.getChild(refName);
                }
                catch (CoreNotFoundException ex)
                {
                    String msg = "MergeTreeWalker - cannot find 'old' child: " + ex;
                    if (trace.general) trace.error(msg, ex);
                    session.logError(1010, msg + ex);
                    throw new CoreIntegrityException(msg);
                }
            }
        }

        @Override
        public void pop(String refName)
        {
            // Mirrors push so the cursor returns to the parent level after each subtree.
            if (oldParent != null)
                oldParent = oldParent.getParent();
        }
    }

    public interface INodeTester {
        /**
         * called when the walker finds a node in the tree being tested.
         * you should test the node, if you find one you are looking for,
         * you should add it to an external list.
         *
         * @param node node being tested.
         * @return List of nodes to walk next, or null to not descend
         *         below this node.
         */
        public List processThisNode(CoreNode node);

        /**
         * see if testing is done
         *
         * @return true if testing is complete and
         *         no additional tests should occur
         */
        public boolean doneWalking();
    }

    /**
     * merges newTree into destTree, using oldTree (if given) to tell which values were changed in destTree.
     *
     * @param destTree destination tree to be merged
     * @param oldTree old standard, "matching"-tree equivalent of master tree
     * @param newTree new definition, or standard  tree to merge to
     * @param keepTildeNodes if TRUE, nodes only in destTree whose reference name starts with "~" are not deleted
     * @param skipRootAttrs attributes not to copy onto the root
     * @param testRootAttrs attributes of the root to copy only if unchanged from oldTree
     * @param skipAttrs attributes not to copy onto descendants
     * @param testAttrs attributes of descendants to copy only if unchanged from oldTree
     */
    public static void mergeNodeTree(CoreNode destTree, CoreNode oldTree, CoreNode newTree, boolean keepTildeNodes,
                                     NodeAttribute[] skipRootAttrs, NodeAttribute[] testRootAttrs,
                                     NodeAttribute[] skipAttrs, NodeAttribute[] testAttrs) throws CoreIntegrityException {
        MergeTreeWalker walker = new MergeTreeWalker(destTree.getSession(), oldTree, keepTildeNodes, skipAttrs, testAttrs);
        walkTwoTrees(walker, newTree, destTree);
        // mergeNodeData needs to happen on the root too
        mergeNodeData(destTree,oldTree,newTree,skipRootAttrs,testRootAttrs);
    }

    public static void mergeNodeData(CoreNode destNode,
                                     CoreNode oldNode, CoreNode newNode,
                                     NodeAttribute[] skipAttrs, NodeAttribute[] testAttrs)
            throws CoreIntegrityException
    {
        // merge runs with a session context of zero
        int origState = destNode.getSession().getContext();
        try {
            // Context is forced to 0 for the whole merge and restored in finally, even when an
            // integrity exception is thrown.
            destNode.getSession().setContext(0);

            List<NodeAttribute> copyAttrs = newNode.getAttributes();
            if (((BaseNode) newNode).getMergeFamily() != ((BaseNode) destNode).getMergeFamily())
            {
                String msg = "Merge error - node families different, dest = (" + NodeType.toString(destNode.getNodeType()) + ") " +
                        destNode.toString() + "  new = (" + NodeType.toString(newNode.getNodeType()) + ") " + newNode.toString();
                if (trace.general)
                    trace.error(msg);

                throw new CoreIntegrityException(msg);
            }
            int size = copyAttrs.size();
    l1:
            for (int i=0; i<size; i++) {
                NodeAttribute na = copyAttrs.get(i);
                if (na.isDb()) continue;
                // Reference name and sort are never merged; the walker matches by name and sets
                // sort separately.
                if (na == REFERENCE_NAME || na == SORT) continue;
                if (skipAttrs != null) {
                    // check to see if this attribute should be skipped!
                    for (int j=0; j<skipAttrs.length; j++) {
                        // A skip entry also matches attributes whose base attribute it is.
                        if (na == skipAttrs[j] || (na.getBaseAttribute() == skipAttrs[j])) {
                            continue l1;
                        }
                    }
                }
                boolean test = false;
                if (testAttrs != null && oldNode != null) {
                    for (int j=0; j<testAttrs.length; j++) {
                        if (na == testAttrs[j] || (na.getBaseAttribute() == testAttrs[j])) {
                            test = true;
                            break;
                        }
                    }
                }
                // A tested attribute is kept as is when the destination value differs from the old
                // standard, i.e. it was edited locally; it is only updated if still equal to the
                // old value.
                if (test && (oldNode != null) && (oldNode.hasAttribute(na)) && (destNode.hasAttribute(na))) {
                    // the "test" keeps attributes that were changed in the destination since the old standard
                    // from being reset on a MERGE.  a VALUE of a momentary new node is always overwritten.
                    boolean overWrite = false;
                    // A momentary node's VALUE is always taken from the new standard, even if
                    // edited locally.
                    if (na == VALUE && newNode.getIsMomentary()) overWrite = true;

                    if (!overWrite && !oldNode.getAttribute(na).equals(destNode.getAttribute(na))) continue;   // value has been changed, skip it!
                }

                String destVal = destNode.getAttribute(na);
                String newVal = newNode.getAttribute(na);
                // newVal is assumed non-null for every attribute newNode lists; unchanged values
                // are not written, avoiding needless change marks.
                if(!newVal.equals(destVal)){
                    try
                    {
                        destNode.setAttribute(na, newVal);
                    }
                    catch (CJDataValueException ex)
                    {
                        throw new CoreIntegrityException("Cannot set attribute \"" + na +
                                "\" to value \"" + newVal + "\": " + ex.getMessage());
                    }
                }

            }

            // Attributes present in the old standard but dropped from the new one are cleared from
            // the destination; without oldNode nothing is removed.
            if (oldNode != null) {
                // removed any attribute no longer in newNode
                List<NodeAttribute> oldAttrs = oldNode.getAttributes();

                int oldSize = oldAttrs.size();
                for (int i=0; i<oldSize; i++) {
                    NodeAttribute na = oldAttrs.get(i);
                    if (!copyAttrs.contains(na)) {
                        destNode.clearAttribute(na);
                    }
                }
            }

        }
        finally {
            destNode.getSession().setContext(origState);
        }
    }

    /**
     *   generic tree walker to assist in testing nodes
     */
    public static void treeNodeWalker(INodeTester tester, CoreNode root) {
        if (tester.doneWalking()) return;
        List testChildren;
        testChildren = tester.processThisNode(root);
        if (testChildren != null) {
            treeNodeListWalker(tester, testChildren);
        }
    }

    /**
     *   generic list walker to assist in testing nodes
     */
    private static void treeNodeListWalker(INodeTester tester, List nodesToScan) {
        if (tester.doneWalking()) return;
        Iterator iter = nodesToScan.iterator();
        List testChildren;
        while(iter.hasNext()) {
            CoreNode child = (CoreNode)iter.next();
            testChildren = tester.processThisNode(child);
            // Checked after each node so a tester can stop the walk immediately, mid-list.
            if (tester.doneWalking()) return;

            if (testChildren != null) {
                treeNodeListWalker(tester, testChildren);
            }
        }
    }

    /**
     *  helper class used to find nodes within a tree with a certain category,
     *  optionally not descending below matches.
     */
    private final static class NodeCatTester implements INodeTester {
        private List<CoreNode> nodesFound;
        private boolean followLinks;
        private int category;
        private boolean stopAtMatchingType;

        NodeCatTester(int category, boolean followLinks, boolean stopAtMatchingType) {
            this.category = category;
            this.followLinks = followLinks;
            this.stopAtMatchingType = stopAtMatchingType;
            nodesFound = new ArrayList<CoreNode>();
        }

        @Override
        public boolean doneWalking() { return false; }

        @Override
        public List processThisNode(CoreNode node){
            boolean match = false;
            if(node.isInCategory(category)){
                match = true;
                nodesFound.add(node);
            }
            // For LINK-like types (2 and 71), descent continues under the link target instead of
            // the link node; if the target cannot be read the link itself is used.
            if(followLinks && (node.getNodeType() == 2 || node.getNodeType() == 71)){
                if(node.hasAttribute(TARGET)){
                    try{
                        node = node.getCoreNodeAttribute(TARGET);
                    }
                    catch(CJException e){

                    }
                }
            }
            // When stopping at matches, a matching node's descendants are not searched.
            if (match && stopAtMatchingType) return null;

            // if no more children, return null as "not found"!
            return(node.hasChildren() ? node.getSortedChildren() : null);
        }
    }

    public static List<CoreNode> findDescendantsOfCategory(CoreNode root, int category, boolean followLinks) {
        return findDescendantsOfCategory(root, category, followLinks, false);
    }

    /**
     * returns a list of CoreNodes which are descendants of 'root' belonging
     * to a certain category.
     *
     * @param root start looking beneath this CoreNode -- not just its immediate children!
     * @param category category to search for.
     * @param followLinks if true, will follow LINK and TYPED_LINK node types.
     * @param stopAtMatchingType if true, will not descend beyond a match if that matched node is of
     *           matching type.  Otherwise will continue looking for adding matches.
     * @return list of fount CoreNodes belonging to given category,
     *         empty list if none found
     */
    public static List<CoreNode>
        findDescendantsOfCategory(CoreNode root, int category, boolean followLinks, boolean stopAtMatchingType) {
        NodeCatTester tester = new NodeCatTester(category, followLinks, stopAtMatchingType);
        treeNodeWalker(tester, root);
        return tester.nodesFound;
    }

    /**
     * returns true if the given path looks like it may be an absolute one
     *
     * @param path -- path to test
     * @return true if the path contains one of the absolute token prefixes
     *         (commonly a "/").
     */
    public static boolean isPathAbsolute(String path)
    {
        if (path.length() > 0)
        {
            char firstChar = path.charAt(0);
            return (firstChar == '/' || firstChar == '$' || firstChar == '#');
        }
        return false;
    }

    /**
     * checks whether or not the proposed name is unique, i.e., does not match any other "children" of parent
     * or any refnames of any "virtual children" provided.
     *
     * @param refName name to check for uniqueness
     * @param session CoreDataSession belonging too.
     * @param children List of children of parent
     * @param excludeNames List of refnames that are 'reserved'
     * @return true if the proposed name is truly unique.
     */
    public static boolean isUniqueRefName(String refName, CoreDataSession session, List children, Collection excludeNames)
    {
        // Global names must be unique across the session, so the child list is not consulted for
        // them.
        if (RefName.isGlobal(refName))
        {
            // global names are looked up in the session.
            // if found, its not unique, else test explicitly vs. excluded names.
            try {
                session.getNode(refName);
                return false;
            }
            catch (CoreNotFoundException exception) {
                // Not found so may be unique
                return (excludeNames == null || !excludeNames.contains(refName));
            }
        }
        return (!isRefNameInList(refName, children) && (excludeNames == null || !excludeNames.contains(refName)));
    }

    /**
     * checks whether or not the proposed name is in the given list of nodes.
     * typically used to ensure no reference name duplication will occur.
     *
     * @param refName name to check for uniqueness
     * @param nodeList List of (typically children CoreNodes) in question
     * @return true if the refName is in the list of CoreNodes passed in.
     */
    private static boolean isRefNameInList(String refName, List nodeList)
    {
        if (nodeList != null)
        {
            for (Iterator it=nodeList.iterator(); it.hasNext(); )
            {
                CoreNode node = (CoreNode) it.next();
                if (refName.equals(node.getReferenceName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * finds the logical "source" tree parent within a central source tree for an linkless equipment CoreNode (i.e., EMPTY boiler or 'No Program')
     * using the Driver linkage info in the given property file.  Note that even though parameter "node" is defined as a CoreEquipmentNode, since it can be
     * LINK-based (e.g., empty boiler linked to a NO PROGRAM), it still needs a session and must be a member of a session, i.e., have a valid DBID.
     *
     * @param node linkless equipment CoreNode (i.e., EMPTY boiler or 'No Program')
     * @param treeName tree name of CoreNode source tree
     * @return CoreNode source logical tree parent, or null if none could be found by the configured link patterns.
     * @throws com.callazo.green.core.data.CoreIllegalOperationException if a required property is not found
     * @throws com.callazo.green.core.data.CoreIntegrityException if a fatal error occurs
     */
    public static CoreNode findLogicalSourceTreeParent(CoreEquipmentNode node, String treeName)
                throws CoreIllegalOperationException, CoreIntegrityException
    {
        // child names and parent definition names to match come from the product properties
        String[] childNames = CJIO.splitIntoArray(CJProduct.getProperty(treeName + ".child.names"), ",", true);
        String[] parentDefs = CJIO.splitIntoArray(CJProduct.getProperty(treeName + ".parent.defs"), ",", true);

        // Either property may be absent, but not both.
        if ((childNames == null) && (parentDefs == null))
            throw new CoreIllegalOperationException("required entries not found in properties file");

        // We don't have to create or do anything in it!  Just read all the links!
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();

            // Only links of type 7 whose path starts with this node's path are considered; no such
            // link means no parent.
            List links = new ArrayList(cds.linkTable.findLinksToStartsWith(node.getPath(), (short) 7));
            if (links.isEmpty() == true)
                return null;

            // match child name if configured to do so
            if (childNames != null) {
                String[] linkChildren = new String[links.size()];
                for(int i=0; i<linkChildren.length; i++) {
                    String toLink = ((LinkTable.LinkData)links.get(i)).getTo();
                    int lastSlash = toLink.lastIndexOf('/');
                    // This condition can never be true (lastSlash cannot be both -1 and length-1),
                    // so the else branch always runs; with no slash, lastSlash+1 is 0 and the
                    // whole string is kept, e.g. "a/b/boiler" gives "boiler" and "boiler" gives
                    // "boiler".
                    if ((lastSlash == -1) && (lastSlash == (toLink.length() - 1))) {
                        linkChildren[i] = toLink;
                    }
                    else {
                        linkChildren[i] = toLink.substring(lastSlash+1);
                    }
                }

                // Configured child names are tried in order; the first link whose final path
                // segment matches wins.
                for (int i=0; i<childNames.length; i++) {
                    String searchName = childNames[i];
                    for(int j=0; j<linkChildren.length; j++) {
                        if (searchName.equals(linkChildren[j])) {
                            LinkTable.LinkData linkData = (LinkTable.LinkData)links.get(j);
                            String fromLink = linkData.getFrom();
                            try {
                                CoreNode fromLinkNode = node.evalToNode(fromLink);
                                return fromLinkNode;
                            }
                            catch (CoreExpressionException e) {
                                if(trace.general)
                                    trace.error("Unexpected error: ", e);
                                throw new CoreIntegrityException("Cannot find node in database.  Reason: " + e.getMessage());
                            }
                        }
                    }
                }
            }

            // Each link source is resolved from the session root; a source whose equipment cannot
            // be found leaves a null definition and never matches.
            if (parentDefs != null) {
                // evaluate all the fromLink pathnames and find the definition name
                // of the equipment each one belongs to
                CoreNode[]fromLinkNodes = new CoreNode[links.size()];
                String[] fromLinkDefs = new String[links.size()];

                // links whose equipment cannot be found are skipped;
                // store respective evaluated nodes for use later if definitions matched

                for(int i=0; i<fromLinkNodes.length; i++) {
                    LinkTable.LinkData linkData = (LinkTable.LinkData)links.get(i);
                    String fromLink = linkData.getFrom();
                    CoreNode fromLinkNode;
                    try {
                        fromLinkNode = cds.getRoot().evalToNode(fromLink);
                    }
                    catch (CoreExpressionException e) {
                        if(trace.general)
                            trace.error("Unexpected error: ", e);
                        throw new CoreIntegrityException("Cannot find node in database.  Reason: " + e.getMessage());
                    }
                    fromLinkNodes[i] = fromLinkNode;
                    try {
                        CoreEquipmentNode fromEquipment = (CoreEquipmentNode) fromLinkNode.findMyEquipment();
                        fromLinkDefs[i] = fromEquipment.getDefinitionName();
                    }
                    catch (CoreNotFoundException e) {}
                }

                for (int i=0; i<parentDefs.length; i++) {
                    String searchDef = parentDefs[i];
                    for(int j=0; j<fromLinkDefs.length; j++) {
                        if (searchDef.equals(fromLinkDefs[j])) {
                            try {
                                // The match was found in a separate session, so it is mapped to
                                // the equivalent node in the caller's session before returning.
                                CoreNode parentCopy = node.getSession().getCorrespondingCoreNode(fromLinkNodes[j]);
                                return parentCopy;
                            }
                            catch (CoreNotFoundException e) {
                                if(trace.general)
                                    trace.error("Unexpected error: ", e);
                                throw new CoreIntegrityException("Cannot translate node in client session.  Reason: " + e.getMessage());
                            }
                        }
                    }
                }
            }

        }
        catch (CoreDatabaseException e) {
            if(trace.general)
                trace.error("Unexpected error: ", e);
            throw new CoreIntegrityException("Cannot allocate a data session.  Reason: " + e.getMessage());
        }
        finally
        {
            if (cds != null) cds.close();
        }
        return null;    // could not find source tree parent by link patterns - try something else...
    }

    /**
     * return a list of nodes with all invisible ones removed.
     *
     * @param nodes List of CoreNodes
     * @return same list of nodes passed in minus invisible nodes.
     */
    public static List accessibleNodes(List nodes){
        Iterator it = nodes.iterator();
        while(it.hasNext()){
            CoreNode node = (CoreNode) it.next();
            if(!node.hasViewPriv()){
                it.remove();
            }
        }
        return(nodes);
    }

    /**
     * Utility to get the value from an ExpInfo.
     */
    public static String eval(CoreNode.ExpInfo expInfo, boolean wait, boolean displayString)
                throws CoreExpressionException, CJException {
        // With no attribute given, the node's value is used and written back into expInfo.
        if (expInfo.attribute == null) expInfo.attribute = BaseNode.VALUE;
        String exprValue;
        if (expInfo.method != null) {
            exprValue = expInfo.node.getMethod(expInfo.method);
        }
        else if (expInfo.attribute == BaseNode.VALUE) {
            // A wait asks the node to refresh its value before it is read.
            if (wait) expInfo.node.makeFresh(1);

            if (displayString)
                exprValue = expInfo.node.getDisplayValueString();
            else
                exprValue = expInfo.node.getValueString();
        }
        else
            exprValue = expInfo.node.getAttribute(expInfo.attribute);

        return exprValue;
    }

    /**
     * getCurrentLocalTime - gets the current time (for the site wher the passed device resides )
     *
     * @param deviceNode    - Device to get the site's current time
     * @throws CJException
     */
    public static Date getCurrentLocalTime(CoreHWDevice deviceNode) throws CJException
    {
        try{
            CoreSiteNode site = (CoreSiteNode) deviceNode.findMySite();
            String strTimeZone = site.getTimeZone();
            if (strTimeZone == null)
            {
                throw new CJException("Could not the time zone assoicated with the site for the device ("
                    + deviceNode.getDisplayPath() + ")");
            }
            CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(TimeZone.getTimeZone(strTimeZone));
            return timestamp.getDate();
        }
        catch(CJException ex)
        {
            String strErr = "Could not determine current local time for device: " + deviceNode.getDisplayPath();

            if(trace.general)
                trace.error(strErr, ex);

            throw new CJException(strErr + ex.getMessage(), ex);
        }
    }

    /*
    gets the list of downloadable view files for the ActionSet found here.
     */
    public static List<File> getViewFiles(CoreNode node) {
        return getFilesHelper(node, ActionSetFileInfo.TYPE_VIEW, false /* don't fail if wap is found */, true /*exclude non downloadable views*/);
    }

    public static List<File> getViewFilesFailIfWapFound(CoreNode node, boolean failIfWapFound) {
        return getFilesHelper(node, ActionSetFileInfo.TYPE_VIEW, failIfWapFound, true /*exclude non downloadable views*/);
    }

    public static List<File> getJSPViewFiles(CoreNode node) {
        return getFilesHelper(node, ActionSetFileInfo.TYPE_JSP, false /* don't fail if wap is found */, true /*exclude non downloadable views*/);
    }

    /**
     * Returns a list of view files of the given type.
     * @param failIfWapFound controls whether to fail with null if we find a wap view.
     * @param excludeNonDownloadableViews If true, views that are not downloadable will be excluded.
     */
    private static List<File> getFilesHelper(CoreNode node, ActionSetFileInfo.ProcessType type, boolean failIfWapFound, boolean excludeNonDownloadableViews)
    {
        ActionSetFileManager fileManager = new ActionSetFileManager(node);

        // now, produce a list of only the matching files...
        List fileList = fileManager.getFiles();
        List<File> viewList = new ArrayList<File>(fileList.size());
        for (Object aFileList : fileList) {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo) aFileList;

            // Provide an option to fail if there is WAP view
            if (type == ActionSetFileInfo.TYPE_VIEW && fileInfo.isWap()) {
                // A WAP view aborts the whole list with null only when asked; otherwise it is just
                // left out.
                if (failIfWapFound)
                    return null;
                else
                    continue;
            }
            // Provide an option to exclude views which should not be downloaded.
            else if (excludeNonDownloadableViews && !fileInfo.isDownloadable()) {
                continue;
            }

            // WAP and non-downloadable checks come first, so a file is included only if it passes
            // them and has the requested type.
            if (fileInfo.getType() == type) {
                viewList.add(fileInfo.getFile());
            }
        }

        return viewList;
    }

    /**
     * Returns the download signature stored in the given zipped (logic or view) file.
     *
     * @param logicOrViewFile zipped file to read the signature entry from
     * @return the signature text, or null if the file or its signature entry does not exist.
     * @throws com.callazo.green.common.CJException if the file cannot be read
     *
     */
    public static String getDownloadSignature(File logicOrViewFile) throws CJException
    {
        if (!logicOrViewFile.exists())
        {
            return null;
        }

        ZippedFile zf = null;
        try
        {
            zf = new ZippedFile(logicOrViewFile.getPath());
            InputStream is = zf.getInputStream(DOWNLOAD_SIGNATURE_ENTRY);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String currLine, downloadSignature = null;
            while ((currLine = br.readLine()) != null)
            {
                // Lines are joined without separators, so a multi-line signature comes back as one
                // string.
                downloadSignature = (downloadSignature == null) ? currLine : downloadSignature + currLine;
            }
            return downloadSignature;
        }
        catch (ZipEntryNotFoundException e)
        {
            return null;
        }
        catch (IOException e)
        {
            throw new CJException(e.getMessage(), e);
        }
        finally
        {
            // Closed in all paths, including the missing-entry return.
            IOUtils.closeQuietly(zf);
        }
    }

    /**
     * Returns the download signature of a zipped file stored as an entry of another zipped file.
     *
     * @param zfile zipped file containing the entry
     * @param ze entry to extract and read
     * @return the signature, or "" if it could not be read
     */
    public static String getDownloadSignature(ZippedFile zfile, ZipEntry ze)
    {
        File tempFile = null;
        try
        {
            tempFile = File.createTempFile("downloadsig", ".temp");
            // The nested entry is copied to a temp file so the file-based reader can open it; the
            // temp file is deleted in finally.
            zfile.extractEntryInsecure(tempFile, ze);
            String downloadSignature = getDownloadSignature(tempFile);
            return downloadSignature;
        }
        catch (IOException e)
        {
            if (trace.on)
                trace.error(e.getMessage(), e);
        }
        catch (CJException e)
        {
            if (trace.on)
                trace.error(e.getMessage(), e);
        }
        finally
        {
            if (tempFile != null && tempFile.exists())
                tempFile.delete();
        }
        // Any read failure yields an empty string, unlike the file version which returns null or
        // throws.
        return "";
    }
    
    /**
     * Returns true if the node or any of its ancestors up until the defining "Prop or Par Group Folder" 
     * is marked as needing a .par file write.
     * @param node
     * @return
     */
    public static boolean getParOrPropGroupNeedsWriting(CoreNode node) {
        // Walks up to the first ancestor in category 8388608, which is not itself checked; a chain
        // without such an ancestor would reach a null parent.
        while (!node.isInCategory(8388608)) {
            if (node.getParNeedsWriting()) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    public static CoreNode getTargetCoreNode(CoreNode sourceNode)
    {
        CoreNode targetCoreNode;
        // Types 71, 2 and 3 are followed to their TARGET; if it is missing the node itself is
        // returned after logging.
        if(sourceNode.getNodeType() == 71 || sourceNode.getNodeType() == 2 || sourceNode.getNodeType() == 3)
        {
            try {
                targetCoreNode = sourceNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
            } catch (CoreNotFoundException e) {
                String msg = "Couldn't find CoreNode that this NodeType.LINK CoreNode refers to! So " +
                             "set 'targetCoreNode' to itself! " + e.getMessage();
                CJProduct.logFault(msg);
                targetCoreNode = sourceNode;
            }
        }
        else
            targetCoreNode = sourceNode;

        return targetCoreNode;
    }
}
