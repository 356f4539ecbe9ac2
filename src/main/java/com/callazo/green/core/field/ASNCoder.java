/*
 * Converts values between a tree of core data nodes and BACnet ASN.1 tagged buffers, in both
 * directions. decode reads the next tagged item from the buffer according to the node's type
 * number and access context, and stores it as the node's transient value. encode writes the node's
 * current value with the matching tag. Structures, choices, lists and bit sets recurse through
 * child nodes in sorted order, and each child consumes or produces its own items. That sorted
 * child order must therefore match the item order on the wire, because the buffer's read or write
 * cursor is the only state shared between calls.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.BacnetAndCoreDataTypesMap;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.DisplayBACnetMicroblockAdapter;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Iterator;
import java.util.List;

/**
 * One coder serves both directions; the class keeps no instance fields, so the single shared
 * instance can be reused for every node.
 */
public class ASNCoder extends Coder
{
    private static final CJTrace trace = new CJTrace(ASNCoder.class);
    /**
     * Shared instance handed out by getCoder; the constructor is package-private, so other code
     * obtains the coder through getCoder.
     */
    private static ASNCoder theCoder = new ASNCoder();
    private static final boolean POLARSOFT_HACK = false;

    ASNCoder()
    {
    }

    /**
     * Returns the same instance on every call.
     */
    public static ASNCoder getCoder()
    {
        return theCoder;
    }

    @Override
    public void decode(CoreNode node, ASNBuffer buffer) throws CJException
    {
        // The third argument is ignored by the overload, so -1 is passed only to satisfy its
        // signature.
        decode(node, buffer, -1);
    }

