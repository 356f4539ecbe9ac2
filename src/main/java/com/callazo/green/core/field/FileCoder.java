package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CJMissingScheduleCategoryException;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDbChoiceNode;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The class keeps no per-call fields, so all state for an encode or decode lives in the node,
 * buffer, size and encoding arguments.
 */
public class FileCoder extends Coder
{
    /**
     * Most log calls below are gated by this trace's general, verbose or detail flag, so their
     * message strings are built only when the matching flag is on.
     */
    private static final CJTrace trace = new CJTrace(FileCoder.class);

    /**
     * The only instance, because the constructor is private; getCoder hands this same object to
     * every caller.
     */
    private static FileCoder theCoder = new FileCoder();

    /**
     * Marks an address already in URL form. getFieldNormalizedURL passes such strings through
     * urlWithPriority, and both urlWithPriority and translateStringToUrl strip it by its length
     * before splitting the remainder on '/'.
     */
    public static final String BACNET_URL_PREFIX = "bacnet://";
    /**
     * Marks an address held as a database expression. getFieldNormalizedURL evaluates the text
     * after it to a node, and translateStringToUrl builds it from a resolved object's path.
     */
    public static final String EXP_URL_PREFIX = "exp:";


    public static FileCoder getCoder()
    {return theCoder;}

    private FileCoder()
    {}


