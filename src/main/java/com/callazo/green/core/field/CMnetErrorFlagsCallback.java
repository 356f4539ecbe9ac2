/*
 * Turns the reply to a CMnet status-file read into an enumerated status value on a node.
 * serviceCompleted is the only entry point. On success it takes one of two paths. With a result
 * node, it decodes the file through FileCoder into that node and maps the decimal text with
 * convertToEnumFromExec6. Without one, it takes the second token of the raw ASCII buffer via
 * decodeMemory and maps it as hex with convertToEnumFromExec3. A NAK reply sets the value 2, any
 * other failure is recorded as an error on the node, and each handled outcome ends with a
 * dirty-data notification on the node's session.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.FileContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

/**
 <p/>
 This class is a callback for a CMnet file upload that translates the response
 into the appropriate enumerated values
 the callback is applied to the status node, not the data value node
 */

public class CMnetErrorFlagsCallback implements CJServiceCallback {

    private static final CJTrace trace = new CJTrace(CMnetErrorFlagsCallback.class);

    /**
     * Status node that receives the enumerated value; every branch casts it to CoreEnumeratedNode,
     * so it must be one.
     */
    CoreNode node;
    /**
     * Optional node the file bytes are decoded into; null selects the raw-memory path in
     * serviceCompleted.
     */
    CoreNode resultNode;
    FieldDataSession session;
    FileCoder coder;

    public CMnetErrorFlagsCallback(FieldDataSession session, CoreNode node) {
        this.node = node;
        this.session = session;
        resultNode = null;
        coder = FileCoder.getCoder();
    }

    /**
     * Use this form when the file must first be decoded into a separate node; the two-argument
     * form leaves resultNode null.
     */
    public CMnetErrorFlagsCallback(FieldDataSession session, CoreNode resultNode, CoreNode node) {
        this.node = node;
        this.session = session;
        this.resultNode = resultNode;
        coder = FileCoder.getCoder();
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if (trace.verbose) trace.info("CMnetErrorFlagsCallback result = " + originalRequest);
        try {
            // Checked first so that a closed session stops processing before any node is touched;
            // the resulting ZombieException is caught below and dropped.
            node.getSession().checkHealth();
            if (!originalRequest.failed()) {
                FileContainer container = (FileContainer) originalRequest.getArgs();

                if (resultNode != null) {
                    Buffer buffer = container.getBuffer();
                    AccessSpecifierImpl access = (AccessSpecifierImpl) resultNode.getAccess();
                    int size = access.getSize();
                    Encoding encoding = access.getEncodingAsEnum();
                    int bytesRead = container.getBytesRead();
                    // A mismatch is only traced; bytesRead, not the configured size, is what
                    // readFile decodes.
                    if (bytesRead != size)
                        if (trace.general)
                            trace.error("WARNING: bytes read not equal to size requested using size of " + bytesRead);
                    // The timestamp is in seconds since the epoch and is set before decoding, so
                    // the node is stamped even if readFile throws.
                    resultNode.setTimestamp((int) (System.currentTimeMillis() / 1000));
                    try {

                        coder.readFile(resultNode, buffer, bytesRead, encoding);
                        if (trace.verbose) trace.info("uploaded " + node.getFullPath());
                        String value = resultNode.getValueString();
                        if (trace.general) trace.info("Status for " + resultNode + " is " + value);
                        ((CoreEnumeratedNode) node).setTransientValue(convertToEnumFromExec6(value));

                    } catch (CJException c) {
                        if (trace.general)
                            trace.error("Getting error flags for " + node + " using " + resultNode + " failed.", c);
                        // The error goes on resultNode, not on the status node, and the status
                        // value is left unchanged.
                        FieldDataSession.setErrorOnNode(resultNode, c);
                    }
                } else {
                    try {
                        String value = decodeMemory(container.getBuffer());
                        if (trace.general) trace.info("Status for " + node + " is " + value);
                        ((CoreEnumeratedNode) node).setTransientValue(convertToEnumFromExec3(value));
                    } catch (CommException c) {
                        // When the reply cannot be split into two tokens, the error is set on the
                        // status node itself.
                        FieldDataSession.setErrorOnNode(node, c);
                    }
                }
            } else if (isNakResponse(originalRequest)) {
                //this is not an error, per say, since the device may or for sure does not have this file if this happens.
                    /*if the device has no eexc file, the device responds with a NAK and CMnetError = 28175;
                    this tells us that the device needs to be downloaded since the file to be read is not found
                    */

                if (trace.general)
                    trace.info("Response for status was a NAK.  Assuming this device " + node + " needs downloading. ");
                ((CoreEnumeratedNode) node).setTransientValue(2);

            } else {
                //failure case
                FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
            }
            // Reached after the success, NAK and failure branches alike, but skipped if a runtime
            // exception escapes.
            node.getSession().doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException s) {
        } catch (RuntimeException r) {
            // Runtime exceptions propagate while the session is healthy; only after it has closed
            // are they logged and ignored.
            if (node == null || node.getSession().isHealthy()) {
                throw r;
            }
            CJProduct.logFault("Ignoring exception because session has been closed..", r);
        }
    }

