/*
 * Records the changes one node's tree carries relative to a master node: value overrides per dbid,
 * added subtrees per dbid, and an optional value set. A subtree entry holds either a single
 * CoreNode or a List of them, and every method that reads the subtree map branches on that shape.
 * Overrides are trimmed against the value set whenever one is put or a new value set is installed,
 * so only differences from it are kept. writeDeltaInfo and readDeltaInfo share one stream layout,
 * and readDeltaInfo rebuilds the nodes against the master passed in.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DeltaInfo
{
    /**
     * Keyed by dbid; each value is an OverrideString.
     */
    private final TLongObjectHashMap overridesMap;
    /**
     * Keyed by dbid; each value is one CoreNode, or an ArrayList once a second distinct node is
     * added under the same key.
     */
    private final TLongObjectHashMap subtreesMap;
    /**
     * Null when no value set applies; the copy constructor shares the same object between copies.
     */
    private ValueSetMap valueSetMap;

    public DeltaInfo()
    {
        overridesMap = new TLongObjectHashMap(CoreDbid.hashStrategy);
        subtreesMap = new TLongObjectHashMap(CoreDbid.hashStrategy);
    }

    private DeltaInfo(DeltaInfo di)
    {
        this.valueSetMap = di.valueSetMap;
        // The copy gets its own override map and fresh subtree lists, so adding or removing
        // entries in one DeltaInfo does not change the other; the CoreNode objects themselves are
        // shared.
        this.overridesMap = di.overridesMap.clone();
        this.subtreesMap = new TLongObjectHashMap(CoreDbid.hashStrategy);
        copySubtreesMap(di.subtreesMap);
    }

    private void copySubtreesMap(TLongObjectHashMap mapToCopy)
    {
        TLongObjectIterator it = mapToCopy.iterator();
        while (it.hasNext())
        {
            it.advance();
            long key = it.key();
            Object value = it.value();
            // Single nodes are put as the same reference, while lists are copied into new
            // ArrayLists so list edits stay local to the copy.
            if (value instanceof CoreNode)
                subtreesMap.put(key, value);
            else
                subtreesMap.put(key, new ArrayList((List) value));
        }
    }

    public void writeDeltaInfo(ObjectOutputStream out) throws IOException
    {
        // Write the value set used (if any). Actually we write the reference name of the value set and read it back
        // in later.
        if (valueSetMap != null)
        {
            // -1 marks that a value set name follows; readDeltaInfo tells it apart from the
            // subtree count, which is never negative.
            out.writeInt(-1);
            // Only the value set's reference name goes to the stream; readDeltaInfo looks it up
            // again through the master's definition node.
            out.writeUTF(valueSetMap.getVsRefName());
        }

        // Write the subtrees
        out.writeInt(subtreesMap.size());
        TLongObjectIterator it = subtreesMap.iterator();
        while (it.hasNext())
        {
            it.advance();
            out.writeLong(it.key());
            Object val = it.value();
            if (val instanceof CoreNode)
            {
                // The boolean tells the reader whether one node (false) or a counted list (true)
                // follows; stored nodes must be RootNode instances or these casts throw
                // ClassCastException.
                out.writeBoolean(false);
                ((RootNode) val).writeNode(out);
            }
            else
            {
                out.writeBoolean(true);
                List nodeList = (List) val;
                out.writeInt(nodeList.size());
                Iterator nodeIt = nodeList.iterator();
                while (nodeIt.hasNext())
                    ((RootNode) nodeIt.next()).writeNode(out);
            }
        }

        // Write the overrides
        out.writeInt(overridesMap.size());
        TLongObjectIterator it1 = overridesMap.iterator();
        while (it1.hasNext())
        {
            it1.advance();
            out.writeLong(it1.key());
            OverrideString oString = (OverrideString) it1.value();
            // Each override is written as its toString text and is rebuilt on read with the
            // OverrideString string constructor.
            out.writeUTF(oString.toString());
        }
    }

    public static DeltaInfo readDeltaInfo(ObjectInputStream in, BaseNode master) throws IOException
    {
        DeltaInfo delta = new DeltaInfo();

        // Named version but holds either the -1 value set marker or, in a stream written without a
        // value set, the subtree count itself.
        int version = in.readInt();

        int subtreeSize;
        if (version < 0)
        {
            String valueSetDefinition = in.readUTF();
            try
            {
                // The name is resolved on the master's DEFINITION node, and a
                // CoreNotFoundException there is rethrown as a CoreIntegrityException.
                delta.valueSetMap = ((BaseNode) master.getCoreNodeAttribute(CoreNode.DEFINITION)).getValueSet(valueSetDefinition);
            }
            catch (CoreNotFoundException e)
            {
                throw new CoreIntegrityException(e.getMessage(), e);
            }
            subtreeSize = in.readInt();
        }
        else
            subtreeSize = version;

        for (int i = 0; i < subtreeSize; i++)
        {
            Long dbid = in.readLong();
            // Key 0 means the subtree hangs directly under the master, which becomes its parent;
            // any other key is read with no parent and gets its PARENT_DBID set below.
            BaseNode parent = dbid.longValue() == 0 ? master : null;
            boolean isList = in.readBoolean();
            Object val;
            if (!isList)
            {
                val = RootNode.readNode(in, master.getSession(), parent);
                if(parent == null)
                {
                    // The parent dbid is computed from the stored key together with the master's
                    // dbid.
                    long parentDbid = CoreDbid.getComputedDbidFromParts(dbid,master.getDbid());
                    ((RootNode) val).getDbNodeData().setLong(CoreNode.PARENT_DBID, parentDbid);
                }
            }
            else
            {
                int size = in.readInt();
                List valList = new ArrayList(size);
                for (int j = 0; j < size; j++)
                {
                    RootNode rootNode = RootNode.readNode(in, master.getSession(), parent);
                    if(parent == null)
                    {
                        long parentDbid = CoreDbid.getComputedDbidFromParts(dbid,master.getDbid());
                        rootNode.getDbNodeData().setLong(CoreNode.PARENT_DBID, parentDbid);
                    }
                    valList.add(rootNode);
                }
                val = valList;
            }
            // Lists read back are always ArrayLists, the same shape that putSubtree and the copy
            // constructor produce.
            delta.subtreesMap.put(dbid, val);
        }

        int overrideSize = in.readInt();
        for (int i = 0; i < overrideSize; i++)
        {
            Long dbid = in.readLong();
            String override = in.readUTF();
            delta.overridesMap.put(dbid, new OverrideString(override));
        }
        return delta;
    }

    /**
     * Put value overrides for a given core node. Overrides with value that match those of the current value set are
     * removed, so they are not redundantly preserved.
     *
     * @param dbid dbid of the overridden node
     * @param overrides the overrides to store
     */
    public void putOverride(long dbid, OverrideString overrides)
    {
        // removeDuplicates changes the caller's OverrideString in place, so entries equal to the
        // value set's override are dropped from that object before it is stored.
        final OverrideString vsOverride = getValueSetOverride(dbid);
        if (vsOverride != null)
            overrides.removeDuplicates(vsOverride);

        // An override left empty removes any existing entry instead of being stored, so this
        // method never puts an empty OverrideString in the map.
        if (overrides.isEmpty())
            overridesMap.remove(dbid);
        else
            overridesMap.put(dbid, overrides);
    }

    public OverrideString getOverride(long dbid)
    {
        return (OverrideString) overridesMap.get(dbid);
    }

    public boolean removeOverride(long dbid)
    {
        return overridesMap.remove(dbid) != null;
    }

    public void putSubtree(Long dbid, CoreNode subtree)
    {
        // Duplicates are detected by dbid, not by object identity: a second node with the same
        // dbid is ignored, whether the entry is a list or a single node.
        Object val = subtreesMap.get(dbid);
        if (val != null)
        {
            if (val instanceof List)
            {
                final List list = (List) val;
                if (!listContainsNode(list, subtree))
                    list.add(subtree);
            }
            else if(!(subtree.getDbid() == ((CoreNode)val).getDbid()))
            {
                // The second distinct node turns the single entry into a mutable list of both
                // nodes, with the first node first.
                List trees = new ArrayList();
                trees.add(val);
                trees.add(subtree);
                subtreesMap.put(dbid, trees);
            }
        }
        else
            subtreesMap.put(dbid, subtree);
    }

    public void setSubtrees(long dbid, List subtrees)
    {
        // An empty list clears the key; a non-empty list is stored as given, so later changes to
        // that list show up in this map.
        if (subtrees.isEmpty())
            removeSubtrees(dbid);
        else
            subtreesMap.put(dbid, subtrees);
    }

    public List getSubtrees(long dbid)
    {
        Object val = subtreesMap.get(dbid);
        if (val == null)
            return null;
        if (val instanceof List)
            return (List) val;
        // Single entries come back wrapped in an immutable singleton list, while list entries come
        // back as the stored list itself; null means there are no subtrees for that dbid.
        return Collections.singletonList(val);
    }

    public boolean removeSubtree(long dbid, CoreNode subtree)
    {
        Object val = subtreesMap.get(dbid);
        if (val instanceof List)
        {
            // List entries match by dbid, and the key is dropped once its list becomes empty.
            final boolean ret = listRemoveNode((List) val, subtree);
            if (((List) val).isEmpty())
                removeSubtrees(dbid);
            return ret;
        }
        else if (val == subtree)
        {
            // A single entry is removed only when it is the same object as the argument.
            return removeSubtrees(dbid);
        }
        return false;
    }

    public boolean removeSubtrees(long dbid)
    {
        return subtreesMap.remove(dbid) != null;
    }

    public DeltaInfo copy()
    {
        return new DeltaInfo(this);
    }

    public TLongObjectHashMap getOverridesMap()
    {
        return overridesMap;
    }

    public TLongObjectHashMap getSubtreesMap()
    {
        return subtreesMap;
    }

    public ValueSetMap getValueSetMap()
    {
        return valueSetMap;
    }

    public void setValueSetMap(final ValueSetMap valueSetMap)
    {
        // Existing overrides are cleaned against the new value set before it is installed; passing
        // null leaves the overrides unchanged.
        if (valueSetMap != null)
            valueSetMap.cleanupOverrides(overridesMap);
        this.valueSetMap = valueSetMap;
    }

    public OverrideString getValueSetOverride(long dbid)
    {
        if (valueSetMap == null)
            return null;
        return valueSetMap.getValueSetOverride(dbid);
    }

    private boolean listContainsNode(List list, CoreNode node)
    {
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            final CoreNode listNode = (CoreNode) it.next();
            if (listNode.getDbid() == node.getDbid())
                return true;
        }
        return false;
    }

    private boolean listRemoveNode(List list, CoreNode node)
    {
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            final CoreNode listNode = (CoreNode) it.next();
            if (listNode.getDbid() == node.getDbid())
            {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public void dump(PrintWriter writer)
    {
        if (valueSetMap != null)
            valueSetMap.dump(writer);

        writer.println("Override Map:");
        TLongObjectIterator it = overridesMap.iterator();
        while (it.hasNext())
        {
            it.advance();
            // Each dbid is padded to a width of 10 before its override text.
            writer.println(CJIO.formatToLength(CoreDbid.toString(it.key()), 10, true) + "  " + it.value());
        }

        writer.println();
        writer.println("Subtrees Map:");

        it = subtreesMap.iterator();
        while (it.hasNext())
        {
            it.advance();
            final List children;
            // Each subtree entry prints as its dbid followed by the reference names of its nodes,
            // separated by commas.
            if (it.value() instanceof CoreNode)
                children = Collections.singletonList(it.value());
            else
                children = (List) it.value();

            writer.print(CJIO.formatToLength(CoreDbid.toString(it.key()), 10, true) + "  ");
            Iterator it2 = children.iterator();
            while (it2.hasNext())
            {
                final CoreNode node = (CoreNode) it2.next();
                writer.print(node.getReferenceName());
                if (it2.hasNext())
                    writer.print(", ");
            }
            writer.println();
        }
    }

    boolean ztest_equals(DeltaInfo dinfo)
    {
        if (dinfo == null)
            return false;

        // The value sets must be the same object, and list entries must match node by node in the
        // same order.
        if (valueSetMap != dinfo.valueSetMap)
            return false;

        if (!overridesMap.equals(dinfo.overridesMap))
            return false;

        if (subtreesMap.size() != dinfo.subtreesMap.size())
            return false;

        TLongObjectIterator it = subtreesMap.iterator();
        while (it.hasNext())
        {
            it.advance();

            Object value = it.value();
            Object otherValue = dinfo.subtreesMap.get(it.key());

            if (otherValue == null)
                return false;
            if (value instanceof CoreNode)
            {
                if (!(otherValue instanceof CoreNode))
                    return false;
                if (!((BaseNode) value).ztest_equals(((BaseNode) otherValue)))
                    return false;
            }
            else
            {
                if (!(otherValue instanceof List))
                    return false;

                List<BaseNode> thisList = (List<BaseNode>) value;
                List<BaseNode> otherList = (List<BaseNode>) otherValue;

                if (thisList.size() != otherList.size())
                    return false;

                for (int i = 0; i < thisList.size(); i++)
                {
                    BaseNode cn = thisList.get(i);
                    BaseNode othercn = otherList.get(i);
                    if (!cn.ztest_equals(othercn))
                        return false;
                }
            }
        }

        return true;
    }

}
