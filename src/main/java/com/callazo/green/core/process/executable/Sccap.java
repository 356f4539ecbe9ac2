/*
 * Implements a hidden command that starts or stops packet capture on the BACnet/SC connection
 * serving the current node's network. builtinMain resolves the connection through the network's
 * connection point. It then either starts a capture with buffer and file-size limits read from
 * product properties or stops it. A static flag records a manual stop, so the listener the
 * connection calls on state changes reports only stops not requested here.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.BACnetSCConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.PacketCapture;

public class Sccap extends CoreBuiltinBase {
    /**
     * Defaults used when the sc.capture_buffer_size and sc.capture_max_size properties are not
     * set; the file limit is 1024 * 1024 * 1024 = 1073741824.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private static final long DEFAULT_MAX_FILE_SIZE = 1024L * 1024L * 1024L;

    /**
     * Static, so it is shared by every invocation; it is set before each start or stop so the
     * listener sees the current intent.
     */
    private static boolean manuallyStopped = false;

    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 251;
        info.description = "Start/stop wireshark capture of BACnet/SC connection - default option is 'start'\n" +
                           "If already running, start will close existing and start a new capture file.";
        info.usage = "sccap [start/stop]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return(info);
    }


    @Override
    public int builtinMain() {
       try {
           // Capture is allowed in developer builds or wherever capture support is installed.
           if(CJProduct.isDeveloper() || PacketCapture.isCaptureInstalled()) {
               CoreNetwork connPoint = getCurrentNode().findMyNetwork().findMyConnectionPoint();
               Connection connection = ConnectionManager.getConnection(connPoint);
               if(connection instanceof BACnetSCConnection) {
                   // Defaults to start when no argument is given; any other word, not only stop,
                   // takes the stop branch.
                   String arg = nextStringArg("start");
                   if ("start".equals(arg)) {
                       // Cleared before starting so that a later stop not requested here is
                       // reported by the listener.
                       manuallyStopped = false;
                       int bufferSize = CJProduct.getIntProperty("sc.capture_buffer_size", DEFAULT_BUFFER_SIZE);
                       long maxFileSize = CJProduct.getLongProperty("sc.capture_max_size", DEFAULT_MAX_FILE_SIZE);
                       //noinspection resource
                       ((BACnetSCConnection)connection).startCapture(bufferSize, maxFileSize, this::captureStateChangeListener);
                   } else {
                       manuallyStopped = true;
                       ((BACnetSCConnection)connection).stopCapture();
                       stdout.println("BACnet/SC capture stopped");
                   }
                   // Both start and stop return 0; every other path, including a missing SC
                   // connection or a CJException, ends with 2.
                   return 0;
               } else {
                   stderr.println("No BACnet/SC connection associated with this location");
               }
           } else {
               stderr.println("packet capture not installed");
           }
       } catch (CJException e) {
           stderr.println("Cannot get SC connection: " + e.getMessage());
       }
       return 2;
    }

    // A manual stop already printed its own message, so only unexpected stops are reported here.
    private void captureStateChangeListener(boolean active) {
        if(active)
            stdout.println("BACnet/SC capture started");
        else if(!manuallyStopped)
            stdout.println("BACnet/SC capture stopped");
    }
}
