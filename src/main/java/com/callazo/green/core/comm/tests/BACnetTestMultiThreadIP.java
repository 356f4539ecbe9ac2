/*
 * Stress-tests a BACnet stack over IP from several threads at once. runTests builds the data link,
 * starts the protocol and its client helper, and prints the address bindings. It then launches
 * five threads that each do 20 rounds of one property read and one file read. Each read helper
 * returns 1 on failure, and the rounds add into a shared static counter. The main thread polls
 * until the threads finish or a time limit passes, then stops the stack and returns the counter,
 * which main reports along with buffered trace messages.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.main.CoreApp;

import gnu.io.SerialPort;

import java.util.Iterator;
import java.util.List;

public class BACnetTestMultiThreadIP {
    private static final CJTrace trace = new CJTrace(BACnetTestMultiThreadIP.class);

    private BACnetClientHelper clientProtocol;
    private BACnetProtocol protocol;

    /**
     * The null checks let this run even if startProtocol failed before assigning both fields; the
     * protocol is stopped before the helper is closed.
     */
    private void stopProtocol() {
        if (protocol != null) {
            protocol.stop();
        }
        if (clientProtocol != null) {
            clientProtocol.close();
        }
    }

    /**
     * Must run before any read, because every read goes through clientProtocol, which is built
     * here on top of the started protocol.
     */
    private void startProtocol(BACnetDataLink dataLink, int instance, int network) throws CommException {
        protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 3), false,
                -64, -1);
        protocol.start("Test Stack", dataLink, null, instance, network, false, true);
        clientProtocol = new BACnetClientHelper(protocol);
    }

    private String readProperty(int devid, int objid, int property, int type) {
        try {
            // Failures come back as message text rather than as exceptions, so callers have to
            // check the content; a null buffer and an exception each give their own message.
            ASNBuffer buffer = (ASNBuffer) clientProtocol.readProperty(devid, objid, property, -1);
            if (buffer == null)
                return "Can't read Property";
            return dumpPropertyResult(type, buffer);
        } catch (Exception e) {
            return "Error reading Property " + e;
        }
    }

    private String readFile(int devid, int objid, int start, int count) {
        try {
            // Returns null both when no buffer comes back and on any exception, which
            // readtestHelper2 counts as one failure; otherwise it returns a message with the
            // buffer size.
            ASNBuffer buffer = (ASNBuffer) clientProtocol.readAtomicStreamFile(devid, objid, start, count);
            if (buffer == null)
                return null;
            return "File read " + buffer.getBufferSize();

        } catch (Exception e) {
            System.out.println("Error occurred: " + e);
            return null;
        }
    }

    private String dumpPropertyResult(int type, Buffer result) {
        String valuestr = "";
        try {
            // type picks the decoder: 4 unsigned, 5 real, 8 character string, 9 enumerated; any
            // other value falls through to the hex dump.
            switch (type) {
                case 4: {
                    int nvalue = ((ASNBuffer) result).decodeUnsigned(-1);
                    valuestr = "Value = " + nvalue;
                    break;
                }
                case 5: {
                    float fvalue = ((ASNBuffer) result).decodeReal(-1);
                    valuestr = "Value = " + fvalue;
                    break;
                }
                case 8: {
                    String svalue = ((ASNBuffer) result).decodeCharacterString(-1);
                    valuestr = "Value = " + svalue;
                    break;
                }
                case 9: {
                    int evalue = ((ASNBuffer) result).decodeEnumerated(-1);
                    valuestr = "Value = " + evalue;
                    break;
                }
                default:
                    byte[] data = result.getData();
                    // Masking with 0xFF keeps negative bytes positive, so (byte) -1 prints as "ff"
                    // rather than "ffffffff"; there is no zero padding, so 0x05 prints as "5".
                    for (int i = 0; i < data.length; i++)
                        valuestr += Integer.toHexString(data[i] & 0xFF) + " ";
                    break;
            }
        } catch (CommException ex) {
            // A decode error becomes the returned string, so readProperty and its callers see it
            // as text and not as an exception.
            return "Exception occured on decode of result: " + CJIO.traceToString(ex);
        }
        if (trace.detail)
            trace.info(valuestr);
        return valuestr;
    }

    private int getID(String id) {
        return ConnectionUtility.stringToInt(id, 0);
    }

    /**
     * Shared by all worker threads and updated under the class lock, so concurrent increments are
     * not lost.
     */
    private static int failure = 0;

    private int readtestHelper() {
        // Passes only when the decoded string ends with device481601; any error text fails the
        // check and counts as 1.
        String result = readProperty(getID("8:481601"), getID("8:481601"), 77, 8);
        if (!result.endsWith("device481601")) {
            System.out.println("Failed read property. <" + result + ">");
            return 1;
        }
        return 0;
    }

    private int readtestHelper2() {
        String result = readFile(getID("8:481602"), getID("FILE:101"), 0, 400);
        if (result == null) {
            System.out.println("Failed read file.");
            return 1;
        }
        return 0;
    }

    public int runTests(boolean debug) {
        // As set, usernet is false, so the IP link on port 47808 is used; setting it to true
        // switches to an RNET link on COM1 at 115200.
        boolean usernet = false;

        try {
            BACnetDataLink mydl;
            if (usernet) {
                SerialPort serialPort = SerialPortManager.initializeSerialPort("COM1", 115200, 8, 1, 0);
                mydl = new BACnetDataLinkRnet(serialPort, false, new TuningParameter("retries", 3),
                        new TuningParameter("test", 2000));
                startProtocol(mydl, 481699, -1);
            } else {
                byte[] mac = {(byte) 0xac, 0x10, 6, (byte) 0xf6, (byte) 0xba, (byte) 0xc0}; // private
                BACnetAddress address = new BACnetAddress(0, mac);
                mydl = new BACnetDataLinkIP(47808, address);
                startProtocol(mydl, 481699, -1);
            }
            // The binding table is only printed for inspection; nothing below uses it.
            List<BACnetAddressBinding> bindings = protocol.getDevice().getAddressBindingTable().getAddressBindings();
            Iterator<BACnetAddressBinding> iter = bindings.iterator();
            while (iter.hasNext()) {
                BACnetAddressBinding ab = iter.next();
                System.out.println(ab);
            }

            CJTimer timer = new CJTimer();
            int numThreads = 5;
            int numRequests = 20;
            Thread[] t = new Thread[numThreads];

            ThreadGroup tg = new ThreadGroup("ThreadGroup1");
            for (int i = 0; i < numThreads; i++) {
                t[i] = new Thread(tg, ("Test" + i)) {
                    public void run() {
                        // Each round can add 0, 1 or 2 to failure, because both helpers run
                        // whatever the first one returns.
                        for (int j = 0; j < 20; j++) {
                            int f = readtestHelper();
                            f += readtestHelper2();
                            synchronized (BACnetTestMultiThreadIP.class) {
                                failure += f;
                            }
                        }
                    }
                };
                t[i].start();
            }

            // Polls once a second, and each check that finds threads still active decrements j, so
            // at most 99 sleeps happen. If the threads finish after 3 sleeps, the fourth check
            // sees none active, the decrement is skipped and j stays at 97; a timeout leaves j at
            // 0.
            int j = 100;
            while (tg.activeCount() != 0 && --j != 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            System.out.println("j = " + j);

            // The request count is 5 threads times 20 rounds times 2 reads, which is 200 here.
            System.out.println("Threads " + numThreads + " Time=" + timer.elapsed() + " Requests=" + (numThreads * 20 * 2));

            stopProtocol();
        } catch (CJException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general)
                trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        }
        // failure is static and is not reset here, so its value carries over if runTests runs
        // again in the same JVM.
        return failure;
    }

    public static void main(String[] args) {
        CJTrace.initConsoleListener();
        CJTrace.setDefaults(CJTrace.VERBOSE, null);
        BACnetTestMultiThreadIP me = new BACnetTestMultiThreadIP();
        int failures = me.runTests(true);
        if (failures != 0)
            System.out.println("There were " + failures + " failures.");
        else
            System.out.println("Completed successfully.");

        if (failures != 0) {
            // On failure, the console listener's messages are dumped in two blocks, for arguments
            // 1 and 2, skipping null entries.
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
        // Shuts the application down once the results are printed, whatever the outcome.
        CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
    }

}
