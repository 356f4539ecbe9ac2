/*
 * Encodes and decodes a single read request that fetches several byte ranges from one BACnet file
 * object, and routes each returned octet string to the node that owns it. Callers size a batch
 * with getMaxListSize and the per-access size estimates, build the request with encode, and pass
 * the reply and the same access list, in the same order, to decode. Results and errors are written
 * onto each access's owner node through FieldDataSession, not returned.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class MultiFileCoder extends Coder
{
        private static final CJTrace trace = new CJTrace(MultiFileCoder.class);
        /**
         * One shared stateless instance, reached through getCoder.
         */
        private static MultiFileCoder theCoder = new MultiFileCoder();
        MultiFileCoder() {}
        public static MultiFileCoder getCoder()
        {
                return theCoder;
        }

        private static final int APDU_HEADER_FOR_PT = 12;
        private static final int PER_FBINSTANCE_OVERHEAD = 5;

        /**
         * Budget left for access elements after the fixed request header and per-instance
         * overhead; for a 480-byte APDU this gives 480 - 12 - 5 = 463.
         */
        public int getMaxListSize(int maxAPDU)
        {
                return maxAPDU - APDU_HEADER_FOR_PT - PER_FBINSTANCE_OVERHEAD;
        }

        /**
         * Encodes the same per-access element that encode writes into a scratch buffer and returns
         * its byte length, so the estimate follows the real encoding.
         */
        public int getEncodedRequestSize(AccessSpecifier access)
        {
                ASNBuffer buffer = new ASNBuffer(30);
                int size = access.getSize();
                try
                {
                        // Sizes 1, 2 and 4 carry only the offset, and the context tag number
                        // equals the size. Any other size opens tag 5 and writes the size before
                        // the offset.
                        if (size == 1)
                                buffer.encodeUnsigned(1, access.getOffset());
                        else if (size == 2)
                                buffer.encodeUnsigned(2, access.getOffset());
                        else if (size == 4)
                                buffer.encodeUnsigned(4, access.getOffset());
                        else
                        {
                                buffer.encodeOpen(5);
                                buffer.encodeUnsigned(-1, size);
                                buffer.encodeUnsigned(-1, access.getOffset());
                        }
                        return buffer.getBufferSize();
                }
                catch (CommException e)
                {
                        // Fallback estimate used when the trial encoding fails.
                        return 10;  // 10 is wildly worst case
                }
        }

        /**
         * Estimated reply bytes for one access: a size of 4 or less gets 1 byte of overhead (size
         * 2 gives 3), and a larger size gets 3 (size 8 gives 11).
         */
        public int getEncodedResponseSize(AccessSpecifier access)
        {
                int size = access.getSize();
                if (size <= 4)
                        return size + 1;
                return size + 3;
        }

        /**
         * Decodes the error under the given tag and attaches the same exception to the owner node
         * of every access in the list, not only the one being read.
         */
        private void handleErrorDecode(int context, List accessList, ASNBuffer buffer) throws CommException
        {
                int reason = buffer.decodeError(context);
                final BACnetErrorException ex = new BACnetErrorException(reason, "Error came from device in response to our read multi-file request.");
                if (trace.on) trace.error("Error returned from field (" + BACnetErrorException.getErrorClassEnum(reason) + "," + BACnetErrorException.getErrorCodeEnum(reason) + ")", ex);
                for (Iterator iter = accessList.iterator(); iter.hasNext();)
                {
                        final AccessSpecifier access = (AccessSpecifier) iter.next();
                        final CoreNode node = access.getOwner();
                        FieldDataSession.setErrorOnNode(node, ex);
                }
        }

        public void decode(List accessList, ASNBuffer buffer) throws CommException
        {
                // first check if the whole thing failed
                if (buffer.isContext(0))
                {
                        // A context-0 tag at the start means the device rejected the whole
                        // request, so every node is marked and nothing else is read.
                        handleErrorDecode(0, accessList, buffer);
                        return;
                }
                buffer.decodeOpen(1);
                // Replies are matched to accesses by position: the n-th octet string belongs to
                // the n-th access.
                for (Iterator iter = accessList.iterator(); iter.hasNext();)
                {
                        final AccessSpecifier access = (AccessSpecifier) iter.next();
                        // A shorter reply leaves the remaining nodes untouched; only a trace entry
                        // records it.
                        if (!buffer.hasMore() || buffer.isClose(2))
                        {
                                if (trace.on) trace.error("Buffer emptied before our accessList did. Current access=" + access);
                                return;
                        }
                        final CoreNode node = access.getOwner();
                        Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();
                        try {
                                byte[] data = buffer.decodeOctetString(-1);
                                if (trace.detail) trace.info("Access=" + access.toString() + " == " + CJIO.byteArrayToString(data));

                                final FileCoder fileCoder = FileCoder.getCoder();
                                try
                                {
                                        // The access size and encoding tell FileCoder how to turn
                                        // the raw bytes into the node's value. A failure here
                                        // marks only this node, and the loop moves on to the next
                                        // access.
                                        fileCoder.readFile(node, new Buffer(data), access.getSize(), encoding);
                                }
                                catch (CJException e)
                                {
                                        if (trace.on) trace.error("Decoding for " + node + " failed. ", e);
                                        FieldDataSession.setErrorOnNode(node, e);
                                }
                        } catch (BACnetException ex) {
                            // an invalid tag here means the device returned an error in place of the data
                            if (ex.getReason() == BACnetRejectException.REJECT_INVALID_TAG.getValue()) {
                                // The error came from the controller, so simulate what would have happened
                                handleErrorDecode(-1, accessList, buffer);
                                // This consumes the closing tag, because the exception was raised
                                // before the octet string was read.
                                buffer.decodeClose(1);  // We threw at the octet string, which is before the close tag
                            } else {
                                // Any other BACnet decoding failure ends decoding and propagates
                                // to the caller.
                                throw ex;
                            }
                        }
                }
        }

        public ASNBuffer encode(List accessList) throws CJException
        {
                // 480 bytes matches the BACnet MTU that the batch sizing is based on.
                ASNBuffer buffer = new ASNBuffer(480);      // BACnet MTU

                // use the first object to get the instance number
                final AccessSpecifier firstAccess = (AccessSpecifier) accessList.get(0);
                // The list must not be empty. Only the first access supplies the file instance
                // number, so every access in a batch is encoded against that one object.
                int objid = BACnet.stringToInt(firstAccess.getObject());
                int instance = BACnet.getObjidInstance(objid);
                buffer.encodeUnsigned(0, instance);
                // Access elements are written in list order, which is the order decode later
                // relies on.
                buffer.encodeOpen(1);       // bracket the list of AccessSpecifiers
                for (Iterator iter = accessList.iterator(); iter.hasNext();)
                {
                        final AccessSpecifier access = (AccessSpecifier) iter.next();
                        int size = access.getSize();
                        if (size == 1)
                                buffer.encodeUnsigned(1, access.getOffset());
                        else if (size == 2)
                                buffer.encodeUnsigned(2, access.getOffset());
                        else if (size == 4)
                                buffer.encodeUnsigned(4, access.getOffset());
                        else {
                                buffer.encodeOpen(5);
                                buffer.encodeUnsigned(-1, size);
                                buffer.encodeUnsigned(-1, access.getOffset());
                        }
                }
                buffer.encodeClose(1);       // bracket the list of AccessSpecifiers
                return buffer;
        }

}