    /**
     * Writes one node at the buffer's write cursor. size is the field width from the caller's
     * access specifier, and encoding picks the layout within a data type. deviceId is used only to
     * choose a character set for strings and is passed unchanged to children. Floats, object ids,
     * doubles, dates and times use widths fixed by the code rather than size. Structured records
     * move the cursor to their start plus size, so any trailing space in the record is skipped.
     */
    @Override
    public void writeFile(CoreNode node, Buffer buffer, int size, Encoding encoding, String deviceId)
            throws CJException
    {
        // The byte order is looked up once for this node and used for every multi-byte number it
        // writes; nested children look it up again through their own writeFile call.
        Buffer.Endian endian = getEndian(node);

        // Base data type 0 covers nodes with no scalar value of their own. Every other branch
        // writes the node's own value, and a null value string is mapped to a per-type sentinel
        // that readFile can recognise.
        switch(node.getBaseDataType())
        {
            case 0: // no base data type - structured nodes are handled by node type

                    switch(node.getNodeType())
                    {
                        case 63:
                        {
                            // Writing a character string (naked string - no BACnet type/length header)
                            String value = node.getValueString();
                            // A null value gives size zero bytes; otherwise the converted string
                            // bytes are used. Either way exactly size bytes are requested from the
                            // buffer, with no length or character-set header.
                            byte bytes[] = value == null ? new byte[size] : CJIO.stringToByteArray(value);
                            buffer.writeBytes(bytes, 0, size);
                            break;
                        }
                        case 72:
                        {
                            // The referenced object's id is written as 4 raw bytes.
                            // getObjidFromRef returns -1 when the node has no VALUE attribute, and
                            // readFile's case 72 reads that all-ones id back as a null reference.
                            int objid = getObjidFromRef(node);
                            buffer.writeBytesFromLong(objid, 4, endian);
                            break;
                        }
                        case 500:
                        {
                            // Children are written in sorted order with no header of their own, so
                            // the record is the child fields laid end to end, each followed by its
                            // pad and skip.
                            List<CoreNode> children = node.getSortedChildren();
                            writeFileChildren(children, buffer, deviceId);
                            break;
                        }
                        case 501:
                        {
                            if (encoding==Encoding.ENCODING_NORMAL)
                            {
                                // The normal layout is one discriminator byte, one zero byte, then
                                // the child whose KEY attribute equals the discriminator. Example:
                                // VALUE 2 writes 02 00 followed by the child keyed "2". A null
                                // value uses -1 and needs a child keyed "-1"; otherwise the lookup
                                // throws CoreNotFoundException, reported as the CHOICE error.
                                int startPos = buffer.getWriteCursor();
                                int choiceVal = -1;

                                if (node.getValueString() != null)
                                {
                                  choiceVal = node.getIntAttribute(CoreNode.VALUE);
                                }
                                buffer.writeBytesFromLong(choiceVal, 1, endian);
                                buffer.writeBytesFromLong(0, 1, endian);
                                try {
                                    CoreNode matchChoice = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choiceVal));
                                    List<CoreNode> children = new ArrayList<CoreNode>(1);
                                    children.add(matchChoice);
                                    writeFileChildren(children, buffer, deviceId);
                                    buffer.setWriteCursor(startPos + size); // set to next record
                                } catch (CoreNotFoundException e) {
                                    throw new CJException("Invalid CHOICE descriminator value "+choiceVal+" on "+ node.toString());
                                }
                            }
                            else
                            {
                                throw new CJException("Invalid encoding for "+ node.toString());
                            }
                            break;
                        }
                        case 502:
                        {
                            // A schedule-category array first rebuilds its children from the
                            // allowed values of the category named on its parent. It is then
                            // written as an ordinary array with the VACS encoding, so the header's
                            // type field carries the VACS code.
                            if (encoding == Encoding.ENCODING_SCHEDCAT)
                            {
                                try {
                                    generalScheduleStates(node);
                                } catch (CoreExpressionException ex) {
                                    throw new CJMissingScheduleCategoryException("Schedule category is missing. "+ex.getMessage());
                                }
                                encoding = Encoding.ENCODING_VACS;
                            }
                            List<CoreNode> children = node.getSortedChildren();
                            int count = children.size();

                            int startPos = buffer.getWriteCursor();
                            int type = encoding.intValue();
                            // A missing maximum-length attribute (default -1), or more children
                            // than the maximum, is rejected before any byte is written, so a
                            // failed check leaves the cursor where it was.
                            int maxlength = node.getIntAttribute(CoreNode.MAXLENGTH, -1);
                            if (maxlength == -1)
                                throw new CJException("'maximum-length' attribute is not specified for ARRAY "+node.toString());
                            if (count > maxlength)
                                throw new CJException( "Too many members for ARRAY "+node.toString()+", current is "+count+", max is "+maxlength);
                            // The 10-byte header holds a 4-byte total record size, a 2-byte type
                            // code from the encoding, a 2-byte maximum length and a 2-byte current
                            // count, all in device byte order. Example: size 64, maxlength 8 and 3
                            // children give fields 64, type, 8, 3, then the three child fields,
                            // then a jump to startPos+64. readFile's array branch checks each
                            // header field against the database.
                            buffer.writeBytesFromLong(size, 4, endian);
                            buffer.writeBytesFromLong(type, 2, endian);
                            buffer.writeBytesFromLong(maxlength, 2, endian);
                            buffer.writeBytesFromLong(count, 2, endian);
                            writeFileChildren(children, buffer, deviceId);
                            buffer.setWriteCursor(startPos + size); // set to next record
                            break;
                        }
                        case 503:
                        {
                            List<CoreNode> children = node.getSortedChildren();
                            int count = children.size();

                            // Uses the array header plus two 2-byte fields, start and attributes,
                            // both always 0, for 14 bytes in all. readFile rejects a list whose
                            // start or attributes field is non-zero.
                            int startPos = buffer.getWriteCursor();
                            int type = encoding.intValue();
                            int maxlength = node.getIntAttribute(CoreNode.MAXLENGTH, -1);
                            if (maxlength == -1)
                                throw new CJException("'maximum-length' attribute is not specified for LIST "+node.toString());
                            if (count > maxlength)
                                throw new CJException( "Too many members for LIST "+node.toString()+", current is "+count+", max is "+maxlength);
                            buffer.writeBytesFromLong(size, 4, endian);
                            buffer.writeBytesFromLong(type, 2, endian);
                            buffer.writeBytesFromLong(maxlength, 2, endian);
                            buffer.writeBytesFromLong(count, 2, endian);
                            buffer.writeBytesFromLong(0L, 2, endian); // start
                            buffer.writeBytesFromLong(0L, 2, endian); // attributes
                            writeFileChildren(children, buffer, deviceId);
                            buffer.setWriteCursor(startPos + size); // set to next record
                            break;
                        }

                        case 505:
                               // checkDeprecated is applied here only to MPXLFS. After that, FIXED
                               // takes the fixed layout and every other encoding takes the default
                               // layout.
                               if (encoding == Encoding.ENCODING_MPXLFS)
                               {
                                   encoding = checkDeprecated(encoding);
                               }

                                int mybit = 0;
                                // Only children of these node types count as members of the set.
                                // Each child's access position is its bit number, and its boolean
                                // value decides whether that bit is set.
                                short[] legalTypes = new short[] { 401, 321, 322, 323, 320 };
                                List<CoreNode> entries = node.getChildrenByType(legalTypes);

                               // The fixed layout is one byte giving the number of unused bits
                               // after the highest position, then size-1 data bytes with bit 0 in
                               // the most significant bit of the first byte. Example: size 3 with
                               // set children at positions 0 and 10 gives data bytes 80 20. The
                               // highest position is 10, so the count byte is 16-11 = 5.
                               if (encoding == Encoding.ENCODING_FIXED)
                               {
                                    byte[] bitData = null;
                                    if (size>1)
                                        bitData = new byte[size -1]; // first byte holds the count of blank bits
                                        else
                                        { // just to protect against size-1 being 0
                                            if (trace.general)
                                                trace.error("Size of this boolset is incorrect for 'fixed' encoding type. "+node);
                                            bitData = new byte[size];
                                        }

                                        for (CoreNode child : entries) {
                                            int curBit = child.getAccess().getPosition();
                                            boolean setOn = child.asBoolean().getValue();

                                            if (setOn) {
                                                bitData[curBit / 8] |= (byte) (0x80 >> (curBit % 8));
                                            }

                                            if (mybit < curBit)
                                                mybit = curBit;
                                        }
                                        if (trace.verbose)
                                            trace.info("writing BOOLSET type fixed :"+dumpBytes(bitData));

                                        if (bitData == null) {
                                            buffer.writeBytesFromLong(0, 1, endian);
                                        } else {
                                            // at this point mybit refers to child with the highest bit number. We need the number of blank bits. 
                                            buffer.writeBytesFromLong(((size-1)*8)-(mybit+1), 1, endian);
                                            buffer.writeBytes(bitData, 0, size -1);
                                        }
                                    }
                               else // normal
                               {
                               // The default layout puts bit n in byte n/8 at bit n%8, counting
                               // from the least significant end, then emits the bytes last array
                               // element first. Example: size 2 with positions 1 and 10 set gives
                               // bitData 02 04, written to the buffer as 04 02. readFile's default
                               // branch reverses the order again.
                               byte[] bitData = new byte[size];

                                for (CoreNode child : entries) {
                                    int curBit = child.getAccess().getPosition();

                                    boolean setOn = child.asBoolean().getValue();

                                    if (setOn) {
                                        bitData[curBit / 8] |= 0x01 << (curBit % 8);
                                    }

                                    if (mybit < curBit)
                                        mybit = curBit;
                                }
                                for (int i = bitData.length; i > 0; i--) {
                                    buffer.writeByte(bitData[i - 1]);
                                }
                               }

                            break;
                        case 507:
                        {
                            int startPos = buffer.getWriteCursor();
                            // Here the discriminator comes from the node itself and no
                            // discriminator bytes are written. Only the matching child's field is
                            // emitted, then the cursor moves to the end of the size-byte record.
                            int choiceVal = ((CoreDbChoiceNode)node).getChoiceValue();

                            try {
                                CoreNode matchChoice = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choiceVal));
                                List<CoreNode> children = new ArrayList<CoreNode>(1);
                                children.add(matchChoice);
                                writeFileChildren(children, buffer, deviceId);
                                buffer.setWriteCursor(startPos + size); // set to next record
                            } catch (CoreNotFoundException e) {
                                throw new CJException("Invalid CHOICE descriminator value "+choiceVal+" on "+ node.toString());
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    break;
            case 1:
                // An encoding whose name starts with "bit" is logged and the switch is left at
                // once, so no bytes are written for this node and the cursor stays put.
                if (encoding.toString().startsWith("bit"))
                {
                    if (trace.general)
                        trace.error("The 'bit' encoding was short lived and has been eliminated.  Please make the necessary changes to "+node);
                    encoding = Encoding.ENCODING_NORMAL;
                    break;
                }
                // REAL writes the boolean as a 4-byte float 1.0 or 0.0, with NaN for null. Other
                // encodings write 1 or 0 in size bytes, with -1 (all ones) for null. readFile maps
                // that back to null when the node allows null and the low byte is FF.
                if (encoding == Encoding.ENCODING_REAL)
                {
                    float val;
                    if (node.getValueString() == null)
                        val = Float.NaN;
                    else
                        val = node.asBoolean().getValue()? 1: 0;

                    int bits = Float.floatToIntBits(val);
                    buffer.writeBytesFromLong(bits, 4, endian);
                }
                else
                {
                    int val;
                     if (node.getValueString()==null)
                        val = -1;
                    else
                        val = node.asBoolean().getValue() ? 1 : 0;

                    buffer.writeBytesFromLong(val, size, endian);
                }
                break;

            case 2:
                {
                    // Bit i of the string goes to byte i/8 at bit i%8 from the least significant
                    // end, and the bytes are written last first, as in the default set layout.
                    // Example: bits 0 and 2 set with size 1 give one byte 05. A null value writes
                    // a single 0 byte instead of size bytes.
                    byte[] bitData = new byte[size];
                    if(((CoreBitStringNode)node).getValue() == null) {
                        buffer.writeBytesFromLong(0, 1, endian);
                    }
                    else {
                      for(int i = 0; i < ((CoreBitStringNode)node).numBits(); i++) {
                         boolean setOn = ((CoreBitStringNode)node).getBit(i);
                         if (setOn) {
                            bitData[i / 8] |= 0x01 << (i % 8);
                         }
                      }
                      if (trace.detail)
                          trace.info("Encoding BITSTR node as " + dumpBytes(bitData));
                      for (int i = bitData.length; i > 0; i--) {
                          buffer.writeByte(bitData[i - 1]);
                      }
                    }
                    break;
                }
            case 3:
                // Uses the same scheme as booleans. REAL stores the unsigned value as a 4-byte
                // float, with NaN for null; the default stores it in size bytes, with -1 for null.
                if (encoding == Encoding.ENCODING_REAL)
                {
                    float val;
                    if (node.getValueString()==null)
                        val = Float.NaN;
                    else
                        val = node.asUnsigned().getValue();

                    int bits = Float.floatToIntBits(val);
                    buffer.writeBytesFromLong(bits, 4, endian);
                }
                else
                {
                    int val;
                    if (node.getValueString()==null)
                        val=-1;
                    else
                        val = node.asUnsigned().getValue();
                    buffer.writeBytesFromLong(val, size, endian);
                }
                break;

            case 4:
                {
                    long val;
                    // A null integer is written with only the top bit of the field set, the most
                    // negative value for that width. Example: size 2 gives 1<<15 = 0x8000, and
                    // size 1 gives 0x80. readFile compares the read value with the same pattern
                    // after sign extension.
                    if (node.getValueString()==null)
                        val = (1L << (size * 8 - 1));
                    else
                        val = node.asInteger().getValue();
                    buffer.writeBytesFromLong(val, size, endian);
                }

                break;

            case 5:
                // EMSFLT stores the real as a rounded count of sixteenths in size bytes: scale by
                // 16, add 0.5 away from zero, truncate. Example: 2.3 gives 36.8+0.5 = 37.3,
                // written as 37; -2.3 gives -37. A null value is handled as -1.0, which is written
                // as -16.
                if (encoding == Encoding.ENCODING_EMSFLT) {
                    float val;
                    if (node.getValueString()==null)
                      val  = -1f; // not sure what we should do with null values
                    else
                      val  = ((CoreRealNode)node).getValue();

                   long newval = (long) (val * 16.0 + (val > 0 ? 0.5 : -0.5)); // caution: may be out of range
                   if (trace.general) {
                       trace.info("EMSFLT calculation: Value = " + val + " Value*16 = " + val * 16 + " Value*16 with +-0.5 adj. = " + newval);
                   }
                   buffer.writeBytesFromLong(newval, size, endian);
                }
                else
                {
                    // Every other encoding stores the IEEE single-precision bits in 4 bytes
                    // whatever size is, with NaN standing for null; readFile turns a NaN back into
                    // null.
                    float val;
                    if (node.getValueString()==null)
                        val=Float.NaN;
                    else
                        val = ((CoreRealNode) node).getValue();

                    int bits = Float.floatToIntBits(val);
                    buffer.writeBytesFromLong(bits, 4, endian);
                }
                break;

            case 6:
                {
                    double val;

                    // Doubles always take 8 bytes of IEEE bits, with NaN for null.
                    if (node.getValueString()==null)
                        val = Double.NaN;
                    else
                        val = ((CoreDoubleNode)node).getValue();

                    buffer.writeBytesFromLong(Double.doubleToLongBits(val), 8, endian);
                    break;
                }
            case 7:
                {
                    // Writing an octet string
                    byte [] oss; // octet Strings;
                    // A null octet string supplies an empty array, and size is still passed as the
                    // length to write.
                    if (node.getValueString() == null)
                       oss = new byte [0];
                    else
                        oss = ((CoreOctetStringNode)node).getValue();

                    buffer.writeBytes(oss, 0, size);
                 }
                break;

            case 8:
                // A null string is treated as empty. The character set is chosen from deviceId and
                // the untranslated text, before the URL step below can change the text.
                String strValue = "";
                if (node.getValueString() != null)
                    strValue = node.getValueString();

                byte bacnetEncoding = Coder.findCharacterEncoding(deviceId, strValue);


                if (node.getNodeType()==7)
                {
                    strValue = translateUrlForDownload(node, strValue);
                }

                if (encoding == Encoding.ENCODING_BITSTR || encoding == Encoding.ENCODING_MPXLVS)
                {
                    encoding = checkDeprecated(encoding);

                }
                else if (encoding == Encoding.ENCODING_VCSURL || encoding == Encoding.ENCODING_CSURL)
                {
                    // For the URL encodings, the character-set code is forced to 0 after mapping,
                    // overriding the code chosen from the text.
                    encoding = checkDeprecated(encoding);
                    bacnetEncoding = 0;
                }

                if (encoding == Encoding.ENCODING_EMSSTR)
                {
                    // EMSSTR copies the string's bytes in the platform default charset with no
                    // header, asking for exactly size bytes.
                    buffer.writeBytes(strValue.getBytes(), 0, size);
                }
                else if (encoding == Encoding.ENCODING_CS)
                {

                    // The CS layout is a 2-byte max length, a 2-byte current length, and a 2-byte
                    // character-set code that is always big-endian, then maxlen bytes of text.
                    // Example: size 40 gives maxlen 34, so a 50-byte encoded value is recorded
                    // with current length 34. readFile keeps only the second byte of the set
                    // field.
                    int maxlen = size-6; // save room for 6 byte header

                    buffer.writeBytesFromLong(maxlen, 2, endian);
                    byte[] mybytes;
                    try
                    {
                        // The set code is mapped to a Java charset name. A charset Java does not
                        // support is reported as a BACnet services error with the
                        // character-set-not-supported code.
                        mybytes = strValue.getBytes(BACnet.mapEncoding(bacnetEncoding));
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED, "");
                    }

                    int curlen = mybytes.length;
                    if (curlen>maxlen)
                        curlen = maxlen;
                    buffer.writeBytesFromLong(curlen, 2, endian);
                    buffer.writeBytesFromLong(bacnetEncoding, 2, Buffer.Endian.Big);
                    // Size this to MAX LEN (maxlen) instead of curlen for a fixed string of maxlen length - so the
                    // unused bytes are written with 0 into the field.
                    buffer.writeBytes(mybytes, 0, maxlen);
                    if (trace.detail)
                      trace.info("finished writing cs type");
                }
                else if (encoding == Encoding.ENCODING_VCS)
                {
                    // The VCS layout puts a 4-byte record size and a 2-byte type of 4 in front of
                    // the CS fields, making a 12-byte header. Example: size 40 leaves 28 bytes for
                    // text.
                    int maxlen = size-12; // save room for 12 byte header
                    buffer.writeBytesFromLong(size, 4, endian);
                    buffer.writeBytesFromLong(4, 2, endian); // type field is always 4
                    buffer.writeBytesFromLong(maxlen, 2, endian);
                    byte[] mybytes;
                    try
                    {
                        mybytes = strValue.getBytes(BACnet.mapEncoding(bacnetEncoding));
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED, "");
                    }