    @Override
    protected void decode(CoreNode node, ASNBuffer buffer, int notused) throws CJException
    {
        // A context of -1 means the field is application-tagged; any other value is the context
        // tag number expected in front of the value.
        AccessSpecifier access = node.getAccess();
        int context = access.getContext();


        // When a context tag is expected but the next item carries a different tag, an optional
        // field counts as absent and nothing is read or changed. A required field falls through,
        // and its type branch usually reports an invalid data type.
        if (context != -1 && !buffer.isContext(context))
        {
            if (access.getAccessTypeSpec().getOptional() == 1) return;
        }

        switch(node.getNodeType())
        {
            // Type 7 holds a character string that FileCoder turns into a normalized URL before it
            // is stored.
            case 7:
                if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)7))
                {
                    String urlValue = buffer.decodeCharacterString(context);
                    if (node.getNodeType() == 7)
                        urlValue = FileCoder.getURLFromFieldNormalized(node, urlValue);

                    node.setTransientValueString(urlValue);
                }
                else
                {
                    node.setTransientValueString(null);
                    // The error is recorded before the item is skipped because
                    // setInvalidDataTypeError reads the tag type at the current cursor. decodeAny
                    // then consumes the unexpected item so that the next node starts at the
                    // following item.
                    setInvalidDataTypeError(node, buffer, (byte)7);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            // Type 63 reads a fixed number of raw bytes, taken from the access size, with no tag
            // handling, and stores them as a string.
            case 63:
                {
                    if (trace.on)
                    {
                        trace.error("Reading SPARE node bytes.  Are you sure cbs is correct for this node. " + node);
                    }
                    byte bytes[] = buffer.readBytes(access.getSize());
                    node.setTransientValueString(CJIO.byteArrayToString(bytes));
                    break;
                }
            // Type 400 only consumes a null item; the node value is left as it was.
            case 400:
                {
                    buffer.decodeNull(context);
                    break;
                }
            case 401:
                // Every scalar branch checks the null application tag first, whatever the context.
                // A null therefore clears the value even for a context-tagged field, and only
                // after that is the typed value tried.
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)1)) // boolean
                {
                    ((CoreBooleanNode) node).setTransientValue(buffer.decodeBoolean(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)1);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            case 402:
            // Types 402 and 416 both store into an unsigned node. Without a context tag, an
            // application-tagged enumerated value is accepted as well; with a context tag, the
            // value is always decoded as unsigned.
            case 416:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context == -1 && buffer.isTagType((byte)9)) // enumerated
                {
                    ((CoreUnsignedNode) node).setTransientValue(buffer.decodeEnumerated(context));
                }
                else if ((context != -1 && buffer.isContext(context)) ||
                        (context == -1 && buffer.isTagType((byte)2))) // unsigned
                {
                    ((CoreUnsignedNode) node).setTransientValue(buffer.decodeUnsigned(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)2);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            case 403:
                {
                    if (buffer.isTagType((byte)0)) // null
                    {
                        buffer.decodeNull(context);
                        node.setTransientValueString(null);
                    }
                    else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)3)) // signed
                    {
                        ((CoreIntegerNode) node).setTransientValue(buffer.decodeInteger(context));
                    }
                    else
                    {
                        node.setTransientValueString(null);
                        setInvalidDataTypeError(node, buffer, (byte)3);
                        buffer.decodeAny(context); // skip [but keep better error info]
                    }
                    break;
                }
            case 404:
            case 415:
                {
                    if (buffer.isTagType((byte)0)) // null
                    {
                        buffer.decodeNull(context);
                        node.setTransientValueString(null);
                    }
                    else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)4)) // float
                    {
                        // A decoded NaN is stored as no value (null) instead of as a number.
                        float theValue = buffer.decodeReal(context);
                        if (Float.isNaN(theValue))
                            node.setTransientValueString(null);
                        else
                            ((CoreRealNode) node).setTransientValue(theValue);
                    }
                    else
                    {
                        node.setTransientValueString(null);
                        setInvalidDataTypeError(node, buffer, (byte)4);
                        buffer.decodeAny(context); // skip [but keep better error info]
                    }
                    break;
                }
            case 405:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)5)) // double
                {
                    ((CoreDoubleNode) node).setTransientValue(buffer.decodeDouble(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)5);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            case 407:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)7)) // string
                {
                    ((CoreStringNode) node).setTransientValue(buffer.decodeCharacterString(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)7);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            case 408:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)8)) // bit string
                {
                    // The bit string is kept in its string form; encode case 408 writes it back
                    // from that same string.
                    String theValue = buffer.decodeBitStringIntoString(context);
                    node.setTransientValueString(theValue);
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)8);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;

            case 409:
            // For types 409 and 414, an application-tagged unsigned value is accepted as the
            // enumeration value. A context-tagged item is always read as enumerated.
            case 414:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context == -1 && buffer.isTagType((byte)2))  // enumerated or unsigned int
                {
                    ((CoreEnumeratedNode) node).setTransientValue(buffer.decodeUnsigned(context));
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)9))  // enumerated normal
                {
                    ((CoreEnumeratedNode) node).setTransientValue(buffer.decodeEnumerated(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)9);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;

            case 410:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)10))
                {
                    // The raw ASN date is converted into a CJDateContent before it reaches the
                    // node; time values follow the same path below.
                    CJDateContent dc = new CJDateContent();
                    dc.fromASN(buffer.decodeDate(context));
                    ((CoreDateNode) node).setTransientValue(dc);
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)10);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            case 411:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)11))
                {
                    CJTimeContent tc = new CJTimeContent();
                    tc.fromASN(buffer.decodeTime(context));
                    ((CoreTimeNode) node).setTransientValue(tc);
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)11);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            case 412:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)12))
                {
                    ((CoreObjIdNode) node).setTransientValue(buffer.decodeObjectId(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)12);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;

            case 406:
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }
                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)6)) // octet string
                {
                    ((CoreOctetStringNode) node).setTransientValue(buffer.decodeOctetString(context));
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)6);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;

            case 417:
            {
                // Type 417 accepts any tagged item. The text "NULL" becomes a null value, and
                // ANY_TYPE records the core type matching the item's tag, which encode case 417
                // later reads to choose the tag to write.
                BACnetAnyType decodedAny = buffer.decodeAny(context);
                node.setTransientValueString(decodedAny.getValue() == "NULL"?null:decodedAny.getValue());
                node.setIntAttribute(CoreNodeConstants.ANY_TYPE, BacnetAndCoreDataTypesMap.getCoreDataType(decodedAny.getDatatypeAsByte()));
                break;
            }
            case 500:
                // A structure uses access.getOptional() to decide whether it may be absent.
                boolean optional = access.getOptional() == 1;

                // an optional structure that is absent is skipped
                if (context == -1 || !optional || buffer.isContext(context))
                {
                    if (context != -1)
                    {
                        buffer.decodeOpen(context);
                    }

                    // An opening tag immediately followed by its closing tag is an empty
                    // structure: the children are not decoded and keep their previous values.
                    if ((context == -1) || (context != -1 && !buffer.isClose(context)))
                    {
                        processChildrenDecode(node, buffer);
                    }

                    if (context != -1)
                    {
                        buffer.decodeClose(context);
                    }
                }

                break;
            case 501:
                // Type 501 is a choice. Its alternative is picked from the context tag of the item
                // inside the optional opening tag.
                if (context != -1)
                {
                    buffer.decodeOpen(context);
                }

                int thisChildKey = buffer.getContext();
                // If the inner item is application-tagged, the alternative is found by matching
                // its tag to a child's node type instead.
                if (thisChildKey == -1)
                {
                    int appTag = buffer.getTagType();
                    thisChildKey = findKeyForThisTag(appTag, node);
                }
                // The chosen key is stored as the node's value, so encode case 501 can parse it
                // back and select the same child. A key of -1 is stored when no child matched the
                // tag.
                node.setTransientValueString(Integer.toString(thisChildKey));
                try
                {
                    CoreNode child = node.getChildByAttribute(CoreNode.KEY, Integer.toString(thisChildKey));
                    decode(child, buffer);
                }
                catch (CoreNotFoundException ex)
                {
                    if (trace.on)
                    {
                        trace.error("Could not decode. " + node + ": " + ex.getMessage());
                    }
                    // An unknown alternative is skipped by its context so the cursor stays in step
                    // with the remaining items.
                    buffer.skipContext(thisChildKey);
                }

                if (context != -1)
                {
                    buffer.decodeClose(context);
                }
                break;

            case 502:
            // Types 502 to 504 are repeated items read until the closing tag. Existing children
            // are reused by sorted position, extra items get new children cloned from the
            // definition, and surplus old children are deleted.
            case 503:
            case 504:
                if (context != -1)
                {
                    buffer.decodeOpen(context);
                }

                int index = 0;
                List children = node.getSortedChildren();
                // Guards against an endless loop: if a pass through the loop does not move the
                // cursor, parsing stops with an exception. For example, if the cursor is 37 and
                // the child decode consumes nothing, the next pass sees 37 again and throws.
                int savedReadCursor = -1;
                while (!buffer.isClose(context))
                {
                    if (buffer.getReadCursor() == savedReadCursor)
                    {
                        throw new CJException("Parsing error at byte " + savedReadCursor + " in buffer. Node: " + node);
                    }
                    savedReadCursor = buffer.getReadCursor();

                    // the ones from Polarsoft have two null bytes after them.
                    // this does not follow bacnet but I am going to code a special case.
                    if (buffer.peekByte() == 0)
                    {
                        //this is a null byte.
                        buffer.readByte();
                        // A zero byte is read as a null item. If the list closes right after it
                        // and no item has been read yet, the list is empty and the delete loop
                        // below then removes every existing child. Otherwise the cursor is put
                        // back so the child's own decode handles the null.
                        if (buffer.isClose(context) && index == 0)
                        {
                            //This was the first read of the buffer and we read a null tag type
                            // followed by a close, that is ok, just return with an empty sequence
                            break;
                        }
                        else
                        {
                            buffer.setReadCursor(savedReadCursor);
                        }
                    }
                    CoreNode child = null;
                    if (children.size() > index)
                    {
                        child = (CoreNode) children.get(index);
                    }
                    else
                    {
                        // need to create a child node
                        CoreNode def = node.getCoreNodeAttribute(CoreNode.DEFINITION);
                        // New children are cloned from the definition node's first child. Each
                        // clone gets a unique reference name and a sort equal to its index, so the
                        // next getSortedChildren returns it in wire order.
                        CoreNode absent = def.getChildren().get(0);
                        String cloneRefName = node.makeUniqueRefName(absent.getReferenceName());
                        child = absent.cloneWithTempNotification(node);
                        child.setReferenceName(cloneRefName);
                        child.setSort(index);
                        // Each structural change to the tree raises a temporary dirty-data
                        // notification on the session.
                        node.getSession().doTemporaryDirtyDataNotification();
                    }
                    decode(child, buffer);
                    index++;
                }

                //Need to delete any children past the end of the new list.
                while (index < children.size())
                {
                    // Example: with 5 existing children and 3 decoded items, index is 3 and the
                    // children at positions 3 and 4 are deleted.
                    CoreNode extraChild = (CoreNode) children.get(index++);
                    node.getSession().deleteWithTempNotification(extraChild);
                    node.getSession().doTemporaryDirtyDataNotification();
                }

                if (context != -1)
                {
                    buffer.decodeClose(context);
                }
                break;
            case 505: // sequence of bits
                if (buffer.isTagType((byte)0)) // null
                {
                    buffer.decodeNull(context);
                    node.setTransientValueString(null);
                }

                else if (context != -1 && buffer.isContext(context) || context == -1 && buffer.isTagType((byte)8))
                {
                    // Type 505 spreads one bit string over its boolean children: each child reads
                    // the bit at its access position.
                    byte bytes[] = buffer.decodeBitString(context);

                    // this is going to have to be handled a little different.
                    // go over the children of the node and update them.
                    Iterator t = node.getChildrenByType((short)401).iterator();
                    while (t.hasNext())
                    {
                        CoreBooleanNode child = (CoreBooleanNode) t.next();
                        // Bit n is taken from byte n/8 with mask 1 << (n%8). Position 10, for
                        // example, reads byte 1 with mask 0x04, the same layout encode uses when
                        // it builds the string.
                        int bitNumber = child.getAccess().getPosition();

                        // Every boolean child gets a timestamp in whole seconds, including
                        // children whose bit lies beyond the received bytes.
                        child.setTimestamp((int)(System.currentTimeMillis() / 1000));

                        boolean val = false;
                        int byteNum = bitNumber/8;
                        if (byteNum < bytes.length)
                        {
                            val = (bytes[byteNum] & (0x01 << (bitNumber % 8))) != 0x00;
                            child.setTransientValue(val);
                        }
                        else
                        {
                            // A child whose byte is past the end of the data keeps its previous
                            // value, and the fact is only traced.
                            if (trace.detail)
                            {
                                trace.info("No data bits for " + child);
                            }
                        }
                    }
                }
                else
                {
                    node.setTransientValueString(null);
                    setInvalidDataTypeError(node, buffer, (byte)8);
                    buffer.decodeAny(context); // skip [but keep better error info]
                }
                break;
            default:
                // Any node type without a branch above stops decoding with an exception.
                throw new CJException("decodeAsn: can't handle node type " + node.getNodeType());
        }
    }

    private void setInvalidDataTypeError(CoreNode node, ASNBuffer buffer, byte expectedType)
    {
        // The message names the tag found at the current cursor and the expected tag, so it must
        // be built before the item is skipped.
        String msg = "Data type was " + BACnetDebug.tsTagType(buffer.getTagType()) + " and should be " + BACnetDebug.tsTagType(expectedType);

        if (CJProduct.isDeveloper())
            System.err.println("Bug? ASNCoder cannot decode '"+node+"' - "+msg);

        // The error is attached to the node as a BACnet property/invalid-datatype error, not
        // thrown, so decoding of later nodes continues.
        FieldDataSession.setErrorOnNode(node, new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INVALID_DATATYPE, msg));
    }

    private int findKeyForThisTag(int appTag, CoreNode node)
    {
        // Returns the KEY of the first child whose node type matches the application tag, or the
        // child's -1 default if it has no KEY.
        List<? extends CoreNode> children = node.getChildren();

        // search the children and return their key number for the first one that matches this tag type
        short myNodeType = getNodeType(appTag);
        for (CoreNode child : children)
        {
            if (myNodeType == child.getNodeType()) return child.getIntAttribute(CoreNode.KEY, -1);
        }

        //if we get here we had an integer,enumerated,or bool choice but it only had application tagged children.
        // log an error.
        node.getSession().logError(4010, "This choice node: " + node + " does not have context tagged children and the application tag indicates an integer or enumerated choice.  This type is not supported.");
        return -1;
    }

    private short getNodeType(int type)
    {
        // Maps an application tag to a node type. Tags 0 to 12 map to 400 plus the tag, except bit
        // string (8), which maps to 505. Any other tag gives 0, which matches no child.
        switch (type)
        {
            case 0:
                return 400;
            case 1:
                return 401;
            case 2:
                return 402;
            case 3:
                return 403;
            case 4:
                return 404;
            case 5:
                return 405;
            case 6:
                return 406;
            case 7:
                return 407;
            case 8:
                return 505;
            case 9:
                return 409;
            case 10:
                return 410;
            case 11:
                return 411;
            case 12:
                return 412;
            default:
                return 0;

        }
    }

    private void processChildrenDecode(CoreNode node, ASNBuffer buffer) throws CJException
    {

        // Decodes the children in sort order. Null entries and children without an ACCESS
        // attribute are not fields and consume nothing from the buffer.
        List children = node.getSortedChildren();
        for (Object aChildren : children)
        {
            CoreNode child = (CoreNode) aChildren;


            // make sure child is not null and is a field child.
            if (child == null || !child.hasAttribute(CoreNode.ACCESS))
            {
                continue;
            }
            // they are all structure children, traverse their children

            decode(child, buffer);
        }
    }

    @Override
    public void encode(CoreNode node, ASNBuffer buffer) throws CJException
    {
        // Same -1 placeholder as in decode.
        encode(node, buffer, -1);
    }

    protected void encode(CoreNode node, ASNBuffer buffer, int notused) throws CJException
    {
        AccessSpecifier access = node.getAccess();
        int context = access.getContext();
        // The optional flag decides null handling. A required field with no value writes an
        // explicit null item, while an optional field with no value writes nothing at all, so it
        // is left out of the output.
        int optional = access.getOptional();
        try
        {
            switch (node.getNodeType())
            {
                case 7:
                    String valueString = node.getValueString();
                    if (optional != 1 && valueString == null)
                    {
                        buffer.encodeNull(context);
                        break;
                    }

                    if (valueString != null)
                    {
                        // The stored value is normalized back into its field URL form before it is
                        // written.
                        valueString = FileCoder.getFieldNormalizedURL(node, valueString, true);
                        String devStr;
                        // The character set depends on the device. A sub-access node takes the
                        // device id from its parent's device node; otherwise the id comes from the
                        // access specifier.
                        if (node.isSubAccess())
                        {
                            CoreHWDevice devNode = (CoreHWDevice)node.getParent().findMyDevice();
                            devStr = devNode.getDeviceId(false);
                        }
                        else
                        {
                            devStr = access.getDevice();
                        }
                        byte bacnetEncoding = findCharacterEncoding(devStr, valueString);
                        buffer.encodeCharacterString(context, valueString, bacnetEncoding);
                    }
                    break;
                case 63:
                    {
                        if (trace.on)
                        {
                            trace.error("Trying to write SPARE bytes to field: " + node);
                        }

                        // The spare string is turned back into bytes and written raw, with no tag,
                        // mirroring decode case 63.
                        String value = node.getValueString();
                        byte[] bytes = CJIO.stringToByteArray(value);
                        buffer.writeBytes(bytes, 0, bytes.length);
                        break;
                    }
                case 400:
                    {
                        buffer.encodeNull(context);
                        break;
                    }
                case 401:
                    // Each scalar branch follows the same three outcomes: required and null writes
                    // a null item, a value writes the typed item, and optional and null writes
                    // nothing.
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeBoolean(context, ((CoreBooleanNode) node).getValue());
                    }
                    break;
                case 402:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeUnsigned(context, ((CoreUnsignedNode) node).getValue());
                    }
                    break;
                case 403:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeInteger(context, ((CoreIntegerNode) node).getValue());
                    }
                    break;
                case 404:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeReal(context, ((CoreRealNode) node).getValue());
                    }
                    break;

                case 405:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeDouble(context, ((CoreDoubleNode) node).getValue());
                    }
                    break;
                case 406:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        // A required octet string with no value is written as a null only when
                        // ALLOWNULL is set. Otherwise it is written as an empty octet string of
                        // length 0.
                        if (node.getBooleanAttribute(CoreNode.ALLOWNULL, false))
                        {
                            buffer.encodeNull(context);
                        }
                        else
                        {
                            buffer.encodeOctetString(context, new byte[0], 0);
                        }
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeOctetString(context, ((CoreOctetStringNode) node).getValue(), ((CoreOctetStringNode) node).getValue().length);
                    }
                    break;
                case 407:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        String devStr;
                        if (node.isSubAccess())
                        {
                            CoreHWDevice devNode = (CoreHWDevice)node.getParent().findMyDevice();
                            devStr = devNode.getDeviceId(false);
                        }
                        else
                        {
                            devStr = access.getDevice();
                        }
                        byte bacnetEncoding = findCharacterEncoding(devStr, ((CoreStringNode) node).getValue());
                        buffer.encodeCharacterString(context, ((CoreStringNode) node).getValue(), bacnetEncoding);
                    }
                    break;
                case 408:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeBitStringFromString(context, node.getValueString());
                    }
                    break;
                case 409:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeEnumerated(context, ((CoreEnumeratedNode) node).getValue());
                    }
                    break;

                case 410:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        // Dates and times are written from their ASN form with a fixed length of 4
                        // bytes.
                        buffer.encodeDate(context, ((CoreDateNode) node).getValue().toASN(), 4);
                    }
                    break;
                case 411:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeTime(context, ((CoreTimeNode) node).getValue().toASN(), 4);
                    }
                    break;
                case 412:
                    if (optional != 1 && node.getValueString() == null)
                    {
                        buffer.encodeNull(context);
                    }
                    else if (node.getValueString() != null)
                    {
                        buffer.encodeObjectId(context, ((CoreObjIdNode) node).getValue());
                    }
                    break;
                case 417:
                    // ANY_TYPE is normally set by decode case 417. When the attribute is missing,
                    // it defaults to 13 before being mapped to a BACnet tag.
                    int anyType = node.getIntAttribute(CoreNodeConstants.ANY_TYPE, 13);
                    byte bacnetDataType = BacnetAndCoreDataTypesMap.getBacnetDataType((short)anyType);
                    String stringForEncoding = node.getValueString();
                    // When a value exists but the mapping yields 0, the BACnet type is taken from
                    // the base data type reported by the adapter for the node's object, provided
                    // the adapter does not report itself inconsistent.
                    if (stringForEncoding != null && bacnetDataType == 0)
                    {
                        DisplayBACnetMicroblockAdapter dbma = new DisplayBACnetMicroblockAdapter(node.findMyObject());
                        if (!dbma.isInconsistent())
                        {
                            Short baseType = dbma.getBaseDataType();
                            bacnetDataType = BacnetAndCoreDataTypesMap.getBacnetDataType(baseType);
                        }
                    }

                    // Only an optional field with no value is left out. A required field is passed
                    // to encodeAny even when its value is null.
                    if (stringForEncoding == null && optional == 1)
                    {
                        break;
                    }
                    else
                    {
                        buffer.encodeAny(context, new BACnetAnyType(stringForEncoding, bacnetDataType));
                        break;
                    }

                case 500:
                    if (context != -1)
                    {
                        // The opening tag is written first, so a null chosen below ends up inside
                        // the open/close pair.
                        buffer.encodeOpen(context);
                    }

                    // if this node has been denoted allowNull="yes"
                    // and has a child named "~access_priority"
                    // we are seeing if any of the children is null,
                    // if one is null we will encode a single null
                    if (node.getBooleanAttribute(CoreNode.ALLOWNULL, false) && node.hasChild("~access_priority"))
                    {

                        // If any field child is null, the whole structure is replaced by a single
                        // null item instead of a partial encoding.
                        if (isChildNull(node))
                        {
                            buffer.encodeNull(context);
                        }
                        else
                        {
                            processChildrenEncode(node, buffer);
                        }
                    }
                    else
                    {
                        processChildrenEncode(node, buffer);
                    }

                    if (context != -1)
                    {
                        buffer.encodeClose(context);
                    }
                    break;
                case 501:
                    if (context != -1)
                    {
                        buffer.encodeOpen(context);
                    }

                    // make a call to the child based on the value of this one
                    int choice = -1;

                    // The value string holds the key of the selected alternative, as stored by
                    // decode case 501. A non-numeric value makes Integer.parseInt throw.
                    if (node.getValueString() != null)
                    {
                        choice = Integer.parseInt(node.getValueString());
                    }

                    // With no value, only the optional opening and closing tags are written, with
                    // nothing between them.
                    if (choice != -1)
                    {
                        // A key with no matching child surfaces as CoreNotFoundException, which
                        // the handler at the end logs and rethrows.
                        CoreNode child = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choice));

                        encode(child, buffer);
                    }
                    if (context != -1)
                    {
                        buffer.encodeClose(context);
                    }
                    break;

                case 502:
                case 503:
                case 504:
                    // Lists write each field child in sort order between the optional tags, so the
                    // children's sort order becomes the item order.
                    if (context != -1)
                    {
                        buffer.encodeOpen(context);
                    }

                    // process all of the children
                    processChildrenEncode(node, buffer);

                    if (context != -1)
                    {
                        buffer.encodeClose(context);
                    }

                    break;
                case 505: // sequence of bits
                    // This is quiet obnoxious. The design of the app is centered around
                    // the sequence of bits being represented as a sequence of booleans.
                    // what BACnet really wants is one boolean after the other, one bit
                    // after the other, all bits have to be in a BIT STRING.  To make it
                    // easier for code I read and write all bitstrings as strings.
                    // so here what we need to do is cycle though all of the boolean children that
                    // a lower than the count and find the bit they represent and set it into the
                    // bit string.

                    // the count isn't set.  the highest position we see will end up in here.
                    int length = 0;

                    // so we don't have to size the bit string.  160 bits is plenty!
                    byte bytes[] = new byte[20];

                    // now cycle through all of the children and set their bits
                    for (Object aChild : node.getChildrenByType((short)401))
                    {
                        CoreBooleanNode child = (CoreBooleanNode) aChild;
                        String type = child.getAccess().getType();

                        // if this guy doesn't have a position don't include him in the list.
                        if (!type.equals("bit")) continue;

                        // if we get here we have a valid bit so get the position.
                        int bitNumber = child.getAccess().getPosition();
                        if (bitNumber >= length) length = bitNumber + 1;

                        // bits past the end of the buffer can't be set.
                        if (bitNumber >= 0xa0)
                        {
                            String msg = "ASNCoder encode error: bitNumber > 160.";
                            if (trace.general)
                            {
                                trace.error(msg);
                            }
                            ErrorManager.logCriticalError(4020, msg);
                            break;
                        }

                        //get the value of the bit and set it.
                        try
                        {
                            // A child whose value cannot be read leaves its bit clear; the
                            // exception is swallowed on purpose.
                            boolean state = child.getValue();

                            if (state)
                            {
                                // Same layout as decode. Position 10 sets mask 0x04 in byte 1, and
                                // a false value leaves the bit at its initial zero.
                                bytes[bitNumber / 8] |= (byte)(0x01 << (bitNumber % 8));
                            }
                        }
                        catch (CJDataValueException e)
                        {
                            // do nothing here
                        }
                    }

                    // Only the first length bits are written, even though the array always holds
                    // 20 bytes.
                    buffer.encodeBitString(context, bytes, length);
                    break;

                default:
                    throw new CJException("encodeAsn: can't handle node type " + node.getNodeType());
            }

        }
        catch (CommException e)
        {
            if (trace.general)
            {
                trace.error("encodeAsn: error: " + e, e);
            }
            throw e;
        }
        catch (CJDataValueException cve)
        {
            if (trace.general)
            {
                trace.error("encodeAsn: error: " + cve, cve);
            }
            throw cve;
        }
        catch (CoreNotFoundException cnfe)
        {
            if (trace.general)
            {
                trace.error("encodeAsn: error: " + cnfe, cnfe);
            }
            throw cnfe;
        }
    }

    private void processChildrenEncode(CoreNode node, ASNBuffer buffer) throws CJException
    {

        // Mirror of processChildrenDecode: null entries and children without ACCESS write nothing.
        List children = node.getSortedChildren();
        for (Object aChildren : children)
        {
            CoreNode child = (CoreNode) aChildren;


            // make sure child is not null and is a field child.
            if (child == null || !child.hasAttribute(CoreNode.ACCESS))
            {
                continue;
            }
            // they are all structure children, traverse their children

            encode(child, buffer);
        }
    }

    private boolean isChildNull(CoreNode node) throws CJException
    {
        // Returns true at the first field child whose value string is null, and false when every
        // field child has a value or there are none.
        List children = node.getSortedChildren();
        for (Object aChildren : children)
        {
            CoreNode child = (CoreNode) aChildren;

            if (child != null)
            {
                if (child.hasAttribute(CoreNode.ACCESS))
                {
                    if (child.getValueString() == null)
                    {
                        return true;
                    }
                }
            }

        }

        return false;
    }
}
