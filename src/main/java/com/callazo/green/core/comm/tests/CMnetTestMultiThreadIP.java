/*
 * Stress-tests a CMnet stack over IP with two threads. startProtocol starts the protocol,
 * registers three device bindings to fixed MAC addresses and builds the client helper on top.
 * Even-numbered threads upload status from binding (1,94) and odd-numbered ones from (1,1), 20
 * times each, adding each failure into a static counter. The main thread polls until the threads
 * end or time runs out, stops the stack and returns the count, which main reports along with
 * buffered trace messages.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetClientHelper;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkIP;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.core.main.CoreApp;

public class CMnetTestMultiThreadIP {
    private static final CJTrace trace = new CJTrace(CMnetTestMultiThreadIP.class);

    private CMnetClientHelper clientProtocol;
    private CMnetProtocol protocol;

    /**
     * The null checks let this run after a partial start; the protocol stops before the helper
     * closes.
     */
    private void stopProtocol() {
        if (protocol != null)
            protocol.stop();
        if (clientProtocol != null)
            clientProtocol.close();
    }

    private void startProtocol(CMnetDataLink dataLink) throws CommException {
        protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 3), new CJNamedIntValue("nacktimeout", 1000));
        protocol.start("Test Stack", dataLink, null, 0);
        byte[] mac = {(byte) 0xac, 0x10, 0x65, 0x73, (byte) 0xba, (byte) 0xbe};
        byte[] mac2 = {(byte) 0xac, 0x10, 0xc, (byte) 0x95, (byte) 0xba, (byte) 0xbe};
        byte[] mac3 = {(byte) 0xac, 0x10, 0xb, 0x3e, (byte) 0xba, (byte) 0xbe};
        // The bindings are registered on the started device before the client helper exists; of
        // these, only (1,94) and (1,1) are read by the helpers.
        protocol.getDevice().addBinding(1, 94, "", mac); // 5E
        protocol.getDevice().addBinding(1, 95, "", mac2);
        protocol.getDevice().addBinding(1, 1, "", mac3);
        clientProtocol = new CMnetClientHelper(protocol);
    }

    private String uploadStatus(CMnetAddressBinding addrbind, int module, int fb, int size) {
        try {
            // Passes 0 as the fourth argument and size as the last; the data is turned into text,
            // printed and returned, and null is returned for a null buffer or any exception.
            CMnetBuffer buffer = (CMnetBuffer) clientProtocol.uploadPartialStatus(addrbind, module, fb, 0, size);
            if (buffer == null) return null;
            String str = CJIO.byteArrayToString(buffer.getData());
            System.out.println("Status from " + addrbind + "=" + str);
            return str;
        } catch (Exception e) {
            System.out.println("Error reading Property " + e);
            return null;
        }
    }

    /**
     * Holds the sum of failures from both threads, which runTests returns; being static, it
     * persists across calls within one JVM.
     */
    private static int failure = 0;

    private int readtestHelper() {
        try {
            // getBinding can throw CMnetException, which counts as one failure, the same as a null
            // upload.
            CMnetAddressBinding addrbind1 = protocol.getDevice().getBinding(1, 94);
            // Asks for module 2, fb 1 with size 40 from this device, while readtestHelper2 asks
            // for size 20.
            String result = uploadStatus(addrbind1, 2, 1, 40);
            if (result != null) {
                return 0;
            } else {
                System.out.println("Failed to upload status from " + addrbind1);
                return 1;
            }
        } catch (CMnetException e) {
            return 1;
        }
    }

    private int readtestHelper2() {
        try {
            CMnetAddressBinding addrbind2 = protocol.getDevice().getBinding(1, 1);
            String result = uploadStatus(addrbind2, 2, 1, 20);
            if (result != null) {
                return 0;
            } else {
                System.out.println("Failed to upload status from " + addrbind2);
                return 1;
            }
        } catch (CMnetException e) {
            return 1;
        }
    }

    public int runTests(boolean debug) {
        try {
            byte[] mac = {(byte) 0xac, 0x10, 6, (byte) 0xf6, (byte) 0xba, (byte) 0xbe}; // private
            CMnetAddress address = new CMnetAddress("", mac);
            // Uses port 47806, with the local address built from the fixed MAC and an empty name.
            CMnetDataLinkIP mydl = new CMnetDataLinkIP(47806, address);

            startProtocol(mydl);

            CJTimer timer = new CJTimer();
            int numThreads = 2;
            int numRequests = 20;
            Thread[] t = new Thread[numThreads];

            ThreadGroup tg = new ThreadGroup("ThreadGroup1");
            for (int i = 0; i < numThreads; i++) {
                // With numThreads at 2, thread 0 runs readtestHelper and thread 1 runs
                // readtestHelper2.
                if (i % 2 == 0) {
                    t[i] = new Thread(tg, ("Test" + i)) {
                        public void run() {
                            for (int j = 0; j < 20; j++)
                                failure += readtestHelper();
                        }
                    };
                } else {
                    t[i] = new Thread(tg, ("Test" + i)) {
                        public void run() {
                            for (int j = 0; j < 20; j++)
                                failure += readtestHelper2();
                        }
                    };
                }
                t[i].start();
            }

            // Uses the same polling as the BACnet test: up to 99 one-second sleeps, after which j
            // is 100 minus the sleeps taken, or 0 on timeout.
            int j = 100;
            while (tg.activeCount() != 0 && --j != 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            System.out.println("j = " + j);

            // The printed count is numThreads * 20 * 2, which is 80 for two threads.
            System.out.println("Threads " + numThreads + " Time=" + timer.elapsed() + " Requests=" + (numThreads * 20 * 2));

            stopProtocol();
        } catch (CJException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general)
                trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        }
        return failure;
    }

    public static void main(String[] args) {
        CJTrace.initConsoleListener();
        CJTrace.setDefaults(CJTrace.VERBOSE, null);
        CMnetTestMultiThreadIP me = new CMnetTestMultiThreadIP();
        int failures = me.runTests(true);
        if (failures != 0)
            System.out.println("There were " + failures + " failures.");
        else
            System.out.println("Completed successfully.");

        if (failures != 0) {
            // On failure, the trace messages for arguments 1 and 2 are printed in two blocks,
            // skipping null slots.
            System.out.println("*************");
            ArrayStoreTraceListener l = CJTrace.getConsoleListener();
            String[] lst = l.getMessages(1, 100);
            for (int i = 0; i < lst.length; i++) {
                if (lst[i] != null)
                    System.out.println(lst[i]);
            }
            System.out.println("*************");
            String[] lst2 = l.getMessages(2, 100);
            for (int i = 0; i < lst2.length; i++) {
                if (lst2[i] != null)
                    System.out.println(lst2[i]);
            }
        }
        // Ends the application after reporting, regardless of the result.
        CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
    }
}
