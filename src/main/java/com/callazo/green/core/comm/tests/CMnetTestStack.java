/*
 * Checks the CMnet protocol stack end to end over a CMnetDataLinkTest instead of a real link.
 * start builds and initialises that link, starts CMnetProtocol on it with 2000 timeout, 3 retries
 * and a 2000 nack value, then wraps the protocol in a CMnetClientHelper. runTests loads the
 * request and response strings into the link, sends one who-are-you request through the helper and
 * stops the stack. A failed comparison is counted and printed, while a CommException from startup
 * is turned into a CJRuntimeException.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetClientHelper;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkTest;
import com.callazo.green.commbase.DataLinkTest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreApp;

public class CMnetTestStack
{
    private static final CJTrace trace = new CJTrace(CMnetTestStack.class);

    /**
     * Set by start and cleared by stop, so both are null before a run and after it.
     */
    private CMnetProtocol protocol;
    private CMnetClientHelper helper;

    /**
     * The data link must be initialised before protocol.start receives it, and the helper is built
     * last because it wraps the started protocol.
     */
    private void start() throws CommException {

        CMnetDataLinkTest dataLink = new CMnetDataLinkTest();
        dataLink.init();

        protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 2000),
                new CJNamedIntValue("retries", 3),
                new CJNamedIntValue("nack", 2000));
        protocol.start("TestStack", dataLink, null, 2);

        helper = new CMnetClientHelper(protocol);
    }

    /**
     * Each null check lets stop run after a partial start or a second time; clearing the fields
     * lets a later start begin from nothing.
     */
    private void stop() {
        if (helper != null)
            helper.close();
        if (protocol != null)
            protocol.stop();
        protocol = null;
        helper = null;
    }

    /**
     * Passes when the buffer's text occurs anywhere inside expected: if the result equals the
     * whole expected string, indexOf gives 0 and the check passes, while text not contained gives
     * -1 and a CJException.
     */
    private void WRU(CMnetAddressBinding binding, boolean oldStyle, String expected) throws CJException {
        CMnetBuffer buffer = (CMnetBuffer)helper.whoAreYou(binding, oldStyle);
        String result = buffer.toString();
    	if (expected.indexOf(result) == -1){
            throw new CJException("WRU result failed to compare with expected.  Result=" + result);
        }
    }

	/**
	 * Kept as two parallel arrays of four entries each and handed together to initializeMappings.
	 */
	static String[] requests = { "{z005F07A}",
						   "{z005F19F}",
						   "{z005F278}",
						   "[01FR06]" };



	/**
	 * The first entry also serves as the expected text for the single WRU check in runTests.
	 */
	static String[] responses = { "<01221FF31AB01E0103AC100C9528280000000E0203CMN0300040DCEM 6.01d:001D6>",
							  "a",
							  "a",
							  "<46a2eAzlAC1a6573FFFFdAC1a646Ec1bEaC9cC8D46657c45DC8c44a6d458918zx46DD8f3zf2D2D2F2D2D2F2D2D2a2D2D3A2D2D3A2D2Dzzj777332zp46DD8f3c2BABEAC1b432p3a342F32342F3a322a31333A34363A3336zzzzf46DD8f3zf2D2D2F2D2D2F2D2D2a2D2D3A2D2D3A2D2Dzzzzf46DD8f3zf2D2D2F2D2D2F2D2D2a2D2D3A2D2D3A2D2Dzzzzf46DD8f3zf2D2D2F2D2D2F2D2D2a2D2D3A2D2D3A2D2Dzzzzf46DD8f3zf2D2D2F2D2D2F2D2D2a2D2D3A2D2D3A2D2Dzzj44413934zn46DD8f3dBABEAC1a6573p3a352F3a372F3a322a31383A33313A3434zzj77733939zzc2BABEAC1b252p3a352F32332F3a322a31373A33353A3139zzkAaAzzzzzzzzdCzn8a1zzzzzzzzd4614FCb4359e1zzzzb44413934zr96g1zzzzc9BE1234d3CED2C7AaF14FFFFmE1h1n9Cc863Bc1k5Eb94f1g5Ed4C473934434D31r48738E4z1a131373A35323A35382a54687572736461792a4D61792D32332D323a3a32zl492D6E2a49a63Bb481CCC8zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzlF43454Db4E714E71b714E714E714E71e4Ba481CCCzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzf92>"
						  };


    /**
     * Returns the number of failed checks; the mappings can only be loaded after start, because
     * the data link is reached through the running protocol.
     */
    public int runTests(boolean debug) {

        int failures = 0;

        try{
            start();

            DataLinkTest mydl = (DataLinkTest) protocol.getDataLink();

            mydl.initializeMappings(requests, responses);
            mydl.enableDebug(debug);

            // The target address is a one-byte MAC holding 3 with an empty name, bound with 0x01
            // and 0x5F for the request.
            byte[] mac = new byte[1]; mac[0] = 3;
            CMnetAddress addr = new CMnetAddress("", mac);
            CMnetAddressBinding binding = new CMnetAddressBinding(0x01, (byte)0x5F, addr);

            // Each check has its own try, so a failed comparison is counted and the run still
            // reaches stop.
            try{WRU(binding, false, responses[0]); } catch (CJException e) { System.out.println("Test failed: " + e); failures++; }

            stop();

        } catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        }

        return failures;
    }

	/**
	 * The failure count is ignored here; the application is shut down once the run ends.
	 */
	public static void main(String[] args){

		CMnetTestStack me = new CMnetTestStack();
        me.runTests(true);


        CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
	}
}