                    int curlen = mybytes.length;
                    if (curlen>maxlen)
                        curlen = maxlen;
                    buffer.writeBytesFromLong(curlen, 2, endian);
                    buffer.writeBytesFromLong(bacnetEncoding, 2, Buffer.Endian.Big);
                    // Size this to MAX LEN (maxlen) instead of curlen for a fixed string of maxlen length - so the
                    // unused bytes are written with 0 into the field.
                    buffer.writeBytes(mybytes, 0, maxlen);
                    if (trace.detail)
                      trace.info("finished writing vcs type");
                }

                break;
            case 9:
                // Enumerated values use the same REAL or sized-integer scheme, with NaN or -1 for
                // null. On read, a sized value becomes null through invalidIntValue when the node
                // allows null.
                if (encoding == Encoding.ENCODING_REAL)
                {
                    float val = Float.NaN;
                    if (node.getValueString()!=null)
                        val = ((CoreEnumeratedNode)node).getValue();

                    int bits = Float.floatToIntBits(val);
                    buffer.writeBytesFromLong(bits, 4, endian);
                }
                else
                {
                    int val = -1;
                    if (node.getValueString()!=null)
                        val = ((CoreEnumeratedNode) node).getValue();
                    buffer.writeBytesFromLong(val, size, endian);
                }
                break;
            case 10:
                {
                    // A null date is written as a default-constructed CJDateContent. EMSDATE
                    // stores its Julian number in 2 bytes; any other encoding stores the 4-byte
                    // ASN form.
                    CJDateContent val;
                    if (node.getValueString()==null)
                        val = new CJDateContent();
                    else
                        val = node.asCJDateContent().getValue();

                    if (encoding == Encoding.ENCODING_EMSDATE)
                    {
                        int for_ems = val.toJulian();
                        buffer.writeBytesFromLong(for_ems, 2, endian);
                    }
                    else
                    {
                        buffer.writeBytesFromArray(val.toASN(), 4, endian);
                    }
                    break;
                }
            case 11:
                {
                    CJTimeContent tcontent;
                    if (node.getValueString()==null)
                        tcontent = new CJTimeContent();
                    else
                        tcontent = ((CoreTimeNode)node).getValue();

                    // EMSTIME, and EMSTIMENULL when the time has no ANY field, store the 2-byte
                    // Julian form computed with day of week 0. EMSTIMENULL with an ANY field
                    // stores FFFF, which readFile turns back into a default CJTimeContent. Other
                    // encodings store the 4-byte ASN form.
                    if (encoding == Encoding.ENCODING_EMSTIME  || (encoding == Encoding.ENCODING_EMSTIMENULL && !tcontent.hasANYField()))
                     {
                        // The day of the week is not known for many points that use this, so 0 is passed

                        if (trace.general)
                            trace.info("DAY OF WEEK is not known to calculate EMSTIME correctly. Day of Week set to 0. If we find an Exec6 microblock that does not handle this, we need to fix this code. ");

                        int dayOfWeek = 0;
                        buffer.writeBytesFromLong (tcontent.toJulian( dayOfWeek), 2, endian);

                    }
                    else if (encoding == Encoding.ENCODING_EMSTIMENULL && tcontent.hasANYField()) // write FFFF signalling null
                    {
                        buffer.writeBytesFromLong (0xFFFF, 2, endian);
                    }
                    else
                    {
                        buffer.writeBytesFromArray(tcontent.toASN(), 4, endian);
                    }
                    break;
                }
            case 12:
                {
                    // A null object id is written as -1, so all four bytes are FF.
                    int val = -1;
                    if (node.getValueString()==null)
                        val = -1;
                    else
                        val = ((CoreObjIdNode)node).getValue();

                    buffer.writeBytesFromLong(val, 4, endian);
                    break;
                }
            // Base type 13 writes nothing and leaves the cursor unchanged; readFile does the same.
            case 13:
                break;
            default:
                throw new CJException("writeFile: can't handle node type for "+node);
        }
    }

    /**
     * Resolves the node's VALUE attribute to a node. If that node is a BACnet object node, the
     * numeric id of its object-id child is returned. With no VALUE attribute the result is -1, and
     * the same holds when the attribute names another kind of node (after tracing an error). If
     * resolving throws, the value string is parsed with BACnet.stringToInt, so a raw id stored as
     * text by setBACnetObjectRefVaue still comes back as that id.
     */
    private int getObjidFromRef(CoreNode node) {
        int value = -1;
        try {
            if (node.hasAttribute(CoreNode.VALUE)) {
                // we get the ObjectID value of the referenced node
                CoreNode objNode = node.getCoreNodeAttribute(CoreNode.VALUE);
                if (objNode instanceof CoreBACnetObjectNode) {
                    CoreObjIdNode objidNode = ((CoreBACnetObjectNode)objNode).getObjectIdNode();
                    value = objidNode.getValue();
                    if (trace.verbose)
                        trace.info(node+" value \""+node.getValueString()+"\" mapped to obj Id "+objidNode.getValueString());
                } else {
                    trace.error("BOBJREF "+node+" is not referencing a BACnet object, value is \""+node.getValueString()+"\"");
                }
            }
        } catch (CJException ex) {
            // Any problem with the reference here - invalid stuff in the edb value or reference is not there.
            // Fall back to the value string parsed as an object id.
            String valStr = node.getValueString();
            value = BACnet.stringToInt(valStr);
            trace.error("BOBJREF "+node+" has bad target - using value \""+valStr+"\" rval="+value,ex);
        }        
        return value;
    }

    public static String getFieldURL(CoreNode node, CoreNode target, boolean doThis)
            throws CJException
    {
        CoreNode nodeDevice = node.findMyDevice();
        CoreNode targetDevice = target.findMyDevice();

        if (target.isInCategory(16640))
        {
            CoreObjectNode objNode = (CoreObjectNode)target;
            StringBuffer result = new StringBuffer(BACNET_URL_PREFIX);
            if (nodeDevice.equals(targetDevice) && doThis)
            {
                result.append("this");
            }
            else
            {
                // The device id string is parsed into an object id, and only its instance number
                // goes into the URL.
                String devId = objNode.findMyDeviceId(false);
                int instance = BACnet.getObjidInstance(BACnet.stringToInt(devId));
                result.append(instance);
            }
            result.append("/").append(objNode.getRawObjectId());
            // The present_value property and the priority are added only when the node has an
            // access priority child; without one the URL ends at the object id.
            if (node.hasChild("~access_priority"))
            {
                result.append("/present_value");
                String priorStr = node.getChild("~access_priority").getValueString();
                if (!priorStr.equals("0")) // no priority is the default - we don't write @x for these.
                {
                    result.append('@');
                    result.append(priorStr);
                }
            }
            return result.toString();
    }
    else
    {
        throw new CJException("getFieldURL : expression target "+target.toString()+" is unsupported type");
    }
    }

    public static String getFieldNormalizedURL(CoreNode node, String url, boolean doThis)
            throws CJException
    {

        if (url.startsWith(BACNET_URL_PREFIX))
        {
            return urlWithPriority(node, url);
        }
        else if (!url.startsWith(EXP_URL_PREFIX))
        {
            return url; // leave it as is
        }
          //evaluate to normal URL
       String expression = url.substring(EXP_URL_PREFIX.length());
       CoreNode target = node.evalToNode(expression);
       String rval = getFieldURL(node, target, doThis);
       if (trace.detail)
           trace.info("getFieldNormalizedURL(): \""+url+"\" turned into "+"\""+rval+"\"");
       return rval;
    }

    public static String getURLFromFieldNormalized(CoreNode node, String url)
    {
        // turn it back to exp: or leave it be depending whether doURLTranslation is set on the FieldDataSession
        if (doUrlTranslation(node)) {
            return translateStringToUrl(node, url);
        } else
        {
            return CJIO.escapeTrailingSpacesInURL(url);
        }
    }

    private static String urlWithPriority(CoreNode node, String url)
    {
        // add priority to BACnet URLs if not set
        if (!node.hasChild("~access_priority"))
            return url;

        if (url.equals(BACNET_URL_PREFIX)) // no URL address specified - leave it as is
            return url;

        if (url.indexOf("@")!=-1) // if priority exists, we already return
            return url;

        String prior = node.getExpectedChild("~access_priority").getValueString();
        if (prior.equals("0"))
        {
            return url;
        }
        String[] parts = url.substring(BACNET_URL_PREFIX.length()).split("/");
        int numParts=parts.length;
        if (url.endsWith("/"))
        {
            numParts+=1;
        }
        if (numParts==2)
        {
            return url+"/@"+prior;
        }
        else if (numParts==3)
            return url+"@"+prior;
        else
            return url; // return address unchanged if numParts is not 2 or 3
    }

    /**
     * Converts a stored address into its field form during a write. doThis is true, so an object
     * on the writing node's own device is addressed as "this". On failure the problem is traced
     * and logged to the session, at the node's equipment when one is found, and the input text is
     * used instead, so the write carries on.
     */
    private String translateUrlForDownload(CoreNode node, String url)
    {
        String result = url;

        try {
            result = getFieldNormalizedURL(node, url, true); // we are in the context of an actual download, not just a read of the DB
        } catch (CJException e) {
            String errorMessage;
            // A node with the TOOLS_LOCKED attribute gets the short message, without the address
            // or the cause.
            if (node.hasAttribute(CoreNode.TOOLS_LOCKED))
                errorMessage = "Source tree reference to";
            else
                errorMessage = "Network point's address \"" + url + "\" at \"" + node.toString() + "\" is invalid.  " + e.getMessage();


            if (trace.general)
                trace.error("translateUrlForDownload() " + errorMessage);
            try {
                node.getSession().logInfoAtLocation(4923, errorMessage, node.findMyEquipment().getDbid());
            } catch (CoreNotFoundException e1) {
                node.getSession().logError(4923, errorMessage);
            }
        }
        return CJIO.unescapeSpacesInURL(result); // this unescapes any '~' character that were escaped with '%7E' before passing the url back in the database.
    }


    /**
     * Writes each child with the size and encoding from its access specifier, then moves the write
     * cursor past that child's pad and skip bytes. Child order and access settings therefore fix
     * where every field lands in the record.
     */
    private void writeFileChildren(List<CoreNode> children, Buffer buffer, String deviceId)
            throws CJException
    {
        for(CoreNode child : children)
        {
           AccessSpecifierImpl access = (AccessSpecifierImpl) child.getAccess();
           writeFile(child, buffer, access.getSize(), access.getEncodingAsEnum(), deviceId);
           buffer.setWriteCursor(buffer.getWriteCursor()+ access.getPad() + access.getSkip());
       }
    }

    /**
     * Makes the node's children mirror the allowed values of its schedule category; the node must
     * hold only temporary children. The category name comes from the parent's schedule-category
     * child and is used to evaluate "#schedulecategories/<name>/allowedvalues". For the i-th
     * allowed value, the i-th existing child is reused, or else a temporary clone of the only
     * child under the node's definition is added with a unique reference name. That child's
     * transient value becomes the allowed value's display name. Children beyond the number of
     * allowed values are left as they are.
     */
    private void generalScheduleStates(CoreNode node) throws CJException {

       if (!node.getHasTempChildrenOnly())
          throw new CJException("generalScheduleStates requires temp children only");

       String catText = node.getParent().getChild(RefName.SCHEDULE_CATEGORY).getValueString();
       CoreNode alloweVal = node.evalToNode("#schedulecategories/"+catText+"/allowedvalues");
       List<CoreNode> allowedKids = alloweVal.getSortedChildren();
       List<CoreNode> existingKids = node.getSortedChildren();

       int index=0;

       for(CoreNode child : allowedKids)
       {
          CoreNode childUse = null;

          if (existingKids.size()>index)
          {
              childUse = existingKids.get(index);
          }
          else
          {
              CoreNode definition = node.getCoreNodeAttribute(CoreNode.DEFINITION); // edb ref directly
              CoreNode base = definition.getOnlyChild();

              String ref = node.makeUniqueRefName(base.getReferenceName());
              childUse = base.cloneWithTempNotification(node);
               childUse.setReferenceName(ref);

               // Each newly cloned child triggers a temporary dirty-data notification on its
               // session.
               childUse.getSession().doTemporaryDirtyDataNotification();

           }
           index++;
           ((CoreStringNode)childUse).setTransientValue(child.getDisplayName());
       }
    }

    /**
     * Looks up the device byte order and delegates; the five-argument overload lets a caller
     * supply the order directly.
     */
    @Override
    public void readFile(CoreNode node, Buffer buffer, int size, Encoding encoding)
            throws CJException
    {
        Buffer.Endian endian = getEndian(node);
        readFile(node, buffer, size, encoding, endian);
    }


    /**
     * Returns the byte order of the node's device, cast to CoreHWDevice, or big-endian when no
     * device is found.
     */
    public static Buffer.Endian getEndian(CoreNode node) {
        Buffer.Endian endian;
        try {
            endian = ((CoreHWDevice)node.findMyDevice()).getEndian();
        } catch (CoreNotFoundException e) {
            endian = Buffer.Endian.Big;
        }
        return endian;
    }

    /**
     * Reads one node's field from the read cursor and stores the decoded value as a transient
     * value on the node, mirroring writeFile's layouts. Nested children go through
     * readFileChildren, which calls the four-argument overload and so looks up the byte order
     * again for each child. Failures are rewrapped below as CJException naming the node, except a
     * zombie session, which is only traced.
     */
    public void readFile(CoreNode node, Buffer buffer, int size, Encoding encoding, Buffer.Endian endian)
     throws CJException  {

        try
        {
        switch(node.getBaseDataType())
        {
            case 0: // no base data type - structured nodes are handled by node type


                    switch(node.getNodeType())
                    {
                        case 63:
                            {
                               // Character strings are just an octet string without the length/encoding type
                                byte[] mybytes = buffer.readBytes(size);
                                node.setTransientValueString(CJIO.byteArrayToString(mybytes));
                            }
                            break;
                        case 72:
                        {
                            // The 4 bytes are read unsigned and narrowed to int, so FFFFFFFF
                            // becomes -1, the id writeFile uses for an unresolved reference, and
                            // is stored as null. Any other id is mapped back to an object node
                            // name.
                            int objid = (int) buffer.readUnsBytesIntoLong(4, endian);
                            if (objid == -1)
                                node.setTransientValueString(null);
                            else
                                setBACnetObjectRefVaue(node, objid);
                            break;
                        }
                        case 500:
                         {
                            List<CoreNode> children = node.getSortedChildren();
                             readFileChildren(children, buffer);
                            break;
                         }
                        case 501:
                            if (encoding  == Encoding.ENCODING_NORMAL)
                            {
                                int startPos = buffer.getReadCursor();
                                // readByte returns a byte, so the cast sign-extends: field byte FF
                                // gives -1, the value writeFile emits for a null choice. The
                                // discriminator becomes the value string and the following byte is
                                // skipped, matching the 2 bytes writeFile writes.
                                int choiceVal = (int) buffer.readByte();

                                node.setTransientValueString(Integer.toString(choiceVal));
                                buffer.readByte();
                                try {
                                    CoreNode matchChoice = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choiceVal));
                                    List<CoreNode> children = new ArrayList<CoreNode>(1);
                                    children.add(matchChoice);
                                    readFileChildren(children, buffer);
                                    buffer.setReadCursor(startPos + size); // set to next record
                                } catch (CoreNotFoundException e) {
                                    throw new CJException("Invalid CHOICE descriminator value "+choiceVal+" on "+ node.toString());
                                }
                            }
                            else
                            {
                                throw new CJException("Invalid encoding '"+encoding+"' for "+ node.toString());
                            }
                            break;
                        case 502:
                          {
                            // As on write, the children are rebuilt from the schedule category,
                            // and the header is expected to carry the VACS type code.
                            if (encoding == Encoding.ENCODING_SCHEDCAT)
                            {
                                generalScheduleStates(node);
                                encoding = Encoding.ENCODING_VACS;
                            }
                            int type = encoding.intValue();
                            int startPos = buffer.getReadCursor();
                            List<CoreNode> children = node.getSortedChildren();
                            int count = children.size();
                            int maxlength = node.getIntAttribute(CoreNode.MAXLENGTH, -1);

                             // The type, total size and maximum length in the header must match
                             // the database exactly, or the read fails before any child is read.
                             int realsize = (int)buffer.readUnsBytesIntoLong(4, endian);
                             int realtype = (int)buffer.readUnsBytesIntoLong(2, endian);
                             int realmaxlength = (int)buffer.readUnsBytesIntoLong(2, endian);
                             int realcount = (int)buffer.readUnsBytesIntoLong(2, endian);
                             if (realtype!=type)
                                throw new CJException( "type mismatch on ARRAY "+node.toString()+", db type = "+type+", field type = "+realtype);
                             if (realsize!=size)
                                 throw new CJException( "size mismatch on ARRAY "+node.toString()+", db size = "+size+", field size = "+realsize);
                             if (realmaxlength!=maxlength)
                                 throw new CJException( "max mismatch on ARRAY "+node.toString()+", db max = "+maxlength+", field max = "+realmaxlength);
                             // A count difference is accepted only up to maxlength. For a node
                             // that is downloaded but not uploaded, the database children are
                             // trimmed from the end or extended to match the field; otherwise a
                             // field with more entries than the database is rejected. Example: 3
                             // children in the database, 5 in the field and maxlength 8 adds 2
                             // children when those download flags allow it.
                             if (realcount!=count)
                             {
                                        if (realcount>maxlength)
                                            throw new CJException( "Field exceeds database limit: - LIST "+node.toString()+": db has "+count+" children, field has"+realcount);
                                        if (node.getIsDownloaded() && !node.getIsUploaded())
                                            children = ensureChildrenSize(node, realcount);
                                        else if (realcount>count)
                                            throw new CJException( "Help! I can't handle new children yet! - LIST "+node.toString()+": db has "+count+" children, field has"+realcount);
                             }
                            readFileChildren(children, buffer);
                            // The read ends at startPos plus size whatever the children consumed,
                            // as on write.
                            buffer.setReadCursor(startPos+size); // set to next record
                          }
                          break;
                        case 503:
                          {
                            int type = encoding.intValue();
                            int startPos = buffer.getReadCursor();
                            List<CoreNode> children = node.getSortedChildren();
                            int count = children.size();
                            int maxlength = node.getIntAttribute(CoreNode.MAXLENGTH, -1);


                             int realsize = (int)buffer.readUnsBytesIntoLong(4, endian);
                             int realtype = (int)buffer.readUnsBytesIntoLong(2, endian);
                             int realmaxlength = (int)buffer.readUnsBytesIntoLong(2, endian);
                             int realcount = (int)buffer.readUnsBytesIntoLong(2, endian);
                             // Start and attributes must both be zero, the only values writeFile
                             // produces.
                             int realstart = (int)buffer.readUnsBytesIntoLong(2, endian);
                             int realattr = (int)buffer.readUnsBytesIntoLong(2, endian);

                             if (realtype!=type)
                                throw new CJException( "type mismatch on LIST "+node.toString()+", db type = "+type+", field type = "+realtype);
                             if (realsize!=size)
                                 throw new CJException( "size mismatch on LIST "+node.toString()+", db size = "+size+", field size = "+realsize);
                             if (realmaxlength!=maxlength)
                                 throw new CJException( "max mismatch on LIST "+node.toString()+", db max = "+maxlength+", field max = "+realmaxlength);
                             if (realstart!=0)
                                 throw new CJException( "Help! I can't handle circular lists! - LIST "+node.toString()+" has a non-zero 'start'");
                             if (realattr!=0)
                                 throw new CJException( "Help! I can't handle weird lists! - LIST "+node.toString()+" has a non-zero 'attributes' flags.");
                             if (realcount!=count)
                             {
                                        if (realcount>maxlength)
                                            throw new CJException( "Field exceeds database limit: - LIST "+node.toString()+": db has "+count+" children, field has"+realcount);
                                        if (node.getIsDownloaded() && !node.getIsUploaded())
                                            children = ensureChildrenSize(node, realcount);
                                        else if (realcount>count)
                                            throw new CJException( "Help! I can't handle new children yet! - LIST "+node.toString()+": db has "+count+" children, field has"+realcount);
                             }
                             readFileChildren(children, buffer);
                             buffer.setReadCursor(startPos+size); // set to next record
                          }
                        break;

                        case 507:
                        {
                            int startPos = buffer.getReadCursor();
                            // The discriminator comes from the database node, not from the field,
                            // so no bytes are read for it.
                            int choiceVal = ((CoreDbChoiceNode)node).getChoiceValue();

                            try {
                                CoreNode matchChoice = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choiceVal));
                                List<CoreNode> children = new ArrayList<CoreNode>(1);
                                children.add(matchChoice);
                                readFileChildren(children, buffer);
                                buffer.setReadCursor(startPos + size); // set to next record
                            } catch (CoreNotFoundException e) {
                                throw new CJException("Invalid CHOICE descriminator value "+choiceVal+" on "+ node.toString());
                            }
                        }
                        break;
                      case 505:

                               if (encoding == Encoding.ENCODING_MPXLFS)
                               {
                                   encoding = checkDeprecated(encoding);
                               }

                                byte[] bitvals = null;
                           // In the fixed layout the count byte is skipped, and each of the
                           // remaining size-1 bytes is bit-reversed so bitvals matches the
                           // least-significant-first order used below. Example: field byte 20
                           // becomes 04, so position 10 reads as set from bitvals[1].
                           if (encoding == Encoding.ENCODING_FIXED)
                            {
                                buffer.readByte(); // leading blank-bit count is not used
                                int extraSize = size-1;
                                byte[] bitvals2 = buffer.readBytes(extraSize);

                                bitvals = new byte[extraSize];

                                // bits are stored most significant first - reverse them within each byte
                                for(int nByte = 0; nByte < bitvals.length; nByte++) {
                                    byte curVal = bitvals2[nByte];
                                    for(int nBit = 0; nBit< 8; nBit++){
                                        byte vBit = (byte)(0x80 >> nBit);
                                        if((curVal & vBit) == vBit) {
                                            bitvals[nByte] |= 0x01 << nBit;
                                        }
                                    }
                                }
                           }
                            else
                            {
                              // In the default layout, size bytes are read and stored from the
                              // last array slot down, undoing the reversed order writeFile uses.
                              // Example: field bytes 04 02 give bitvals 02 04.
                              bitvals = new byte[size];
                               for (int i = size; i > 0; i--) {
                                   long myByte = buffer.readByte();
                                   bitvals[i - 1] = (byte) myByte;
                               }
                            }

                            short[] legalNodeTypes = new short[] { 401, 321, 322, 323, 320 };
                            List<CoreNode> children = node.getChildrenByType(legalNodeTypes);
                            Iterator<CoreNode> loop = children.iterator();
                            while( loop.hasNext())
                            {
                                CoreNode nextNode = loop.next();
                                AccessType type = nextNode.getAccess().getTypeAsEnum();

                                // Only children whose access type is BIT are updated, and the rest
                                // of the selected nodes are left alone. Each updated child gets
                                // the current time in seconds as its timestamp.
                                if (type!= AccessType.ACCESS_TYPE_BIT)
                                    continue;

                                int bitn = nextNode.getAccess().getPosition();
                                nextNode.setTimestamp((int) (System.currentTimeMillis() / 1000L));

                                 // choose value bit-wise
                                boolean mybool = (bitvals[bitn / 8] & (1 << (bitn % 8))) != 0;
                                nextNode.asBoolean().setTransientValue(mybool);
                             }

                         break;
                    }


                break;


            case 1:
                // As in writeFile, a "bit" encoding is logged and the switch is left without
                // reading, so the read cursor does not advance.
                if (encoding.toString().startsWith("bit"))
                {
                    if (trace.general)
                        trace.error("The 'bit' encoding was short lived and has been eliminated.  Please make the necessary changes to "+node);
                    encoding = Encoding.ENCODING_NORMAL;
                    break;
                }

                // With REAL, a NaN float sets null and returns at once. Otherwise the float is
                // truncated to int and any non-zero result reads as true, so 0.7 reads as false.
                if (encoding == Encoding.ENCODING_REAL)
                {
                    long value = buffer.readUnsBytesIntoLong(4, endian);
                    float fval = Float.intBitsToFloat((int)value);
                    if (Float.isNaN(fval))
                    {
                        node.setTransientValueString(null);
                        return;
                    }
                    int ival = (int)fval;
                    node.asBoolean().setTransientValue(ival == 0 ? false : true);
                }
                else
                {
                    // A nullable boolean whose low byte is FF reads as null, matching the -1
                    // writeFile stores for null; otherwise any non-zero value is true.
                    int ival = (int) buffer.readUnsBytesIntoLong(size, endian);

                    // check default null value
                    if (getIsAllowNull(node)  &&  (ival & 0x000000FF) == 0x000000FF) {
                        node.setTransientValueString(null);
                    } else {
                        node.asBoolean().setTransientValue(ival == 0 ? false : true);
                    }
                }
                break;
            case 2:
                // Exactly one byte is read whatever size is, and its 8 bits become a string of '1'
                // and '0' starting with bit 0. Example: byte 05 gives "10100000".
                int bits = (int) buffer.readUnsBytesIntoLong(1, endian);

                StringBuffer myValue = new StringBuffer();

                for(int bitno=0;bitno<8; bitno++)
                {
                    String toAppend = (bits& (1<<bitno))==(1<<bitno)?"1":"0";
                    myValue.append(toAppend);
                }

                ((CoreBitStringNode)node).setTransientValue(myValue.toString());
                break;

            case 5:
                // the reverse of writeFile: sixteenths in a fixed point field, else the 4 octets of a float
                if (encoding == Encoding.ENCODING_EMSFLT)
                {
                    // The signed count of sixteenths is divided by 16, so the 37 written for 2.3
                    // comes back as 37/16 = 2.3125.
                    long value = buffer.readSignedBytesIntoLong(size, endian);
                    ((CoreRealNode)node).setTransientValue(getFloatFromLong(value, size) / 16);
                }
                else
                {
                    float fval = Float.intBitsToFloat((int)buffer.readUnsBytesIntoLong(4, endian));
                    if (Float.isNaN(fval))
                    {
                        node.setTransientValueString(null);
                        return;
                    }
                    ((CoreRealNode)node).setTransientValue(fval);
                }
                break;

            case 6:
                {
                    // Eight bytes of IEEE double bits are read; NaN becomes null and the method
                    // returns at once.
                    double value = Double.longBitsToDouble(buffer.readUnsBytesIntoLong(8, endian));
                     if (Double.isNaN(value)) {
                            node.setTransientValueString(null);
                            return;
                        }
                    ((CoreDoubleNode)node).setTransientValue(value);

                }
                break;
            case 4:
                {
                    // The field is read signed in size bytes. For a nullable node, a value equal
                    // to the sign-extended top-bit pattern writeFile uses for null reads as null.
                    // Example: size 2 with field 8000 gives -32768 and so null; any other value is
                    // narrowed to int.
                    long value = buffer.readSignedBytesIntoLong(size, endian);

                    if (getIsAllowNull(node)  &&  value == buffer.signExtendBytes(1L << (size * 8 - 1), size)) {
                        node.setTransientValueString(null);
                    } else {
                        node.asInteger().setTransientValue((int) value);
                    }
                }
                break;
            case 3:
                // REAL works as for booleans: NaN gives null, otherwise the float is truncated to
                // int.
                if (encoding == Encoding.ENCODING_REAL) {
                    long value = buffer.readUnsBytesIntoLong(4, endian);
                    float fval = Float.intBitsToFloat((int)value);
                    if (Float.isNaN(fval))
                    {
                        node.setTransientValueString(null);
                        return;
                    }
                    int ival = (int)fval;
                    node.asUnsigned().setTransientValue(ival);
                }
                else {
                    // A nullable unsigned field whose bytes are all ones, the -1 writeFile stores
                    // for null, reads as null. The test sign-extends first so that for size 2 the
                    // value FFFF equals -1. Otherwise the unsigned value is narrowed to int.
                    long value = buffer.readUnsBytesIntoLong(size, endian);
                    long extendedValue = buffer.signExtendBytes(value, size);

                    if (getIsAllowNull(node) && (extendedValue == -1)) {
                        node.setTransientValueString(null);
                    } else {
                        node.asUnsigned().setTransientValue((int) value);
                    }
                }
                break;

            // The 4 object-id bytes are stored exactly as read, narrowed to int.
            case 12:
                ((CoreObjIdNode)node).setTransientValue((int)buffer.readUnsBytesIntoLong(4, endian));
                break;

            case 7:
               // an "addr" octet string with a sibling "len" only reads the given length and skips the rest
               if (node.getReferenceName().equals("addr") && node.getParent().hasChild("len"))
                {
                    // Example: size 16 with len 6 reads 6 bytes and skips 10; a len of 20 is
                    // capped at 16 and nothing is skipped.
                    int actual_len = node.getParent().getChild("len").asUnsigned().getValue();
                    actual_len = Math.min(actual_len, size);

                    byte[] bytes = buffer.readBytes(actual_len);
                    ((CoreOctetStringNode) node).setTransientValue(bytes);
                    if (size-actual_len>0)
                    {
                        buffer.setReadCursor(buffer.getReadCursor()+(size-actual_len));
                    }
                }
                else
                {
                    ((CoreOctetStringNode)node).setTransientValue(buffer.readBytes(size));
                }
                break;
            case 8:
            {
                   String value = null;
                   // The encoding as received is kept so that the URL encodings can still be
                   // recognised below, after checkDeprecated has mapped them for decoding.
                   Encoding originalEncoding = encoding;
                encoding = checkDeprecated(encoding);

                if (encoding == Encoding.ENCODING_EMSSTR)
                {
                    byte[] mybytes = buffer.readBytes(size); // has trailing bytes we need to trim
                    // The loop bound shrinks to the first zero byte, which ends the string.
                    // Example: size 4 with bytes 41 42 00 43 gives size 2 and the text "AB". The
                    // bytes are decoded with the platform default charset.
                    for(int i=0;i<size;i++)
                    {
                        if (mybytes[i]==0)
                        {
                            size = i;
                        }
                    }

                    value = new String(mybytes, 0, size);

                    // Node type 7 values are addresses: they are translated back to an exp:
                    // expression or kept with trailing spaces escaped, and are not trimmed. All
                    // other strings lose leading and trailing whitespace.
                    if (node.getNodeType() == 7)
                    {
                        if (doUrlTranslation(node))
                            value = translateStringToUrl(node, value); // note - we wrap to 'exp:' form if the field has changed to a bacnet URL://
                        else
                            value = CJIO.escapeTrailingSpacesInURL(value);

                    }
                    else
                    {
                    value = value.trim();
                    }
                }
                else if (encoding == Encoding.ENCODING_CS)
                {
                    // Follows the CS layout writeFile produces: max length, current length, then
                    // the 2-byte set field, of which only the second byte is kept as the
                    // character-set code. readCharacterString is given the current length, and the
                    // rest of the max length is skipped so the cursor ends at the field's end.
                    // Example: max 34 with current 10 reads 10 bytes of text and skips 24.
                    int mpxmax = (int) buffer.readUnsBytesIntoLong(2, endian);
                    int mpxcurr = (int) buffer.readUnsBytesIntoLong(2, endian);

                    buffer.readByte();
                    byte mpxset  = buffer.readByte();
                    value = readCharacterString(buffer, mpxset, mpxcurr);
                    buffer.readBytes(mpxmax-mpxcurr); // skip if the string in the file is shorter than the field length

                }
                else if (encoding == Encoding.ENCODING_VCS)
                {
                    // The 4-byte record size and the 2-byte type written by writeFile are read and
                    // discarded, not checked, before the CS fields.
                    buffer.readUnsBytesIntoLong(4, endian);

                    buffer.readUnsBytesIntoLong(2, endian);
                    int mpxmax = (int) buffer.readUnsBytesIntoLong(2, endian);
                    int mpxcurr = (int) buffer.readUnsBytesIntoLong(2, endian);
                    buffer.readByte();
                    byte mpxset  = buffer.readByte();
                    value = readCharacterString(buffer, mpxset, mpxcurr);

                    buffer.readBytes(mpxmax-mpxcurr); // skip if the string in the file is shorter than the field length
                }
                else
                {
                    throw new CJException("Invalid encoding '"+encoding+"' for "+ node.toString());
                }
                if (originalEncoding==Encoding.ENCODING_CSURL || originalEncoding==Encoding.ENCODING_VCSURL)
                {
                    value = FileCoder.getURLFromFieldNormalized(node, value); // turn into exp: or leave bacnet://.. based on the FieldDataSession

                }
                node.setTransientValueString(value);
                break;
            }
            case 10:
                {
                    // A 2-byte EMSDATE of 8000, FFFF or 0 reads as null; any other value is
                    // decoded from its Julian number.
                    if (encoding== Encoding.ENCODING_EMSDATE)
                    {
                        int mydate = (int)buffer.readUnsBytesIntoLong(2, endian);
                        if ((mydate==0x00008000)|| (mydate==0xFFFF))
                        {
                            node.setTransientValueString(null);
                        }
                        else if (mydate==0)
                            node.setTransientValueString(null);
                        else
                        {
                            CJDateContent dc = new CJDateContent();
                            dc.fromJulian(mydate);
                            node.asCJDateContent().setTransientValue(dc);
                        }
                    }
                    else
                    {
                        CJDateContent dc = new CJDateContent();
                        dc.fromASN(buffer.readUnsBytesIntoArray(4, endian));
                        node.asCJDateContent().setTransientValue(dc);
                    }
                }
                break;

            case 11:
                {
                    // EMSTIME, MINTIME and EMSTIMENULL all use the 2-byte Julian form. For
                    // EMSTIMENULL, FFFF keeps a default CJTimeContent, the counterpart of
                    // writeFile's null marker. Other encodings decode the 4-byte ASN form.
                    if (encoding== Encoding.ENCODING_EMSTIME || encoding == Encoding.ENCODING_MINTIME || encoding == Encoding.ENCODING_EMSTIMENULL)
                    {
                        int emstime = (int)buffer.readUnsBytesIntoLong(2, endian);
                        CJTimeContent tc = new CJTimeContent();
                        if (encoding == Encoding.ENCODING_EMSTIMENULL && emstime == 0xFFFF) {
                           ; // leave the default "ANY" for all time fields
                        } else {
                           tc.fromJulian(emstime);
                        }
                        ((CoreTimeNode)node).setTransientValue(tc);
                    }
                    else
                    {
                        CJTimeContent tc = new CJTimeContent();
                        tc.fromASN(buffer.readUnsBytesIntoArray(4, endian));
                        ((CoreTimeNode)node).setTransientValue(tc);
                    }
                }
                break;
            case 9:
                if (encoding == Encoding.ENCODING_REAL)
                {
                    long value = buffer.readUnsBytesIntoLong(4, endian);
                    float fval = Float.intBitsToFloat((int)value);
                    if (Float.isNaN(fval))
                    {
                        node.setTransientValueString(null);
                        return;
                    }
                    int ival = (int)fval;
                    ((CoreEnumeratedNode)node).setTransientValue(ival);
                }
                else
                {
                    // Nullable enumerations are tested with Coder's invalidIntValue for this field
                    // size before being stored.
                    int value = (int)buffer.readUnsBytesIntoLong(size, endian);
                    // check default null value for size
                    if (getIsAllowNull(node)  && invalidIntValue(size, value)) {
                        node.setTransientValueString(null);
                    } else {
                        ((CoreEnumeratedNode)node).setTransientValue(value);
                    }
                }
                break;
            case 13:
                //nop
                break;
            default:
                throw new CJException("readFile: can't handle node type "+node.getNodeType()+" Given node="+node);
         }
      }
       catch (CommException e)
       {
           // Errors from the buffer layer are traced and rethrown as CJException, naming the node
           // and keeping the caught exception as cause.
           String msg = "readFile: value was not made fresh due to a translation problem of the field data.  Node="+node;
           if (trace.general)
               trace.error(msg, e);
           throw new CJException(msg, e);
       }
       catch (CoreDataSession.ZombieException zex) {
                String msg = "readFile: Zombie occurred while processing "+node+".  We are ignoring this error.";
                // A temporary data session can become a zombie while a connection is being re-established.
                // This is logged and swallowed so that it is not passed on to the user.
                if (trace.general) {
                    trace.error(msg, zex);
                }
       }
       catch(Exception ex)
       {
           // Any other Exception is rewrapped as CJException with this generic message and the
           // caught exception as cause.
           String msg = "readFile: exception occurred while processing "+node;
           if (trace.general)
               trace.error(msg, ex);
           throw new CJException(msg, ex);
       }

    }

    /**
     * Finds the object with this id on the node's own device through DeviceAndObjectCache and
     * stores that object node's toString as the value. When no such object exists, the id string
     * itself is stored, which getObjidFromRef parses back on write.
     */
    private void setBACnetObjectRefVaue(CoreNode node, int objid) {
        String objId = BACnet.intToString(objid);
        try {
            CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
            String devId = device.getDeviceId(false);
            CoreNode objNode = DeviceAndObjectCache.findObjectNode(
                                  node.getSession(), devId, objId);
            if (trace.verbose)
                trace.info(node+" obj ID "+objId+" mapped to obj node "+objNode);
            node.setTransientValueString(objNode.toString());
        } catch (CoreNotFoundException e) {
            trace.error("Could not map objid "+objId+" to an object node in this device for "+node);
            // set the objid as value so we can at least roundtrip such values
            node.setTransientValueString(objId);
        }
    }


    /**
     * Makes the node have exactly size sorted children by deleting from the end of the list or
     * appending createNewChild results, and returns the adjusted list for reading. Example: 5
     * children with size 3 deletes the last 2; 1 child with size 4 adds 3.
     */
    private List<CoreNode> ensureChildrenSize(CoreNode node, int size) throws CoreDatabaseException {

        List<CoreNode> children = node.getSortedChildren();
        int childrenSize = children.size();

        if (childrenSize>size)
        {
            int numToDelete = childrenSize-size;
            while(numToDelete-->0)
            {
                CoreNode delChild = children.remove(children.size()-1);
                delChild.delete();
            }
        }
        else if (childrenSize<size)
        {
            int numToAdd = size-childrenSize;
            while(numToAdd-->0)
                children.add(node.createNewChild());
        }
        return children;
    }


    public static String translateStringToUrl(CoreNode node, String url)
    {
        if (!url.startsWith("bacnet:"))
        {
            if (url.startsWith(EXP_URL_PREFIX))
            { // if wrapped with exp:
                // Example: field text "exp:abc" with a current value of "exp:abc " keeps the
                // current value, so text the field did not hold is not lost.
                String oldValue = node.getValueString();
                if (oldValue.startsWith(url))
                    url = oldValue;
            }
            return CJIO.escapeTrailingSpacesInURL(url);
        }
        String address = url.substring("bacnet://".length());
        // The priority is removed before resolution, so the node's priority child is set even when
        // the address then fails to resolve.
        address = pickOffPriority(node, address);

        try{
            CoreHWDevice thisDeviceNode = (CoreHWDevice)node.findMyDevice();

            StringTokenizer tokens = new StringTokenizer(address, "/");

            // "this" maps to the node's own device id. Any other device part must parse as an
            // integer and is prefixed with "8:" before lookup, so "12" becomes "8:12". A
            // non-numeric device part or a missing object token throws, and the catch below
            // returns the address untranslated.
            String device = tokens.nextToken();
            if (device.equals("this")) {
                device = thisDeviceNode.getDeviceId(false);
            }else {
                //verify its an integer
                Integer.parseInt(device);
                device = "8:" + device;
            }

            String object = tokens.nextToken();
            CoreNode objectNode = DeviceAndObjectCache.findObjectNode(node.getSession(), device, object);

            CoreHWDevice objDevice = (CoreHWDevice)objectNode.findMyDevice();
            // Objects on a device flagged as discovered are refused, which sends the address down
            // the untranslated path.
            if (objDevice.isDiscovered())
                throw new CoreNotFoundException("Device "+device+" is discovered can not valid for use in URL");

            String property = "";
            // A missing property token counts the same as present_value, which is compared
            // case-insensitively.
            if (tokens.hasMoreTokens())
                property = tokens.nextToken();


            // only translate to an expression when the present_value property is addressed
            if (property.equals("") || property.equalsIgnoreCase("present_value"))
            {
                StringBuffer expression = new StringBuffer("exp:");
                expression.append(objectNode.getPath());

                return CJIO.escapeTrailingSpacesInURL(expression.toString());
            }
            else
            {
                if (trace.general)
                    trace.info("Propery ("+property+") was not present_value so we don't translate this url: "+url);
                return CJIO.escapeTrailingSpacesInURL(url); // leaving it the same
            }

        }
        catch (Exception e)
        {
            String errorMessage = "address \"" + url + "\" does not map to a valid expression in this database." +
                    " Url was not translated for node " + node.toString() + ".  Details:" + e;
            if (trace.general)
                trace.info("Note: translateStringToUrl: "+errorMessage);
            return CJIO.escapeTrailingSpacesInURL(url);
        }
    }

    /**
     * Applies only to nodes with a priority child. The text after the first '@' is parsed as the
     * priority and removed along with the '@'. A missing '@', or one at index 0, leaves the text
     * as is and sets priority 0; a non-numeric suffix is still removed but gives 0. Example:
     * "12/X/present_value@8" returns "12/X/present_value" and sets 8. Nodes without the child get
     * the text back unchanged.
     */
    private static String pickOffPriority(CoreNode addrNode, String url)
    {
         if (addrNode.hasChild("~access_priority"))
         {
             int atIndex = url.indexOf("@");
             int priority = 0;
             if (atIndex>0)
             {
                 try{
                   priority = Integer.parseInt(url.substring(atIndex+1));
                 }catch(NumberFormatException e){}
                 url = url.substring(0,atIndex);
             }
             addrNode.getExpectedChild("~access_priority").asUnsigned().setTransientValue(priority);
         }
         return url;
    }


    /**
     * Reads children in list order with each one's access size and encoding, then skips its pad
     * and skip bytes. A child whose access type string is empty and which is marked invalid is
     * passed over, and its bytes, pad and skip are not consumed.
     */
    private void readFileChildren(List<CoreNode> children, Buffer buffer)
        throws CJException
    {
      for(CoreNode child : children)
       {

           AccessSpecifierImpl access = (AccessSpecifierImpl) child.getAccess();
           if (access.getType().isEmpty()) {
               if (access.isInvalid()) {
                   continue;
               }
           }

           readFile(child, buffer, access.getSize(), access.getEncodingAsEnum());
           buffer.setReadCursor(buffer.getReadCursor()+ access.getPad() + access.getSkip());
       }
    }


    /**
     * Hex dump for trace messages, without zero padding. Each byte is masked with 0xff so negative
     * bytes print as two digits; example: bytes 05 A0 give "byte: 5 a0 ".
     */
    static String dumpBytes(byte[] bytes)
    {
       StringBuffer sbuffer= new StringBuffer();
       for(int i=0;i<bytes.length;i++)
       {
         sbuffer.append(Integer.toHexString(bytes[i]&0xff) + " ");
       }
       return "byte: "+sbuffer.toString();
    }


    /**
     * The field data session decides when there is one; without one, translation is done.
     */
    private static boolean doUrlTranslation(CoreNode node) {
        if (node.getSession().hasFieldDataSession())
            return node.getSession().getFieldDataSession().doesUrlTranslation();
        else
            return true; // if not specified assume safe
    }
}