    boolean isNakResponse(CJServiceRequest req) {
        boolean retresp = false;
        if (req.getResultFailure() instanceof CMnetException) {
            CMnetException error = (CMnetException) req.getResultFailure();

            // Only a CMnetException with exactly this reason counts; any other failure type or
            // reason gives false.
            if (error.getReason() == 28175) {
                retresp = true;
            }
        }
        return retresp;
    }

    private String decodeMemory(Buffer buffer) throws CommException {

        CMnetBuffer mybuf = (CMnetBuffer) buffer;

        String Address = "XXXX";
        String data1 = "00";
        String addressBuffer = mybuf.decodeASCII(mybuf.getBufferSize());

        if (trace.detail)
            trace.info("Buffer as string=" + addressBuffer);

        // Both ':' and ' ' separate tokens, so a reply such as "1A2B: 05" yields "1A2B" then "05",
        // and "05" is returned; a reply with fewer than two tokens throws CommException 101.
        StringTokenizer toks = new StringTokenizer(addressBuffer, ": ");
        if (toks.hasMoreTokens())
            Address = toks.nextToken();
        if (toks.hasMoreTokens())
            data1 = toks.nextToken();
        else
            throw new CommException(101,
                    "Memory buffer returned does not contain expected data. Can not decode memory. <"
                            + addressBuffer + ">");
        if (trace.general)
            trace.info("Address=" + Address + " data1=" + data1);

        return data1;
    }

    private int convertToEnumFromExec3(String value) {
        int retval;
        try {
            // Parsed as hexadecimal: "00" gives 0; "02" has bit 0x4 clear, so 2; "0C" is 12 with
            // bit 0x4 set, so 3.
            int intvalue = Integer.parseInt(value, 16);

            if (intvalue == 0)
                retval = 0; //no faults
            else if ((intvalue & 0x4) == 0)
                retval = 2;  //warnings only
            else
                retval = 3; //error flags
        } catch (NumberFormatException nfe) {
            if (trace.on)
                trace.error("ERROR: received value is invalid :" + value, nfe);
            // Text that is not valid hex maps to 2 instead of failing the callback.
            retval = 2;
        }
        return retval;
    }

    private int convertToEnumFromExec6(String value) {
        int retval;
        // Parsed as decimal with no catch, so non-numeric text throws into the RuntimeException
        // handler of serviceCompleted. Examples: "0" gives 0; "12" starts with '1', so 2; "012"
        // parses to 12 but starts with '0', so 4.
        int intvalue = Integer.parseInt(value);

        if (intvalue == 0)
            retval = 0; //no faults
        else if (value.charAt(0) != '0')
            retval = 2; //error flags
        else
            retval = 4;  //warnings only

        return retval;
    }
}
