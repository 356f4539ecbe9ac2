package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Used to read and write fields that are arrays of basic data types. Uses
 * ASNCoder to perform the basic decoding / encoding for each atomic item.
 */
public class ASNArrayCoder extends ASNCoder
{

    // Static Members

    private static final CJTrace trace = new CJTrace(ASNArrayCoder.class);

    /**
     * Singleton instance for static access
     */
    private static ASNArrayCoder theCoder = new ASNArrayCoder();

    // Private constructor.  The singleton should be retrieved via
    //  the getCoder() method
    private ASNArrayCoder()
    {
    }

    /**
     * Returns the shared instance typed as ASNCoder, so callers go through the base class decode
     * and encode entry points.
     */
    public static ASNCoder getCoder()
    {
        return theCoder;
    }

    /**
     * Reads the element count that precedes an array. Checks run in order: a null tag gives 0,
     * then an enumerated tag when there is no context, then an unsigned length in the context tag
     * or an untagged unsigned tag. Anything else is read as 0 without consuming data.
     */
    protected int decodeSize(CoreNode node, ASNBuffer buffer) throws CJException
    {
        AccessSpecifier access = node.getAccess();
        int context = access.getContext();

        // find out how many elements we are dealing with
        int size;

        // The null tag is checked first so an explicit null consumes its tag and yields an empty
        // array whatever the context.
        if (buffer.isTagType((byte) 0))
        {
            // null tag = 0 size
            buffer.decodeNull(context);
            size = 0;
        }
        else if ((context == -1) && (buffer.isTagType((byte) 9)))
        {
            // enum
            size = buffer.decodeEnumerated(context);
        }
        else if ((context != -1) && (buffer.isContext(context)) ||
            (context == -1) && (buffer.isTagType((byte) 2)))
        {
            // length
            size = buffer.decodeUnsigned(context);
        }

        else
            // no size specified
            size = 0;

        return size;
    }

    // This method is called multiple times for arrays, the index keeps track of which element is actually done.
    @Override
    public void decode(CoreNode node, ASNBuffer buffer, int index) throws CJException
    {
        // For a 502 node with a real index, the index is 1-based and picks the child at position
        // index - 1. An index of -1 sends the node through the plain array path below.
        AccessSpecifier access = node.getAccess();
        // if 'data element' handle like a single instance
        // note none (-1) on the other hand only handles as an array
        if (node.getNodeType() == 502 && index != -1)
        {
            // we are a single temporary element tied to the parent array node. 
            // hence, step through the context data, then pass the sub-element in as the single data item
            int context = access.getContext();
            // tags differ depending upon context
            if (context != -1)
                buffer.decodeOpen(context);

            // decode that data in the context of the parent node.
            // Pass along the index so that it can figure out what element it should be.
            if (!buffer.isClose(context))
            {
                CoreNode child = null;
                // If there is a child for this node we will use the child to decode.
                //    Otherwise, we use a temporary case based on the definition.
                // If we are not careful about creating temporary attributes and adding them to the sorted list of children,
                // then on a subsequent pass, we can end up with two of the same nodes!
                List<CoreNode> children = node.getSortedChildren();
                // An existing child covers this index only when the list has at least index
                // entries. Otherwise a temporary child is cloned, so a later pass reuses the child
                // rather than adding a second copy.
                if (children.size() >= index) // Try and use the existing node.
                    child = children.get(index - 1);
                else
                {
                    CoreNode def = node.getCoreNodeAttribute(CoreNode.DEFINITION);
                    // Only the first child of the definition is used as the template, so every
                    // temporary element is cloned from the same attribute definition.
                    CoreNode absent = def.getChildren().get(0); // Grab the 1st attribute definition to grab the name.
                    String cloneRefName = node.makeUniqueRefName(absent.getReferenceName());
                    child = absent.cloneWithTempNotification(node);
                    child.setReferenceName(cloneRefName);
                    // If the clone creation is rolled back, then this clone change is never noted and can be reused.
                    child.getSession().doTemporaryDirtyDataNotification();
                }

                // Note we leave the index alone since there should only be one child that would use the index.
                decode(child, buffer, index);
            }

            // The close tag is read only when an open tag was read above, which keeps the buffer
            // position matched for context-tagged data.
            if (context != -1)
                buffer.decodeClose(context);
        }
        else
        {
            // super routine starts with enumerated, which we are not going to get;
            //  hence the unconventional index value...  hokey
            super.decode(node, buffer, -1);
        }
    }

    // Encodes the number of elements as an unsigned value,
    //  ignoring the index since that is just a place-holder for this...
    protected void encodeSize(CoreNode node, ASNBuffer buffer, int index, int size) throws CJException
    {
        // The count is written with the node's own context, or untagged when the context is -1.
        // This mirrors the unsigned branch in decodeSize.
        AccessSpecifier access = node.getAccess();
        int context = access.getContext();

        try
        {
            buffer.encodeUnsigned(context, size);
        }
        catch(CommException e)
        {
            if(trace.general)
                trace.error("encodeSize: error: " + e);
            // The exception is rethrown after tracing, so callers still see the encoding failure.
            throw e;
        }
    }

    // This method is called multiple times for arrays, the index keeps track of which element is actually done.
    @Override
    protected void encode(CoreNode node, ASNBuffer buffer, int index) throws CJException
    {
        // Same split as decode: a 502 node with an index encodes one element wrapped in open and
        // close tags; anything else goes to the base coder with index -1.
        AccessSpecifier access = node.getAccess();
        int context = access.getContext();

        // if 'data element' handle like a single instance
        // note none (-1) on the other hand only handles as an array
        if (node.getNodeType() == 502 && index != -1)
        {
            try
            {
                // we are a single temporary element tied to the parent array node. 
                // hence, step through the context data, then pass the sub-element in as the single data item
                // tags differ depending upon context
                if (context != -1)
                    buffer.encodeOpen(context);

                // process the child we are encoding, if there is one.
                processChildEncode(node, buffer, index);

                // close the context if it was opened above
                if (context != -1)
                    buffer.encodeClose(context);
            }
            catch(CommException e)
            {
                if(trace.general)
                    trace.error("encodeAsn: error: " + e);
                throw e;
            }
            catch(CJDataValueException cve)
            {
                if(trace.general)
                    trace.error("encodeAsn: error: " + cve);
                throw cve;
            }
        }
        else
        {
            // parse by super
            super.encode(node, buffer, -1);
        }
    }

    /**
     * This process the child encoding for an attribute. If this node has a child at the index that has an access
     * attribute, then we use it to encode. Otherwise nothing is encoded.
     *
     * @param node - the parent node on which all of the children attributes live.
     * @param buffer - the buffer to encode onto.
     * @param index - the index into the data we are encoding.
     * @throws CJException - on bad things.
     */
    private void processChildEncode(CoreNode node, ASNBuffer buffer, int index) throws CJException
    {
        // The index is 1-based; an index past the end of the children, or a child without an
        // ACCESS attribute, writes nothing between the open and close tags.
        List children = node.getSortedChildren();
        if (children.size() > (index - 1))
        {
            CoreNode child = (CoreNode) children.get(index - 1);
            if (child.hasAttribute(CoreNode.ACCESS))
            {
                encode(child, buffer, index);
            }
        }
    }
}
