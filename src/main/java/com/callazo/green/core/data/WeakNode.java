package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the node object using weak references.  These objects should only strongly be referenced by
 * the CoreDataSession object.
 */
public class WeakNode extends BaseNode
{
    private final static CJTrace trace = new CJTrace(WeakNode.class);

    /**
     * These two sentinels are compared by identity (==), never with equals, so a caller's string
     * that merely has the same text is stored as an ordinary value. NULL marks a temp value that
     * is explicitly null; CLEAR asks setValueString to drop the temp value.
     */
    private final static String NULL_TEMP_VALUE_STRING = "<null>";
    private final static String CLEAR_TEMP_VALUE_STRING = "<clear>";

    //---------------------------------------------
    //   Instance Data
    //---------------------------------------------

    private int timestamp, oldTimestamp;
    protected String tempValueString;
    private CJException fieldError;

    /**
     * This reference is what parents' WeakNodeLists and the session's weak cache store. It is
     * registered on the session's nodeWeakRefQueue so the session can find and purge stale entries
     * after this node is collected.
     */
    final WeakRef refObj;

    //----------------------------------------
    //   base methods
    //----------------------------------------

    public WeakNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);

        // The cast means a WeakNode can only be built with a WeakDataSession; any other session
        // type throws ClassCastException here.
        refObj = new WeakRef(this, ((WeakDataSession)session).nodeWeakRefQueue, data);

        // A value of -1 means no old timestamp has been recorded. makeFresh resets it to -1 as
        // well.
        oldTimestamp = -1;
    }

    @Override
    public final int getTimestamp()
    {
        // A sub-access node has no timestamp of its own; it reads and writes its parent's, so the
        // two never differ.
        if (isSubAccess())
            return getParent().getTimestamp();

        return timestamp;
    }

    @Override
    public final void setTimestamp(int val)
    {
        if (isSubAccess())
            getParent().setTimestamp(val);
        else
            timestamp = val;
    }

    @Override
    public final int getOldTimestamp()
    {
        return oldTimestamp;
    }

    @Override
    public final void setOldTimestamp(int ts)
    {
        oldTimestamp = ts;
    }

    @Override
    public boolean makeFresh(int bitmask) throws CJException
    {
        return makeFresh(bitmask, -1);
    }

    @Override
    public final boolean makeFresh(int bitmask, long timeout) throws CJException
    {
        // With bit 4 set, both timestamps are cleared before the session refresh runs, so the node
        // counts as stale and cannot be short-circuited by a current timestamp.
        if((bitmask & 4) == 4)
        {
            oldTimestamp = -1;
            setTimestamp(0);
        }

        return session.makeFresh(this, bitmask, timeout);
    }

    //----------------------------------------
    //   temp data methods
    //----------------------------------------

    @Override
    public String getValueString()
    {
        // A pending temp value takes precedence over the stored value. The NULL sentinel becomes a
        // real null here.
        if(tempValueString != null)
        {
            //
            // Test *identity* with NULL_TEMP_VALUE_STRING
            //
            return tempValueString == NULL_TEMP_VALUE_STRING ? null : tempValueString;
        }

        return super.getValueString();
    }

    @Override
    public String getDbDisplayValueString()
    {
        // The temp value is hidden only for the duration of this call, so getDisplayValueString
        // formats the stored value. The saved value is put back afterwards. If
        // getDisplayValueString throws, nothing restores it.
        String saveTempValueString = tempValueString;
        tempValueString = null;

        String returnValue = getDisplayValueString();

        tempValueString = saveTempValueString;

        return returnValue;
    }

    /**
     * Convenience method to indicate whether or not an operation should ignore the is_momentary temp_flag.
     * @param options passed in options
     *
     * @return true if the momentary flag should be ignored and the real value saved.
     */
    private boolean shouldIgnoredMomentary(int options)
    {
        // Options bit 2 (or the session-wide flag) makes a momentary node write its real value
        // instead of only a temp value.
        return session.setRealValueForMomentaryFlag || (options & 2) != 0;
    }

    @Override
    public final void setValueString(String val, int options)
    {
        if (trace.detail)
            trace.info("Setting '" + toString() + "' to '" + val + "'", new Throwable());

        // Options bits: 1 = temp change, 2 = ignore momentary, 4 = don't stamp, 8 = don't bump
        // parent stamp, 0x10 = skip post-write handler, 0x20 = don't add to dirty list. 0x40 is
        // set internally to force a commit.
        final boolean isTempChange = (options & 1) != 0;
        final boolean isMomentary = getIsMomentary() && !shouldIgnoredMomentary(options);

        if (!isTempChange && !isMomentary)
        {
            // There are three cases to handle:
            //    1. This value has never been read, then tempValueString is null,
            //       and we need to set it to the correct value.
            //    2. This value has been read the value is the same that was written.
            //       Because this node has never been written to, it's not in the
            //       dirty data list.  We want that behavior to occur here when
            //       we reset the temp value.
            //    3. This value has been read and the value is different that was written.
            //       Set the flag that indicates a setValueString has occurred and
            //       add this node to the dirty data list again to force a commit.

            boolean isTempDifferent = tempValueString != null && !tempValueString.equals(val);        // Check for Case 3.
            // When the value being written differs from the value last read, flag 0x40 forces the
            // node back onto the dirty list. A null temp value means the value was never read, so
            // no flag is needed.
            if (isTempDifferent)
                options |= 0x40;

            tempValueString = null;
            super.setValueString(val, options);
            return;
        }

        // Stamp the temp value unless the caller asked not to.

        if ((options & 4) == 0)
        {
            // The stamp is in seconds since the epoch, truncated to int. Example: 1700000000123 ms
            // becomes 1700000000.
            setTimestamp((int) (System.currentTimeMillis() / 1000));
        }


        // Writing the value that is already held does nothing: no dirty mark, no audit, no
        // post-write handler, and no strong reference is added. CLEAR is left out of the equals
        // test so that a pending clear always goes through.
        if ((val == null && tempValueString == NULL_TEMP_VALUE_STRING) ||
            (val != null && val != CLEAR_TEMP_VALUE_STRING && val.equals(tempValueString)))
        {
            // If the value is the same, we don't want to do anything.
            // (Remember that NULL is a special value in this case).

            return;
        }

        if (val == null)
            tempValueString = NULL_TEMP_VALUE_STRING;
        else if (val == CLEAR_TEMP_VALUE_STRING)
            tempValueString = null;
        else
            tempValueString = val;

        // The root session never tracks dirty data.
        if (!session.isRootSession() && (options & 0x20) == 0)
            session.addToDirtyDataList(this, VALUE, isTempChange);

        // Only real momentary writes are audited and notified. Temp changes and clears only update
        // memory.
        if (!isTempChange && val != CLEAR_TEMP_VALUE_STRING)
        {
            // Record the audit detail for the new temp value.

            session.logAuditDetail(this, VALUE, tempValueString);

            if ((options & 8) == 0)
                bumpMyParStamp();

            if ((options & 0x10) == 0)
                doPostWriteHandler(VALUE, null);
        }
                 
        ((WeakDataSession)session).addToTempValueStrongRefList(this);
    }

    @Override
    public final void clearTempValueString(int options)
    {
        // Call with the temp change option.

        setValueString(CLEAR_TEMP_VALUE_STRING, options | 1);
    }

    @Override
    public boolean isKnown()
    {
        // If we already have a temp value string,
        // or we have set a field error, we know
        // this channel.

        if (getIsUploaded())
            return tempValueString != null || fieldError != null;
        else
            return true;
    }

    @Override
    public boolean hasTempValue()
    {
        return tempValueString != null;
    }

    @Override
    public boolean getRequiresChangeReason()
    {
        try
        {
            CoreNode eqNode = this.findMyEquipment();
            return eqNode.getRequiresChangeReason();
        }
        catch(CoreNotFoundException e)
        {
            // A node with no equipment ancestor never requires a change reason.
            return false;
        }
    }

    @Override
    public boolean isInError()
    {
        // A temp value hides a recorded field error; the error is reported only while no temp
        // value is held.
        return tempValueString == null && fieldError != null;
    }

    @Override
    public final CJException getError()
    {
        return fieldError;
    }

    @Override
    public final void setError(CJException e)
    {
        fieldError = e;
    }

     
    //----------------------------------------
    //   helper methods
    //----------------------------------------

    @Override
    public final String toStringMoreVerbose()
    {
        StringBuffer buf = new StringBuffer(super.toStringMoreVerbose());

        buf.append("Temp value   : ");

        if (tempValueString == null)
            buf.append("null");
        else
            buf.append("\"").append(tempValueString).append("\"");

        String separator = System.getProperty("line.separator");

        buf.append(separator);

        addKnown(buf);

        buf.append(separator);

        addInError(buf);

        return buf.toString();
    }

    @Override
    public final String toStringVerbose()
    {
        StringBuffer buff = new StringBuffer(super.toStringVerbose());
        addKnown(buff);
        addInError(buff);

        return buff.toString();
    }

    private void addInError(StringBuffer buff)
    {
        if (isInError())
        {
            buff.append("field-error");
            buff.append("=\"").append(getError().getMessage()).append("\" ");
        }
    }

    private void addKnown(StringBuffer buff)
    {
        buff.append("known=\"").append(isKnown()).append("\" ");
    }

    //----------------------------------------
    //   Utilities
    //----------------------------------------

    @Override
    public final CoreNode copyToOtherSession(CoreDataSession otherSession) throws CoreNotFoundException
    {
        WeakNode otherSessionNode;
     
        // A temporary node has no counterpart in the other session, so its subtree is cloned under
        // the counterpart of its parent. That parent must itself be persistent.
        if (getIsTemporaryNode())
        {
            // -------------------------------------------------------------------
            // Create a clone representing this node in the other session.
            // -------------------------------------------------------------------

            if (getParent().getIsTemporaryNode())
                throw new IllegalArgumentException("Parent of node to copy can not be temporary!");

            CoreNode otherSessionParentNode = otherSession.getCorrespondingCoreNode(getParent());
            otherSessionNode = (WeakNode) cloneTempTree(this, otherSessionParentNode);
        }
        else
        {
            otherSessionNode = (WeakNode)otherSession.getCorrespondingCoreNode(this);
            // Only the temp value and its timestamp are carried across, without any dirty marking.
            // The recursion then copies children, which sync the same way.
            if(tempValueString != null)
            {
                otherSessionNode.tempValueString = tempValueString;
                otherSessionNode.setTimestamp(getTimestamp());

                if(trace.verbose)
                    trace.info("Copying '" + tempValueString + "' for " + this);
            }
            
            if(children != null)
            {
                for(Iterator it = children.iterator(); it.hasNext();)
                {
                    CoreNode child = (CoreNode)it.next();
                    child.copyToOtherSession(otherSession);
                }
            }
        }

        return otherSessionNode;
    }

    //---------------------------------------------
    //   serialization methods
    //---------------------------------------------

    public void writeNode(ObjectOutputStream out) throws IOException
    {
        // Flags:

        out.writeShort(helperFlags & ~1);

        // DbNodeData object:

        getDbNodeData().writeData(out);

        // Is this node modified?

        out.writeBoolean(isModified());

        // Children of this node:

        if (hasDescendantModified())
            writeChildren(out, children);
    }

    @Override
    public void writeChildren(ObjectOutputStream out, NodeList list) throws IOException
    {
        // Need a certain number of children to write out:

        List childrenToWrite;

        // A list of temp-only children is written as a count of 0, never skipped. readChildren
        // always expects the count.
        if ((list == null) || (getHasTempChildrenOnly()))
             childrenToWrite = Collections.EMPTY_LIST;
        else
        {
            childrenToWrite = new ArrayList();
            NodeList nodeList = list;

            for (Iterator it = nodeList.iterator(); it.hasNext();)
            {
                BaseNode child = (BaseNode)it.next();

                // Only modified, new or deleted children, or those with a modified descendant, are
                // written, so unchanged subtrees are pruned.
                if (child.hasDescendantModified())
                    childrenToWrite.add(child);
                else
                {
                    if (child.isModified() || child.getNewlyCreated() || child.getMarkedForDelete())
                        childrenToWrite.add(child);
                }
            }
        }

        // Children to write:

        out.writeInt(childrenToWrite.size());
        for(Iterator iter = childrenToWrite.iterator(); iter.hasNext();)
        {
            WeakNode aNode = (WeakNode)iter.next();
            aNode.writeNode(out);
        }
    }

    /**
     * Reading must mirror writeNode exactly: flags, data, the modified boolean, and then children
     * if flag 0x80 is set.
     */
    public static BaseNode readNode(ObjectInputStream in, BaseNode parent) throws IOException
    {
        // Flags:

        short helperFlags = in.readShort();

        // DbNodeData object:

        DbNodeData data = DbNodeData.readData(in);
        // The parent dbid is overwritten from the actual parent, so any value stored in the data
        // is ignored.
        data.setLong(CoreNode.PARENT_DBID, parent.getDbid());

        // Get the object

        WeakNode deserialNode = (WeakNode)parent.session.findInCache(data.getDbidObject());

        // If we had to make a new node object (it was not in the weak cache),
        // then we need to do some initialization

        if (deserialNode == null)
        {
            deserialNode = (WeakNode)parent.session.createCoreNodeFromData(data);
            deserialNode.parent = parent;
            deserialNode.helperFlags = helperFlags;

            // Is the real object in the local in memory cache (if so, it is true)

            boolean isMaster = in.readBoolean();
            if (isMaster)
            {
                // Find the real object and assign the referent
                try
                {
                    BaseNode rootNode = (BaseNode) CoreDataSession.getRootSession().getNode(data.getDbidObject().longValue());
                    deserialNode.real = rootNode.real;
                }
                catch (CoreNotFoundException e)
                {
                    throw new CoreIntegrityException("Cannot find node in root session", e);
                }
            }
        }
        else
        {
            // This object is already in the weak cache, so we skip over the is_master flag

            in.readBoolean();
        }

        /**
         * Make sure we save this for writeback ONLY if it is dirty!
         */

        if (deserialNode.getNewlyCreated() || deserialNode.isModified() || (deserialNode.helperFlags & 4) != 0)
            ((WeakDataSession)deserialNode.session).strongRefList.add(deserialNode);

        // Read the serialized children, if any:

        if ((helperFlags & 0x80) != 0)
            deserialNode.mergeChildren(deserialNode.readChildren(in));

        return deserialNode;
    }

    public List<CoreNode> readChildren(ObjectInputStream in) throws IOException
    {
        // Returns null, not an empty list, when the count is 0.
        List<CoreNode> newChildren = null;
        int numberOfChildren = in.readInt();
        if (numberOfChildren != 0)
        {
            newChildren = new ArrayList<CoreNode>(numberOfChildren);
            for (int i = 0; i < numberOfChildren; i++)
            {
                BaseNode child = readNode(in, this);
                newChildren.add(child);
            }
        }

        return newChildren;
    }

    /**
     * Compute the overrides and remove the strong refs from a deserialized object, if the master needs a precommit.
     *
     * @throws CoreNotFoundException Thrown if the master node cannot be found for this object
     */
    void computeOverrides() throws CoreNotFoundException
    {
        // Runs at most once for each precommit request, because the flag is cleared afterwards.
        if (getMasterNeedsPrecommit())
        {
            super.computeOverrides();
            ((WeakDataSession)session).removeStrongRefsForMaster(this);
            setMasterNeedsPrecommit(false);
        }
    }

    //----------------------------------------
    //   Data management methods
    //----------------------------------------

    /**
     * Accessor used to return the DbNodeData held by this node's weak reference.
     *
     * @return The DbNodeData object.
     */
    public final DbNodeData getDbNodeData()
    {
        return refObj.active;
    }

    public final void setDbNodeData(DbNodeData active)
    {
        refObj.active = active;
    }


    /**
     * Factory method to create a {@link com.callazo.green.core.data.WeakNode.WeakNodeList} object.
     *
     * @param size The desired capacity of the set.
     * @return A new {@link com.callazo.green.core.data.WeakNode.WeakNodeList} object.
     */
    public final NodeList createNodeList(int size)
    {
        return new WeakNodeList(size);
    }

    public final NodeList createNodeList(List nodes)
    {
        return new WeakNodeList(nodes);
    }

    /**
     * @return the temp value string.  This method should only and absolutely used for testing purposes.
     */
    public final String ztest_getTempValue()
    {
        return tempValueString;
    }


    /**
     * A set specifically designed by not cause memory leaks by holding strong references to the values
     * within the set. (The same effect as using weak keys in a Map.)  This is primarily used by the
     * session as the parent's list of children.
     *
     * @see com.callazo.green.core.data.WeakNode.WeakRef
     */
    final class WeakNodeList implements NodeList<WeakNode>
    {
        //---------------------------------------------
        //   Instance Data
        //---------------------------------------------

        /**
         * Stale references are cleaned up once the delegate reaches this multiple of its size after the last cleanup.
         */
        private static final int STALE_THRESHOLD_FACTOR = 2;

        private final Set<WeakRef> delegate;

        private final AtomicInteger logicalSize;

        private volatile int cleanStaleThreshold;

        volatile int lastCleanCollectionNumber; 
        
        //----------------------------------------
        //   Base methods
        //----------------------------------------

        private WeakNodeList(int size)
        {
            // The capacity is sized for the default load factor of 0.75, so size entries fit
            // without a rehash. Example: 100 gives 134.
            delegate = new HashSet<WeakRef>(((int) (size / .75f)) + 1);
            logicalSize = new AtomicInteger(0);
            // A size of 0 gives a threshold of 0, so the first add runs a cleanup.
            cleanStaleThreshold = size * STALE_THRESHOLD_FACTOR;
        }

        private WeakNodeList(List<WeakNode> nodes)
        {
            delegate = new HashSet<WeakRef>(((int) (nodes.size() / .75f)) + 1);
            addAll(nodes);

            logicalSize = new AtomicInteger(nodes.size());
            cleanStaleThreshold = nodes.size() * STALE_THRESHOLD_FACTOR;
        }

        /**
         * Appends the specified element to this list (optional operation)
         *
         * @param node Element to be appended to this list
         * @return <code>true</code> if the element was added
         */
        public boolean add(WeakNode node)
        {        
            if(delegate.size() >= cleanStaleThreshold)
                cleanupStaleRefs();

           if(!delegate.add(node.refObj))
               return false;

            logicalSize.incrementAndGet();

            return true;
        }

        /**
         * Remove the specified element from the list
         *
         * @param node Element to be removed from the list
         * @return <code>true</code> if the specified element existed in the list and was removed
         */
        public boolean remove(WeakNode node)
        {
            // Back off if the weak ref was not in the delegate

            if(!delegate.remove(node.refObj))
                return false;

            logicalSize.decrementAndGet();

            if(delegate.size() >= cleanStaleThreshold)
                cleanupStaleRefs();

           return true;
        }

        /**
         * Returns the number of elements in this list.
         *
         * @return The number of elements in this list.
         *
         * @see java.util.Collection#size
         */
        public int size()
        {
            if(delegate.size() >= cleanStaleThreshold)
                cleanupStaleRefs();

            return delegate.size();
        }

        /**
         * Returns an iterator over the elements in this list.  Stale references may be cleaned
         * up before the iterator is returned, and collected nodes are skipped during iteration.
         *
         * @see com.callazo.green.core.data.WeakNode.WeakIterator
         */
        public Iterator<WeakNode> iterator()
        {
            if(delegate.size() >= cleanStaleThreshold)
                cleanupStaleRefs();

            return new WeakIterator(delegate.iterator());
        }

        /**
         * Creates and returns an ArrayList containing the elements in this
         * list.
         *
         * @return Created ArrayList
         */
        public ArrayList<WeakNode> toArrayList()
        {
            ArrayList<WeakNode> rv = new ArrayList<WeakNode>(delegate.size());
            // The collection number is recorded so that a later cleanup does nothing unless
            // another collection has happened since.
            lastCleanCollectionNumber = ((WeakDataSession)session).collectionNumber.get();
            for(Iterator<WeakRef> it = delegate.iterator(); it.hasNext();)
            {
                WeakRef ref = it.next();
                WeakNode node = ref.get();
                if(node == null)
                    it.remove();
                else
                    rv.add(node);
            }
            cleanStaleThreshold = delegate.size() * STALE_THRESHOLD_FACTOR;

            return rv;
        }

        public boolean foundNodesCollected()
        {
            cleanupStaleRefs();
             
            return (logicalSize.get() != delegate.size());
        }

        public List<WeakNode> merge(List<WeakNode> nodes)
        {

            List<WeakNode> allChildren = toArrayList();

            for(WeakNode node : nodes)
            {
                if(delegate.add(node.refObj))
                    allChildren.add(node);
            }

            // We might have to try more than one time to update the new size
            for(int curLogicalSize = logicalSize.get();
                allChildren.size() > curLogicalSize && !logicalSize.compareAndSet(curLogicalSize, allChildren.size());
                curLogicalSize = logicalSize.get());

            if(delegate.size() >= cleanStaleThreshold)
                cleanupStaleRefs();

            return allChildren;
        }

        public boolean ztest_remove(WeakNode node)
        {
            return delegate.remove(node.refObj);
        }

        private void cleanupStaleRefs()
        {
            synchronized(session.sessionLock)
            {
                // A rescan is skipped when no garbage collection has occurred since the last pass
                // over this list.
                int colNum = ((WeakDataSession)session).cleanupStaleNodeRefs();

                if(colNum == lastCleanCollectionNumber)
                    return;
                
                for(Iterator<WeakRef> it = delegate.iterator(); it.hasNext();)
                {
                    Reference ref = it.next();
                    if(ref.get() == null)
                        it.remove();
                }

                cleanStaleThreshold = delegate.size() * STALE_THRESHOLD_FACTOR;
                lastCleanCollectionNumber = colNum;
            }
        }

        private void addAll(List<WeakNode> nodes)
        {
            for(WeakNode n : nodes)
                delegate.add(n.refObj);
        }
    }

    /**
     * An iterator class intended to be used with the {@link com.callazo.green.core.data.WeakNode.WeakNodeList}
     * class.  This iterator delegates all its calls to the set's iterator, and clients of this iterator
     * should get a valid hard reference to the underlying object in each call to next.
     *
     * @see com.callazo.green.core.data.WeakNode.WeakNodeList
     */
    private static final class WeakIterator implements Iterator
    {
        private final Iterator iterDelegate;

        private Object next;

        /**
         * Priming the iterator looks ahead to the first live referent. The strong reference held
         * in next keeps that node alive until it is returned.
         */
        private WeakIterator(Iterator iterDelegate)
        {
            this.iterDelegate = iterDelegate;
            next();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext()
        {
            return next != null;
        }

        public Object next()
        {
            Object rtn = next;
            next = null;

            // Collected referents are skipped, so next never returns null while hasNext is true.
            while(iterDelegate.hasNext() && next == null)
                next = ((Reference)iterDelegate.next()).get();

            return rtn;
        }
    }

    /**
     * Class used to hold references for the elements in the {@link com.callazo.green.core.data.WeakNode.WeakNodeList}
     * set.  Each reference also holds the node's {@link com.callazo.green.core.data.DbNodeData}, and its hash code
     * is based on the node's dbid.
     */
    static final class WeakRef extends WeakReference<WeakNode> implements Comparable
    {
        /**
         * The data stays reachable after the referent is collected, so hashCode and compareTo keep
         * working on stale refs. equals is not overridden, so the set is matched by identity.
         */
        private DbNodeData active;

        private WeakRef(WeakNode node, ReferenceQueue<WeakNode> queue, DbNodeData data)
        {
            super(node, queue);
            active = data;
        }

        public Long getDbidObject()
        {
            return active.getDbidObject();
        }

        public long getDbid()
        {
            return getDbidObject();
        }

        public String getReferenceName()
        {
            return active.getString(CoreNode.REFERENCE_NAME, null);
        }

        @Override
        public String toString()
        {
            return String.valueOf(get());
        }  

        @Override
        public int hashCode()
        {
            return CoreDbid.hash(getDbid());
        }

        public int compareTo(Object o)
        {
            WeakRef wr = (WeakRef) o;
            return active.getDbidObject().compareTo(wr.active.getDbidObject());
        }
    }
}
