package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Packet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Clause 10 PTP state machines of PTPHelper over a BACnetDataLinkPTP without a serial port: the
 * frames the link would write are captured instead.
 */
class PTPHelperTest
{
    /** A PTP link that records what it would write and what it would hand to the net layer. */
    static class CapturingLink extends BACnetDataLinkPTP
    {
        final List<byte[]> written = new ArrayList<>();
        final List<Packet> delivered = new ArrayList<>();
        int connectIndications = 0;

        CapturingLink()
        {
            super(new BACnetAddress(1, new byte[1]));
        }

        /**
         * It is synchronized because the helper's sender thread calls it while waitForFrame reads
         * the list under the same lock.
         */
        @Override
        public synchronized void send(Packet p)
        {
            written.add(p.getData());
        }

        @Override
        protected void process(Packet p)
        {
            delivered.add(p);
        }

        @Override
        public void DL_CONNECT_indication()
        {
            connectIndications++;
        }

        // The net layer notifications are not part of these tests.
        @Override
        public void DL_CONNECT_confirm() {}

        @Override
        public void DL_DISCONNECT_indication() {}

        @Override
        public void DL_DISCONNECT_confirm() {}

        /**
         * Octets 0 and 1 are the preamble 0x55 0xFF, so the frame type is at 2. Callers must check
         * that something was written first.
         */
        synchronized byte lastFrameType()
        {
            byte[] last = written.get(written.size() - 1);
            return last[2];
        }
    }

    private PTPHelper helper;

    @AfterEach
    void stop()
    {
        if (helper != null) helper.stop();
    }

    private static PTPPacket frame(byte type, byte[] data)
    {
        // null gives a frame without a payload.
        PTPPacket p = data == null ? new PTPPacket() : new PTPPacket(data, data.length);
        p.frameType = type;
        return p;
    }

    @Test
    void answeringACallChecksThePasswordThenAcknowledgesDataOnce()
    {
        CapturingLink link = new CapturingLink();
        // "secret" is the password the answering side expects from the caller.
        helper = new PTPHelper(link, "secret");

        // The trigger was seen: the link answers with a Connect-Request.
        helper.csm.incomingConnect();
        assertEquals(PTPPacket.CONNECT_REQ, link.lastFrameType());

        // A wrong password is refused with a Disconnect-Request.
        helper.csm.doConnectionStateMachine(PTPPacket.getConnectResp("wrong"));
        assertFalse(helper.csm.isConnected());
        assertEquals(PTPPacket.DISCONNECT_REQ, link.lastFrameType());

        // The right one connects.
        helper.csm.incomingConnect();
        // The refusal ended the attempt, so the trigger is seen again before the right password is
        // tried.
        helper.csm.doConnectionStateMachine(PTPPacket.getConnectResp("secret"));
        assertTrue(helper.csm.isConnected());
        assertEquals(1, link.connectIndications);

        // DATA0 is delivered and acknowledged; the same frame again is only acknowledged.
        byte[] npdu = {0x01, 0x00, 0x10};
        helper.csm.doConnectionStateMachine(frame(PTPPacket.DATA0, npdu));
        assertEquals(PTPPacket.DATA0_ACK_XON, link.lastFrameType());
        // The same DATA0 again counts as a repeat: it is acknowledged, but not delivered a second
        // time.
        helper.csm.doConnectionStateMachine(frame(PTPPacket.DATA0, npdu));
        assertEquals(PTPPacket.DATA0_ACK_XON, link.lastFrameType());
        assertEquals(1, link.delivered.size());
        assertArrayEquals(npdu, link.delivered.get(0).getData());

        // The peer's Disconnect-Request is answered and ends the connection.
        helper.csm.doConnectionStateMachine(frame(PTPPacket.DISCONNECT_REQ, null));
        assertEquals(PTPPacket.DISCONNECT_RESP, link.lastFrameType());
        assertFalse(helper.csm.isConnected());
    }

    @Test
    void callingSendsTriggerAndDataFramesAlternateAfterEachAck() throws Exception
    {
        CapturingLink link = new CapturingLink();
        // The calling side needs no password of its own. requestConnect supplies the one sent.
        helper = new PTPHelper(link, null);
        // start is needed because sending queued data runs on another thread. The other tests
        // drive csm directly without it.
        helper.start();

        helper.csm.requestConnect("pw");
        // The trigger string is the first thing written.
        assertEquals("BACnet\r", new String(link.written.get(0)));
        // The answering side's Connect-Request is answered with our password.
        helper.csm.doConnectionStateMachine(frame(PTPPacket.CONNECT_REQ, null));
        assertTrue(helper.csm.isConnected());
        assertEquals(PTPPacket.CONNECT_RESP, link.lastFrameType());

        helper.transmit(new PTPPacket(new byte[]{0x01, 0x04}, 2));
        helper.transmit(new PTPPacket(new byte[]{0x01, 0x05}, 2));
        // Frames are written on the helper's thread, so the test polls for them.
        waitForFrame(link, PTPPacket.DATA0);
        // The second message waits for the acknowledgement of the first.
        Thread.sleep(300);
        assertEquals(PTPPacket.DATA0, link.lastFrameType());
        // The ack of sequence 0 lets the second message out as DATA1.
        helper.csm.doConnectionStateMachine(PTPPacket.getAck(0, PTPPacket.XON));
        waitForFrame(link, PTPPacket.DATA1);
    }

    @Test
    void aConnectRequestWhileDisconnectedIsAcceptedAndConnects()
    {
        CapturingLink link = new CapturingLink();
        helper = new PTPHelper(link, null);

        // The peer saw our trigger after our own attempt gave up: its call is accepted.
        helper.csm.doConnectionStateMachine(frame(PTPPacket.CONNECT_REQ, null));
        // A Connect-Request while disconnected is answered with a Connect-Response.
        assertEquals(PTPPacket.CONNECT_RESP, link.lastFrameType());
        assertTrue(helper.csm.isConnected());
        assertEquals(1, link.connectIndications);

        // Its data frames are then delivered.
        helper.csm.doConnectionStateMachine(frame(PTPPacket.DATA0, new byte[]{0x01, 0x00, 0x10}));
        assertEquals(1, link.delivered.size());
    }

    @Test
    void escapesFlowControlOctetsAfterThePreamble()
    {
        // After the 0x55 0xFF preamble, 0x10, 0x11 and 0x13 each become 0x10 followed by the octet
        // with 0x80 set, for example 0x11 becomes 0x10 0x91.
        byte[] escaped = PTPHelper.escape(new byte[]{0x55, (byte) 0xff, 0x02, 0x10, 0x11, 0x13, 0x20});
        assertArrayEquals(new byte[]{0x55, (byte) 0xff, 0x02, 0x10, (byte) 0x90, 0x10, (byte) 0x91, 0x10, (byte) 0x93, 0x20}, escaped);
    }

    private static void waitForFrame(CapturingLink link, byte type) throws InterruptedException
    {
        // This waits at most 50 × 50 ms = 2.5 s.
        for (int i = 0; i < 50; i++)
        {
            synchronized (link)
            {
                // It checks under the link's lock, the same one send takes.
                if (!link.written.isEmpty() && link.lastFrameType() == type) return;
            }
            Thread.sleep(50);
        }
        fail("no frame of type " + type + " sent");
    }
}
