/*
 * Runs a single property read against a BACnet stack whose data link is a test link that answers
 * from canned byte arrays. runTests initializes the test link, starts the protocol on it, installs
 * the request and response tables, then reads one property and checks the reply text. The result
 * is a failure count of 0 or 1.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkTest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.main.CoreApp;

public class BACnetTestStack {
    private static final CJTrace trace = new CJTrace(BACnetTestStack.class);

    private BACnetClientHelper clientProtocol;
    private BACnetProtocol protocol;
    /**
     * The null checks allow this to be called when startup did not complete.
     */
    private void stopProtocol() {
        if (protocol != null)
            protocol.stop();
        if (clientProtocol != null)
            clientProtocol.close();
    }
    private void startProtocol(BACnetDataLink dataLink, int instance, int network) throws CommException {
        protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries",3));
        protocol.start("Test Stack", dataLink,null, instance, network, false, true);
        clientProtocol = new BACnetClientHelper(protocol);
    }

    private String readProperty(int devid, int objid, int property, int type)
    {
        try {
            // Errors and a null buffer both come back as text, so the endsWith check in runTests
            // treats them as failures.
            ASNBuffer buffer = (ASNBuffer) clientProtocol.readProperty(devid, objid, property,-1);
            if (buffer == null)
                return "Can't read Property";
            return dumpPropertyResult(type, buffer);
        } catch (Exception e) {
            return "Error reading Property "+e;
        }
    }


    private String dumpPropertyResult(int type, Buffer result)  {
        String valuestr = "";
        try {
            // Uses the same type codes as the decoder switch: 4 unsigned, 5 real, 8 string, 9
            // enumerated, and any other value a hex dump.
            switch (type) {
                case 4: {
                    int nvalue = ((ASNBuffer) result).decodeUnsigned(-1);
                    valuestr = "Value = "+nvalue;
                    break;
                }
                case 5: {
                    float fvalue = ((ASNBuffer) result).decodeReal(-1);
                    valuestr = "Value = "+fvalue;
                    break;
                }
                case 8: {
                    String svalue = ((ASNBuffer) result).decodeCharacterString(-1);
                    valuestr = "Value = "+svalue;
                    break;
                }
                case 9: {
                    int evalue = ((ASNBuffer) result).decodeEnumerated(-1);
                    valuestr = "Value = "+evalue;
                    break;
                }
                default:
                    byte[] data = result.getData();
                    // Masking with 0xFF turns (byte) -3 into "fd" instead of a sign-extended
                    // value.
                    for (int i = 0; i < data.length; i++)
                        valuestr += Integer.toHexString(data[i] & 0xFF) +" ";
                    break;
            }
        } catch (CommException ex) {
            return "Exception occured on decode of result: " + CJIO.traceToString(ex);
        }
        if (trace.detail)
            trace.info(valuestr);
        return valuestr;
    }

    private int getID(String id)
    {
        return ConnectionUtility.stringToInt(id, 0);
    }
    
    /**
     * requests and responses are parallel static tables of raw frames handed to the test link,
     * with two entries each.
     */
    static byte[][] requests = { {1,32,-1,-1,0,-1,16,8,11,7,89,65,27,7,89,65},
                {1,4,0,3,0,12,12,2,7,89,65,25,77}
    };
    static byte[][] responses = { {1,0,16,0,-60,2,7,89,65,34,1,-32,-111,3,33,24},
            {1,0,48,0,12,12,2,7,89,65,25,77,62,117,13,0,100,101,118,105,99,101,52,
                   56,49,54,48,49,63}
    };

    public int runTests(boolean debug)
    {
        int failure = 0;
        try {
            BACnetDataLinkTest mydl = new BACnetDataLinkTest();
            // The link is initialized before the stack starts on it, and the mappings are
            // installed only after startProtocol returns.
            mydl.init();

            startProtocol(mydl, 481699, 0);
            mydl.initializeMappings(requests, responses);

            mydl.enableDebug(debug);

            // Counts a failure unless the reply text ends with device481601, which the canned
            // responses must yield for the read to pass.
            String result = readProperty(getID("8:481601"),getID("8:481601"),77,8);
            if (!result.endsWith("device481601"))
                failure++;

            stopProtocol();
        } catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general)
                trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        }
        return failure;
    }

    public static void main(String[] args)
    {

        BACnetTestStack    me = new BACnetTestStack();
        // The returned failure count is ignored here, and shutdown follows regardless.
        me.runTests(true);

        CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
    }

}
