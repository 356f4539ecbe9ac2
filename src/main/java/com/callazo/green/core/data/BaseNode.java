/*
 * Models one node of a persisted tree inside a CoreDataSession, with its committed DbNodeData kept
 * in `real` and its active data returned by getDbNodeData. Reads go through getAttribute, which
 * applies language fallback and link-table resolution. Writes go through setAttributeHelper or
 * setValueString, which tell the session via modifyCoreNode before changing the data, then log
 * audit details and fire post-write handlers. Navigation uses a lazily cached parent, a NodeList
 * of loaded children, and "~" pseudo-identifiers in getChild that jump to related nodes such as
 * the equipment, device, network or site. Blob and delta children carry computed dbids tied to a
 * master node; locking goes through the matching node in the root session, and computeOverrides
 * records how delta children differ from their definition.
 */
package com.callazo.green.core.data;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XMLPath;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.category.Category;
import com.callazo.green.core.data.handler.HandlerManager;
import com.callazo.green.core.data.path.CorePathNode;
import com.callazo.green.core.data.path.PathNode;
import com.callazo.green.core.data.path.RelativePathHelper;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.utility.DriverInfo;

import gnu.trove.TLongProcedure;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Abstract node shared by all concrete node kinds. Subclasses supply setDbNodeData, createNodeList
 * and the child serialization pair. Per-node state is the committed data, an optional DeltaInfo,
 * the owning session, a cached parent, a child list and in-memory helper bits. Most behaviour is
 * driven by attributes and flag bits held in the node's DbNodeData, with the node type and
 * category masks taken from NodeType.
 */
public abstract class BaseNode extends CoreNode
{
    /**
     * Logging through this trace is wrapped in checks of trace.general, trace.verbose or trace.on,
     * so messages are built only when that level is enabled.
     */
    private static final CJTrace trace = new CJTrace(BaseNode.class);
    /**
     * Milliseconds acquireLock waits for another session to release the lock. It is static and not
     * final because ztest_acquireLock lowers it to 1000 for the duration of one call and then
     * restores it, which affects every node while that call runs.
     */
    private static int ACQUIRE_LOCK_TIME = 5000;      // 5 seconds
    
    // helperFlags bits
    protected static final short HAS_ALL_CHILDREN = (short)0x0001;
    /**
     * Read by getNewlyCreated. A newly created node, or one whose master is newly created, gets no
     * root-session lock in getLockingNode; ensureLocalDeltaInfo gives it a fresh DeltaInfo; and
     * addToListOfChildren marks it HAS_ALL_CHILDREN because there is nothing to load.
     */
    protected static final short NEWLY_CREATED = (short)0x0002;
    /**
     * Only one input to getMarkedForDelete. That method also treats data flag bit 4 as deleted and
     * climbs to masters for blob and delta children.
     */
    protected static final short MARKED_FOR_DELETE = (short)0x0004;
    /**
     * Set by addToListOfChildren when a temp-children-only, non-XML-only node gains its first
     * child, and cleared when the list empties. hasChildren counts it in addition to the persisted
     * HAS_CHILDREN and IS_MOUNT_POINT flags.
     */
    protected static final short ALL_CHILDREN_ARE_TEMP = (short)0x0008;
    /**
     * For sub-access nodes this bit is read from and written to the parent, so a value change on a
     * sub-access child is recorded on the host node.
     */
    protected static final short HAS_USER_CHANGED_VALUE = (short)0x0010;
    /**
     * Set by doPreDeleteHandler before it fires, so the pre-delete handler runs at most once per
     * node. getMarkedPreDelete also copies it down from a flagged ancestor.
     */
    protected static final short MARKED_PRE_DELETE = (short)0x0020;
    /**
     * When set, child filters and lookups call getMarkedForDelete on each child and skip deleted
     * ones. When clear, they skip that per-child check.
     */
    protected static final short CHILD_DELETED = (short)0x0040;
    /**
     * Read by isNodeOrDescendantModified; a set bit makes that method return true without scanning
     * children.
     */
    protected static final short DESCENDANT_MODIFIED = (short)0x0080;
    /**
     * Helper bits 0x0001 to 0x0100 are the nine bits toStringMoreVerbose names; it warns about
     * anything outside mask 0x1ff.
     */
    protected static final short MASTER_NEEDS_PRECOMMIT = (short)0x0100;
    
    /**
     * Union of the data flag bits of the three child kinds that have a master. hasMaster tests
     * whether any of them is set, and getMarkedForDelete stops climbing from a node that has none.
     */
    private static final int HAS_MASTER_BITS = IS_BLOB_CHILD.getDbFlagBit() |
                                               IS_DELTA_CHILD.getDbFlagBit() |
                                               IS_DELTA_BLOB_CHILD.getDbFlagBit();

