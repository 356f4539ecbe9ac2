package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkTest;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.core.comm.tests.CMnetTestStack;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CMnet requests over the tree's own scripted test link: the test stack's who-are-you; a reply
 * whose checksum is wrong counts as none, so the gateway is asked the old way; a gateway that
 * does not answer goes on the dead list until it is cleared.
 */
class CMnetClientTest
{
    @Test
    void testStackWhoAreYouIsAnswered()
    {
        assertEquals(0, new CMnetTestStack().runTests(false));
    }

    @Test
    void whoAreYouReplyWithAContextNotKnownHereIsReadPastIt() throws Exception
    {
        // context 5 (two bytes) comes before the system name and the version
        CMnetWRUContainer wru = new CMnetWRUContainer(1, 95);
        // Each entry is a context, a length and that many characters: 0x0D is the 13 characters of
        // "CEM 6.01d:001".
        wru.parse(new CMnetBuffer("0502AB0203CMN040DCEM 6.01d:001".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("CMN", wru.getSystemName());
        assertEquals("CEM 6.01d:001", wru.getLangateVersion());
    }

    @Test
    void badChecksumFallsBackToOldWhoAreYouAndSilenceGoesOnTheDeadList() throws Exception
    {
        CMnetDataLinkTest link = new CMnetDataLinkTest();
        link.init();
        // With 0 retries, a request nobody answers fails after one 300 ms wait.
        CMnetProtocol protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 300), new CJNamedIntValue("retries", 0), new CJNamedIntValue("grab", 300));
        protocol.start("client", link, null, 1);
        try
        {
            // the scripted gateway (site 1, gateway 95) at the link's address 3: the new request is
            // answered with a wrong checksum, the old one with site 1, system CMN, version 6A
            link.initializeMappings(new String[]{"{z005F07A}", "{z005F179}"}, new String[]{"<01221FF3FF>", "<01CMN6A49>"});
            protocol.getDevice().addBinding(1, 95, "", new byte[]{3});
            // Gateway 96 shares link address 3, but no script covers its "0060" requests, so it
            // never answers.
            protocol.getDevice().addBinding(1, 96, "", new byte[]{3});
            CMnetClientRequestProcessor processor = new CMnetClientRequestProcessor(protocol, true);

            CMnetWRUContainer wru = new CMnetWRUContainer(1, 95);
            processor.processRequest(new CMnetServiceRequest(CMnetServiceRequest.TYPE_WHO_ARE_YOU, 20, wru, null));
            // The answer is left in the container's buffer, and parsing it fills the fields
            // checked below.
            wru.parse((CMnetBuffer) wru.getBuffer());
            assertEquals(1, wru.getWruSite());
            assertEquals("CMN", wru.getSystemName());
            assertEquals("Exec 6A", wru.getLangateVersion());

            // gateway 96 answers nothing: the request fails and the station is not asked again
            CMnetException silent = assertThrows(CMnetException.class, () -> processor.processRequest(
                    new CMnetServiceRequest(CMnetServiceRequest.TYPE_WHO_ARE_YOU, 20, new CMnetWRUContainer(1, 96), null)));
            assertEquals(CommException.CANNOT_CONNECT, silent.getReason());
            // Once on the dead list, the gateway is refused at once rather than asked again.
            CMnetException dead = assertThrows(CMnetException.class, () -> processor.processRequest(
                    new CMnetServiceRequest(CMnetServiceRequest.TYPE_WHO_ARE_YOU, 20, new CMnetWRUContainer(1, 96), null)));
            assertEquals(CMnetException.BINDING_NOT_ESTABLISHED, dead.getReason());
            assertEquals(1, processor.enumDeadList().size());

            // After clearing, the gateway is asked again and its silence gives CANNOT_CONNECT once
            // more.
            processor.clearDeadList();
            CMnetException again = assertThrows(CMnetException.class, () -> processor.processRequest(
                    new CMnetServiceRequest(CMnetServiceRequest.TYPE_WHO_ARE_YOU, 20, new CMnetWRUContainer(1, 96), null)));
            assertEquals(CommException.CANNOT_CONNECT, again.getReason());
        }
        finally
        {
            protocol.stop();
        }
    }
}