    // "~" identifiers that are looked up exactly; the others below are matched by prefix
    private static final Map pnodeSearchMap = new TreeMap<>();
    /**
     * The pnodeSearchMap lookup in getChild returns one of these Constants, and the branch is
     * chosen by identity comparison against each field.
     */
    private static final Constant PNODE_TARGET = new Constant("~target", pnodeSearchMap);
    private static final Constant PNODE_DEFINITION = new Constant("~definition", pnodeSearchMap);
    private static final Constant PNODE_PARENT = new Constant("~parent", pnodeSearchMap);
    private static final Constant PNODE_GEO = new Constant("~geo", pnodeSearchMap);
    private static final Constant PNODE_NET = new Constant("~net", pnodeSearchMap);
    private static final Constant PNODE_CFG = new Constant("~cfg", pnodeSearchMap);
    private static final Constant PNODE_GRP = new Constant("~grp", pnodeSearchMap);
    private static final Constant PNODE_HEAT = new Constant("~heat", pnodeSearchMap);
    private static final Constant PNODE_COOL = new Constant("~cool", pnodeSearchMap);
    private static final Constant PNODE_DEM = new Constant("~dem", pnodeSearchMap);
    private static final Constant PNODE_EI = new Constant("~ei", pnodeSearchMap);
    private static final Constant PNODE_DEVICE = new Constant("~device", pnodeSearchMap);
    private static final Constant PNODE_CONTROL_DEVICE = new Constant("~control_device", pnodeSearchMap);
    private static final Constant PNODE_EQUIPMENT = new Constant("~equipment", pnodeSearchMap);
    private static final Constant PNODE_NETWORK = new Constant("~network", pnodeSearchMap);
    private static final Constant PNODE_GCP = new Constant("~gcp", pnodeSearchMap);
    private static final Constant PNODE_UP_NETWORK = new Constant("~up_network", pnodeSearchMap);
    private static final Constant PNODE_DOWN_NETWORK = new Constant("~down_network", pnodeSearchMap);
    /**
     * An identifier with an argument, such as "~network_mstp(2)", is not an exact key in the map.
     * It falls to the startsWith branches in getChild, where the number in parentheses becomes the
     * port identifier.
     */
    private static final Constant PNODE_NETWORK_ARCNET = new Constant("~network_arcnet", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_ETHERNET = new Constant("~network_ethernet", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_MSTP = new Constant("~network_mstp", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_BACNETIP = new Constant("~network_bacnetip", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_BACNETIPV6 = new Constant("~network_bacnetipv6", pnodeSearchMap);
    private static final Constant PNODE_NETWORK_BACNETSC = new Constant("~network_bacnetsc", pnodeSearchMap);
    private static final Constant PNODE_OBJECT = new Constant("~object", pnodeSearchMap);
    private static final Constant PNODE_SITE = new Constant("~site", pnodeSearchMap);
    /**
     * Resolves to the child with the highest sort number. With no children, getChild goes on to an
     * ordinary child lookup of the literal identifier.
     */
    private static final Constant PNODE_LAST = new Constant("~last", pnodeSearchMap);
    private static final Constant PNODE_NEW = new Constant("~new", pnodeSearchMap);
    private static final Constant PNODE_PARAMETERS = new Constant("~parameters", pnodeSearchMap);
    private static final Constant PNODE_STATUS = new Constant("~status", pnodeSearchMap);
    private static final Constant PNODE_OSPACE = new Constant("~ospace", pnodeSearchMap);
    private static final Constant PNODE_TRENDADDR = new Constant("~trendaddr", pnodeSearchMap);
    private static final Constant PNODE_COLOR = new Constant("~color", pnodeSearchMap);
    private static final Constant PNODE_PRIME = new Constant("~prime", pnodeSearchMap);
    /**
     * Used with an argument, as in "~driver_info(name)". The argument is handed to DriverInfo, or
     * else looked up under the default driver info path.
     */
    private static final Constant PNODE_DRIVER_INFO = new Constant("~driver_info", pnodeSearchMap);
    private static final Constant PNODE_DEFNODE = new Constant("~defnode", pnodeSearchMap);
    private static final Constant PNODE_RNET_LOCAL_ACCESS = new Constant("~rnet_local_access", pnodeSearchMap);
    /**
     * The last four constants are created without the map, so getChild reaches them only through
     * their startsWith tests.
     */
    private static final Constant PNODE_CHANGETREE = new Constant("~changetree");
    private static final Constant PNODE_ADDR = new Constant("~addr");
    private static final Constant PNODE_TREND_LEVEL = new Constant("~trend_conformance_level");
    private static final Constant PNODE_INSTANCE = new Constant("~instance");

    /**
     * Committed data passed in at construction. isModified reports true when getDbNodeData returns
     * a different object than this one, and checkDbValueNotNull reads VALUE from here rather than
     * from the active data.
     */
    protected DbNodeData real;
    /**
     * Set by setDeltaInfo or lazily by ensureLocalDeltaInfo. computeOverrides fills it with
     * override strings and subtree entries.
     */
    private DeltaInfo deltaInfo;
    protected CoreDataSession session;
    /**
     * Filled lazily by getParent, replaced by setParent, and set with no checks by setRawParent.
     * getParent still checks the parent's deletion state on each call.
     */
    protected BaseNode parent;
    /**
     * Null until the first addToListOfChildren or mergeChildren. It is reset to null when
     * removeFromListOfChildren leaves no children, so null and "no loaded children" are handled
     * alike.
     */
    protected NodeList children;
    /**
     * In-memory bits only, separate from the persisted flag bits in DbNodeData. Changing them
     * records nothing in the session.
     */
    protected short helperFlags;
    /**
     * Cached by getValueSets for nodes outside categories 2105344; it holds either an unmodifiable
     * list or the empty list.
     */
    private List<ValueSetMap> valueSets;

    /**
     * Expression result type created by evalToExpInfo, so every parsed expression on a BaseNode
     * can be written through set(), as evalAndSet does.
     */
    public static class BaseExpInfo extends CoreNode.ExpInfo
    {
        /**
         * Set the attribute value or value string of the selected node.
         * See {@link CoreNode#eval(String)}
         *
         * @param val the new value
         * @return the old value
         * @throws CoreExpressionException the expression could not be evaluated
         * @throws CJDataValueException the value was not valid
         */

        public String set(String val) throws CoreExpressionException, CJDataValueException
        {
            // The old value is read with the same priority the write uses below (attribute, then
            // method, then VALUE), so the caller gets the prior value of exactly what is
            // overwritten.
            String oldValue;

            if(attribute != null)
                oldValue = node.getAttribute(attribute);
            else if(method != null)
                oldValue = node.getMethod(method);
            else
                oldValue = node.getAttribute(VALUE);

            // Only attribute writes run validate here, and only for non-null values. Method writes
            // skip validation, while plain VALUE writes go through setValueStringAfterValidation,
            // which validates null too.
            if(attribute != null)
            {
                if(val != null)
                    node.validate(attribute, val);

                node.setAttribute(attribute, val);
            }
            else if(method != null)
            {
                ((BaseNode)node).setMethod(method, val);
            }
            else
                node.setValueStringAfterValidation(val);

            return oldValue;
        }
    }

    /**
     * fixupDeltaTreeForInfo calls this to install rebuilt delta child data on a cached child.
     */
    public abstract void setDbNodeData(DbNodeData dbnd);
    /**
     * Returns the committed data, not the possibly modified active data that getDbNodeData
     * returns.
     */
    public final DbNodeData getRealNodeData() { return real; }

    public CoreDataSession getSession() { return session; }
    public final DeltaInfo getDeltaInfo() { return deltaInfo; }
    /**
     * Unboxes the Long from the data; getDbidObject below returns the boxed form of the same id.
     */
    public long getDbid() {
        return getDbNodeData().getDbidObject();
    }
    
    public final Long getDbidObject() { 
        return getDbNodeData().getDbidObject();
    }
    
    public final long getParentDbid() { 
        return getDbNodeData().getParentDbid();
    }
    
    /**
     * The one-argument form resolves through getAttribute, so it uses the operator's locale and
     * the language fallback chain in getAttributeHelper.
     */
    public String getDisplayName() { return getAttribute(DISPLAY_NAME); }
    public String getDisplayName(Locale desiredLocale) {return getAttribute(DISPLAY_NAME, desiredLocale); }

    /**
     * Checked downcasts. throwWrongData throws CJInvalidDataTypeException naming the real class,
     * so the cast after the check runs only for a matching instance.
     */
    public BooleanData asBoolean(){
        if ( !(this instanceof BooleanData) ) {
            throwWrongData("BooleanData");
        }
        return (BooleanData)this;
    }

    public IntegerData asInteger(){
        if ( !(this instanceof IntegerData) ) {
            throwWrongData("IntegerData");
        }
        return (IntegerData) this;
    }

    public UnsignedData asUnsigned(){
        if ( !(this instanceof UnsignedData) ) {
            throwWrongData("UnsignedData");
        }
        return (UnsignedData)this;
    }
    
    public com.callazo.green.core.data.CJDateContentData asCJDateContent(){
    	if ( !(this instanceof CJDateContentData)) {
    		throwWrongData("CJDateContentData");
    	}
    	return (CJDateContentData) this;
    }

    /**
     * Declared void but always throws, which is why each caller still needs its own cast and
     * return after the call.
     */
    private void throwWrongData(String desiredType) throws CJInvalidDataTypeException {
        throw new CJInvalidDataTypeException(getClass().getName() + " " + this.toString() +
                                             " is not a " + desiredType);
    }

    /**
     * Reads raw VALUE text from the active data. When VALUE is a link attribute for this node, the
     * stored text is handed to the link table and its resolved form is returned instead.
     */
    public String getValueString()
    {
        String val = getDbNodeData().getString(VALUE, null);
        if(LinkTable.hasLinkAttribute(this, CoreNode.VALUE))
            val =  session.linkTable.findAndResolveLink(this, val);
        return val;
    }

    /**
     * Subclasses may return a normalized form. The base class returns getValueString unchanged.
     */
    public String getCanonicalValueString() throws CJDataValueException
    {
        return getValueString();
    }

    /**
     * Uses the non-overridable getDbValueString, so subclass overrides of getValueString do not
     * change this result.
     */
    public String getDbCanonicalValueString() throws CJDataValueException
    {
        return getDbValueString();
    }

    /**
     * Same steps as getValueString, but final and package-private, so callers in this package get
     * the stored, link-resolved text whatever a subclass does to getValueString.
     */
    final String getDbValueString()
    {
        String val = getDbNodeData().getString(VALUE, null);
        if(LinkTable.hasLinkAttribute(this, CoreNode.VALUE))
            val = session.linkTable.findAndResolveLink(this, val);
        return val;
    }

    /**
     * Always false in the base class because hasDisplayValuePotential returns false; only
     * subclasses that override it and carry a DEFINITION attribute report true.
     */
    public boolean hasDisplayValueString()
    {
        return hasDisplayValuePotential() && hasAttribute(CoreNode.DEFINITION);
    }


    /**
     * Translates the current value using the operator's locale.
     */
    public String getDisplayValueString() {
        String valueString = getValueString();
        return getDisplayValueStringHelper(valueString, session.getOperator().getUserLocale());
    }

    /**
     * Finds the definition child whose KEY equals the value and returns its display name in the
     * locale, or its value string if it has no display name. For example, value "2" with a
     * definition child KEY="2" and display name "High" gives "High". A missing definition or key
     * returns the input unchanged.
     */
    String getDisplayValueStringHelper(final String valueString, Locale locale)
    {
        if(valueString != null && hasDisplayValueString())
        {
            try
            {
                CoreNode defSet = getCoreNodeAttribute(DEFINITION);
                CoreNode defNode = defSet.getChildByAttribute(KEY, valueString);
                String result = defNode.getDisplayName(locale);
                if(result == null)
                    result = defNode.getValueString();
                return result;
            }
            catch(CoreNotFoundException e)
            {
                // Definition not found - return what I have
                return valueString;
            }
        }
        else
            return valueString;
    }

    /**
     * In the base class the database form is the same as the display form; subclasses may separate
     * them.
     */
    public String getDbDisplayValueString()
    {
        return getDisplayValueString();
    }

    public String getReferenceName()
    {
        return getDbNodeData().getString(REFERENCE_NAME, null);
    }

    /**
     * A node with no SORT attribute sorts as 0.
     */
    public final int getSort()
    {
        return getDbNodeData().getInt(SORT, 0);
    }

    /**
     * A node with no NODE_TYPE attribute reports type 0.
     */
    public short getNodeType() { 
        return getDbNodeData().getShort(NODE_TYPE, (short)0);
    }
    
    public final short getBaseDataType() {
        return DataType.getDataType(this);
    }
    
    /**
     * Raw stored category mask of the children; 0 when missing. hasChildrenOfCategory tests
     * against it.
     */
    public final int getChildrenCats()
    {
        return getDbNodeData().getInt(CHILDREN_CATS, 0);
    }

    /**
     * Temp-children-only nodes never track child categories. Otherwise bit 0x10000 of this node's
     * own category mask decides, and setChildrenCats and refreshChildrenCats do nothing when this
     * returns false.
     */
    public final boolean hasChildrenCats()
    {
        if(getHasTempChildrenOnly())
            return false;
        else
    	    return (getCategories() & 0x10000) != 0;
    }

    /**
     * -1 marks a missing TREES attribute, so the node's tree type is used instead. setTrees clears
     * the attribute when the value equals the tree type: with tree type 2, setTrees(2) clears it
     * and getTrees still returns 2, while setTrees(3) stores 3.
     */
    public final int getTrees()
    {
        int trees = getDbNodeData().getInt(TREES, -1);
        if (trees == -1) return getTreeType();
        return trees;
    }
    
    /**
     * Categories come from the node type table; subclasses may override.
     */
    public int getCategories()
    {
        return NodeType.getCategories(getNodeType());
    }
    
    /**
     * Merge family is looked up in NodeType from this node's type alone.
     */
    public final int getMergeFamily()
    {
        return NodeType.getMergeFamily(getNodeType());
    }

    public final boolean getNewlyCreated() { return (helperFlags & NEWLY_CREATED) != 0; }
    public final boolean getHasAllChildren() { return (helperFlags & HAS_ALL_CHILDREN) != 0; }
    public final boolean getChildDeleted() { return (helperFlags & CHILD_DELETED) != 0; }
    public final boolean hasDescendantModified() { return (helperFlags & DESCENDANT_MODIFIED) != 0; }

    /**
     * Recursive check over the loaded subtree. It returns true as soon as any node along the way
     * is modified, newly created, has a deleted child or has its descendant-modified bit set.
     */
    public final boolean isNodeOrDescendantModified()
    {
        if (isModified() || hasDescendantModified() || getChildDeleted() || getNewlyCreated()) return true;

        // If this node has a master that doesn't have the descendant modified flag set, then it isn't either
        if (hasMaster() && !hasDescendantModified()) return false;

        // Only need to check the children if this is not a blob or delta master
        if (!getIsBlobMaster() && !getIsDeltaMaster())
        {
            // getChildren may load children from the session, so this scan can trigger loading,
            // and its recursion depth equals the subtree depth.
            Iterator it = getChildren().iterator();

            while (it.hasNext()) {
                BaseNode child = (BaseNode)it.next();

                if (child.isNodeOrDescendantModified()) return true;

            }
        }

        return false;
    }

    public final boolean getMasterNeedsPrecommit() { return (helperFlags & MASTER_NEEDS_PRECOMMIT) != 0; }

    /**
     * Climbs from this node until it finds one with the in-memory MARKED_FOR_DELETE bit, or a
     * reason to stop. XML-only nodes are never reported as deleted.
     */
    public boolean getMarkedForDelete()
    {
        if (getIsXMLOnlyNode())
            return false;
        CoreNode curNode = this;

        // Leaving the loop through its condition means a node on the chain carries
        // MARKED_FOR_DELETE, hence the final true.
        while ((((BaseNode)curNode).helperFlags & MARKED_FOR_DELETE) == 0)
        {
            DbNodeData curDbnd = curNode.getDbNodeData();

            // Data flag bit 4 on the current node's data also counts as deleted.
            if((curDbnd.getDbFlags() & 4) != 0)
                return true;
                
            long parentDbid = curDbnd.getParentDbid();
            
            // In the root session a computed parent dbid encodes the master, so the climb jumps
            // straight to the master. That master must already be in the cache, or a runtime
            // exception is thrown.
            if(session.isRootSession() && CoreDbid.isComputedDbid(parentDbid))
            {
                long masterDbid = CoreDbid.getMasterPartOfComputedDbid(parentDbid);
                curNode = session.findInCache(masterDbid);
                
                if(curNode == null)
                    throw new CJRuntimeException("Could not find delta master with dbid " + masterDbid + " in " + session);
                
                continue;
            }
            
            // A node without any master bit ends the climb with false, so an ordinary node does
            // not inherit deletion from its ancestors here. Only blob and delta children keep
            // climbing.
            if(0 == (curDbnd.getAllFlagBits() & HAS_MASTER_BITS))
                return false;

            // The parent is loaded by dbid; a missing parent becomes a runtime exception naming
            // this node's dbid.
            try
            {
                curNode = session.getNode(parentDbid, true);
            }
            catch(CoreNotFoundException e)
            {
                throw new CJRuntimeException("Cannot find parent for dbid " + CoreDbid.toString(getDbid()) + " : " + e.getMessage(), e);
            }
        }

        return true;
    }


    /**
     * Recursive up to the root. A true result is cached on each node along the path through
     * setMarkedPreDelete; false results are not cached, so later calls walk the chain again.
     */
    public final boolean getMarkedPreDelete()
    {
        // Any node in the chain is flagged, return true
        if ((helperFlags & MARKED_PRE_DELETE) != 0)
            return true;

        if (!isRootNode())
        {
            // Check with my parent
            if (((BaseNode)getParent()).getMarkedPreDelete())
            {
                // Parent has this flag, set this node so we don't have to go to the root in the future
                setMarkedPreDelete(true);

                return true;
            }
            return false;
        }
        else
            return false;
    }

    /**
     * True if either the persisted HAS_TEMP_CHILDREN_ONLY flag or the in-memory
     * ALL_CHILDREN_ARE_TEMP bit is set.
     */
    public final boolean getHasTempChildrenOnly() {
        return getFlag(HAS_TEMP_CHILDREN_ONLY) || ((helperFlags & ALL_CHILDREN_ARE_TEMP) != 0);
    }
    /**
     * Bit 2 of the data flags marks an XML-only node; setIsXMLOnlyNode writes the same bit.
     */
    public final boolean getIsXMLOnlyNode() { return (getDbNodeData().getDbFlags() & 2) != 0; }

    /**
     * Goes through setIntAttribute, which skips the attribute legality check, so SORT can be
     * written even where setAttribute would refuse it.
     */
    public final void setSort(int val)
    {
        setIntAttribute(SORT, val);
    }

    public final void setHasTempChildrenOnly(boolean value) { setFlag(HAS_TEMP_CHILDREN_ONLY, value); }

    /**
     * Keeps TREES absent whenever it would equal the tree type, so getTrees falls back to
     * getTreeType for such nodes.
     */
    public final void setTrees(int val)
    {
        if (val == getTreeType())
            clearAttribute(TREES);
        else
            setIntAttribute(TREES, val);
    }

    /**
     * Loaded delta children are rebuilt against the new info before the field is replaced, and
     * both override and value-set entries are processed.
     */
    public final void setDeltaInfo(DeltaInfo dInfo, BaseNode defMaster)
    {
        fixupDeltaTreeForInfo(dInfo, defMaster, true, true);

        deltaInfo = dInfo;
    }

    /**
     * For every dbid key in the info's override map and value-set map, rebuilds any delta child
     * already cached in this session from its definition node plus the info, and marks its VALUE
     * dirty. Nothing happens in the root session, with null info, or when this node has no loaded
     * child list.
     */
    protected void fixupDeltaTreeForInfo(final DeltaInfo dInfo, BaseNode defMaster, boolean processOverrides, boolean processValueSet)
    {
        if((dInfo == null) || session.isRootSession() || (children == null))
            return;


        // Final so the anonymous procedure below can capture it; the captured value is the
        // master's dbid, not a reference to defMaster.
        final long defMasterDbid;

        if (defMaster != null)
        {
            defMasterDbid = defMaster.getDbid();
        }
        else
        {
            try
            {
                // Without an explicit definition master the session finds it; failure is treated
                // as an integrity fault rather than a missing node.
                defMaster = (BaseNode)session.findDefNodeForDeltaMaster(this);
                defMasterDbid = defMaster.getDbid();
            }
            catch(CoreNotFoundException e)
            {
                throw new CoreIntegrityException("Cannot find definition for equipment:", e);
            }
        }


        // Loads the definition master's children first, so the cache lookups of definition
        // children below can find them.
        defMaster.getSession().loadSerializedChildren(defMaster);

        TLongProcedure proc = new TLongProcedure()
            {

                public boolean execute(long dbid)
                {
                // Map keys hold the unique part of a definition child's dbid. Combining that with
                // the definition master's dbid gives the definition child's full computed dbid,
                // and getComputedDbidForNewMaster then gives the matching child dbid under this
                // master.
                long oldDefChildDbid = CoreDbid.getComputedDbidFromParts(dbid, defMasterDbid);
                BaseNode defNode;

                // The session cache is tried first, then the root session's cache.
                defNode = (BaseNode)session.findInCache(oldDefChildDbid);

                if (defNode == null)
                    defNode = (BaseNode)CoreDataSession.getRootSession().findInCache(oldDefChildDbid);

                long deltaChildDbid = CoreDbid.getComputedDbidForNewMaster(defNode, BaseNode.this);
                BaseNode deltaChild = (BaseNode)session.findInCache(deltaChildDbid);

                // Only delta children already cached in this session are rebuilt; others are left
                // untouched.
                if(deltaChild != null)
                {
                    DbNodeData newData = CoreDataSession.createDeltaChildData(deltaChildDbid, deltaChild.getParentDbid(), defNode, dInfo);
                    deltaChild.setDbNodeData(newData);
                    session.addToDirtyDataList(deltaChild, VALUE, false);
                }

                // Returning true tells Trove's forEachKey to keep going, so every key is visited.
                return true;
                }
        };
        
        if(processOverrides)
            dInfo.getOverridesMap().forEachKey(proc);

        if(processValueSet && dInfo.getValueSetMap() != null)
            dInfo.getValueSetMap().getMap().forEachKey(proc);
    }


    /**
     * These setters change only in-memory helper bits and record nothing in the session.
     */
    final void setNewlyCreated(boolean value) { setHelperFlags(NEWLY_CREATED, value); }
    final void setHasAllChildren(boolean value)
    {
        setHelperFlags(HAS_ALL_CHILDREN, value);
    }
    void setMarkedForDelete(boolean value) { setHelperFlags(MARKED_FOR_DELETE, value); }
    private final void setMarkedPreDelete(boolean value) { setHelperFlags(MARKED_PRE_DELETE, value); }
    final void setChildDeleted(boolean value) { setHelperFlags(CHILD_DELETED, value); }
    final void setDescendantModified(boolean value) { setHelperFlags(DESCENDANT_MODIFIED, value); }
    final void setMasterNeedsPrecommit(boolean value) { setHelperFlags(MASTER_NEEDS_PRECOMMIT, value); }
    /**
     * Writes the XML-only bit straight into the active data without calling modifyCoreNode.
     */
    final void setIsXMLOnlyNode(boolean value)
    {
        getDbNodeData().setDbFlags((short)2, value);
    }
    /**
     * setFlag writes through setAttributeHelper with the legality check skipped, so the change is
     * recorded with the session and can fire a post-write handler.
     */
    final void setIsUpload(boolean val) { setFlag(IS_UPLOADED, val); }
    public final void setIsAbsent(boolean val) { setFlag(IS_ABSENT, val); }
    public final void setIsMomentary(boolean val) { setFlag(IS_MOMENTARY, val); }
    
    /**
     * Nodes with IS_NOT_SUB set opt out of delegating flag lookups to their parent in the getters
     * below.
     */
    private boolean isSpecialCase() {
		return getIsNotSub();

	}


    /**
     * Fills addr with the site, gateway, module and program numbers for this node. For an
     * equipment node in categories 1048576, or for this node when it is in categories 4096, the
     * program is 15. Otherwise the program is the equipment's program number and the device comes
     * from findMyDevice. The module is the device's MAC_ADDRESS when the device has type 301, else
     * 1; the gateway is the MAC_ADDRESS of the nearest ancestor of type 305, and the site is that
     * gateway's SITE_NUMBER. Each value is truncated to a short.
     */
    public final void getSGMP(CmnetAddressInfo addr) throws CoreNotFoundException {
        // addr receives the site/gateway/module/program address

        short program;
        CoreNode device;

        if(isInCategory(4096)) {
            // this node is the device itself
            program = 15;
            device = this;
        }
        else {
            CoreEquipmentNode equipment = (CoreEquipmentNode)findMyEquipment();

            if(equipment.isInCategory(1048576)) {
                program = 15;
                device = equipment.getParent();
            }
            else {
                program = (short)equipment.getProgramNumber();
                device = equipment.findMyDevice();
            }
        }

        // The device must carry categories 524288; otherwise no address is filled in.
        if(!device.isInCategory(524288)) {
            throw new CoreNotFoundException("Cannot get CMnet information for non CMnet equipment");
        }

        short module;
        if(device.getNodeType() == 301) {       // found the module, use it.
           module =  (short)device.getIntAttribute(MAC_ADDRESS);
        }
        else {     // no module
            module = 1;
        }
        // findAncestorOfType throws CoreNotFoundException when there is no type 305 ancestor, and
        // that exception reaches the caller.
        CoreNode gatewayNode = device.findAncestorOfType((short)305);
        short gateway = (short)gatewayNode.getIntAttribute(MAC_ADDRESS);

        short site = (short)gatewayNode.findMySite().getIntAttribute(SITE_NUMBER);

        addr.site = site;
        addr.gateway = gateway;
        addr.module = module;
        addr.program = program;

    }

    /**
     * Each flag getter follows the same order. A sub-access node without IS_NOT_SUB asks its
     * parent. A node with Gen5 PAR access and none of the five flags set takes the value from the
     * nearest enclosing equipment ancestor that has any of them set. Otherwise the node's own data
     * flag is used.
     */
    public final boolean getIsUploaded()
    {
        if(isSubAccess() && !isSpecialCase())
            return getParent().getIsUploaded();
        else if(shouldExamineParentForFlags())
            return getParentFlag(IS_UPLOADED);
        else
            return getDbNodeData().getFlag(IS_UPLOADED);

    }

    /**
     * Same three-way lookup as getIsUploaded, applied to NEEDS_PRE_FRESH.
     */
    public final boolean getNeedsPreFresh()
    {
        if (isSubAccess()&& !isSpecialCase())
            return getParent().getNeedsPreFresh();
        else if(shouldExamineParentForFlags())
            return getParentFlag(NEEDS_PRE_FRESH);
        else
            return getDbNodeData().getFlag(NEEDS_PRE_FRESH);

        
    }

    /**
     * Same three-way lookup, applied to IS_DOWNLOADED. Not final, so subclasses may replace it.
     */
    public boolean getIsDownloaded()
    {
        if(isSubAccess() && !isSpecialCase())
            return getParent().getIsDownloaded();
        else if(shouldExamineParentForFlags())
            return getParentFlag(IS_DOWNLOADED);
        else
            return getDbNodeData().getFlag(IS_DOWNLOADED);
    }
    /**
     * Same three-way lookup, applied to IS_READ_ONLY.
     */
    public final boolean getIsReadOnly() {
    	if(isSubAccess() && !isSpecialCase())
            return getParent().getIsReadOnly();
        else if(shouldExamineParentForFlags())
            return getParentFlag(IS_READ_ONLY);
        else
            return getDbNodeData().getFlag(IS_READ_ONLY);

    }
    /**
     * Same three-way lookup, applied to IS_MOMENTARY.
     */
    public final boolean getIsMomentary()
    {
        if(isSubAccess() && !isSpecialCase())
            return getParent().getIsMomentary();
        else if(shouldExamineParentForFlags())
            return getParentFlag(IS_MOMENTARY);
        else
            return getDbNodeData().getFlag(IS_MOMENTARY);
    }

    /**
     * True only for Gen5 PAR access strings on nodes that have none of the five download-related
     * flags set on themselves.
     */
    private boolean shouldExamineParentForFlags() {
        if(AccessSpecifier.isParGen5(getAccessString())){
        	boolean hasFlagsExplicitlySet = hasFlagsExplicitlySet(this);
            return !hasFlagsExplicitlySet;
        }
        return false;
    }

    /**
     * A node counts as having explicit flags if any of the five is true. A node whose five flags
     * are all false is treated as having none set, and the lookup moves to its ancestors.
     */
    private boolean hasFlagsExplicitlySet(CoreNode node) {
        return node.getDbNodeData().getFlag(IS_DOWNLOADED) ||
                node.getDbNodeData().getFlag(IS_UPLOADED) ||
                node.getDbNodeData().getFlag(IS_MOMENTARY) ||
                node.getDbNodeData().getFlag(IS_READ_ONLY) ||
                node.getDbNodeData().getFlag(NEEDS_PRE_FRESH);
    }

    /**
     * Walks up from the parent while each node is inside equipment. The first ancestor with any
     * explicit flag supplies the value, and leaving the equipment without finding one gives false.
     */
    private boolean getParentFlag(NodeAttribute flagToRetrieve) {
        CoreNode nodeParent = getParent();
        while(nodeParent.isInEquipment()){
            if(hasFlagsExplicitlySet(nodeParent)){
                return nodeParent.getDbNodeData().getFlag(flagToRetrieve);
            }
            nodeParent = nodeParent.getParent();
        }
        return false;
    }

    public final boolean getIsAbsent() { return getDbNodeData().getFlag(IS_ABSENT); }
    public final boolean getIsValueUserPreset() { return getDbNodeData().getFlag(IS_VALUE_USER_PRESET); }
    public final boolean getBubbleUpChange() { return getDbNodeData().getFlag(IS_BUBBLE_UP_CHANGE); }
    public final boolean getIsMountPoint() { return getDbNodeData().getFlag(IS_MOUNT_POINT); }
    /**
     * The blob and delta flags below drive hasMaster, getMaster, getBlobMaster and getDeltaMaster.
     */
    public final boolean getIsBlobMaster() { return getDbNodeData().getFlag(CoreNode.IS_BLOB_MASTER); }
    public final boolean getIsBlobChild() { return getDbNodeData().getFlag(CoreNode.IS_BLOB_CHILD); }
    public final boolean getIsDeltaMaster() { return getDbNodeData().getFlag(CoreNode.IS_DELTA_MASTER); }
    public final boolean getIsDeltaChild() { return getDbNodeData().getFlag(CoreNode.IS_DELTA_CHILD); }
    public final boolean getIsDeltaBlobChild() { return getDbNodeData().getFlag(CoreNode.IS_DELTA_BLOB_CHILD); }
    public final boolean getIsTransparent() { return getDbNodeData().getFlag(IS_TRANSPARENT); }
    public final boolean getIsNotSub() { return getDbNodeData().getFlag(IS_NOT_SUB); }
    public final boolean getIsInvisible() { return getDbNodeData().getFlag(IS_INVISIBLE); }
    public final boolean getWriteLast() { return getDbNodeData().getFlag(IS_WRITE_LAST); }
    public final boolean hasSecurity() { return getDbNodeData().getFlag(HAS_SECURITY); }
    public final boolean getIsTreeChangeObserver() { return getDbNodeData().getFlag(IS_TREE_CHANGE_OBSERVER); }
    public final boolean hasSchedule() { return getDbNodeData().getFlag(HAS_SCHEDULE); }
    /**
     * Delegates to the parent for any sub-access node. Unlike the flag getters above, IS_NOT_SUB
     * does not stop the delegation here.
     */
    public final boolean getParNeedsWriting(){
        if(isSubAccess()) {
            return getParent().getParNeedsWriting();
        }
        return getDbNodeData().getFlag(PAR_NEEDS_WRITING);
    }

    /**
     * Identity comparison: true as soon as the active data is a different object from the
     * committed one, even if their contents are equal.
     */
    public final boolean isModified()
    {
        return getDbNodeData() != real;
    }

    /**
     * Sub-access nodes report the host's bit, recursively up to the first non-sub-access ancestor.
     */
    public boolean getHasUserChangedValue() {
        if(isSubAccess())
            return getParent().getHasUserChangedValue();
        else
            return ((helperFlags & HAS_USER_CHANGED_VALUE) != 0);
    }

    /**
     * Mirrors the getter, so the bit is stored on the first non-sub-access node in the chain.
     */
    final void setHasUserChangedValue(boolean value)
    {
        if(isSubAccess())
            ((BaseNode)getParent()).setHasUserChangedValue(value);
        else
            setHelperFlags(HAS_USER_CHANGED_VALUE, value);
    }

    /**
     * Clears the user-changed bit on this node, or on the host when this node is sub-access.
     */
    public final void setValueDownloadComplete()
    {
        setHasUserChangedValue(false);
    }

    /**
     * Subclasses that hold a temporary value override this hook.
     */
    public boolean hasTempValue()
    {
    	return false;
    }

    public void downloadNow()
    {
    	session.downloadNow(this);
    }

    /**
     * A node is temporary when its parent holds temp children only. The root node is never
     * temporary.
     */
    public final boolean getIsTemporaryNode()
    {
        if(isRootNode())
            return false;
        else
            return getParent().getHasTempChildrenOnly();
    }

    /**
     * Goes through getAttribute, so link resolution, language fallback and VALUE's getValueString
     * all apply. An attribute whose link resolves to null counts as absent.
     */
    public boolean hasAttribute(NodeAttribute attr)
    {
        return getAttribute(attr) != null;
    }

    /**
     * Tree roots store TREE_TYPE, and type 1 nodes report 0. Every other node inherits from its
     * cached parent, from the node named by the master part of its computed dbid when it has a
     * master, or from its parent loaded by dbid, recursing up to a root.
     */
    public final int getTreeType() {
        if(TreeType.isTreeRoot(this))
            return getDbNodeData().getInt(TREE_TYPE, 0);
        else if(getNodeType() == 1)
            return 0;

        try {
            if(parent != null) {
                return parent.getTreeType();
            }
            else if (hasMaster())
                return session.getNode(CoreDbid.getMasterPartOfComputedDbid(getDbid()), true).getTreeType();
            else
                return session.getNode(getParentDbid(), true).getTreeType();
        }
        catch(CoreNotFoundException e) {
            // A missing ancestor is reported as a deleted-node exception when this node is marked
            // for delete, and otherwise logged as a fault and thrown as an integrity exception.
            if(getMarkedForDelete())
                throw new CoreNodeDeletedException("Cannot get tree type of a deleted node", e);
            else {
                String msg = "Cannot find expected node: " + e.getMessage();
                CJProduct.logFault(msg, e);
                throw new CoreIntegrityException(msg, e);
            }
        }
    }

    public final AccessSpecifier getAccess()
    {
       // Wraps the effective access string computed by getAccessString, not the raw ACCESS
       // attribute.
       return new AccessSpecifierImpl(this, getAccessString());
    }

    /**
     * An empty or missing ACCESS gives "". Otherwise AccessSpecifier picks the effective string
     * for this node's Gen5 device model and node type, and an empty Optional also gives "".
     */
    public final String getAccessString()
    {
        String accessStringAttribute = getAttribute(ACCESS, "");

        if (accessStringAttribute.isEmpty())return "";

        return AccessSpecifier.getAccessString(accessStringAttribute, getGen5DeviceModelName(), getNodeType()).orElse("");
    }


    /**
     * Keeps everything from the first "|" of the current ACCESS and appends it to the new
     * specifier. For example, existing "a|b|c" and spec "x" give "x|b|c". Failures are logged with
     * code 1010 and not thrown.
     */
    public final void setAccess(AccessSpecifier spec)
    {
        try
        {
            setAttribute(ACCESS, spec.toString() + getAdditionalSpecifiers());
        }
        catch (CJDataValueException ex)
        {
            String msg = "Cannot set ACCESS to \"" + spec + "\": ";
            if(trace.general)
                trace.error(msg, ex);

            session.logError(1010, msg + ex.getMessage());
        }
    }

    /**
     * Returns the tail of ACCESS starting at the first "|", delimiter included, or "" when there
     * is only one specifier.
     */
    private String getAdditionalSpecifiers() {
        String fullAccessString = getAttribute(ACCESS, "");
        if(AccessSpecifier.hasMultipleAccessSpecifiers(fullAccessString)){
            int accessDelimiterIndex = fullAccessString.indexOf("|");
            return fullAccessString.substring(accessDelimiterIndex);
        }
        return "";
    }

    /**
     * Option 26 includes bits 0x08 and 0x10, so the write neither bumps the par stamp nor fires
     * the post-write handler; the user-changed bit and auto PAR marking still happen.
     */
    public final void setRawValueString(String val){
        setValueString(val, 26);
    }

    /**
     * Option 18 includes bit 0x10 but not 0x08, so the par stamp is bumped but no post-write
     * handler fires.
     */
    public final void setRawValueStringWithParStamp(String val){
        setValueString(val, 18);
    }

    /**
     * Core VALUE writer. Bits tested in options: 0x08 skips the par stamp bump, 0x40 forces the
     * write even when the text is unchanged, 0x80 skips the audit detail, and 0x10 skips the
     * post-write handler. With options 0 and a value equal to the stored one, it returns before
     * touching anything.
     */
    public void setValueString(String val, final int options)
    {
        // Raw stored text, not link-resolved; it is compared with val after any translation by the
        // link table.
        final String oldVal = getDbNodeData().getString(VALUE, null);
        // The same consumer goes to the link table and is also run below after a successful write,
        // so both paths apply the same follow-up steps.
        Consumer<CoreNode> changeConsumer =
            node ->
            {
                setHasUserChangedValue(true);

                if((options & 0x08) == 0)
                    bumpMyParStamp();

                doAutoMarkParNeedsWriting();
            };

        if(LinkTable.hasLinkAttribute(this, CoreNode.VALUE))
            val = session.linkTable.findAndUpdateLink(this, CoreNode.VALUE, oldVal, val, changeConsumer);

        // Bit 0x40 lets callers such as updateLinkTableForRename push an unchanged value through
        // the link table and the write again.
        boolean forceChange = (options & 0x40) != 0;

        if(!forceChange && (val == null ? oldVal == null : val.equals(oldVal)))
            return;

        // The session is told about the change before the data is written, and all writes below go
        // to the object getDbNodeData returns after this call.
        session.modifyCoreNode(this, VALUE);

        if(val == null)
            getDbNodeData().clearAttribute(VALUE);
        else
            getDbNodeData().setString(VALUE, val);

        // Audit detail is recorded unless bit 0x80 is set; cloned uses that to keep re-registering
        // links out of the audit log.
        if((options & 0x80) == 0)
            session.logAuditDetail(this, CoreNode.VALUE, null);

        changeConsumer.accept(this);

        if((options & 0x10) == 0)
            doPostWriteHandler(VALUE, oldVal);
    }

    /**
     * Returns false when no driver is found, so a missing driver counts as synchronized.
     */
    private boolean isDriverUnsynched()
    {
        try
        {
            CoreEquipmentNode driver = (CoreEquipmentNode)findMyDriver();
            return driver.isDriverUnsynchronized();
        }
        catch(CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Does nothing unless the session's autoMarkPars is on. Sub-access nodes pass the request up
     * to their host; a non-sub-access node sets PAR_NEEDS_WRITING when its access is ExecB PAR,
     * Gen5 PAR or a Gen5 list.
     */
    private void doAutoMarkParNeedsWriting()
    {
        if(!session.autoMarkPars)
            return;

        if(isSubAccess())
            ((BaseNode)getParent()).doAutoMarkParNeedsWriting();
        else
        {
            String access = getAccessString();

            if((access != null) &&
               (AccessSpecifier.isParExecB(access) ||
                AccessSpecifier.isParGen5(access) ||
                AccessSpecifier.isGen5List(access)))
                setParNeedsWriting(true);
        }
    }

    /**
     * Unlike setValueString, this validates first, so a null value is rejected unless ALLOWNULL is
     * set.
     */
    public final void setValueStringAfterValidation(String val) throws CJDataValueException
    {
        validate(CoreNode.VALUE, val);
        setValueString(val, 0);
    }

    public final void setValueString(String val)
    {
        setValueString(val, 0);
    }

    /**
     * Hook that lets subclasses opt into display-name translation through DEFINITION.
     */
    protected boolean hasDisplayValuePotential()
    {
        return false;
    }

    /**
     * With a definition, finds the definition child whose display name matches, ignoring case, and
     * stores its KEY. For example, "high" matching a child displayed as "High" with KEY "2" stores
     * "2". Without a definition the text is validated and stored as is.
     */
    public void setDisplayValueString(String displayValue) throws CJDataValueException
    {
        if(hasDisplayValuePotential() && hasAttribute(CoreNode.DEFINITION))
        {
            // Null with ALLOWNULL clears the value. Null without it falls through to the lookup,
            // which then fails unless some definition child matches.
            if((displayValue == null) && getBooleanAttribute(CoreNode.ALLOWNULL)) {
                setAttribute(CoreNode.VALUE, null);
                return;
            }

            // Find definition set and search for child node with given display name.

            CoreNode defSet;

            try {
                defSet = getCoreNodeAttribute(CoreNode.DEFINITION);
            }
            catch (CoreNotFoundException e) {
                throw new CJDataValueException("Cannot find definition node for \"" + this.toString() + "\"; " +
                    e.getMessage(), e);
            }

            CoreNode defNode;
            try {
                defNode = defSet.getChildByAttribute(CoreNode.DISPLAY_NAME, displayValue, true);
            }
            catch (CoreNotFoundException e)
            {
                // That display name was not found in the definition, so build up
                // the exception message. It will include a list of the valid names.

                List<CoreNode> defChildren = defSet.getChildren();
                // Lists every definition child's display name in the error. Two children "Low" and
                // "High" give "[Low,High]".
                StringBuffer buff = new StringBuffer("[");
                Iterator<CoreNode> it = defChildren.iterator();
                while (it.hasNext()){
                    CoreNode child = it.next();
                    buff.append(child.getDisplayName());
                    if (it.hasNext())
                        buff.append(",");
                }
                buff.append("]");

                throw new CJDataValueException("Value \"" + displayValue + "\" is illegal for " +
                    this.toString() + ". Valid choices are " + buff, e);
            }

            // setAttribute with VALUE hands over to setValueString with options 0, so the normal
            // change checks, audit and handlers apply.
            setAttribute(CoreNode.VALUE, defNode.getAttribute(CoreNode.KEY));
        }
        else
            setValueStringAfterValidation(displayValue);
    }

    public final void setTransientValueString(String val)
    {
        setValueString(val, 1);
    }

    /**
     * Queues a CHILD dirty entry for this node without changing any attribute.
     */
    final void createChildChangedNotification()
    {
        session.addToDirtyDataList(this, CHILD, false);
    }

    /**
     * The base rule only rejects a null VALUE when ALLOWNULL is false; subclasses add their own
     * checks.
     */
    public void validate(NodeAttribute attr, String testVal) throws CJDataValueException
    {
        if(testVal == null && attr == CoreNode.VALUE && !getBooleanAttribute(CoreNode.ALLOWNULL)) 
            throw new CJDataValueException("node does not allow value of null");
    }

    /**
     * Checks the current, link-resolved value.
     */
    public final void checkValueNotNull() throws CJDataValueException
    {
        if(getValueString() == null)
            throw new CJDataValueException("Value field is NULL for " + this.toString());
    }
    
    /**
     * Checks the committed data's raw VALUE, ignoring uncommitted changes and link resolution.
     */
    public final void checkDbValueNotNull() throws CJDataValueException
    {
        if(real.getString(CoreNode.VALUE, null) == null)
            throw new CJDataValueException("Real value field is NULL.");
    }


    /**
     * An empty or missing ACCESS is never sub-access. Otherwise AccessSpecifier decides from the
     * raw attribute, the Gen5 device model name and the node type.
     */
    public final boolean isSubAccess()
    {
        String accessSpecifierAttribue = getAttribute(ACCESS, "");

        if(accessSpecifierAttribue.isEmpty()) {
            return false;
        }

        return AccessSpecifier.isSubAccess(accessSpecifierAttribue, getGen5DeviceModelName(), getNodeType());
    }

    /**
     * Children with computed dbids use their master's dbid, so one cache entry serves a whole blob
     * or delta tree.
     */
    protected long getGen5DeviceModelNameCacheKey() {
        long nodeDbid = getDbid();
        return CoreDbid.isComputedDbid(nodeDbid) ? CoreDbid.getMasterPartOfComputedDbid(nodeDbid) : nodeDbid;
    }

    // Cached per node (or per master for computed dbids); negative keys are not cached.
    private String getGen5DeviceModelName() {

        long nodeDbid = getGen5DeviceModelNameCacheKey();

        return nodeDbid >= 0
                ? gen5DeviceModelNameCache.computeIfAbsent(nodeDbid, dbid -> AccessSpecifier.determineGen5DeviceModelNameValue(this))
                : AccessSpecifier.determineGen5DeviceModelNameValue(this);
    }

    /**
     * Shared by every node in every session and keyed only by dbid. delete clears the whole map,
     * not just this node's entry.
     */
    private static final Map<Long, String> gen5DeviceModelNameCache = new ConcurrentHashMap<>();
    
    public static void clearGen5DeviceModelNameCache() {
        gen5DeviceModelNameCache.clear();
    }

    /**
     * False for the root, whose getParent returns null.
     */
    public final boolean isParentGen5List(){
        CoreNode parent = getParent();
        return parent != null &&
                AccessSpecifier.isGen5List(parent.getAccessString());
    }

    /**
     * Any validation failure is rethrown unchecked, so callers need not handle
     * CJDataValueException.
     */
    public final void setDisplayName(final String val)
    {
    	try
    	{
    		setAttribute(DISPLAY_NAME, val);
    	}
    	catch(CJDataValueException ex)
    	{
    		throw new CJRuntimeException("setDisplayName failed: " + ex.getMessage(), ex);
    	}
    }

    /**
     * Does nothing unless hasChildrenCats is true for this node.
     */
    public final void setChildrenCats(int val)
    {
        if(hasChildrenCats())
            setIntAttribute(CHILDREN_CATS, val);
    }

    public final void setReferenceName(final String newName)
    {
        setReferenceName(newName, true);
    }
    
    /**
     * Validates the name, lowercases it and works out the old and new paths before anything is
     * written, so the link table is updated from the old path. REFERENCE_NAME is then written with
     * the legality check skipped, since setAttribute refuses that attribute. Finally the session's
     * global-name cache and the refNameChanged hook are updated.
     */
    public final void setReferenceName(String newName, final boolean fixupUserMaintainedLinks)
    {
        try
        {
            RefName.validate(newName);
        }
        catch (CJDataValueException ex)
        {
            throw new CJRuntimeException("setReferenceName failed: " + ex.getMessage(), ex);
        }

        String oldName = getReferenceName();

        // Lowercasing happens after validation, so validation sees the caller's original case.
        newName = newName.toLowerCase();  // force lowercase

        String myOldPath = getPath();
        String myNewPath;

        // A global name is its own path; a local name is appended to the parent's path.
        if(RefName.isGlobal(newName))
        {
        	myNewPath = newName;
        }
        else
        {
            StringBuffer buf = new StringBuffer(100);

            // Fills buf with the parent's path, using the same global-reference stopping rule as
            // getPath, before the new name is appended.
            getRelativePathHelper(getParent(), null, buf, true);
            buf.append(newName);
            myNewPath = buf.toString();
        }

        // Runs before REFERENCE_NAME changes, so links still found under the old path can be moved
        // to the new one.
        updateLinkTableForRename(myOldPath, myNewPath, fixupUserMaintainedLinks);

        try
        {
            setAttributeHelper(REFERENCE_NAME, newName,true);
        }
        catch(CJDataValueException ex)
        {
            throw new CJRuntimeException("setReferenceName failed: " + ex.getMessage(), ex);
        }

        session.refreshGlobalRefNodesCache(oldName, newName, this);

        refNameChanged();
    }

    /**
     * Empty hook called after every successful rename.
     */
    public void refNameChanged() {};

	/**
	 * When the path changes, every node whose link targets a path starting with the new path has
	 * its value re-set with option 0x40. That forces each link to be looked up again even though
	 * the text is unchanged. Then all links under the old path are moved to the new one. Any
	 * failure is traced and rethrown unchecked.
	 */
	private void updateLinkTableForRename(String myOldPath, String myNewPath, final boolean fixupUserMaintainedLinks)
	{
		try{
        
        if (!myOldPath.equals(myNewPath)){
            // find existing links that already point at the new path
            Collection<LinkTable.LinkData> existingLinksToNewName =  session.linkTable.findLinksToStartsWith(myNewPath,(short)7);
            
            // re-set each linking node's value string so its link is refreshed
            for (LinkTable.LinkData orphanedLink:existingLinksToNewName){
                // A failure on one link is ignored so the remaining links are still refreshed.
                try {
                    String fromPath = orphanedLink.getFrom();
                    CoreNode urlNode = evalToNode(fromPath);
                    // Option 64 is bit 0x40, so setValueString writes even though the text equals
                    // what is stored.
                    urlNode.setValueString(urlNode.getValueString(), 64);
                } catch (CJException e){
                    //value string that isn't a valid reference was found.
                }
            }
            
        }
        
        // Runs whether or not the path changed, with the caller's choice about user-maintained
        // links.
        session.linkTable.updateAllLinks(myOldPath, myNewPath, fixupUserMaintainedLinks);
        
		}catch(Exception e){
			if(trace.general)
				trace.error("Exception changing reference name!  ", e);
			throw new CJRuntimeException(e.getMessage(), e);
		}
	}

    /**
     * Flags are stored as "true" or "false" with the legality check skipped. Failures are only
     * traced, so the caller cannot tell whether the flag changed.
     */
    public final void setFlag(NodeAttribute attr, boolean val)
    {
        try
        {
            setAttributeHelper(attr, val ? "true" : "false", true);
        }
        catch(CJDataValueException ex)
        {
            if (trace.general)
                trace.error("Cannot set flag: ", ex);
        }
    }

    /**
     * Reads this node's own data flag, with none of the parent delegation the named flag getters
     * apply.
     */
    public final boolean getFlag(NodeAttribute attr)
    {
        return getDbNodeData().getFlag(attr);
    }

    /**
     * Sets or clears the mask bits in the in-memory helper flags; other bits are left as they are.
     */
    private void setHelperFlags(short mask, boolean val)
    {
        if(val)
            helperFlags |= mask;
        else
            helperFlags &= ~mask;
    }

    /**
     * Computes the complete flag word from the XML text and does nothing if it equals the current
     * bits. Otherwise it records the change with the session under HAS_TEMP_CHILDREN_ONLY and
     * replaces every flag bit at once.
     */
    public final void setFlagsFromXml(String values)
    {
        int flags = getDbNodeData().computeEffectiveFlags(values);

        if(getDbNodeData().getAllFlagBits() == flags)
            return;

        session.modifyCoreNode(this, HAS_TEMP_CHILDREN_ONLY);

        getDbNodeData().setAllFlagBits(flags);
    }
    

    public final int getAllFlagBits()
    {
        return getDbNodeData().getAllFlagBits();
    }


    /**
     * Only the session and the committed data are set. parent and children start null, helperFlags
     * starts at 0, and deltaInfo and valueSets are filled in later.
     */
    protected BaseNode(CoreDataSession session, DbNodeData data) {
        this.session = session;
        this.real = data;
    }

    /**
     * Empty hook for subclasses that react to dirty-data notifications.
     */
    protected void handleChange(DirtyData dirtyData)
    {
    }
    
    /**
     * Order matters. The host parent is marked and the par stamp bumped while this node can still
     * reach its parent and equipment, and whether the node is temporary is captured before the
     * tree is deleted, because that check reads the parent. Temporary nodes are deleted without an
     * audit entry.
     */
    public void delete() throws CoreDatabaseException
    {
        markHostParentWithPFlag();
        // The shared model-name cache is cleared in full, since other entries may have been
        // derived through this node.
        clearGen5DeviceModelNameCache();
        
        bumpMyParStamp();

        boolean isTemp = getIsTemporaryNode();

        getSession().deleteNodeTreeHelper(this, false);

        if(!isTemp)
            session.logAuditNodeDeletion(this);
    }
    
    /**
     * A sub-access node, or a child of a Gen5 list, flags its host parent's PAR for writing,
     * unless the parent is itself being deleted.
     */
    private void markHostParentWithPFlag() {
        if ( isSubAccess() || isParentGen5List() ){
            BaseNode nodeParent = (BaseNode)getParent();
            if(!nodeParent.getMarkedForDelete()){
                nodeParent.doAutoMarkParNeedsWriting();
            }
        }
    }

    /**
     * Empty in the base class.
     */
    protected void deleteNode() throws CoreDatabaseException {
        // Hook for subclasses
    }

    protected void linkToThisDeleted(final CoreLinkNode theDeletedLink)
    {}

    protected void referenceToThisDeleted(final CoreReferenceNode theDeletedReference)
    {}

    /**
     * Final and derived only from the dbid, so nodes with the same dbid hash alike even across
     * sessions.
     */
    public final int hashCode() { return CoreDbid.hash(getDbid()); }

    /**
     * Dbid 1 is the root; getParent, getTreeType and toString all special-case it.
     */
    public final boolean isRootNode() { return getDbid() == 1L; }


    // --------------------------------------------------------------------------------
    // Generic node manipulation
    //

    public final CoreNode createChild(short nodeType, String referenceName) {
        return createChild(nodeType, referenceName, false, null);
    }
    
    public final CoreNode createChild(short nodeType, Constant referenceName) {
        return createChild(nodeType, referenceName.toString());
    }

    /**
     * The new child inherits this node's XML-only state and gets the given sort number without
     * auto-sorting.
     */
    public final CoreNode createChild(short nodeType, String referenceName, int sort)
    {
        return createChild(nodeType, referenceName, false, null, sort, getIsXMLOnlyNode());
    }

    public final CoreNode createChild(final short nodeType,
                                      final String referenceName,
                                      final boolean autoSort,
                                      final String displayName) {
       // Inherits this node's XML-only state and passes no explicit sort.
       return createChild(nodeType, referenceName, autoSort, displayName, getIsXMLOnlyNode());
    }

    public final CoreNode createChild(final short nodeType,
                                      final String referenceName,
                                      final boolean autoSort,
                                      final String displayName,
                                      final boolean xmlOnly) {
       // Sort -1 is passed on to CoreNodeUtility.createCoreNode when no sort is given.
       return createChild(nodeType, referenceName, autoSort, displayName, -1, xmlOnly);
    }

    /**
     * Validates the reference name, then builds new data holding only the node type and the
     * lowercased name. CoreNodeUtility creates and attaches the node; the display name is set
     * afterwards, children are optionally re-sorted, and onAddNode logs the addition and marks
     * host PAR writing.
     */
    private CoreNode createChild(final short nodeType,
                                 final String referenceName,
                                 final boolean autoSort,
                                 final String displayName,
                                 final int sort,
                                 final boolean xmlOnly)
    {
        try
        {
            RefName.validate(referenceName);
        }
        catch (CJDataValueException e)
        {
            String msg = "Failed to create node with reference name \"" + referenceName + "\" for parent " + this + ": ";
            if (trace.general)
                trace.error(msg, e);
            throw new CJRuntimeException(msg + e.getMessage(), e);
        }

        DbNodeData dnd = new DbNodeData();
        dnd.setShort(NODE_TYPE, nodeType);
        dnd.setString(REFERENCE_NAME, referenceName.toLowerCase());

        // Display name and sorting are applied after creation, so they go through the new node's
        // normal attribute writes.
        CoreNode coreNode = CoreNodeUtility.createCoreNode(this, dnd, sort, xmlOnly, false);

        if(displayName != null)
          coreNode.setDisplayName(displayName);

        if (autoSort)
            NodeTypeSort.sortMyChildren(this);

        onAddNode(coreNode);
        return coreNode;
    }
   
    /**
     * When the new child is sub-access or sits under a Gen5 list, markHostParentWithPFlag runs on
     * this node. That marks this node's parent only if this node itself passes the same access
     * test. The addition is audited in both cases.
     */
    private void onAddNode(final CoreNode coreNode)
    {
        if(coreNode != null)
        {
            if(coreNode.isSubAccess() || coreNode.isParentGen5List()) {
                markHostParentWithPFlag();
            }
            session.logAuditNodeAddition(coreNode);
        }
    }

    /**
     * Parents whose children are all temporary are not locked when a child is created.
     */
    void lockNodeForCreateChild()
    {
        if(!getHasTempChildrenOnly())
            acquireLock();
    }

    /**
     * Returns null for the root. On first use the parent is loaded by dbid and this node is
     * registered in the parent's child list without a transaction. A parent marked for delete
     * makes the call throw, even when the parent is already cached.
     */
    public final CoreNode getParent()
    {
        if(isRootNode())
            return null;

        if(parent == null)
        {
            try
            {
                this.parent = (BaseNode)session.getNode(getParentDbid(),true);
            }
            catch (CoreNotFoundException e)
            {
                if(getMarkedForDelete())
                    throw new CoreNodeDeletedException("Cannot find parent of " + getReferenceName() +
                                                       " (dbid " + CoreDbid.toString(getDbid()) + ").  " +
                                                       e.getMessage(),
                                                       e);
                else
                    throw new CoreIntegrityException("Cannot find parent of " + getReferenceName() +
                                                     " (dbid " + CoreDbid.toString(getDbid()) + ").  " +
                                                     e.getMessage(), e);
            }

            // Passing false updates only the in-memory list and, when needed, the data flag, with
            // no change recorded in the session.
            parent.addToListOfChildren(this, false);
        }

        if(parent.getMarkedForDelete())
            throw new CoreNodeDeletedException("Cannot get parent of node (" + toString() + ") that has been deleted");

        return parent;
    }

    public final List<CoreNode> getSiblings(boolean includeThis)
    {
        // This node is removed from the list returned by the parent's getChildren when includeThis
        // is false.
        List<CoreNode> v = getParent().getChildren();

        if(!includeThis)
            v.remove(this);

        return v;
    }

    public final boolean hasChild(Constant identifier) {
        return hasChild(identifier.toString());
    }

    public final boolean hasChild(String identifier)
    {
        return session.hasChild(this, identifier);
    }

    /**
     * True only if the child exists and its IS_INVISIBLE flag is clear.
     */
    public final boolean hasVisibleChild(String identifier)
    {
        if(session.hasChild(this, identifier))
        {
            try
            {
                CoreNode child = session.getChild(this, identifier);
                return !child.getIsInvisible();
            }
            catch(CoreNotFoundException e)
            {
                return false;  // shouldn't happen at this point...
            }
        }
        else
            return false;
    }

    /**
     * Absence is detected by catching CoreNotFoundException from the lookup.
     */
    public final boolean hasChildByAttribute(NodeAttribute na, String value)
    {
        try
        {
            getChildByAttribute(na, value);
            return true;
        }
        catch(CoreNotFoundException e)
        {
            return false;
        }
    }

    public final CoreNode getChildBySort(int sort) throws CoreNotFoundException
    {
        return session.getChildBySort(this, sort);
    }

    public final CoreNode getChildByAttribute(NodeAttribute na, String value) throws CoreNotFoundException
    {
        return session.getChildByAttribute(this, na, value, false);
    }

    public final CoreNode getChildByAttribute(NodeAttribute na, String value, boolean ignoreCase)
        throws CoreNotFoundException
    {
        return session.getChildByAttribute(this, na, value, ignoreCase);
    }

    public CoreNode getChildByType(short nodeType) throws CoreNotFoundException
    {
        return session.getChildByType(this, nodeType);
    }

    /**
     * Turns a missing child into a logged error with code 1002 and an unchecked integrity
     * exception.
     */
    public CoreNode getExpectedChildByType(short nodeType)
    {
        try
        {
            return getChildByType(nodeType);
        }
        catch(CoreNotFoundException e)
        {
            String msg = "Cannot find expected child: " + e.getMessage();

            session.logError(1002, msg);

            throw new CoreIntegrityException(msg, e);
        }
    }

    public final CoreNode getChildByCategory(int categories) throws CoreNotFoundException
    {
        return session.getChildByCategory(this, categories);
    }

    public final CoreNode getOnlyChild() throws CoreNotFoundException
    {
        return session.getOnlyChild(this);
    }

    public final CoreNode getChild(Constant identifier) throws CoreNotFoundException
    {
        return getChild(identifier.toString());
    }

    public final CoreNode createNewChild() throws CoreNotFoundException
    {
        return createNewChild(null);
    }

    /**
     * Enforces MAXLENGTH as the maximum child count: with MAXLENGTH 3 and 3 children, 3 + 1 > 3
     * throws. The DEFINITION node's only child is the template, which is cloned under this node
     * with the given name or a unique name made from the template's name.
     */
    public final CoreNode createNewChild(final String refName) throws CoreNotFoundException
    {
        if (hasAttribute(MAXLENGTH))
        {
            int maxLength = getIntAttribute(MAXLENGTH);
            if (getChildren().size() + 1 > maxLength)
                throw new CoreNotFoundException("Cannot create any more children, limit is " + maxLength);
        }

        CoreNode def = getCoreNodeAttribute(DEFINITION);

        CoreNode template = def.getOnlyChild();

        String name;

        if (refName == null)
            name = makeUniqueRefName(template.getReferenceName());
        else
            name = refName;

        return template.clone(this, name);
    }

    /**
     * Resolution order: "~" identifiers, lowercased and matched exactly against the map and then
     * by prefix; then global names through the session; then the ordinary child lookup; and
     * finally a depth-first search of transparent children. A non-empty identifier is expected,
     * because its first character is read at once.
     */
    public final CoreNode getChild(String identifier) throws CoreNotFoundException
    {
        CoreNode node = null;

        if(identifier.charAt(0) == '~')
        {
            identifier = identifier.toLowerCase();

            Constant pnodeType = (Constant)pnodeSearchMap.get(identifier);

            if(pnodeType != null)
            {
                // The numbers passed to findInTree are tree bits compared against getTrees.
                // "~up_network" resolves the same way as "~network".
                if     (pnodeType == PNODE_TARGET)  node = getCoreNodeAttribute(TARGET);
                else if(pnodeType == PNODE_DEFINITION) node = getCoreNodeAttribute(DEFINITION);
                else if(pnodeType == PNODE_PARENT) node = getParent();
                else if(pnodeType == PNODE_GEO) node = findInTree(1);
                else if(pnodeType == PNODE_NET) node = findInTree(2);
                else if(pnodeType == PNODE_CFG) node = findInTree(8);
                else if(pnodeType == PNODE_GRP) node = findInTree(4);
                else if(pnodeType == PNODE_HEAT) node = findInTree(32);
                else if(pnodeType == PNODE_COOL) node = findInTree(16);
                else if(pnodeType == PNODE_DEM) node = findInTree(64);
                else if(pnodeType == PNODE_EI) node = findInTree(128);
                else if(pnodeType == PNODE_DEVICE) node = findMyDevice();
                else if(pnodeType == PNODE_CONTROL_DEVICE) node = findMyControlDevice();
                else if(pnodeType == PNODE_EQUIPMENT) node = findMyEquipment();
                else if(pnodeType == PNODE_NETWORK) node = findMyNetwork();
                else if(pnodeType == PNODE_GCP) node = findMyGcp();
                else if(pnodeType == PNODE_UP_NETWORK) node = findMyNetwork();
                else if(pnodeType == PNODE_DOWN_NETWORK) node = getChildByCategory(32768);
                else if(pnodeType == PNODE_NETWORK_ARCNET) node = findMyArcnetNetwork();
                else if(pnodeType == PNODE_NETWORK_ETHERNET) node = findMyEthernetNetwork();
                else if(pnodeType == PNODE_NETWORK_MSTP) node = findMyMstpNetwork();
                else if(pnodeType == PNODE_NETWORK_BACNETIP) node = findMyBacnetipNetwork();
                else if(pnodeType == PNODE_NETWORK_BACNETIPV6) node = findMyBacnetIpv6Network();
                else if(pnodeType == PNODE_NETWORK_BACNETSC) node = findMyBacnetSCNetwork();
                else if(pnodeType == PNODE_OBJECT) node = findMyObject();
                else if(pnodeType == PNODE_SITE) node = findMySite();
                else if(pnodeType == PNODE_LAST) {
                    // Order by sort #.
                    List<CoreNode> kids = sort(getChildren());
                    // Children are ordered by sort number, so the last entry has the highest sort.
                    if (kids.size() > 0){
                        node = kids.get(kids.size() - 1);
                    }
                }
                else if(pnodeType == PNODE_NEW) node = createNewChild();
                else if(pnodeType == PNODE_PARAMETERS) node = findMeHere(findMyEquipment().getChild("legacy_fb").getChild("parameters"));
                else if(pnodeType == PNODE_STATUS) node = findMeHere(findMyEquipment().getChild("legacy_fb").getChild("status"));
                else if(pnodeType == PNODE_OSPACE) node = findMeHere(findMyEquipment().getChild("legacy_fb").getChild("ospace"));

                else if(pnodeType == PNODE_TRENDADDR)  // find the trend connection node for a trend address
                {
                    // Parses the trend address from the identifier without its "~", finds
                    // equipment by site, gateway, module and program, then scans its children of
                    // type 342. A match needs a hex "chan" equal to the channel and an "xad0"
                    // equal to the expander. Errors are traced and leave node null.
                    try
                    {
                        CmnetAddressInfo cmnetAddr = CmnetAddressInfo.parseTrendAddrSpec(this, identifier.substring(1));
                        CoreNode eqNode = CMnetBindingUtility.getEquipment(session, cmnetAddr.site, cmnetAddr.gateway, cmnetAddr.module, cmnetAddr.program);
                        List<CoreNode> list = eqNode.getChildrenByType((short)342);
                        Iterator it = list.iterator();
                        while(it.hasNext())
                        {
                            BaseNode testNode = (BaseNode)it.next();
                            // "chan" is parsed as base 16, so stored text "1A" compares as channel
                            // 26.
                            short chan = Short.parseShort(testNode.getChild("~parameters").getChild("chan").getValueString(), 16);

                            if((chan == cmnetAddr.channel) &&
                               (testNode.getChild("~parameters").getChild("xad0").asUnsigned().getValue() == cmnetAddr.expander))
                            {
                                node = testNode;
                                break;
                            }
                        }
                    }
                    catch(CJException e)
                    {
                        if(trace.general)
                            trace.error("Error finding trend for " + identifier, e);
                    }
                }
                else if(pnodeType == PNODE_COLOR)
                    node = findMyColor();
                else if(pnodeType == PNODE_PRIME)
                    node = findMyPrime();
                else if(pnodeType == PNODE_DEFNODE)
                	node = findMyDefNode();
                else if(pnodeType == PNODE_RNET_LOCAL_ACCESS)
                    node = findMyRnetLocalAccessNode();
            }
            else if(identifier.startsWith(PNODE_NETWORK_ARCNET.toString()))
                node = parsePortAndFindNetwork(MediaType.ARCNET, identifier);
            else if(identifier.startsWith(PNODE_NETWORK_ETHERNET.toString()))
                node = parsePortAndFindNetwork(MediaType.ETHERNET, identifier);
            else if(identifier.startsWith(PNODE_NETWORK_MSTP.toString()))
                node = parsePortAndFindNetwork(MediaType.MS_TP, identifier);
            else if(identifier.startsWith(PNODE_NETWORK_BACNETIPV6.toString())) // MUST be before ~network_bacnetip !! Oddity of using .startWith
            	node = parsePortAndFindNetwork(MediaType.BACNET_IPV6, identifier);
            else if(identifier.startsWith(PNODE_NETWORK_BACNETIP.toString()))
                node = parsePortAndFindNetwork(MediaType.BACNET_IP, identifier);
            else if(identifier.startsWith(PNODE_NETWORK_BACNETSC.toString()))
                node = parsePortAndFindNetwork(MediaType.BACNET_SC, identifier);
            else if(identifier.startsWith(PNODE_DRIVER_INFO.toString()))
                node = parseDriverInfo(identifier);
            else if(identifier.startsWith(PNODE_CHANGETREE.toString()))
                node = parseTildeChangeTree(identifier);
            else if(identifier.startsWith(PNODE_ADDR.toString()))
            {
            	// Parses the address from the identifier without its "~" and returns the equipment
            	// it names. A parse or lookup error is traced and leaves node null for the
            	// ordinary lookup below.
            	try
	            {
	            	CmnetAddressInfo cmnetAddr = CmnetAddressInfo.parseAddrSpec(this, identifier.substring(1));
                    node = CMnetBindingUtility.getEquipment(session, cmnetAddr.site, cmnetAddr.gateway, cmnetAddr.module, cmnetAddr.program);
	            }
	            catch(CJException e)
	            {
	                if(trace.general)
	                    trace.error("Error finding equipment for " + identifier, e);
	            }
            }
            else if (identifier.startsWith(PNODE_TREND_LEVEL.toString()))
            {
            	// The trend-level item is returned directly and bypasses the ordinary child
            	// lookup; outside categories 256 it throws.
            	CoreNode myDevice = findMyDevice();
            	if(myDevice.isInCategory(256))
            	{
            		CoreBACnetHWDevice device = (CoreBACnetHWDevice)myDevice;
            		return device.getBacnetProtocolItem("trend_Conformance_level");
            	}
            	else
            	{
            		throw new CoreNotFoundException("Must be in a bacnet device to use "+PNODE_TREND_LEVEL.toString());
            	}
            }
            else if (identifier.startsWith(PNODE_INSTANCE.toString()))
            {
                // Returned directly, so a failure here never reaches the transparent-child search.
                return parseInstance(identifier);
            }
        }
        else if(RefName.isGlobal(identifier))
            node = session.getNode(identifier);

        // Reached when no pseudo-identifier or global name produced a node, including a "~"
        // identifier that resolved to nothing.
        if(node == null)
        try
        {
            node = session.getChild(this, identifier);
        }
        catch(CoreNotFoundException e)
        {
            List children = getChildren();

            Iterator it = children.iterator();

            // Stops at the first transparent child that resolves the identifier. The recursive
            // getChild also searches that child's own transparent children.
            while(it.hasNext() && (node == null))
            {
                BaseNode child = (BaseNode)it.next();

                if(child.getIsTransparent())
                {
                    try
                    {
                        node = child.getChild(identifier);
                    }
                    catch(CoreNotFoundException e1)
                    {
                            // ignore - keep searching
                    }
                }
            }

            // The original exception is rethrown, so the message describes the direct lookup, not
            // the transparent search.
            if(node == null)
                // Didnt find it in transparent children either.
                throw e;
        }

        return node;
    }


    /**
     * Reads the number in parentheses and asks the device for equipment with that program number;
     * for example "~instance(7)" looks up program 7. A missing argument or non-numeric text
     * becomes CoreNotFoundException.
     */
    private CoreNode parseInstance(String identifier) throws CoreNotFoundException {
        CoreHWDevice myDevice = (CoreHWDevice)findMyDevice();
        String arg = getPnodeArgument(identifier);
        if (arg == null)
            throw new CoreNotFoundException("~instance requires a parameter");
        try {
            int num = Integer.parseInt(arg);
            return myDevice.getEquipmentByProgramNumber(num);
        }
        catch(NumberFormatException e) {
            throw new CoreNotFoundException("~instance parameter '" + arg + "' is not a number");
        }
    }


    public CoreNode getExpectedChild(Constant identifier) {
        return getExpectedChild(identifier.toString());
    }

    /**
     * Turns a missing child into a logged error with code 1002 and an unchecked integrity
     * exception.
     */
    public final CoreNode getExpectedChild(String identifier)
    {
        try
        {
            return getChild(identifier);
        }
        catch(CoreNotFoundException e)
        {
            String msg = "Cannot find expected child: " + e.getMessage();

            session.logError(1002, msg);

            throw new CoreIntegrityException(msg, e);
        }
    }
    
    /**
     * When TILDE_PARAMETER_PATH is non-empty, that path is evaluated from targetParent. Otherwise
     * targetParent's child with this node's reference name is returned.
     */
    private CoreNode findMeHere(CoreNode targetParent) throws CoreNotFoundException
    {
    	String refPath = getAttribute(CoreNodeConstants.TILDE_PARAMETER_PATH);
    	if ((refPath!=null) && (!refPath.equals(""))) {
    		 CoreNode target;
			try {
				target = targetParent.evalToNode(refPath);
			}
			catch(CoreExpressionException ex)
			{
				String msg = "Cannot find path to \"" + refPath + "\" at \"" + targetParent + "\"";
				if (trace.general)
	                trace.error(msg);
				throw new CoreNotFoundException(
						msg, ex);
			}
	         return target;
    	}
        return targetParent.getChild(getReferenceName());
    }
    
    /**
     * The argument names a child of the root's "trees" node. That tree root's tree type value is
     * then passed to findInTree as the tree bit to search.
     */
    private CoreNode parseTildeChangeTree(String identifier)
                            throws CoreNotFoundException
    {
        String referenceName = getPnodeArgument(identifier);

        if( referenceName == null )
            throw new CoreNotFoundException("cannot evaluate child: " +
                                            PNODE_CHANGETREE + " requires parameters");

        try
        {
            CoreNode treeRoot = session.getRoot().getChild("trees").getChild(referenceName);
            return findInTree(treeRoot.getTreeType());
        }
        catch(CoreNotFoundException ex)
        {
            throw new CoreNotFoundException("Error evaluating " + PNODE_CHANGETREE + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Tree type 1 goes through the equipment, tree type 2 takes the nearest ancestor-or-self in
     * categories 4096, and any other tree type has no device.
     */
    public CoreNode findMyDevice() throws CoreNotFoundException
    {
        if(getTreeType() == 1)
            return findMyEquipment().findMyDevice();
        else if(getTreeType() == 2)
            return findAncestorOfCategory(4096);
        else
            throw new CoreNotFoundException("findMyDevice: can't find device for " + toString());
    }

    /**
     * Tree type 2 uses findMyDevice directly; tree type 1 asks the equipment.
     */
    public CoreNode findMyControlDevice() throws CoreNotFoundException
    {
        if(getTreeType() == 1)
            return findMyEquipment().findMyControlDevice();
        else if(getTreeType() == 2)
            return findMyDevice();
        else
            throw new CoreNotFoundException("findMyDevice: can't find device for " + toString());
    }

    /**
     * The driver is the device's child named "driver".
     */
    public CoreNode findMyDriver() throws CoreNotFoundException
    {
        return findMyDevice().getChild("driver");
    }

    /**
     * Takes the trimmed text between the first "(" and the first ")" when that ")" comes after the
     * "(". For example, "~instance( 12 )" gives "12", while "~x" and ")(" give null.
     */
    private String getPnodeArgument(String identifier)
    {
    	int positionOfOpeningParenthesis = identifier.indexOf('(');
    	int positionOfClosingParenthesis = identifier.indexOf(')');
    	if(positionOfOpeningParenthesis>=0 &&
    		positionOfClosingParenthesis>positionOfOpeningParenthesis) {
            return identifier.substring(positionOfOpeningParenthesis + 1, positionOfClosingParenthesis).trim();
    	}
    	return null;
    }                                             

    /**
     * Every network media goes through the alias-aware lookup here. A non-numeric port throws an
     * unchecked exception rather than CoreNotFoundException.
     */
    private CoreNode parsePortAndFindNetwork(MediaType media, String identifier)
                            throws CoreNotFoundException
    {
        String infoType = getPnodeArgument(identifier);

        if( infoType == null )
            throw new CoreNotFoundException("cannot evaluate network port: " +
                                            "~bacnet_xxx_network requires parameters");
        try
        {
            int portno = Integer.parseInt(infoType);
            return findMyNetworkAllowAlias(media, portno);
        }
        catch(NumberFormatException ex)
        {
            throw new CJRuntimeException("Invalid port defined in driver. Expected number got " + infoType);
        }
    }

    private CoreNode parseDriverInfo(String identifier)
                            throws CoreNotFoundException
    {
        String infoType = getPnodeArgument(identifier);

        if( infoType == null )
            throw new CoreNotFoundException("cannot evaluate child: " +
                                            PNODE_DRIVER_INFO + " requires parameters");

        return getDriverInfoChild(infoType);
    }
	
	/**
	 * Tries the driver's own info node first. If that is missing, it evaluates the default driver
	 * info path followed by the argument, and converts a failure there into CoreNotFoundException.
	 */
	private CoreNode getDriverInfoChild(String infoType)
	                        throws CoreNotFoundException
	{
		try
		{
			return DriverInfo.create(this).locateInfoNode(infoType);
		}
        catch(CoreNotFoundException e)
        {
            // fall back onto default set
        	try
        	{
                return evalToNode(XMLPath.DEFAULT_DRIVER_INFO_PATH.toString() + infoType);
        	}
        	catch(CoreExpressionException ex3)
        	{
        		throw new CoreNotFoundException("Default driver info does not have child of '" + infoType + "'",ex3);
        	}
        }    
	}

    /**
     * Finds the node whose parent has type 105, starting from this node or, outside tree type 2,
     * from its network, and climbing toward the root. The result is cast to CoreNetwork.
     */
    public final CoreNetwork findMyConnectionPoint() throws CoreNotFoundException
    {
        if(isRootNode())
            throw new CoreNotFoundException("Can not get connection point for root node " + toString());

        if(getParent().getNodeType() == 105)
            return (CoreNetwork)this;

        CoreNode candidate = this;

	    if(candidate.getTreeType() != 2)
	        candidate = candidate.findMyNetwork();
	    
	    while(!candidate.isRootNode()) {
	        if(candidate.getParent().getNodeType() == 105)
                return (CoreNetwork)candidate;
	        
	        candidate = candidate.getParent();
	    }

        throw new CoreNotFoundException("Cannot find connection point for node " + toString());
    }

	// may resolve to a BACnet/SC network standing in for BACnet/IP
	public final CoreNode findMyBacnetipNetwork() throws CoreNotFoundException {
		// Uses port 1 and may fall back to a BACnet/SC network through the alias rule in
		// findMyNetworkHelper.
		return findMyNetworkAllowAlias( MediaType.BACNET_IP, 1 );
	}

    /**
     * Port 1 with no alias fallback; findMyBacnetSCNetwork below does the same.
     */
    public final CoreNode findMyBacnetIpv6Network() throws CoreNotFoundException {
        return findMyNetwork( MediaType.BACNET_IPV6, 1 );
    }

    public final CoreNode findMyBacnetSCNetwork() throws CoreNotFoundException {
        return findMyNetwork( MediaType.BACNET_SC, 1 );
    }

    public final CoreNode findMyCMnetipNetwork() throws CoreNotFoundException{
        // see if I am the network first.
        if( (getCategories() & 0x8000) != 0 &&
                MediaType.fromString(getAttribute(MEDIA_TYPE)) == MediaType.CMNET)
            return this;

        // Checks only the device's immediate parent, then the device's first child with MEDIA_TYPE
        // CMNET, ignoring case.
        BaseNode myDevice = (BaseNode)findMyDevice();
        try {
            return myDevice.getParentByAttribute(MEDIA_TYPE, MediaType.CMNET.toString(), true);
        }
        catch(CoreNotFoundException e) {
           return myDevice.getChildByAttribute(MEDIA_TYPE, MediaType.CMNET.toString(), true);
        }
    }

    /**
     * Inspects only the immediate parent, not further ancestors; an absent attribute or a
     * different value throws.
     */
    private CoreNode getParentByAttribute(NodeAttribute attrib, String value, boolean ignorecase)
                            throws CoreNotFoundException
    {
        CoreNode parent = getParent();

        if(parent.hasAttribute(attrib)){
            if(ignorecase) {
                if(parent.getAttribute(attrib).equalsIgnoreCase(value))
                    return parent;
            }
            else if(parent.getAttribute(attrib).equals(value))
                return parent;
        }
        throw new CoreNotFoundException("Parent node of attribute: " + attrib + " not found.");        
    }

    public final CoreNode findMyNetwork(MediaType media, int port_identifier) 
                            throws CoreNotFoundException
    { 
    	return findMyNetworkHelper(media, port_identifier, false);
    }
    
    
    public final CoreNode findMyNetworkAllowAlias(MediaType media, int port_identifier)
                            throws CoreNotFoundException
    { 
    	return findMyNetworkHelper(media, port_identifier, true);
    }

    
    /**
     * Checks this node itself, then the device's parent, then the device's children, each matched
     * by media type and port. For a BACnet/IP request that allows aliases, when the parent network
     * allows SC with an IP proxy, the search is repeated once for BACnet/SC with aliases off, so
     * it cannot repeat.
     */
    private final CoreNode findMyNetworkHelper( MediaType media, int port_identifier, boolean allowAlias) throws CoreNotFoundException{
        
        //IF I'm a network(The Gen5NetworkNode associated with media type argument).
        if( ( isInCategory(32768) && (MediaType.fromString(getAttribute(MEDIA_TYPE)) == media) ) )
                return this;
        BaseNode myDevice = (BaseNode)findMyDevice();
 
        CoreNode foundNode = null;
 
        //check if parent is the one you are looking for matching both media type and port_identifier
         
        foundNode =  checkParent(myDevice, media, port_identifier);
        
        // Children are searched only when the parent did not match.
        if(foundNode == null )
        	//check if any of the children could be the kind of network you are looking for.
             foundNode =  checkChild(myDevice, media, port_identifier);

        if(foundNode != null)
        	return foundNode;
        
        //if not, check if bacnetip and find the SCNetwork associated with this bacnetip.
        if (allowAlias && media == MediaType.BACNET_IP)
        {
        	// The device's parent is cast to CoreNetwork to ask about the SC proxy setting.
        	CoreNetwork network = (CoreNetwork) myDevice.getParent();
        	if (network.isAllowScWithIpProxy())
        	{
        		return findMyNetworkHelper(MediaType.BACNET_SC, port_identifier, false);
        	}
        }
        
        throw new CoreNotFoundException("Could not find " + media.toString()+" type network with port identifier "+port_identifier);
     
    }

	/**
	 * A child matches only if it carries PORT_IDENTIFIER and that value equals the requested port.
	 */
	private CoreNode checkChild(BaseNode myDevice, MediaType media, int port_identifier) {
		List<CoreNode> children =  myDevice.getChildrenByAttribute(MEDIA_TYPE, media.toString(), true);
		//loop through children to find one with the correct port_identifier.
		 for(CoreNode child:children){
	            if(child.hasAttribute(CoreNode.PORT_IDENTIFIER) && port_identifier == child.getIntAttribute(CoreNode.PORT_IDENTIFIER, -1))
	                    	 return child;
		 }
		return null;
	}

	/**
	 * The device's own PORT_IDENTIFIER, defaulting to 1, must equal the requested port for its
	 * parent to count. For example, a device with no PORT_IDENTIFIER under a matching network
	 * satisfies port 1.
	 */
	private CoreNode checkParent(BaseNode myDevice, MediaType media, int port_identifier) {
		try {
			CoreNode parent = myDevice.getParentByAttribute(MEDIA_TYPE, media.toString(), true);
			if ( port_identifier != myDevice.getIntAttribute(CoreNode.PORT_IDENTIFIER,1))
			{
				return null;
			}
			else
			{
				return parent;
			}
		} 
		catch (CoreNotFoundException e) {
			return null;
		} 
	}

    public final CoreNode findMyArcnetNetwork() throws CoreNotFoundException 
    {
        return findMyNetwork( MediaType.ARCNET, 1 );
    }

    public final CoreNode findMyEthernetNetwork() throws CoreNotFoundException
    {
        return findMyNetwork( MediaType.ETHERNET, 1 );

    }

    public final CoreNode findMyMstpNetwork() throws CoreNotFoundException 
    {
        return findMyNetwork( MediaType.MS_TP, 1 );
    }
    
    /**
     * True for a node in categories 32768 whose MEDIA_TYPE parses to the requested media.
     */
    private boolean amINetworkAndMyMediaType(CoreNode n, MediaType m)
    {
    	if (n.isInCategory(32768))
    	{
    		MediaType mt = MediaType.fromString(n.getAttribute(MEDIA_TYPE)); 
    		if (mt == m)
    		{
    			return true;
    		}
    	}
    	return false;

    }

    /**
     * Collects matching networks in this order: this node, the device's parent, then the device's
     * children of type 202. Each candidate is tested on its own, without checks against the others
     * already collected.
     */
    public final List<CoreNode> findMyNetworks(MediaType media) 
                            throws CoreNotFoundException
    {
		List<CoreNode> networks = new ArrayList<CoreNode>();

		//IF I'm a network(The Gen5NetworkNode associated with media type argument).
		if( amINetworkAndMyMediaType(this, media) )
		{
			networks.add(this);
		}
		BaseNode myDevice = (BaseNode)findMyDevice();
		CoreNode parentNetwork  = myDevice.getParent();
		//check if parent is the one you are looking for matching both media type
		if (amINetworkAndMyMediaType(parentNetwork, media))
		{
			networks.add(parentNetwork);
		}

		//also search the children for this device for networks
		List<CoreNode> childNetworks = myDevice.getChildrenByType((short)202);
		for (CoreNode child : childNetworks) {
			if (amINetworkAndMyMediaType(child, media))
			{
				networks.add(child);
			}
		}		
		return networks;
    }
    
    /**
     * A node in categories 0x8000 is its own network; otherwise the device's parent is used.
     */
    public CoreNode findMyNetwork() throws CoreNotFoundException
    {
        if((getCategories() & 0x8000) != 0)
            return this;
        else
            return findMyDevice().getParent();
    }

    /**
     * Type 105 is its own site and type 599 uses its parent. Nodes in categories 134221824 recurse
     * through their parent, and all others search upward from their network for a type 105
     * ancestor.
     */
    public CoreNode findMySite() throws CoreNotFoundException
    {
        if (getNodeType() == 105)
            return this;
        else if (getNodeType() == 599)
            return getParent();
        else if (isInCategory(134221824))
            return getParent().findMySite();
        else
            return findMyNetwork().findAncestorOfType((short)105);
    }
    
    /**
     * Takes the nearest ancestor in categories 2097152, computes this node's path relative to it,
     * and evaluates that path inside the ancestor's DEFINITION node. A path that does not resolve
     * there means the node exists only in the instance.
     */
    public CoreNode findMyDefNode() throws CoreNotFoundException { 
    	CoreNode instanceBase = findAncestorOfCategory(2097152);
    	String relPath = getRelativePath(instanceBase);
    	CoreNode defNode = instanceBase.getCoreNodeAttribute(DEFINITION);
    	try {
    		return defNode.evalToNode(relPath);
    	}
    	catch (CoreExpressionException e) {
    		throw new CoreNotFoundException(relPath + " is only in the instance", e);
    	}
    	
    }

    private CoreNode findMyRnetLocalAccessNode() throws CoreNotFoundException
    {
        // Valid only for nodes in categories 1048576 whose driver is a CoreEquipmentNode.
        if (!isInCategory(1048576)) {
            throw new CoreNotFoundException("Rnet local access not valid here");
        }
        CoreNode driver = findMyDriver();
        if (driver instanceof CoreEquipmentNode) {
            return ((CoreEquipmentNode)driver).getRnetLocalAccessNode();
        } else {
            throw new CoreNotFoundException("This device does not support Rnet local access");
        }
    }

    /**
     * Starts from the nearest ancestor in categories 8388608, or else the nearest ancestor of type
     * 200. It then follows DEFINITION links until it reaches a type 200 node; a broken link throws
     * CoreNotFoundException.
     */
    public CoreNode findMyGcp() throws CoreNotFoundException
    {
        CoreNode node;

        try
        {
            node = findAncestorOfCategory(8388608);
        }
        catch (CoreNotFoundException e)
        {
            node = findAncestorOfType((short)200);
        }

        while (node.getNodeType() != 200)
            node = node.getCoreNodeAttribute(DEFINITION);

        return node;
    }

    /**
     * Node types 2, 71 and 3 start from the node named by their TARGET attribute. The result is
     * the nearest ancestor-or-self in categories 8388608.
     */
    public CoreNode findMyEquipment() 
                            throws CoreNotFoundException
    {
        CoreNode logicalNode = this;

        try
        {
            // For these node types, start with the target node

            short nodeType = logicalNode.getNodeType();
            if(nodeType == 2 ||
               nodeType == 71 ||
               nodeType == 3)
                logicalNode = getCoreNodeAttribute(TARGET);

            return logicalNode.findAncestorOfCategory(8388608);
        }
        catch(CoreNotFoundException ex)
        {
            throw new CoreNotFoundException("findMyEquipment: couldn't find equipment for " + toString() + ": " +
                                            ex.getMessage(), ex);
        }
    }
    
    /**
     * Checks strict ancestors only, stopping at a node whose parent dbid is 0. Any ancestor in
     * categories 8192 or 1048576 counts as equipment.
     */
    public boolean isInEquipment() {
        CoreNode testNode = this;
        while(true) {
            if( testNode.getParentDbid() == 0l)
                return false;
            testNode = testNode.getParent();
            if(testNode.isInCategory(8192) || testNode.isInCategory(1048576)) {
                return true;
            }
        }
    }

    public CoreNode findMyObject() throws CoreNotFoundException
    {
        return findAncestorOfCategory(16384);
    }

    /**
     * Equipment in categories 524288 looks the block up by this node's reference name under
     * LOGIC_INFO/blocks of the equipment's definition. It uses the equipment itself as the
     * definition when the equipment is in categories 4194304. Other equipment uses this node's
     * DEFINITION grandparent, or the GCP's "blocks" list when there is no DEFINITION.
     */
    public CoreNode findMyBlockDef() 
                            throws CoreNotFoundException
    {
        CoreNode equip = findMyEquipment();

        if (equip.isInCategory(524288)) {

            CoreNode myEq = findMyEquipment();

            CoreNode defNode = myEq.isInCategory(4194304)  ?  myEq : myEq.getCoreNodeAttribute(DEFINITION);
            
            CoreNode logicInfo = defNode.getChild(RefName.LOGIC_INFO);
            
            return logicInfo.getChild("blocks").getChild(this.getReferenceName()).getCoreNodeAttribute(DEFINITION);

        }
        else {
            if (this.hasAttribute(DEFINITION)) {
                return getCoreNodeAttribute(DEFINITION).getParent().getParent();
            }
            else {
                String blockRefName = this.getReferenceName();
                
                CoreNode gcp = findMyGcp();
                
                CoreNode blocksList = gcp.getChild("blocks");
                CoreNode block = blocksList.getChild(blockRefName);
                return block.getCoreNodeAttribute(DEFINITION);
            }    
        }
    }

    /**
     * Builds the ancestry from the equipment down to this node. Equipment in categories 8448 takes
     * the second entry as the microblock. Equipment in categories 532480 takes the name of the
     * fourth entry and looks it up under the second entry's "ospace" child. A list that is too
     * short raises NoSuchElementException, which becomes CoreNotFoundException.
     */
    public CoreNode findMyMicroblock() throws CoreNotFoundException{

        try {
            CoreNode equip = findMyEquipment();

            List nodeList = getAncestryToNode(equip);

            // A first entry that is the root means the equipment was not on this node's ancestor
            // chain.
            if(nodeList.isEmpty() || ((CoreNode)nodeList.get(0)).isRootNode())
                throw new CoreNotFoundException("At root node");

            Iterator it = nodeList.iterator();
            CoreNode microblock;
            if(equip.isInCategory(8448)) {
                it.next();
                microblock = (BaseNode)it.next();
            }
            else if(equip.isInCategory(532480)) {
                it.next();
                BaseNode legacyfbNode = (BaseNode)it.next();
                it.next();
                microblock = (BaseNode)it.next();
                String mbname = microblock.getReferenceName();

                microblock = legacyfbNode.getChild("ospace").getChild(mbname);
            }
            else
                throw new CoreNotFoundException("Unknown equipment type");


            return microblock;

        }
        catch(CoreNotFoundException e) {
            throw new CoreNotFoundException("Node is not under a microblock",e);
        }
        catch(NoSuchElementException e) {
            throw new CoreNotFoundException("Node is not under a microblock",e);
        }

    }

    /**
     * The node itself is included, and every bit in catMask must be set. For example, mask 0x6
     * needs both 0x2 and 0x4. The walk stops with an exception at a node whose parent dbid is 0.
     */
    public final CoreNode findAncestorOfCategory(int catMask) throws CoreNotFoundException
    {
        CoreNode node = this;
        while((node.getCategories() & catMask) != catMask)
        {
            if(node.getParentDbid() == 0l)
                throw new CoreNotFoundException("no ancestor with category bits " + catMask);
            node = node.getParent();
        }
        return node;
    }

    /**
     * Returns the first node, from this one upward, that has every bit of any one of the masks.
     */
    public final CoreNode findAncestorOfCategories(int[] catMasks) throws CoreNotFoundException
    {
        CoreNode node = this;
        while(true)
        {
            for(int i = 0; i < catMasks.length; i++)
            {
                int catMask = catMasks[i];
                if((node.getCategories() & catMask) == catMask)
                {
                    return node;
                }
            }
            if(node.getParentDbid() == 0l)
                throw new CoreNotFoundException("no ancestor with category bits " + catMasks);
            node = node.getParent();
        }
    }

    /**
     * Ancestor-or-self search by exact node type; not final, so subclasses may override it.
     */
    public CoreNode findAncestorOfType(short nodeType) throws CoreNotFoundException
    {
        CoreNode node = this;
        while(node.getNodeType() != nodeType)
        {
            if(node.getParentDbid() == 0l)
                throw new CoreNotFoundException("no ancestor of type " + NodeType.toString(nodeType) + "(" + nodeType + ")");
            node = node.getParent();
        }
        return node;
    }

    /**
     * The first node on the chain matching any listed type wins. The error message lists every
     * type that was searched.
     */
    public final CoreNode findAncestorOfType(short[] nodeTypes) throws CoreNotFoundException
    {
        CoreNode node = this;
        while(true)
        {
            for(int i = 0; i < nodeTypes.length; i++)
            {
                if(node.getNodeType() == nodeTypes[i])
                    return node;
            }
            if(node.getParentDbid() == 0l)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("no ancestor of types ");
                for(int i = 0; i < nodeTypes.length; i++)
                    msg.append(NodeType.toString(nodeTypes[i])).append("(").append(nodeTypes[i]).append(") ");
                throw new CoreNotFoundException(msg.toString());
            }
            node = node.getParent();
        }
    }

    /**
     * Evaluates this node's path relative to its equipment inside the equipment's DEFINITION node.
     */
    public final CoreNode findMeInDefinition() throws CoreNotFoundException
    {
        try {
            CoreNode equipment = findMyEquipment();
            CoreNode definition = equipment.getCoreNodeAttribute(DEFINITION);
            return definition.evalToNode(getRelativePath(equipment));
        }
        catch (CoreExpressionException e) {
            if(trace.general)
                trace.error("Expression error while finding definition of node: " + this, e);
            throw new CoreNotFoundException("No definition found for " + this);
        }
    }

    /**
     * Returns a new empty list without calling the session when no children are flagged, so
     * callers may get a list that is not the session's.
     */
    public List<CoreNode> getChildren()
    {
        if(hasChildren())
            return session.getChildren(this);
        else
            return new ArrayList<CoreNode>(0);
    }
    
    /**
     * Also asks the session when a child was deleted, even if HAS_CHILDREN is clear, so deleted
     * children can be returned.
     */
    public final List<CoreNode> getUnfilteredChildren()
    {
    	if(!hasChildren() && !getChildDeleted())
    		return new ArrayList<CoreNode>(0);
    	else
    		return session.getUnfilteredChildren(this);
    }

    /**
     * Sorted by sort number through sort(); with no children flagged, a new empty list is
     * returned.
     */
    public final List<CoreNode> getSortedChildren()
    {
        if(hasChildren())
            return sort(session.getChildren(this));
        else
            return new ArrayList<CoreNode>(0);
    }

    /**
     * Same as getSortedChildren but ordered by sortForPresentation.
     */
    public final List<CoreNode> getChildrenSortedForPresentation() {
      if (hasChildren()) {
        return sortForPresentation(session.getChildren(this));
      }
      else {
        return new ArrayList<CoreNode>(0);
      }
    }

    public List<CoreNode> getChildrenByType(short nodeType)
    {
        return getChildrenByType(new short[] {nodeType});
    }

    /**
     * Filters getChildren, so the session's normal child view is matched against the attribute
     * value.
     */
    public List<CoreNode> getChildrenByAttribute(NodeAttribute na, String value, boolean ignoreCase)
    {
        return filterByAttribute(getChildren(), na, value, ignoreCase);
    }

	/**
	 * Uses the session's loaded children and drops marked-for-delete children only when
	 * CHILD_DELETED is set.
	 */
	public final List<CoreNode> getChildrenByType(short[] nodeTypes)
	{
		if(hasChildren())
		    return filterChildrenByType(session.loadChildren(this), nodeTypes);
		else
		    return new ArrayList<CoreNode>(0);
	}

	public final List<CoreNode> getChildrenByCategory(Category category)
	{
	    short[] nodeTypes = category.getNodeTypes();
	    return getChildrenByType(nodeTypes);
	}
	
    /**
     * Requires every bit of categories on a child, as the two-argument form does with orCategories
     * false.
     */
    public List<CoreNode> getChildrenByCategory(int categories) 
    {
    	return getChildrenByCategory(categories, false);
	}

	public final List<CoreNode> getChildrenByCategory(int categories, boolean orCategories)
	{
		if(hasChildren())
		    return filterChildrenByCategory(session.loadChildren(this), categories, orCategories);
		else
		    return new ArrayList<CoreNode>(0);
    }

    /**
     * Every requested bit must be set, so a mask of 0 always matches.
     */
    public boolean isInCategory(int categories)
    {
        return (getCategories() & categories) == categories;
    }

    /**
     * Depth comes from the session's display depth and names from the operator's locale.
     */
    public final String getDisplayPath()
    {
    	return getDisplayPath(session.getOperator().getUserLocale());
    }

    public final String getDisplayPath(int pathDepth)
    {
        StringBuffer buf = new StringBuffer(100);

        getDisplayPathHelper(this, pathDepth, session.getOperator().getUserLocale(), buf);

        return buf.toString();
    }
    
    public final  String getDisplayPath(Locale desiredLocale) {
    	int pathDepth = session.getDisplayDepth();

    	StringBuffer buf = new StringBuffer(100);

        getDisplayPathHelper(this, pathDepth, desiredLocale,buf);

        return buf.toString();
    	
    }
    
    /**
     * Only nodes without a master use up one level of depth, so blob and delta children add path
     * segments without shortening the path. Recursion stops at the root, at a tree root or when
     * depth reaches 0. Example with depth 2 and node c under b, neither with a master: c gets
     * depth 1, b gets depth 0, and the result is "b / c".
     */
    private static void getDisplayPathHelper(BaseNode node, int pathDepth, Locale desiredLocale, StringBuffer buf) {
        if(!node.hasMaster())
            pathDepth--;

        boolean recurse = pathDepth > 0 && !node.isRootNode() && !TreeType.isTreeRoot(node);

        if(recurse)
            getDisplayPathHelper((BaseNode)node.getParent(), pathDepth, desiredLocale, buf);

        // Falls back to the reference name when no display name resolves in the locale.
        String name = node.getAttributeHelper(DISPLAY_NAME, desiredLocale);

        if (name==null){
        	name = node.getReferenceName();
        }
        
        if(recurse)
            buf.append(" / ");

        buf.append(name);      	
    }
    
    /**
     * Returned top-down, with both ends included. If ancestor is not on the chain, the list runs
     * up to the root.
     */
    public final List<CoreNode> getAncestryToNode(CoreNode ancestor)
    {
        List<CoreNode> path = new ArrayList<CoreNode>();

        CoreNode node = this;

        path.add(0, node);

        while(node != ancestor && !node.isRootNode())
        {
            node = node.getParent();
            path.add(0, node);
        }

        return path;
    }

    /**
     * Stops at a global reference name, so the path can begin at a global node rather than "/".
     * getLongPath always goes to the root.
     */
    public String getPath()
    {
        return getRelativePath(null, true);
    }

    public final String getLongPath()
    {
        return getRelativePath(null, false);
    }

    public final String getRelativePath(CoreNode ancestor)
    {
        return getRelativePath(ancestor, true);
    }
    
    /**
     * Both nodes are wrapped as path nodes for RelativePathHelper; a null ancestor means the path
     * is measured from the root.
     */
    private final String getRelativePath(CoreNode ancestor, boolean stopAtGlobalRef)
    {
    	
        RelativePathHelper relativePathHelper = new RelativePathHelper(getPathNode(this));

        return relativePathHelper.getRelativePath(getPathNode(ancestor), stopAtGlobalRef);
    }
    
    private static void getRelativePathHelper(CoreNode node, CoreNode ancestor,
    										  StringBuffer buf, boolean stopAtGlobalRef)
    {
    	RelativePathHelper.getRelativePathHelper(getPathNode(node), getPathNode(ancestor), buf, stopAtGlobalRef);
    }
    
    /**
     * A null node stays null, which RelativePathHelper treats as "no ancestor".
     */
    private static PathNode getPathNode(CoreNode node){
    	if(node == null)
    		return null;
    	else
    		return new CorePathNode(node);
    }

    /**
     * Builds a path from `from` to this node: one "~parent/" for each step up to the first shared
     * ancestor, then this node's relative path down. For example, with sibling s under p and this
     * node named "me" under p, the result is "~parent/me". If from is a descendant of this node,
     * only the "~parent" steps remain, without a trailing slash.
     */
    public final String getRelativePathUsingParent(final CoreNode from)
    {
        if(from.getSession() != session)
            throw new IllegalArgumentException("The given node must be in the same data session as \"this\"");

        if(from == this)
            return "";

        List<CoreNode> ancestors = this.getAncestryToNode(session.getRoot());
        CoreNode node = from;
        int depth = 0;

        while(!ancestors.contains(node))
        {
            // Stepping through a node of type 5 or 66 means the two nodes are in different trees.
            if(node.getNodeType() == 5 || node.getNodeType() == 66)
                throw new IllegalArgumentException("Cannot find relative paths between nodes in different trees");

            node = node.getParent();
            depth++;
        }

        String relPath = null;

        if(node != this)
        {
            relPath = getRelativePath(node);

            // A global relative path is returned as it stands, without any "~parent/" prefix.
            if(RefName.isGlobal(relPath))
                return relPath;
        }

        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < depth; i++)
            buf.append("~parent/");

        if(relPath != null && relPath.length() > 0)
            buf.append(relPath);
        else
            buf.deleteCharAt(buf.length() - 1);

        return buf.toString();
    }

    /**
     * After cloning, every link attribute that has a value is cleared in the raw data and then
     * written again. Because the stored text is now null, the write cannot be skipped as
     * unchanged, and the link table registers the new node. VALUE uses option 138, bits 0x80, 0x08
     * and 0x02, which skips the audit detail and the par stamp bump but still fires the post-write
     * handler.
     */
    protected void cloned()
    {
        List<NodeAttribute> linkAttrs = LinkTable.getLinkAttributes(this);

        if(linkAttrs != null)
        {
            for(NodeAttribute linkAttr : linkAttrs)
            {
                try
                {
                    String value = getAttribute(linkAttr);
                    if(value != null)
                    {
                        getDbNodeData().setString(linkAttr, null);

                        if(linkAttr == VALUE)
                            setValueString(value, 138);
                        else
                            setAttribute(linkAttr, value);
                    }
                }
                catch(CJDataValueException e)
                {
                    session.logError(1002, e.getMessage());
                }
            }
        }
    }
    
    /**
     * Empty hook for subclasses.
     */
    protected void treeCloned(){};

    /**
     * When this node is not in the tree, types 3, 2 and 71 retry through their TARGET node, and
     * all other types throw. Otherwise the session locates the tree entry.
     */
    public final CoreNode findInTree(int treeBit) throws CoreNotFoundException
    {
        if((getTrees() & treeBit) == 0)
        {
            if(getNodeType() == 3 || getNodeType() == 2 || getNodeType() == 71)
            {
                try
                {
                    return getCoreNodeAttribute(TARGET).findInTree(treeBit);
                }
                catch(CoreNotFoundException e)
                {
                    throw new CoreNotFoundException(toString() + " is not in tree " + treeBit, e);
                }
            }
            else
                throw new CoreNotFoundException(toString() + " is not in tree " + treeBit);
        }

        return session.findInTree(this, treeBit);
    }

    public final boolean isInTree(int treeBit) {
        return (getTrees() & treeBit) != 0;
    }

    /**
     * Types 105 and 202, and nodes in categories 4352 or 16640, count as discovered when they have
     * LAST_SCAN. Other nodes ask their parent, and the root is never discovered.
     */
    public final boolean isDiscovered()
    {
        short nodeType = getNodeType();
    	if(nodeType == 105
           || nodeType == 202
           || isInCategory(4352)
           || isInCategory(16640))
            return hasAttribute(LAST_SCAN);
    	else if(isRootNode())
            return false;
    	else
            return getParent().isDiscovered();
    }

    /**
     * True if the persisted HAS_CHILDREN or IS_MOUNT_POINT flag is set, or the in-memory
     * temp-children bit is.
     */
    public final boolean hasChildren()
    {
        return getDbNodeData().getFlag(HAS_CHILDREN) || getDbNodeData().getFlag(IS_MOUNT_POINT) || ((helperFlags & ALL_CHILDREN_ARE_TEMP) != 0);
    }

    /**
     * Unlike hasChildren, this loads the children and confirms at least one is returned.
     */
    public final boolean hasPresentChildren()
    {
        boolean retVal = hasChildren();

        if (retVal)
        {
            List<CoreNode> top = getChildren();

            retVal = top.size() > 0;
        }
        return retVal;
    }

    /**
     * Uses the stored CHILDREN_CATS mask, which refreshChildrenCats keeps current. Every requested
     * bit must be present.
     */
    public final boolean hasChildrenOfCategory(int cats)
    {
        return (getChildrenCats() & cats) == cats;
    }

    /**
     * Returns false without loading anything when no children are flagged.
     */
    public boolean hasChildrenOfType(short nodeType)
    {
        if(!hasChildren())
            return false;

        return filterChildrenByType(session.loadChildren(this), new short[] {nodeType}).size() != 0;
    }

    /**
     * Types 66 and 67 are always viewable; other nodes go through the inherited PRIV_VIEW lookup.
     */
    public final boolean hasViewPriv()
    {
        if(getNodeType() == 66 || getNodeType() == 67)
            return true;

        return hasPriv(PRIV_VIEW);
    }

    /**
     * Type 31 also needs ScheduleGroupBase to allow the change; other types are blocked by any
     * TOOLS_LOCKED value.
     */
    public boolean hasEditPriv()
    {
        if(getNodeType() == 31)
            return hasPriv(PRIV_EDIT) && ScheduleGroupBase.canModifyGroup(this, null);
        else
            return hasPriv(PRIV_EDIT) && !hasAttribute(TOOLS_LOCKED);
    }

    /**
     * A null attribute means VALUE. Display names, including their language variants, use location
     * privilege 112 for types 9, 67 and 68 and 113 for categories 8192. DISABLED on categories
     * 4096 uses 214, markers are never editable, and NOTATIONS uses 117. Everything else,
     * including display names on other nodes, falls back to hasEditPriv().
     */
    public final boolean hasEditPriv(NodeAttribute attr)
    {
        if(attr == null)
            attr = VALUE;

        if(attr == DISPLAY_NAME || (attr.getBaseAttribute() == DISPLAY_NAME))
        {
            short nodeType = getNodeType();

            if(nodeType == 9 || nodeType == 67 || nodeType == 68)
                return session.getOperator().hasLocationPriv(this, 112);

            else if(isInCategory(8192))
                return session.getOperator().hasLocationPriv(this, 113);
        }
        else if(attr == DISABLED && isInCategory(4096))
            return session.getOperator().hasLocationPriv(this, 214);
        else if(attr == MARKERP || attr == SCREEN_MARKERP)
            return false;  // marker and screen marker are never editable
        else if(attr == NOTATIONS)
            return session.getOperator().hasLocationPriv(this, 117);

        return hasEditPriv();
    }

    public final boolean hasFuncPriv(int privilege)
    {
        return session.getOperator().hasLocationPriv(this, privilege);
    }

    /**
     * Returns the first non-zero value of attr on this node or an ancestor. An invisible node on
     * the way gives -1, and reaching a node whose parent dbid is 0 without a value gives 0.
     */
    public final int getPrivilegeRequired(NodeAttribute attr)
    {
        CoreNode testNode = this;

        for(;;)
        {
            if(testNode.getIsInvisible())
                return -1;

            if(testNode.hasAttribute(attr))
            {
                int privNum = testNode.getIntAttribute(attr);

                if(privNum != 0)
                    return privNum;
            }

            if(testNode.getParentDbid() == 0l)
                return 0;

            testNode = testNode.getParent();
        }
    }

    /**
     * Same upward search as getPrivilegeRequired, but the found number is checked against the
     * operator. An invisible node denies access, and with no number anywhere only PRIV_VIEW is
     * granted.
     */
    private boolean hasPriv(NodeAttribute attr)
    {
        CoreNode testNode = this;

        for(;;)
        {
            if(testNode.getIsInvisible())
                return false;

            if(testNode.hasAttribute(attr))
            {
                int privNum = testNode.getIntAttribute(attr);

                if(privNum != 0)
                    return hasFuncPriv(privNum);
            }

            if(testNode.getParentDbid() == 0l)
            {
                if(attr == PRIV_VIEW)
                    return true;
                else
                    return false;
            }

            testNode = testNode.getParent();
        }
    }

    /**
     * Replaces the cached parent with no checks, no data change and no child-list update.
     */
    public void setRawParent(BaseNode parent)
    {
        this.parent = parent;
    }

    /**
     * Moves this node under newParent. Computed-dbid children must stay inside their own blob or
     * delta tree, both nodes must have the same tree type, and the target can be neither this node
     * nor one of its descendants. Both parents are locked before anything changes, then the
     * session and both parents' dirty lists are told.
     */
    public void setParent(CoreNode newParent) throws CoreIllegalOperationException
    {
        session.checkHealth();

        if(CoreDbid.isComputedDbid(getDbid()))
        {    
            // Directly under a master, the child's master part must equal that master's dbid;
            // under a non-master parent, that parent must share the same master part.
            if(newParent.getIsBlobMaster() || newParent.getIsDeltaMaster()) {
                if(CoreDbid.getMasterPartOfComputedDbid(getDbid()) != newParent.getDbid())
                    throw new CoreIllegalOperationException("blob/delta children cannot be moved outside the blob/delta tree");
            }
            else if(!CoreDbid.isComputedDbid(newParent.getDbid()) ||
                    (CoreDbid.getMasterPartOfComputedDbid(getDbid()) !=
                     CoreDbid.getMasterPartOfComputedDbid(newParent.getDbid())))
                throw new CoreIllegalOperationException("blob/delta children cannot be moved outside the blob/delta tree");
        }
     
        int myTreeType = getTreeType();
        if(newParent.getTreeType() != myTreeType) {
            throw new CoreIllegalOperationException("no tree hopping allowed");
        }
        // isAncestorOf(newParent) is true when newParent lies below this node, which would make a
        // cycle.
        if(getDbid() != newParent.getDbid() && !isAncestorOf(newParent)) {
            // Makes sure this.parent is cached before it is used below.
            getParent();
            // Captured before PARENT_DBID changes, so the link table can be moved from the old
            // path.
            String oldPath = getPath();

            // acquireLock throws CoreNodeLockedException when another session holds a lock, so the
            // move stops before any data change.
            this.parent.acquireLock();
            ((BaseNode)newParent).acquireLock();
            session.modifyCoreNode(this, PARENT_DBID);
            session.addToDirtyDataList(this.parent, CHILD, false);
            session.addToDirtyDataList(newParent, CHILD, false);
            getDbNodeData().setLong(PARENT_DBID, newParent.getDbid());
            this.parent.removeFromListOfChildren(this);
            // The old parent's child categories are recomputed from its remaining children. The
            // new parent only has this node's categories OR-ed in below.
            this.parent.refreshChildrenCats();
            this.parent = (BaseNode)newParent;
            this.parent.addToListOfChildren(this);

            BaseNode nodeParent = (BaseNode)newParent;

            // Create a childrenCats event if the parent has categories
            if(nodeParent.hasChildrenCats())
            {
                nodeParent.setChildrenCats(nodeParent.getChildrenCats() | getCategories());
            }

            // Local-named nodes in a typed tree change path when moved, so their links are
            // updated. Global names do not depend on the parent.
            if(!RefName.isGlobal(getReferenceName()) && myTreeType != 0)
                updateLinkTableForRename(oldPath, getPath(), true);
        }
        else {
            String msg = "Cannot set \"" + newParent + "\" as the parent of \"" + this.toString() + "\"";

            if(trace.on)
                trace.error(msg);

            throw new CoreIllegalOperationException(msg);
        }
    }

    /**
     * Allowed only when the current parent cannot be found. PARENT_DBID is pointed at the new
     * parent before setParent runs, so setParent's own getParent call can load a parent instead of
     * failing.
     */
    public void setParentForOrphanNode(CoreNode newParent) throws CoreIllegalOperationException
    {
        session.checkHealth();


        CoreNode parent = null;
        // A parent marked for delete refuses the call, while a missing parent lets it go ahead.
        try {
            parent = getParent();
        }
        catch(CoreNodeDeletedException  e){
            // the current parent is marked for deletion
            throw new CoreIllegalOperationException("The parent node is marked for delete.");
        }
        catch(CoreIntegrityException e) {
            // Parent doesn't exist, so we will keep going.
        }
        if(parent != null){
            throw new CoreIllegalOperationException("Parent node already exists.");
        }

        ((BaseNode)newParent).acquireLock();

        getDbNodeData().setLong(PARENT_DBID, newParent.getDbid());
        setParent(newParent);
    }

    /**
     * Does nothing for tree type 0, and bits 0x4 and 0x8 are dropped. For example, treeBit 9
     * becomes 1; with trees 2 the result 3 is passed to setTrees.
     */
    public final void addToTrees(int treeBit)
    {
        if(getTreeType() == 0)
            return;

        // the group and configuration tree bits are never added here
        treeBit &= ~0xc;

        if(treeBit == 0)
            return;

        int trees = getTrees();

        trees |= treeBit;

        setTrees(trees);
    }

    /**
     * Unlike addToTrees, any bit may be removed here.
     */
    public final void removeFromTrees(int treeBit)
    {
        if(getTreeType() == 0)
            return;

        int trees = getTrees();

        trees &= ~treeBit;

        setTrees(trees);
    }

    /**
     * Deletes children by name in list order. The first failure stops the loop and leaves earlier
     * deletions in place.
     */
    public final void removeFromNode(List<String> refNameList) throws CoreDatabaseException
    {
        int size = refNameList.size();
        for(int i = 0; i < size; i++)
        {
            String refName = refNameList.get(i);
            getChild(refName).delete();
        }
    }

    public final void refreshChildrenCats()
    {
        refreshChildrenCats(true);
    }

    /**
     * ORs the categories of the current children. With createTransaction false the mask is written
     * straight into the data instead of through setIntAttribute.
     */
    final void refreshChildrenCats(boolean createTransaction)
    {
        if(!hasChildrenCats())
           return;

        int cats = 0;

        List v = getChildren();

        for(int i = v.size() - 1; i >= 0; i--)
        {
            BaseNode child = (BaseNode)v.get(i);
            cats |= child.getCategories();
        }

        if(createTransaction)
            setChildrenCats(cats);
        else
            getDbNodeData().setInt(CHILDREN_CATS, cats);
    }


    /**
     * Expression errors propagate; any other CJException, such as a timeout, yields null.
     */
    public final String eval(String exp) throws CoreExpressionException
    {
        session.checkHealth();

        CoreNode.ExpInfo expInfo = evalToExpInfo(exp);

        try
        {
            return eval(expInfo, false,false);  // ignore timeout for non-wait eval
        } catch(CoreExpressionException ex) {
            throw ex;
        } catch(CJException e) {
            return null;
        }
    }

    /**
     * Unlike eval, every CJException propagates.
     */
    public final String evalAndWait(String exp) throws CJException
    {
        session.checkHealth();

        return eval(evalToExpInfo(exp), true,false);
    }

    /**
     * The third argument asks for the display form of the result.
     */
    public final String evalToDisplayValueString(String exp, boolean wait) throws CJException
    {
        session.checkHealth();

        return eval(evalToExpInfo(exp), wait, true);
    }
    
    /**
     * Parses the expression, then writes through BaseExpInfo.set, which returns the old value.
     */
    public final String evalAndSet(String exp, String val) throws CoreExpressionException, CJDataValueException
    {
        session.checkHealth();

        return evalToExpInfo(exp).set(val);
    }

    /**
     * Any "." in an expression longer than one character is an attribute or method query and is
     * refused here. For example, "a/b.value" throws, while "." alone resolves to this node.
     */
    public CoreNode evalToNode(String exp) throws CoreExpressionException
    {
        session.checkHealth();

        if(exp.indexOf('.') >= 0 && exp.length() > 1)
            throw new CoreExpressionSyntaxException("wrong query type for \"" + exp + "\" on " + this);

        CoreNode.ExpInfo expInfo = evalToExpInfo(exp);

        return expInfo.node;
    }
    
    public CoreNode evalToNodeStopAtEquipment(String gqlExpr, Set badPaths)
                throws CoreNotFoundException
    {
        // gqlExpr is a slash separated path of reference names, e.g.
        //
        //     refName/refName/.../refName
        //
        // Returns the first node on the path in category 0x4000000, or the last node.
        // Failing path prefixes are recorded in badPaths.

        CoreNode node = this;
        // For example, with badPaths holding "a/b", resolving "a/b/c" finds "a" and then throws on
        // the prefix "a/b" before any lookup. A leading "/" starts at the root and keeps the slash
        // in each prefix, such as "/a".
        int beginIdx = 0;

        if(gqlExpr.startsWith("/"))
        {
            node = session.getRoot();
            beginIdx = 1;
        }

        for(;;)
        {
            int endIdx = gqlExpr.indexOf('/', beginIdx);
            if(endIdx == -1)
               endIdx = gqlExpr.length();

            String currPath = gqlExpr.substring(0, endIdx);
            if(badPaths != null && badPaths.contains(currPath))
                throw new CoreNotFoundException(currPath + " is an invalid path");

            String refName = gqlExpr.substring(beginIdx, endIdx);
            try
            {
                node = node.getChild(refName);
            }
            catch(CoreNotFoundException e)
            {
                if(badPaths != null)
                    badPaths.add(currPath);
                throw e;
            }

            // Stops at the first node in categories 67108864 even when path segments remain.
            if(node.isInCategory(67108864))
                return node;

            if(endIdx == gqlExpr.length())
                return node;

            beginIdx = endIdx + 1;
        }
    }

    public final List evalToNodes(String exp) throws CoreExpressionException
    {
        session.checkHealth();

        if(exp.indexOf('.') >= 0 && exp.length() > 1)
            throw new CoreExpressionSyntaxException("wrong query type for \"" + exp + "\" on " + this);

        if(exp.equals("") || exp.equals("."))
            exp = "*";

        if(!exp.endsWith("*"))
            exp += "/*";

        CoreNode.ExpInfo expInfo = evalToExpInfo(exp);

        return expInfo.node.getChildren();
    }

    /**
     * Passing a new BaseExpInfo gives every parsed expression the set() method used by evalAndSet.
     */
    public final CoreNode.ExpInfo evalToExpInfo(String exp) throws CoreExpressionException
    {
        return new CoreExpressionParser(this, exp).parse(new BaseExpInfo());
    }

    /**
     * Goes through setAttribute, so the legality check applies, and a refusal becomes an unchecked
     * integrity exception.
     */
    public final void clearAttribute(NodeAttribute attr)
    {
        try
        {
            setAttribute(attr, null);
        }
        catch (CJDataValueException e)
        {
            throw new CoreIntegrityException("Cannot clear attribute: " + e.getMessage(), e);
        }
    }

    /**
     * Evaluation failures become CoreExpressionSegmentException naming the method.
     */
    public final String getMethod(NodeMethod method) throws CoreExpressionException
    {
        session.checkHealth();

        try
        {
            return method.getValue(this);
        }
        catch(CJException ex)
        {
            throw new CoreExpressionSegmentException("getMethod: method \"" + method.getName() + "\" " +
                                                     "failed to evaluate: " + ex.getMessage(),
                                                     ex);
        }
    }

    /**
     * Unlike the one-argument form, this skips the language-specific instance branch and goes
     * straight to the fallback chain.
     */
    public String getAttribute(NodeAttribute attr, Locale desiredLocale) {
       return getAttributeHelper(attr, desiredLocale);
    }

    /**
     * A language-specific attribute is read as stored. If it is empty, the base attribute is
     * looked up with that language's locale. Other attributes use the operator's locale.
     */
    public String getAttribute(NodeAttribute attr)
    {
        if(attr.isExtendedInstance()) {
           //User has requested a specific language, so return that value no matter what. A null value is ok.
            String rval = getDbNodeData().getString(attr, null);
            if (rval == null) {             // look in the base attribute
               rval = getAttribute(attr.getBaseAttribute(),  LanguageManager.createLocaleFromString(attr.getLanguage()));
            }
            return rval;
        }

        return getAttribute(attr, session.getOperator().getUserLocale());
    }

    /**
     * Order: the desired locale's variant, then each active language in the order given, then
     * English. The first non-null stored value wins.
     */
    private String getExtendedAttrValue(NodeAttribute attr, Locale desiredLocale, List activeLangs){
        // Try the desired locale
        String value;
        NodeAttribute extAttr = NodeAttribute.lookup(attr, desiredLocale);
        if ( extAttr != null) {
            value = getDbNodeData().getString(extAttr, null);
            if ( value != null) return value;
        }

        // Try any of the other valid languages
        Iterator it = activeLangs.iterator();
        while (it.hasNext()){
	        LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo) it.next();
            extAttr = NodeAttribute.lookup(attr, langInfo.getLangExt());
            if ( extAttr != null) {
                value = getDbNodeData().getString(extAttr, null);
                if ( value != null) return value;
            }
        }

        // Try english
        extAttr = NodeAttribute.lookup(attr, LanguageManager.ENGLISH_LANG_INFO.getLangExt());
        value = getDbNodeData().getString(extAttr, null);
        return value;
    }

    /**
     * Language-dependent attributes try stored language variants, then DISPLAY_NAME_KEY through
     * the language manager, then the node named by the attribute's "default" variant, and
     * otherwise return null. Other attributes return VALUE through getValueString, or raw text
     * with link resolution.
     */
    private String getAttributeHelper(NodeAttribute attr, Locale desiredLocale)
    {
        if(attr.isExtensible()) {
               // See if a value is set for the desired language
               // Try the desired locale
            String result = getExtendedAttrValue(attr, desiredLocale, CoreLanguageManager.getCoreLanguageManager().getActiveLanguages());
            if (result != null) return result;

           // There was no extended value, so look up the display name key
           if ( desiredLocale != null ) {
                // The display-name-key step runs only when a locale is given.
                String key = getAttribute(DISPLAY_NAME_KEY);
                if ( key != null) {
                    result = LanguageManager.getLanguageManager().lookupKey(desiredLocale, key);
                    if (result != null) return result;
                }
            }

            // Look in the default instance, if this node is an instance
            // Check if a default node exists
            NodeAttribute extAttr = NodeAttribute.lookup(attr, "default");
            if ( extAttr != null) {
                String extPath = getAttribute(extAttr);
                if ( extPath != null) {
                    // The "default" variant holds a path to another node, whose value is resolved
                    // with the same attribute and locale. getExpectedNode handles a path that does
                    // not resolve.
                    BaseNode def = (BaseNode)getSession().getExpectedNode(extPath);
                    return def.getAttributeHelper(attr, desiredLocale);

                }
            }

           // return null, the extended attribute is not set.
           return null;
        }

        // VALUE goes through getValueString so subclass overrides apply here too.
        if(attr == VALUE) return getValueString();
        String rval = getDbNodeData().getString(attr, null);

        if(LinkTable.hasLinkAttribute(this, attr))
           return session.linkTable.findAndResolveLink(this, rval);
        else
           return rval;
    }

    /**
     * Substitutes the default only when the attribute resolves to null, not when it is an empty
     * string.
     */
    public final String getAttribute(NodeAttribute attr, String defaultValue)
    {
        String rval = getAttribute(attr);

        return rval == null ? defaultValue : rval;
    }

    /**
     * Treats the attribute's text as a path evaluated from this node. Empty text fails at once,
     * and the message names the attribute unless it is VALUE.
     */
    public CoreNode getCoreNodeAttribute(NodeAttribute attr) throws CoreNotFoundException
    {
        String expr = getAttribute(attr);

        if(expr == null || expr.length() == 0)
            throw new CoreNotFoundException("Attribute \"" + attr + "\" has no value - cannot evaluate to a node");

        try
        {
            return evalToNode(expr);
        }
        catch(CoreExpressionException e)
        {
            String msg = "\"" + expr + "\" is an invalid path - referenced from " + this.toString();
            if(attr != VALUE)
                msg += "." + attr;
            throw new CoreNotFoundException(msg, e);
        }
    }

    /**
     * Stores node.getPath(), or clears the attribute for null. Refused writes are logged as
     * critical with code 1010 and rethrown as integrity exceptions.
     */
    public final void setCoreNodeAttribute(NodeAttribute attr, CoreNode node)
    {
    	if(node==null) {
    		try {
				setAttribute(attr, null);
			} catch (CJDataValueException e) {
				// should not happen
	            String msg = "setCoreNodeAttribute failed: ";
	            if(trace.general)
	                trace.error(msg, e);
	            session.logCriticalError(1010, msg + e.getMessage());
	            throw new CoreIntegrityException(msg+e.getMessage(), e);			
			}
    		return;
    	}
        try
        {
            setAttribute(attr, node.getPath());
        }
        catch(CJDataValueException ex)
        {
            String msg = "setCoreNodeAttribute failed: ";
            if(trace.general)
                trace.error(msg, ex);
            session.logCriticalError(1010, msg + ex.getMessage());
            throw new CoreIntegrityException(msg+ex.getMessage(), ex);
        }
    }

    /**
     * Method failures become CJDataValueException, so BaseExpInfo.set reports them as value
     * errors.
     */
    private void setMethod(NodeMethod method, String value) throws CJDataValueException
    {
        session.checkHealth();

        try
        {
            method.setValue(this, value);
        }
        catch(CJException ex)
        {
            throw new CJDataValueException("setMethod: method \"" + method.getName() + "\" " +
                                                     "failed to evaluate: " + ex.getMessage(),
                                                     ex);
        }
    }

    /**
     * The public entry keeps the legality check, so protected and database attributes are refused.
     */
    public void setAttribute(final NodeAttribute attr, String value) throws CJDataValueException
    {
       setAttributeHelper(attr, value, false);
    }

    /**
     * Steps in order: the legality check, hand-off of VALUE, refusal of DBID and PARENT_DBID,
     * mapping of language-dependent attributes, link-table updates, change detection, re-linking
     * when NODE_TYPE changes, the delta master's first DEFINITION, the session notice, the data
     * write, audit and the post-write handler. CoreNotFoundException from any step becomes a
     * format exception.
     */
    private void setAttributeHelper(NodeAttribute attr, String value, final boolean ignoreAttributeLegalityCheck) throws CJDataValueException
    {
        try
        {
            // setFlag, setIntAttribute and setReferenceName pass true, which lets them write
            // attributes the public setAttribute refuses.
            if(!ignoreAttributeLegalityCheck && (attr.isDb() || ((attr == TREE_TYPE) && !TreeType.isTreeRoot(this))))
                throw new CJDataValueException("setAttribute: attribute \"" + attr + "\" may not be modified");

            // VALUE goes entirely through setValueString with options 0 and none of the later
            // steps here.
            if(attr == VALUE)
            {
                setValueString(value, 0);
                return;
            }
            
            // DBID and PARENT_DBID are refused even when the legality check is skipped.
            if(attr == DBID)
                throw new IllegalArgumentException("Cannot change DBID.");

            if(attr == PARENT_DBID)
                throw new IllegalArgumentException("Cannot change PARENT_DBID.");

            if(!ignoreAttributeLegalityCheck && (attr == CHILDREN_CATS))
                throw new IllegalArgumentException("Cannot call setAttribute() with CHILDREN_CATS, try setIntAttribute() instead.");

            if(!ignoreAttributeLegalityCheck && (attr == REFERENCE_NAME))
                throw new IllegalArgumentException("Cannot call setAttribute() with REFERENCE_NAME, try setReferenceName instead.");

	        // Writes land in the operator's language variant, so reading with another locale may
	        // return a different value.
	        if(attr.isExtensible()) {
	            Locale lang = session.getOperator().getUserLocale();
	            NodeAttribute langAttr = NodeAttribute.lookup(attr, lang);
	
	            if(langAttr == null)
	                throw new CJDataValueFormatException("setAttribute: user language \"" + lang + "\" is unexpected");
	            else
	                attr = langAttr;
	        }

            // Raw stored text; it is compared with the possibly link-translated new value.
            String oldVal = getDbNodeData().getString(attr, null);
            // TOOLS_LOCKED and ON_TARGET_DELETE register presence with the link table even when
            // the value does not change.
            if(LinkTable.hasLinkAttribute(this, attr))
                value = session.linkTable.findAndUpdateLink(this, attr, oldVal, value, null);
            else if (attr == CoreNode.TOOLS_LOCKED)
            	session.linkTable.findAndUpdateToolsLocked(this, value!=null);
            else if(attr == ON_TARGET_DELETE)
                session.linkTable.findAndUpdateOnTargetDelete(this, value!=null);

            if(value == null ? oldVal != null : !value.equals(oldVal))
            {
                // A new node type can change which attributes are links. Each current link
                // attribute is first unregistered and replaced by its resolved text.
                if(attr == NODE_TYPE)
                {
                    List<NodeAttribute> na = LinkTable.getLinkAttributes(this);

                    if(na != null)
                    {
                        for(NodeAttribute linkAttr : na)
                        {
                            // Get value before calling findAndUpdateLink() as the data fields will change from under us
                            String linkVal = getDbNodeData().getString(linkAttr, null);
                            String linkAttrVal = session.linkTable.findAndResolveLink(this, linkVal);

                            session.linkTable.findAndUpdateLink(this, linkAttr, linkVal, null, null);
                            if(linkAttrVal == null)
                                getDbNodeData().clearAttribute(linkAttr);
                            else
                                getDbNodeData().setString(linkAttr, linkAttrVal);
                        }
                    }
                }

                boolean needRefreshChildrenCats = false;

                // on addition of definition to delta master - need to refresh the hasChildren flag on that attrib
                if(getIsDeltaMaster() && (attr == DEFINITION) && (oldVal == null))
                {
                    // The delta master's HAS_CHILDREN is copied from the new definition node, and
                    // children's categories are refreshed after this attribute is written.
                    CoreNode newDef = session.getDefNodeFromDefinitionPath(value);
                    setFlag(HAS_CHILDREN, newDef.getFlag(HAS_CHILDREN));
                    session.modifyCoreNode(this, CHILD);

                    needRefreshChildrenCats = true;
                }

                // The session is told before the data changes; the write below goes to the active
                // data.
                session.modifyCoreNode(this, attr);

                if(value == null)
                    getDbNodeData().clearAttribute(attr);
                else
                    getDbNodeData().setString(attr, value);
                
                // With the new type in place, link attributes are registered again from the
                // resolved text, and the link table's returned text is stored.
                if(attr == NODE_TYPE)
                {
                    List<NodeAttribute> na = LinkTable.getLinkAttributes(this);

                    if(na != null)
                    {
                        for(NodeAttribute linkAttr : na)
                        {
                            String linkAttrVal = getDbNodeData().getString(linkAttr, null);

                            String linkId = session.linkTable.findAndUpdateLink(this, linkAttr, null, linkAttrVal, null);
                            if(linkId == null)
                                getDbNodeData().clearAttribute(linkAttr);
                            else
                                getDbNodeData().setString(linkAttr, linkId);
                        }
                    }
                }

                if(needRefreshChildrenCats)
                    refreshChildrenCats();

                // Audit and handler run only after a real change, and the handler receives the raw
                // old text.
                session.logAuditDetail(this, attr, null);
                doPostWriteHandler(attr, oldVal);
            }
        }
        catch(CoreNotFoundException e)
        {
            throw new CJDataValueFormatException("setAttribute: attribute \"" + attr +
                                                 "\" will not accept a value of \"" + value + "\" : " +
                                                 e.getMessage(), e);
        }
    }

    /**
     * Handlers fire only in sessions whose context is non-zero.
     */
    protected void doPostWriteHandler(NodeAttribute na, String oldValue)
    {
        if(getSession().getContext() != 0)
            HandlerManager.firePostWriteHandler(this, na, oldValue);
    }

    protected final void doPreDeleteHandler()
    {
        // The bit is set before the handler fires, so a second call, even one made from inside the
        // handler, does not fire again.
        if((helperFlags & MARKED_PRE_DELETE) == 0)
        {
            setMarkedPreDelete(true);
            if(getSession().getContext() != 0)
                HandlerManager.firePreDeleteHandler(this);
        }
    }

    protected final void doTreeChangeHandler()
    {
        // If we are finding tree change handlers, do so
        if(getSession().getContext() != 0)
        {
            CoreNode node = findNodeWithTreeChangeHandler(this);

            if(node != null)
                HandlerManager.fireTreeChangeHandler(node);
        }
    }

    private static CoreNode findNodeWithTreeChangeHandler(final CoreNode node)
    {
        // Climbs only while each node is a tree-change observer. The first one with a
        // TREE_CHANGE_HANDLER attribute is returned; if this node is not an observer, none is.
        for(CoreNode curNode = node; curNode.getIsTreeChangeObserver(); curNode = curNode.getParent())
        {
            if(curNode.hasAttribute(TREE_CHANGE_HANDLER))
                return curNode;
        }

        return null;
    }

    /**
     * Uses the public setAttribute, so protected attributes are refused; failures are only traced.
     */
    public void setBooleanAttribute(NodeAttribute attr, boolean val) {
        try {
            setAttribute(attr, val ? "true" : "false");
        }
        catch (CJDataValueException ex) {
            if (trace.general)
                trace.error("Cannot set boolean attribute: ", ex);
        }
    }

    public final boolean getBooleanAttribute(NodeAttribute attr)
    {
        return getBooleanAttribute(attr, false);
    }

    /**
     * Flag attributes read their bit. Other attributes compare the text with "true" ignoring case:
     * "TRUE" gives true, "yes" gives false, and a missing value gives the default.
     */
    public final boolean getBooleanAttribute(NodeAttribute attr, boolean defaultVal)
    {
        if(attr.isFlag())
            return getDbNodeData().getFlag(attr);

        String val = getAttribute(attr);

        if(val == null)
            return defaultVal;

        return val.equalsIgnoreCase("true");
    }

    /**
     * Skips the legality check, like setFlag; failures are only traced.
     */
    public void setIntAttribute(NodeAttribute attr, int value)
    {
        try
        {
            setAttributeHelper(attr, Integer.toString(value), true);
        }
        catch (CJDataValueException ex)
        {
            if (trace.general)
                trace.error("Cannot set int attribute: ", ex);
        }
    }

    /**
     * Reads the raw data with no link or language resolution; a missing value gives 0.
     */
    public int getIntAttribute(NodeAttribute attr)
    {
        return getDbNodeData().getInt(attr, 0);
    }

    public int getIntAttribute(NodeAttribute attr, int defaultValue)
    {
        return getDbNodeData().getInt(attr, defaultValue);
    }

    /**
     * Clones under parent and then audits the addition and marks host PAR writing through
     * onAddNode.
     */
    public final CoreNode clone(CoreNode parent)
    {
        CoreNode node = cloneCoreNode(this, parent);
        onAddNode(node);
        return node;
    }

    public final CoreNode clone(CoreNode parent, String newRefName)
    {
        CoreNode node = cloneCoreNode(this, parent, newRefName);
        onAddNode(node);
        return node;
    }

    /**
     * Skips onAddNode, so no addition audit or host PAR marking happens here.
     */
    public final CoreNode cloneWithTempNotification(CoreNode parent)
    {
        return cloneCoreNode(this, parent, true);
    }

    /**
     * Returns one more than the largest sort among the loaded children, leaving out ignoreChild
     * and, when CHILD_DELETED is set, children marked for delete. For example, sorts 0, 3 and 5
     * with the 5 ignored give 4, and no children give 0.
     */
    public final int getNextSortNumber(CoreNode ignoreChild)
    {
        if(!hasChildren())
            return 0;

        List childrenList = session.loadChildren(this);
        int largestNumber = -1;

        if(childrenList != null)
        {
            boolean hasDeletedChildren = getChildDeleted();

            int size = childrenList.size();
            for(ListIterator it = childrenList.listIterator(size); it.hasPrevious();)
            {
                BaseNode child = (BaseNode)it.previous();

                if(child == ignoreChild)
                    continue;

                int sort = child.getSort();

                if(sort > largestNumber)
                {
                    if(!hasDeletedChildren || !child.getMarkedForDelete())
                        largestNumber = sort;
                }
            }
        }

        return largestNumber + 1;
    }

    /**
     * Counts parents up to the root, so the root is 0 and its children are 1.
     */
    public final int getLevel()
    {
        int level = 0;

        CoreNode myParent = getParent();

        while(myParent != null)
        {
            myParent = myParent.getParent();
            level++;
        }

        return level;
    }

    /**
     * Strict and by identity: a node is not its own ancestor, and nodes from another session do
     * not match.
     */
    public final boolean isAncestorOf(CoreNode child)
    {
        CoreNode anAncestor = child.getParent();

        while (anAncestor != null){
            if (anAncestor == this) return true;
            anAncestor = anAncestor.getParent();
        }
        return false;
    }

    public List getAttributes()
    {
    	return getDbNodeData().getNodeAttributes();
    }

    /**
     * Return the RootNode on which a Lock must be held before changing this node
     * @return the RootNode on which to obtain a lock, or null if no lock is required
     * @throws CoreIntegrityException if the corresponding RootNode cannot be found in the RootSession
     */
    private RootNode getLockingNode() throws CoreIntegrityException {
        // If a delta has a master, get that node's lock

        BaseNode useNode = getMaster();

        // Blob and delta children lock through their master, so a whole blob or delta tree shares
        // one lock.
        if (useNode == null) {
            useNode = this;
        }

        // If the node or its master is a newly created one (i.e. does not yet exist in the rootsession,
        // we must not try to set a lock on the master

        try {
            // Null means no lock is needed, and acquireLockHelper then reports success at once.
            if (useNode.getNewlyCreated()) return null;
            RootNode n = (RootNode) (CoreDataSession.getRootSession().getCorrespondingCoreNode(useNode));
            return n;
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException(e.getMessage() +
                    " while attempting to translate node to root session.", e);
        }

    }


    /**
     * <p>Obtain the lock on this node for the current session if possible. If not,
     * throw a lock exception.</p>
     * @throws CoreNodeLockedException
     */

    public final void acquireLock() throws CoreNodeLockedException
    {
        // Waits up to ACQUIRE_LOCK_TIME. Any other session id in the result means the lock is held
        // elsewhere; the exception carries that session's lifecycle stack trace when the session
        // can be found.
        int sessionLockId = acquireLockHelper(ACQUIRE_LOCK_TIME);

        // error - basenode is already used by another session
        if(sessionLockId != session.getSessionId())
        {
            Throwable lifecycleStackTrace = null;

            try
            {
                CoreDataSession lockingSession = CoreDataSession.getRootSession().getSession(sessionLockId);
                lifecycleStackTrace = lockingSession.getLifecycleStackTrace();
            }
            catch(CJException e)
            {
                CJProduct.logFault("Node is locked by a session that cannot be found!", e);
            }

            String msg = session.toString() + " cannot get lock. Node \"" + toString() + "\" already locked by Session "
                            + Integer.toString(sessionLockId) + ".";

            throw new CoreNodeLockedException(msg, lifecycleStackTrace);
        }
    }

    final void ztest_acquireLock() throws CoreNodeModifyException
    {
        // unit test only
        int oldTime = ACQUIRE_LOCK_TIME;
        // Shortens the wait for this call only; the finally block restores the previous time even
        // if acquireLock throws.
        ACQUIRE_LOCK_TIME = 1000;  // wait only 1 second in unit tests
        try
        {
            acquireLock();
        }
        finally
        {
            ACQUIRE_LOCK_TIME = oldTime;
        }
    }

    /**
     * Acquire the lock on this node if possible; don't wait if not
     * @return true if we got the lock; false if we didn't
     */
    public final boolean acquireLockNow() {
        // If we return someone else's session id here, ignore it.  This method is completely documented
        // as returning true or false.

        return acquireLockHelper(0) == session.getSessionId();
    }

    /**
     * Null for temporary nodes, nodes that need no lock, an unlocked node (lock -1) or a holder
     * session that cannot be found.
     */
    public final CoreDataSession getLockingSession()
    {
        // Temp nodes are not locked, so if its a temp node, bail now
        if(getIsTemporaryNode())
            return null;

        RootNode lockingNode = getLockingNode();

        if (lockingNode == null) return null;

        int sessionLockId = lockingNode.getLock();

        if(sessionLockId == -1) {
           return null;
        } else {
           try
           {
               return CoreDataSession.getRootSession().getSession(sessionLockId);
           }
           catch(CJException e)
           {
               return null;
           }
        }

    }

    /**
     * Try to get the lock for the node, waiting if necessary
     *
     * Algorithm:
     *
     * 0. Check the general case that we already have it and return quickly.
     *    If we don't have it, continue.
     *
     * 1. Synchronize on the locking node.
     *
     * 2. Wait until either the lock is free, or the timeout expires.
     *
     * 3. If we got it, set it, and we're done.
     *
     * 4. If someone else still has the lock, return their session id.
     *
     * @param millisTimeout how long to wait for the lock, in milliseconds
     * @return the id of the session holding the lock
     */
    private int acquireLockHelper(int millisTimeout) throws CoreIntegrityException
    {
        // Lock -1 means free. The first check reads the lock outside the monitor to return quickly
        // when this session already holds it. The wait and the claim happen while synchronized on
        // the root-session node, so two sessions cannot claim it together. An interrupt ends the
        // wait without an error.
        int sessionLockId = session.getSessionId();

        RootNode rootSessionLockingNode = getLockingNode();

        if (rootSessionLockingNode == null) {
            return sessionLockId;
        }

        // Step 0.
        if(rootSessionLockingNode.getLock() == sessionLockId)
            return sessionLockId;  // we already have it


        // Step 1. Synchronize on the locking node to protect manipulation of its lock.

        synchronized (rootSessionLockingNode) {

            // Step 2. Someone else has it.  Wait, if we're willing
            CJTimer timer = new CJTimer(millisTimeout);

            try
            {    
                // Re-checks after each wake-up, because another waiter may have claimed the lock
                // first.
                while(rootSessionLockingNode.getLock() != -1 && !timer.expired())
                {
                    timer.waitUntilExpired(rootSessionLockingNode);
                }
            }
            catch(InterruptedException e)
            {
                // do nothing
            }

            // Returning another session's id here tells the caller who holds the lock.
            int currentLockId = rootSessionLockingNode.getLock();

            if (currentLockId != -1) {
                return currentLockId;
            }

            // Step 3. We're good.
            rootSessionLockingNode.setLock(sessionLockId);

        } // synchronized

        // register the lock; this races with the zombie recycler
        try
        {
            // Registration happens after leaving the monitor. A ZombieException means this session
            // must not keep the lock.
            CoreDataSession.getRootSession().addLockedNode(rootSessionLockingNode);
        }
        catch(CoreDataSession.ZombieException e)
        {
            // this session is a zombie; release the lock again if it is still ours
            synchronized(rootSessionLockingNode)
            {
                // Releases only if the lock is still ours, and notifies waiters so they stop
                // waiting.
                if (rootSessionLockingNode.getLock() == sessionLockId)
                {
                    rootSessionLockingNode.setLock(-1);
                    rootSessionLockingNode.notifyAll();
                }
            }
            throw e;
        }

        if(trace.verbose)
            trace.info("Lock set by " + session + " on node " + rootSessionLockingNode);

        return sessionLockId;
    }

    /**
     * Finds the definition for this delta master, makes sure a local DeltaInfo exists, and records
     * overrides and added subtrees by comparing children with the definition. In a
     * WeakDataSession, size reduction is turned off for this node during the work and turned back
     * on in finally.
     */
    void computeOverrides() throws CoreNotFoundException
    {
        CoreNode def;

        try
        {
            def = session.findDefNodeForDeltaMaster(this);
        }
        catch(CoreNotFoundException ex)
        {
            String msg = "Cannot find node (" + this.toString() + ") in " + session + ": ";

            if(trace.general)
                trace.error(msg, ex);

            throw ex;
        }
        
        ensureLocalDeltaInfo();
        
        boolean disableReduce = session instanceof WeakDataSession;

        try
        {
            if(disableReduce)
                ((WeakDataSession)session).sizeManager.setReductionDisabled(this);

            computeOverrideHelper(deltaInfo, def);
        }
        finally
        {
            if(disableReduce)
                ((WeakDataSession)session).sizeManager.clearReductionDisabled(this);
        }
    }
    
    /**
     * Newly created nodes start with an empty DeltaInfo. Others take copy() of the root session's
     * info, and failing to find it is an integrity error.
     */
    protected DeltaInfo ensureLocalDeltaInfo()
    {
        if(deltaInfo == null)
        {
            if(getNewlyCreated())
                deltaInfo = new DeltaInfo();
            else
            {
                try
                {
                    deltaInfo = CoreDataSession.getRootSessionDeltaInfo(this).copy();
                }
                catch(CoreNotFoundException ex)
                {
                    String msg = "Cannot find equipment (" + this.toString() + ") in root session: ";

                    if(trace.general)
                        trace.error(msg, ex);

                    throw new CoreIntegrityException(msg, ex);
                }
            }
        }
        
        return deltaInfo;
    }

    /**
     * Compares the loaded instance children with the definition's children. Delta children are
     * paired with definition children by reference name, and their override string is stored or
     * removed under the definition child's unique part, recursing into each pair. Other children
     * directly under the matching definition level are recorded as subtrees. Remaining old subtree
     * entries are dropped when their node now has a different parent.
     */
    private void computeOverrideHelper(DeltaInfo dInfo, CoreNode defNode) throws CoreNotFoundException
    {
        // Unloaded, empty or temp-only child lists contribute nothing.
        if(children == null || children.size() == 0 || getHasTempChildrenOnly())
            return;

        List defChildren = defNode.getChildren();

        boolean mightBeDeleted = getChildDeleted();

        // If the definition is the blob master, the unique part is always zero.

        final long defUniquePart = defNode.getIsBlobMaster() ? 0 : CoreDbid.getUniquePartOfComputedDbid(defNode.getDbid());

        // Existing subtree entries are copied so matched ones can be struck off while the real
        // list is updated.
        List subtreesList = dInfo.getSubtrees(defUniquePart);

        List<CoreNode> subtreesCopy = (subtreesList == null)  ?  Collections.EMPTY_LIST : new ArrayList(subtreesList);

        Iterator<? extends BaseNode> myIter = children.iterator();

        while(myIter.hasNext())
        {
            BaseNode anInstanceChild = myIter.next();

            if(anInstanceChild.getIsDeltaChild())
            {
                BaseNode defChild = null;

                String instanceId = anInstanceChild.getReferenceName();

                // A matched definition child is removed from defChildren so it cannot pair with a
                // second instance child.
                for(Iterator it = defChildren.iterator(); it.hasNext();)
                {
                    BaseNode cn = (BaseNode)it.next();

                    if(cn.getReferenceName().equals(instanceId))
                    {
                        it.remove();
                        defChild = cn;
                        break;
                    }
                }

                // Every delta child needs a definition counterpart with the same reference name.
                if(defChild == null)
                    throw new CoreNotFoundException("Cannot find corresponding def child.  def: " +
                                                    defNode + ", child: " + anInstanceChild);

                long uniquePart = CoreDbid.getUniquePartOfComputedDbid(defChild.getDbid());

                DbNodeData defDbnd = defChild.getDbNodeData();
                DbNodeData instanceDbnd = anInstanceChild.getDbNodeData();

                // A null override string means the child matches its definition, so any stored
                // override is removed.
                OverrideString overrideStr = instanceDbnd.computeOverrides(defDbnd);

                if(overrideStr != null)
                    dInfo.putOverride(uniquePart, overrideStr);
                else
                    dInfo.removeOverride(uniquePart);
                
                anInstanceChild.computeOverrideHelper(dInfo, defChild);
            }
            else
            {
                CoreNode anInstanceParent = anInstanceChild.getParent();

                // Only children whose parent stands for this definition level are recorded: under
                // the delta master that is unique part 0, otherwise the parent's unique part must
                // match.
                if(anInstanceParent.getIsDeltaMaster())
                {
                    if(defUniquePart != 0)
                        continue;
                }
                else if(CoreDbid.getUniquePartOfComputedDbid(anInstanceParent.getDbid()) != defUniquePart)
                   continue;

                // Existing children found here are struck off the copy; newly created ones cannot
                // be on it.
                if(!anInstanceChild.getNewlyCreated())
                {
                    for(Iterator<CoreNode> it = subtreesCopy.iterator(); it.hasNext();)
                    {
                        CoreNode subtreeNode = it.next();

                        if(subtreeNode.getDbid() == anInstanceChild.getDbid())
                        {
                            it.remove();
                            break;
                        }
                    }
                }

                // Children marked for delete are not recorded when a child deletion may have
                // happened.
                if(!mightBeDeleted || !anInstanceChild.getMarkedForDelete())
                    dInfo.putSubtree(defUniquePart, anInstanceChild);
            }
        }

        // Remaining subtrees were not found under this node; drop those that were moved to another parent

        for(Iterator<CoreNode> it = subtreesCopy.iterator(); it.hasNext();)
        {
            CoreNode subtreeCopyNode = it.next();

            // Check for session cache mismatch
            BaseNode localSubtreeNode = (BaseNode)session.findInCache(subtreeCopyNode.getDbidObject());

            // Only locally cached nodes can show a move. Their active PARENT_DBID is compared with
            // the committed one, and a difference drops the subtree entry.
            if(localSubtreeNode != null) {
                DbNodeData real = localSubtreeNode.getRealNodeData();
                DbNodeData active = localSubtreeNode.getDbNodeData();

                if(real != active)
                {
                    long realParent = real.getLong(PARENT_DBID, -1L);
                    long activeParent = active.getLong(PARENT_DBID, -1L);

                    if(realParent != activeParent)
                        dInfo.removeSubtree(defUniquePart, subtreeCopyNode);
                }
            }
        }
    }

    public final boolean hasMaster()
    {
        // True when any of the three master-linked child flags is set.
        return (getAllFlagBits() & HAS_MASTER_BITS) != 0;
    }

    /**
     * Blob children resolve to their blob master, and delta and delta-blob children to their delta
     * master. Other nodes return null.
     */
    public final BaseNode getMaster()
    {
        if(getIsBlobChild())
            return getBlobMaster();
        else if(getIsDeltaChild() || getIsDeltaBlobChild())
            return getDeltaMaster();
        else
            return null;
    }

    /**
     * Climbs until a node with IS_BLOB_MASTER, registering each node in its parent's child list
     * without a transaction. A node that is neither a blob master nor a blob child throws.
     */
    public final BaseNode getBlobMaster()
    {
        if(!getIsBlobMaster() && !getIsBlobChild())
            throw new CoreIntegrityException("Cannot get Blob Master from a non-blob node.");

        BaseNode node, nodeParent;

        for(node = this; !node.getIsBlobMaster(); node = nodeParent)
        {
            nodeParent = (BaseNode)node.getParent();
            nodeParent.addToListOfChildren(node, false);
        }

        return node;
    }

    /**
     * Same climb as getBlobMaster, stopping at IS_DELTA_MASTER.
     */
    public final BaseNode getDeltaMaster()
    {
        if(!getIsDeltaMaster() && !getIsDeltaChild() && !getIsDeltaBlobChild())
            throw new CoreIntegrityException("Cannot get Delta Master from a non-delta node.");

        BaseNode node, nodeParent;

        for(node = this; !node.getIsDeltaMaster(); node = nodeParent)
        {
            nodeParent = (BaseNode)node.getParent();
            nodeParent.addToListOfChildren(node, false);
        }

        return node;
    }

    /**
     * Each of the field checks below resolves the device through findMyDevice; a missing device
     * gets an explanatory note added before it is rethrown.
     */
    public final boolean needScheduleDownload()
            throws CoreNotFoundException
    {
        try
        {
            CoreHWDevice device = (CoreHWDevice)findMyDevice();
            return DeviceEquipmentStatusList.needScheduleDownload(device);
        }
        catch(CoreNotFoundException e)
        {
            e.addInfo("Ablility to read from the field can only be determined for nodes that are associated with a " +
                      "device. ");
            throw e;
        }
    }

    public final boolean canReadFromField()
            throws CoreNotFoundException
    {
        try
        {
            CoreHWDevice device = (CoreHWDevice)findMyDevice();
            return DeviceEquipmentStatusList.canReadFromField(device);
        }
        catch(CoreNotFoundException e)
        {
            e.addInfo("Ablility to read from the field can only be determined for nodes that are associated with a " +
                      "device. ");
            throw e;
        }
    }

    /**
     * The device must allow writing first. The device itself then passes, and other nodes also
     * need their equipment to allow it, taking the equipment's dont-set-parstamp setting into
     * account.
     */
    public final boolean canWriteToField()
            throws CoreNotFoundException
    {
        try
        {
            CoreHWDevice device = (CoreHWDevice)findMyDevice();

            if(!DeviceEquipmentStatusList.canWriteToField(device))
                return false;

            if(isInCategory(4096))
                return true;
            else
            {
                CoreEquipmentNode equip = (CoreEquipmentNode)findMyEquipment();

                return DeviceEquipmentStatusList.canWriteToField(equip, equip.getDontSetParstamp(),
                                                                 device);
            }
        }
        catch(CoreNotFoundException e)
        {
            e.addInfo("Ablility to write to the field can only be determined for nodes that are associated with a " +
                      "device. ");
            throw e;
        }
    }

    /**
     * Same two-level check as canWriteToField, for parameter editing.
     */
    public final boolean canEditParameters()
            throws CoreNotFoundException
    {
        try
        {
            CoreHWDevice device = (CoreHWDevice)findMyDevice();

            if(!DeviceEquipmentStatusList.canEditParameters(device))
                return false;

            if(isInCategory(4096))
                return true;
            else
            {
                CoreEquipmentNode equip = (CoreEquipmentNode)findMyEquipment();
                return DeviceEquipmentStatusList.canEditParameters(equip, device);
            }
        }
        catch(CoreNotFoundException e)
        {
            e.addInfo("Ablility to edit parameters can only be determined for nodes that are associated with a " +
                      "device. ");
            throw e;
        }
    }

    /**
     * Checked in order: device out of service, bad connection, device disabled, the equipment's
     * parameter and write states, device write disabled, scheduled download, and otherwise GOOD. A
     * missing equipment is traced and skipped, so only the device states decide.
     */
    public final FieldStatus getFieldStatus()
            throws CoreNotFoundException
    {
        DeviceEquipmentStatus devStatus;
        CoreNode myEquipment;

        try
        {
            boolean    imAnEquipment = false;
            CoreHWDevice device = (CoreHWDevice)findMyDevice();

            if(device.isOutOfService())
                return FieldStatus.DEVICE_DISABLED;

            FieldStatus status = device.getConnectionStatus();

            if(status != FieldStatus.CONNECTION_GOOD)
                return status;

            devStatus = DeviceEquipmentStatusList.getStatus(device);

            if(devStatus == DeviceEquipmentStatus.DISABLED_M)
                return FieldStatus.FIELD_READ_DISABLED;
            
            try {
                myEquipment = findMyEquipment();
                DeviceEquipmentStatus eqStatus = DeviceEquipmentStatusList.getStatus(myEquipment);

                if(eqStatus == DeviceEquipmentStatus.READ_ONLY_V)
                    return FieldStatus.PARAMETER_MISMATCH;

                else if(eqStatus == DeviceEquipmentStatus.READ_ONLY_U)
                    return FieldStatus.PARAMETER_MISMATCH;

                else if(eqStatus == DeviceEquipmentStatus.READ_EDIT_P)
                    return FieldStatus.EQU_FIELD_WRITE_DISABLED;
            }
            catch(CoreNotFoundException e) {
                if(trace.general)
                    trace.error("Error finding equipment: " + e.toString());
            }

            if(devStatus == DeviceEquipmentStatus.READ_EDIT_P)
                return FieldStatus.DEV_FIELD_WRITE_DISABLED;

            if(devStatus == DeviceEquipmentStatus.GOOD_S)
                return FieldStatus.FIELD_SCHED_DOWNLOAD;

            return FieldStatus.GOOD;
        }
        catch(CoreNotFoundException e)
        {
            e.addInfo("Availablility can only be determined for nodes that are associated with a device. ");
            throw e;
        }
    }

    /**
     * Wraps any Throwable, including the exception from a null or non-numeric string, in an
     * unchecked exception naming this node.
     */
    public final int parseInt(String s) throws CJRuntimeException
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch(Throwable t)
        {
            throw new CJRuntimeException("Node \"" + toString() + "\" cannot parseInt(" + s + ") : " +
                                         t.getMessage(), t);
        }
    }

    public final float parseFloat(String s) throws CJRuntimeException
    {
        try
        {
            return Float.parseFloat(s);
        }
        catch(Throwable t)
        {
            throw new CJRuntimeException("Node \"" + toString() + "\" cannot parseFloat(" + s + ") : " +
                                         t.getMessage(), t);
        }
    }

    public final double parseDouble(String s) throws CJRuntimeException
    {
        try
        {
            return Double.parseDouble(s);
        }
        catch(Throwable t)
        {
            throw new CJRuntimeException("Node \"" + toString() + "\" cannot parseDouble(" + s + ") : " +
                                         t.getMessage(), t);
        }
    }

    /**
     * Diagnostic dump of session id, node type, loaded child names, helper bits, whether the
     * active data is the committed data and, for delta masters, whether DeltaInfo exists.
     */
    public String toStringMoreVerbose()
    {
        String lineBreak = System.getProperty("line.separator");

        StringBuffer buf = new StringBuffer();
        buf.append("Session id   : ").append(session.getSessionId()).append(lineBreak);
        buf.append("Node Type    : ").append(NodeType.toString(getNodeType())).append(lineBreak);
        buf.append("Children list: ");
        if(children != null)
        {
            Iterator<? extends BaseNode> it = children.iterator();
            boolean hasNext = it.hasNext();
            while(hasNext)
            {
                BaseNode coreNode = (BaseNode) it.next();
                buf.append(coreNode.getReferenceName());
                hasNext = it.hasNext();
                if (hasNext)
                    buf.append(", ");
            }
        }
        else
            buf.append("<empty>");

        buf.append(lineBreak);

        buf.append("Helper flags :");
        if((helperFlags & HAS_ALL_CHILDREN) != 0)           buf.append(" HAS_ALL_CHILDREN");
        if((helperFlags & NEWLY_CREATED) != 0)           buf.append(" NEWLY_CREATED");
        if((helperFlags & MARKED_FOR_DELETE) != 0)           buf.append(" MARKED_FOR_DELETE");
        if((helperFlags & ALL_CHILDREN_ARE_TEMP) != 0)           buf.append(" ALL_CHILDREN_ARE_TEMP");
        if((helperFlags & HAS_USER_CHANGED_VALUE) != 0)           buf.append(" HAS_USER_CHANGED_VALUE");
        if((helperFlags & MARKED_PRE_DELETE) != 0)   buf.append(" MARKED_PRE_DELETE");
        if((helperFlags & CHILD_DELETED) != 0)       buf.append(" CHILD_DELETED");
        if((helperFlags & DESCENDANT_MODIFIED) != 0) buf.append(" DESCENDANT_MODIFIED");
        if((helperFlags & MASTER_NEEDS_PRECOMMIT) != 0) buf.append(" MASTER_NEEDS_PRECOMMIT");
        buf.append(lineBreak);

        // Bits outside mask 0x1ff are not among the nine named helper flags.
        if((helperFlags & ~0x1ff) != 0)
        {
            buf.append("WARNING: Unknown bits set in helper flags.  Raw value of helperFlags: 0x");
            String hex = CJIO.padNumToLength(Integer.toHexString(helperFlags).toUpperCase(), 4);
            buf.append(hex).append(lineBreak);
        }

        buf.append("DbNodeData   : ").append(getDbNodeData() == real ?
                "active == real" : "active != real");
        buf.append(lineBreak);
        if (getIsDeltaMaster()) {
            buf.append("DeltaInfo    : ").append(deltaInfo == null ?
                    "null" : "not null").append(lineBreak);
        }

        return buf.toString();
    }

    public String toStringVerbose()
    {
        return concatAttributes(false);
    }

    /**
     * Lists the node type, then every non-flag attribute and every true flag, with DBID and
     * PARENT_DBID formatted through CoreDbid. The link-resolved value string is appended last.
     */
    private String concatAttributes(boolean insertLineSeparators)
    {
        String lineSeparator = System.getProperty("line.separator");

        if(getDbNodeData() == null)
            return "{empty wrapper}";

        StringBuffer buff = new StringBuffer();

        buff.append(NodeType.toString(getNodeType()));
        if (insertLineSeparators)
            buff.append(lineSeparator);
        else
            buff.append(" ");

        List attrs = getDbNodeData().getNodeAttributes();

        int attrSize = attrs.size();
        for (int i = 0; i < attrSize; i++) {
            NodeAttribute na = (NodeAttribute)attrs.get(i);
            if (!na.isFlag() || getDbNodeData().getFlag(na)) { // add all the non-flag attributes plus any flag that are true
                String val = getDbNodeData().getString(na, null);
                buff.append(na.toString());
                buff.append("=\"");
                if ((na == DBID) || (na == PARENT_DBID))
                    buff.append(CoreDbid.toString(Long.parseLong(val)));
                else
                    buff.append(val);
                buff.append("\" ");
                if (insertLineSeparators)
                    buff.append(lineSeparator);
            }
        }

        String tmp = getValueString();
        if (tmp != null) {
            buff.append("value-string");
            buff.append("=\"");
            buff.append(getValueString());
            buff.append("\" ");
        }
        return buff.toString();

    }

    public String toReadableStringVerbose()
    {
        return concatAttributes(true);
    }

    /**
     * Builds a slash path from the root by loading parents through the session rather than
     * getParent, which avoids getParent's deleted-parent check. A missing parent gives "[Node Not
     * Found]/" and a node that is its own parent gives "[Recursion]".
     */
    public String toString()
    {
        if(isRootNode())
            return "/";

        StringBuffer buf = new StringBuffer(100);

        try
        {
            CoreNode myParent = session.getNode(getParentDbid(),true);

            toStringHelper(myParent, buf);
        }
        catch(CoreNotFoundException e)
        {
            buf.append("[Node Not Found]/");
        }

        buf.append(this.getReferenceName());

        return buf.toString();
    }

    /**
     * Recursive prefix builder. For node c under b under the root, toString(c) gives "/" from the
     * root, then "b/", and the caller appends "c" for "/b/c".
     */
    private static void toStringHelper(CoreNode node, StringBuffer buf)
    {
        if(node.isRootNode())
            buf.append("/");
        else
        {
            CoreNode parent;

            try
            {
                parent = node.getSession().getNode(node.getParentDbid(),true);
            }
            catch(CoreNotFoundException e)
            {
                buf.append("[Node Not Found]");
                return;
            }

            if(parent == node)
            {
                buf.append("[Recursion]");
                return;
            }

            toStringHelper(parent, buf);

            buf.append(node.getReferenceName());
            buf.append("/");
        }
    }

    /**
     * Delegates to the equipment's own findMyColor.
     */
    public CoreNode findMyColor() throws CoreNotFoundException
    {
        return findMyEquipment().findMyColor();
    }

    public CoreNode findMyPrime() throws CoreNotFoundException
    {
         return findMyEquipment().findMyPrime();
    }

    final void addToListOfChildren(BaseNode child)
    {
        addToListOfChildren(child, true);
    }

    /**
     * The first child creates the list, and a newly created non-delta-child node is then marked as
     * having all its children. When an add succeeds while hasChildren is false, the node gets the
     * temp bit if it holds temp children only and is not XML-only, and otherwise the HAS_CHILDREN
     * flag, written directly or through setFlag.
     */
    final void addToListOfChildren(BaseNode child, boolean createTransaction)
    {
        if(children == null)
        {
            if(getNewlyCreated() && !getIsDeltaChild())
                setHasAllChildren(true);

            children = createNodeList(1);
        }

        if(children.add(child) && !hasChildren())
        {
            if(getHasTempChildrenOnly() && !getIsXMLOnlyNode())
                setHelperFlags(ALL_CHILDREN_ARE_TEMP, true);
            else if(!createTransaction)
                getDbNodeData().setFlag(HAS_CHILDREN, true);
            else
                setFlag(HAS_CHILDREN, true);
        }

    }

    final void removeFromListOfChildren(BaseNode node)
    {
        removeFromListOfChildren(node, true);
    }

    /**
     * When removing a child leaves getChildren empty, the list is dropped and the temp bit or
     * HAS_CHILDREN flag is cleared, directly or through setFlag.
     */
    final void removeFromListOfChildren(BaseNode node, boolean createTransaction)
    {
        if(children != null)
        {
            if(children.remove(node) && getChildren().isEmpty())
            {
                children = null;
                if(getHasTempChildrenOnly())
                    setHelperFlags(ALL_CHILDREN_ARE_TEMP, false);
                else if(!createTransaction)
                    getDbNodeData().setFlag(HAS_CHILDREN, false);
                else
                    setFlag(HAS_CHILDREN, false);
            }
        }
    }

    /**
     * Empty in the base class; bumpMyParStamp calls it on the equipment with the changed node.
     */
    void setParStamp(BaseNode node)
    {
    	// implemented where needed
    }
    
    /**
     * Only downloaded, not uploaded nodes bump their equipment's par stamp. A missing equipment is
     * only traced.
     */
    protected void bumpMyParStamp()
    {
        if(getIsDownloaded() && !getIsUploaded())
        {
            try
            {
                BaseNode node = (BaseNode)findMyEquipment();
                node.setParStamp(this);
            }
            catch(CoreNotFoundException ex)
            {
                if(trace.general)
                    trace.error("Error finding point's equipment! :" + ex.getMessage());
            }
        }
    }

    /**
     * An identifier that starts with a digit is a sort number: "12" looks for sort 12, while "1a"
     * fails to parse and gives false. Other identifiers match reference names ignoring case.
     */
    boolean hasInListOfChildren(List children, String identifier)
    {
        if(children == null || identifier == null || identifier.length() == 0)
            return false;

        if(Character.isDigit(identifier.charAt(0)))
        {
            try
            {
                return hasInListOfChildrenBySort(children.iterator(), Integer.parseInt(identifier));
            }
            catch(NumberFormatException ex)
            {
                return false;
            }
        }
        else
            return hasInListOfChildrenByName(children.iterator(), identifier);
    }

    private boolean hasInListOfChildrenByName(Iterator children, String refName)
    {
        boolean hasChildDeleted = getChildDeleted();

        while(children.hasNext())
        {
            BaseNode child = (BaseNode)children.next();

            if(child.getReferenceName().equalsIgnoreCase(refName))
                if(!hasChildDeleted || !child.getMarkedForDelete())
                    return true;
        }

        return false;
    }

    private boolean hasInListOfChildrenBySort(Iterator children, int sortNum)
    {
        boolean hasChildDeleted = getChildDeleted();

        while(children.hasNext())
        {
            BaseNode child = (BaseNode)children.next();

            if(child.getSort() == sortNum)
                if(!hasChildDeleted || !child.getMarkedForDelete())
                    return true;
        }

        return false;
    }

    /**
     * A child matches when its type is any of nodeTypes. Children marked for delete are dropped
     * only when CHILD_DELETED is set on this node.
     */
    private List<CoreNode> filterChildrenByType(List<CoreNode> childrenList, short[] nodeTypes)
    {
        if(childrenList == null)
            return new ArrayList<CoreNode>(0);

        boolean hasDeletedChildren = getChildDeleted();
        List<CoreNode> results = new ArrayList<CoreNode>(childrenList.size());
        for(Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
        {
            CoreNode child = it.next();

            for(int j = 0; j < nodeTypes.length; j++)
            {
                if (child.getNodeType() == nodeTypes[j])
                {
                    if(!hasDeletedChildren || !child.getMarkedForDelete())
                        results.add(child);
                    break;
                }
            }
        }

        return results;
    }

    /**
     * In OR mode any shared bit matches and deleted children are skipped only when CHILD_DELETED
     * is set. In AND mode every bit must match and getMarkedForDelete is checked on every child.
     */
    private List<CoreNode> filterChildrenByCategory(List<CoreNode> childrenList, int categories, boolean orCategories)
    {
        if(childrenList == null)
            return new ArrayList<CoreNode>(0);

        boolean hasDeletedChildren = getChildDeleted();
        List<CoreNode> results = new ArrayList<CoreNode>(childrenList.size());
        for(Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
        {
            CoreNode child = it.next();

            if(orCategories)
            {
	            if((child.getCategories() & categories) != 0)
	                if(!hasDeletedChildren || !child.getMarkedForDelete())
	                    results.add(child);
            }
            else
            {
                if((child.getCategories() & categories) == categories)
    	            if(!child.getMarkedForDelete())
    	                results.add(child);
            }
        }

        return results;
    }

    /**
     * Link attributes are written with their resolved values rather than the stored text. Any
     * failure is logged as a fault and rethrown unchecked.
     */
    public final void writeXmlAttributes(XmlPrintWriter out, int indent)
    {
        try
        {
            List<NodeAttribute> pathAttrs = LinkTable.getLinkAttributes(this);

            if(pathAttrs == null)
                getDbNodeData().writeXmlAttributes(out, indent, null, null);
            else
            {
                List<String> pathValues = new ArrayList<String>(pathAttrs.size());
    
                for (NodeAttribute linkAttr : pathAttrs){
                    pathValues.add(getAttribute(linkAttr));
                }
                getDbNodeData().writeXmlAttributes(out, indent, pathAttrs, pathValues);
            }
        }
        catch(Exception e)
        {
            String msg = e.getMessage() + " for node \" " + this.toString() + "\"";
            CJProduct.logFault(msg, e);
            throw new CJRuntimeException(msg, e);
        }
    }

    /**
     * True when the link table holds any user-maintained link to this node's current path.
     */
    public final boolean areUserMaintainedLinksAffectedByRename()
    {
        return !session.linkTable.findUserMaintainedLinks(getPath()).isEmpty();
    }

    /**
     * With NEXT_CHILD_NUMBER set, names are numbered from that value and the next free number is
     * stored back. Without it, the bare name is tried first and numbering starts after the child
     * count. Names are cut so they fit in 60 characters with the number. For example, "pt" with 3
     * children and "pt" taken gives "pt4"; with NEXT_CHILD_NUMBER 7 and "pt7" free, it gives "pt7"
     * and stores 8.
     */
    public final String makeUniqueRefName(String name)
    {
        int refUniq;
        String refTest;
        String refUniqString;

        name = name.toLowerCase();  // force lowercase

        List<CoreNode> children = getChildren();
        boolean hasNextChildNumber = hasAttribute(NEXT_CHILD_NUMBER);

        if (hasNextChildNumber)
        {
            // Number children sequentially, starting from the stored next child number.

            refUniq = getIntAttribute(NEXT_CHILD_NUMBER);
            refUniqString = String.valueOf(refUniq);
            name = CJIO.cutStringToLength(name, 60 - refUniqString.length());
            refTest = name + refUniqString;
        }
        else
        {
            refUniq = children.size();
            name = CJIO.cutStringToLength(name, 60);

            refTest = name;
        }

        while (!isUniqueRefName(refTest, session, children,null))
        {
            refUniq++;
            refUniqString = String.valueOf(refUniq);
            name = CJIO.cutStringToLength(name, 60 - refUniqString.length());
            refTest = name + refUniqString;
        }

        if(hasNextChildNumber)
            setIntAttribute(NEXT_CHILD_NUMBER, refUniq + 1);

        return refTest;
    }

    /**
     * Make a unique refName for this node.  This algorithm ensures that the largest
     * amount of information about the original reference name is maintained.
     *
     * @param preferredRefName the preferred reference name, or null
     * @param refNamePattern a reference name pattern
     * @param startNumberingFrom the initial "*" number
     * @param excludeNames list of names not to use
     * @return a unique refernce name (in lower case)
     */
    public final String makeUniqueRefName(String preferredRefName,
                                          String refNamePattern,
                                          int startNumberingFrom,
                                          Collection excludeNames)
    {
        // Tries the lowercased preferred name cut to 60 characters, then the pattern with no
        // number, then startNumberingFrom, startNumberingFrom + 1 and so on until isUniqueRefName
        // accepts a name.
        if(startNumberingFrom < 0)
            throw new IllegalArgumentException("startNumberingFrom must be zero or greater");

        List<CoreNode> children = getChildren();

        // Step 1. Try the preferred.

        if (preferredRefName != null)
        {                               
            preferredRefName = preferredRefName.toLowerCase();                // force lowercase                         

            preferredRefName = CJIO.cutStringToLength(preferredRefName, 60);  // make sure its within bounds                  

            if (isUniqueRefName(preferredRefName, session, children, excludeNames))
                return preferredRefName;
        }

        // Step 2. The preferred name didn't work or wasn't specified.  So we must use the
        // refName pattern to create one.

        refNamePattern = refNamePattern.toLowerCase();  // force lowercase

        // The '*' in the pattern is replaced by the number (or removed for the first try);
        // text in '[' ']' is kept. Names are limited to 60 characters.

        int nextNum = -1;

        while (true)
        {
            String nextNumString = null;
            if (nextNum != -1)
                nextNumString = String.valueOf(nextNum);

            String candidateRefName = CJIO.getNameFromPattern(refNamePattern,
                                                              nextNumString,
                                                              '*', '[', ']',
                                                              60);

            if(isUniqueRefName(candidateRefName, session, children, excludeNames))
                return candidateRefName;

            if (nextNum < 0)
                nextNum = startNumberingFrom;
            else
                nextNum++;

        }
    }

    /**
     * Write children nodeTypes and DatabaseIdentifiers to underlying stream.
     * @param out output stream
     * @param childrenList list of children for this node
     * @throws java.io.IOException
     */
    public abstract void writeChildren(ObjectOutputStream out, NodeList childrenList) throws IOException;

    /**
     * Read children nodeTypes and DatabaseIdentifiers from an underlying stream.
     * @param in input stream
     * @return list of nodes
     * @throws java.io.IOException
     */
    public abstract List<CoreNode> readChildren(ObjectInputStream in) throws IOException;

    /**
     * Test-only deep comparison of DeltaInfo, committed data, active data and children. Children
     * are compared pairwise after both lists are sorted by reference name.
     */
    public final boolean ztest_equals(BaseNode node)
    {
        if(node == null){
            return false;
        }

        if(deltaInfo != null && !deltaInfo.ztest_equals(node.deltaInfo)){
            return false;
        }

        if (real != null){
            if (!real.ztest_equals(node.real))
                return false;
        }

        if (getDbNodeData() != real) {
            if ((node.getDbNodeData() != node.real) || !getDbNodeData().ztest_equals(node.getDbNodeData())){
                return false;
            }
        }
        else {
            if (getDbNodeData() != null && !getDbNodeData().ztest_equals(node.getDbNodeData())){
                return false;
            }
        }

        if(children == null){
            if(node.children != null && node.children.size() != 0){
                return false;
            }
        }
        else if((node.children == null && children.size() != 0) ||
                node.children != null && children.size() != node.children.size()){
            return false;
        }

        if(children != null)
        {
            List<BaseNode> mySortedChildren = children.toArrayList();
            Collections.sort(mySortedChildren, new ZTestRefNameComparator());
            List<BaseNode> nodeSortedChildren = node.children.toArrayList();
            Collections.sort(nodeSortedChildren, new ZTestRefNameComparator());
            Iterator<BaseNode> it1 = mySortedChildren.iterator();
            Iterator<BaseNode> it2 = nodeSortedChildren.iterator();


            while(it1.hasNext())
            {
                BaseNode thisChild = it1.next();
                BaseNode otherChild = it2.next();

                if(!thisChild.ztest_equals(otherChild)){
                    return false;
                }
            }
        }

        return true;
    }

    private static final class ZTestRefNameComparator implements Comparator<BaseNode>{
        public int compare(final BaseNode o1, final BaseNode o2)
        {
            // Orders children by reference name with String.compareTo, which is case-sensitive.
            return o1.getReferenceName().compareTo(o2.getReferenceName());
        }
    }

    /**
     * Container for loaded children. merge is how mergeChildren combines newly loaded nodes with
     * those already present.
     */
    public interface NodeList<N extends CoreNode> extends Iterable<N> {
        boolean add(N node);

        boolean remove(N node);

        int size();

        Iterator<N> iterator();

        ArrayList<N> toArrayList();

        boolean foundNodesCollected();

        boolean ztest_remove(N node);

        List<N> merge(List<N> nodes);
    }

    public final void ztest_setIsBlobMaster(final boolean val)
    {
        setFlag(IS_BLOB_MASTER, val);
    }

    /**
     * Subclasses choose the NodeList implementation; addToListOfChildren uses capacity 1 and
     * mergeChildren uses the list form.
     */
    public abstract NodeList createNodeList(int initialCapacity);
    public abstract NodeList createNodeList(List nodes);

    /**
     * Null-safe: a null list gives null rather than an empty list.
     */
    static List<CoreNode> toArrayList(NodeList nl)
    {
        return nl == null ? null : nl.toArrayList();
    }

    /**
     * With a null input, returns the current children as an array list or null. checkParentage
     * removes nodes with another parent from the caller's list. The first merge adopts the list as
     * the children and returns it; later merges go through NodeList.merge.
     */
    List mergeChildren(List nodes, boolean checkParentage)
    {
        if (nodes == null){
            if (children != null) return children.toArrayList();
            return null;
        }

        if (checkParentage){
            for (Iterator it = nodes.iterator(); it.hasNext();){
                CoreNode node = (CoreNode)it.next();
                if (node.getParentDbid() != getDbid()){
                   it.remove();
                }
            }
        }

        if(children == null)
        {
            children = createNodeList(nodes);
            return nodes;
        }

        return children.merge(nodes);
    }

    List mergeChildren(List nodes)
    {
        return mergeChildren(nodes, false);
    }

    /**
     * Nodes in categories 2105344 return their DEFINITION's value sets without caching. Other
     * nodes cache the sets built from their DEFINITION's "valuesets" child, or an empty list when
     * there is none.
     */
    public List<ValueSetMap> getValueSets()
    {
        try
        {
            if(isInCategory(2105344))
            {
                return ((CoreEquipmentNode)getCoreNodeAttribute(DEFINITION)).getValueSets();
            }
            else
            {
                if (valueSets == null) {
                    CoreNode gcp = getCoreNodeAttribute(DEFINITION);

                    if(gcp.hasChild("valuesets"))
                        valueSets = Collections.unmodifiableList(createValueSetList(gcp));
                    else
                        valueSets = Collections.emptyList();
                }

                return valueSets;
            }
        }
        catch(CoreNotFoundException e)
        {
            throw new CoreIntegrityException("Error getting value set information", e);
        }
    }

    /**
     * Each value-set child must have "name", "desc", "locale" and a boolean "default" child;
     * anything missing becomes an integrity exception.
     */
    private List<ValueSetMap> createValueSetList(CoreNode gcp)
    {
        try
        {
            List<CoreNode> children = gcp.getChild("valuesets").getChildren();

            List<ValueSetMap> valueSetMaps = new ArrayList<ValueSetMap>(children.size());

            for (CoreNode coreNode : children) {
                String refName = coreNode.getReferenceName();
                String displayName = coreNode.getChild("name").getValueString();
                String description = coreNode.getChild("desc").getValueString();
                String locale = coreNode.getChild("locale").getValueString();
                boolean isDefault = coreNode.getChild("default").asBoolean().getValue();
                valueSetMaps.add(new ValueSetMap(getReferenceName(),
                                                 refName,
                                                 displayName,
                                                 description,
                                                 locale,
                                                 isDefault));
            }

            return valueSetMaps;
        }
        catch(CJException e)
        {
            throw new CoreIntegrityException("ValueSetDef has invalid structure", e);
        }
    }

    /**
     * A null refName returns the first set flagged as default; otherwise the set with that
     * reference name. No match throws.
     */
    public ValueSetMap getValueSet(String refName) throws CoreNotFoundException {
        for(ValueSetMap valueSetMap : getValueSets()) {
            if (refName == null && valueSetMap.isDefault())
                return valueSetMap;

            if(valueSetMap.getVsRefName().equals(refName))
                return valueSetMap;
        }
        throw new CoreNotFoundException("Control program missing expected valueset: " + refName);
    }


	/**
	 * With a DEFINITION, returns the value string of the definition child whose KEY equals the
	 * current value, or the current value when no child matches. A definition path that does not
	 * resolve is traced and rethrown.
	 */
	public String getEnumValueString() throws CoreNotFoundException{
		String value = getValueString();
		String enumKey = value;
		try{
			if(hasAttribute(CoreNode.DEFINITION)){
				String enumDefinitionPath = getAttribute(DEFINITION);
	            CoreNode defNode = session.getExpectedNode(enumDefinitionPath);
	            if(defNode.hasChildByAttribute(CoreNodeConstants.KEY, enumKey)){
	                CoreNode defValueNode = defNode.getChildByAttribute(CoreNodeConstants.KEY, enumKey);
	                value = defValueNode.getValueString();
	            }
	        }
			
            return value;
        }catch(CoreNotFoundException e){
            if(trace.on)
            	trace.error("Failed to get enumeration value string for " + getPath(), e);
            throw e;
        }
	}
	
	
	public int getEnumValueInt() throws CoreNotFoundException{
		// Parses the mapped enumeration value, so non-numeric text throws NumberFormatException.
		return Integer.parseInt(getEnumValueString());
	}
	
	
}
