package com.callazo.green.core.process.executable;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.TSM_Worker;
import com.callazo.green.comm.bacnet.service.BACnetBackupRestore;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileConcurrencyContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BackupRestoreException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJTimer;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.core.gcp.BACnetDeviceCommunications;
import com.callazo.green.core.gcp.FileSegmentDownloaderImpl;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.serviceframework.RequestProcessor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This is a utility program to allow debugging commands common to BACnet layers.
 */
public class Bacnet extends CoreBuiltinBase
{
    private BACnetVars vars;

    private void doDownloadFile()
    {
        final BACnetDeviceCommunications bdc = new BACnetDeviceCommunications(vars.getConnection());
        // This object is created and discarded; progress goes through offsetProgress instead.
        new NoOpProgressReporter();
        CoreHWDevice device = (CoreHWDevice) nextNodeArg();

        String filename = nextStringArg("writetest4.dat");
        final int chunkSize = nextIntArg(16384);
        final int dropSeg = nextIntArg(-1);
        dropSegments(dropSeg);

        final File filetodownload;
        filetodownload = new File(Core.getSystemDirectory(), filename);

        // The file must stay under the system directory and end in ".dat" before it is opened, so
        // a name like "../x" is rejected.
        assertDescendencyAndExtension(Core.getSystemDirectory(), ".dat", filetodownload);

        if(!filetodownload.exists())
        {
            stderr.println("File must exist.");
            return;
        }

        final long length = filetodownload.length();
        // An empty file is rejected here, so the downloader is never handed a zero length.
        if (length == 0)
        {
            stderr.println("Nothing read from input stream: "+filename);
            return;
        }

        final CJTimer timer = new CJTimer();
        try (InputStream inputStream = CJIoUtils.getStreamFromFile(filetodownload))
        {
            FileSegmentDownloaderImpl fsd = bdc.createFileDownloader(device, vars.bacnetObject, 0);
            fsd.setFileChunkSize(chunkSize);
            // The stream length is cast to int, so the downloader is only told the right size for
            // files under 2 GiB.
            fsd.writeFileContent(inputStream,(int)length,this::offsetProgress);

            long time = timer.elapsed();
            // Dividing the length by the elapsed time gives bytes per millisecond, which is
            // roughly KB per second; an elapsed time of zero would throw ArithmeticException.
            stdout.println("Length: "+length+" Time: "+(time/1000)+" Rate: "+(length/time)+" KB/second" + " Chunk Size: " + chunkSize);
        }
        catch (CJException | IOException e)
        {
            showException(e);
        }

    }

    private void doBACnetWriteFile() {
        if (nextStringArgIs("text")) {
            doBACnetWriteTextFile();
        } else if (nextStringArgIs("bin")) {
            // This consumes the "bin" keyword so that the next argument read is the offset; when
            // no keyword is given, the offset is read directly.
            nextStringArg("");
            doBACnetWriteBinaryFile();
        } else
            doBACnetWriteBinaryFile();
    }

    private void doBACnetWriteTextFile() {
        stdout.println("not implemented yet!");
    }

    private void doBACnetWriteBinaryFile()
    {
        try {
            final int offset = nextIntArg(-1);
            byte[] data;
            // With no offset argument, -1 selects streaming a whole file from the start, and any
            // other value writes the given hex data at that offset.
            if (offset == -1) {
                int myOffset = 0;
                final String filename = nextStringArg("");
                if(filename.isEmpty())
                {
                    stderr.println("You must specify a filename.");
                    return;
                }

                final long groupSize = nextLongArg(10 * 1024);
                final File filetodownload = new File(Core.getSystemDirectory(), filename);
                assertDescendencyAndExtension(Core.getSystemDirectory(), ".dat", filetodownload);

                if(!filetodownload.exists())
                {
                    stderr.println("File must exist.");
                    return;
                }

                InputStream inputStream = null;
                final long length = filetodownload.length();
                final CJTimer timer = new CJTimer();
                final BACnetFileConcurrencyContainer cachedConcurrencySetting = BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject);
                int readin = 0;
                try {
                    // The read buffer never exceeds the file, so a 3 KB file with the default 10
                    // KB group size allocates only 3 KB.
                    int startlen = (int)Math.min(length, groupSize);
                    inputStream = CJIoUtils.getStreamFromFile(filetodownload);
                    byte[] chunk = new byte[startlen];
                    // A short read is possible, so the offset advances by the bytes actually read
                    // rather than by the buffer size, keeping each write contiguous with the last
                    // one.
                    while ((readin = inputStream.read(chunk)) != -1) {
                        // only the bytes actually read in this pass are written
                        BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, myOffset, readin);
                        container.setConcurrencySettings(cachedConcurrencySetting);
                        // The buffer is copied down to the bytes read so that a partial final read
                        // does not send stale bytes left over from the previous pass.
                        container.setBuffer(new ASNBuffer(Arrays.copyOf(chunk, readin)));
                        BACnetServiceRequest request = new BACnetServiceRequest(107, 20, container, null);
                        vars.getClientService().doSyncRequest(request, vars.waitTime);
                        myOffset += readin;
                    }
                    long time = timer.elapsed();
                    // As in the download, the rate divides bytes by milliseconds, and it would
                    // throw if the transfer finished within the same millisecond.
                    stdout.println("Length: " + length + " Time: " + (time / 1000) + " Rate: " + (length / time) + " KB/second" +
                            " Group Size: " + groupSize);
                } catch (CJException | IOException e) {
                    showException(e);
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        showException(e);
                    }
                }

                return;
            } else {
                final String dataString = nextStringArg("");
                // An empty data argument still sends a write carrying zero bytes at the given
                // offset.
                data = new byte[0];
                if (!dataString.isEmpty()) {
                    data = CoreOctetStringNode.stringToByteArray(dataString);
                }
                final BACnetFileConcurrencyContainer cachedConcurrencySetting = BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject);
                BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, data.length);
                container.setConcurrencySettings(cachedConcurrencySetting);
                container.setBuffer(new ASNBuffer(data));
                BACnetServiceRequest request = new BACnetServiceRequest(107, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    private void doBACnetBind() {
        try {
            if (!connectionTypeIsBACnet()) {
                stdout.println("Connection type must be of type BACnet to execute this command.");
                return;
            }
            // Subcommands are matched case-insensitively, and with no argument the command shows
            // the bindings.
            String subcommand = nextStringArg("show").toLowerCase();
            if (subcommand.equals("device")) {
                doBACnetBindDevice();
            } else if (subcommand.equals("network")) {
                doBACnetBindNetwork();
            } else if (subcommand.equals("show")) {
                doBACnetBindShow();
            } else if (subcommand.equals("establish")) {
                doBACnetBindEst();
            } else if (subcommand.equals("clear")) {
                doBACnetBindClear();
            } else {
                stdout.println("bind what?");
            }
        } catch (Exception e) {
        }
    }

    private void doBACnetBindClear() {
        // Both the device and network tables are reset, so static bindings added with "bind
        // device" or "bind network" are lost too.
        vars.getClientProcessor().getAddressBindingTable().resetAddressBindings();
        vars.getClientProcessor().getAddressBindingTable().resetNetworkBindings();
        stdout.println("Bindings have been cleared.");
    }

    private void doBACnetBindDevice() {
        int instance = nextIntArg(-1);
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);
        int max_apdu = nextIntArg(-1);
        // Any value other than the literal "false" turns segmentation on, including "no" or "0".
        boolean segmentation = !nextStringArg("false").equals("false");
        int vendor_id = nextIntArg(-1);
        // 255 is the default maximum segment count and is only used by the full binding form.
        int max_segs = nextIntArg(255);

        // The media type and MAC address are required together because the MAC text is parsed
        // according to the media type.
        if (instance == -1 || network == -1 || mediaType == null || macAddress == null) {
            stdout.println("Usage: bind device <instance> <network_number> <media_type> <mac_address>");
            return;
        }

        try {
            byte[] mac = BACnet.parseMacAddressString(macAddress, mediaTypeFromString(mediaType));
            // Supplying a max APDU selects the full binding, which carries segmentation, vendor
            // and segment fields; otherwise only the address is bound.
            if (max_apdu != -1)
                StaticBindingUtility.addDeviceBindingAll(vars.getConnection().getClientService(), "DEV:" + instance, network, mac, segmentation, max_apdu, vendor_id, max_segs);
            else
                StaticBindingUtility.addDeviceBinding(vars.getConnection().getClientService(), "DEV:" + instance, network, mac);
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    private void doBACnetBindShow() {

        String subcommand;
        try {
            subcommand = nextStringArg("all").toLowerCase();
            if (subcommand.equals("device")) {
                doBACnetBindShowDevices();
            } else if (subcommand.equals("network")) {
                doBACnetBindShowNetworks();
            } else if (subcommand.equals("all")) {
                doBACnetBindShowAll();
            } else if (subcommand.equals("details")) {
                doBACnetBindShowDevices(true);
            } else {
                stdout.println("show what?");
            }
        } catch (Exception e) {
            stderr.println("Error " + e.getMessage());
        }
    }

    private void doBACnetBindShowAll() {
        doBACnetBindShowDevices();
        doBACnetBindShowNetworks();
    }

    private void doBACnetBindShowNetworks() {
        CommunicationsInformation.appendBACnetBindShowNetworks(vars.getClientProcessor(), stdout);
    }

    private void doBACnetBindShowDevices() {
        doBACnetBindShowDevices(false);
    }

    private void doBACnetBindShowDevices(boolean details) {
        CommunicationsInformation.appendBACnetBindShowDevices(vars.getClientProcessor(), stdout, details);
        if(details)
        {
            stdout.println();
            CommunicationsInformation.appendMaxConveyanceMap(vars.getClientProcessor(), stdout);
        }
        stdout.println();
    }


    private void doBACnetBindNetwork() {
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);

        if (network == -1 || mediaType == null || macAddress == null) {
            stdout.println("Usage: bind network <network_number> <media_type> <mac_address>");
            return;
        }

        try {
            byte[] mac = BACnet.parseMacAddressString(macAddress, mediaTypeFromString(mediaType));
            StaticBindingUtility.addNetworkBinding(vars.getConnection().getClientService(), network, mac);
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    private void doBACnetModStat() {
        String parameter = nextStringArg(null);

        // The device argument falls back to the device chosen earlier; only when both are missing
        // is there nothing to query.
        if (parameter == null && vars.bacnetDevice == null) {
            stdout.println("Parameter or Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
            return;
        }

        if (parameter == null) {
            parameter = vars.bacnetDevice;
        }

        try {
            String result = CommServiceUtility.getModuleStatus(vars.getConnection(), parameter);
            stdout.println(result);
        } catch (Exception e) {
            stdout.println("Module Status Exception: " + e);
        }
    }

    private void doBACnetBackup() {
        try {
            String devid = getOptionalDeviceId();
            String directoryName = nextStringArg("backuptest");
            // The device id is appended with ':' replaced by '_', so "DEV:5" with the default name
            // gives "backuptestDEV_5".
            directoryName += devid.replace(':', '_');
            String password = nextStringArg("");
            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());
            File backupTo = new File(Core.getSystemDirectory(), directoryName);
            // The backup target must resolve inside the system directory before anything is
            // written.
            assertDescendency(Core.getSystemDirectory(), backupTo);
            // A missing directory is allowed; only an existing plain file with that name is
            // refused.
            if (backupTo.exists() && !backupTo.isDirectory()) {
                stderr.println(backupTo + " cannot be an existing file. Must be a directory.");
                return;
            }
            bbr.backup(devid, backupTo, password);
            stdout.println("Done with backup data in " + backupTo.getCanonicalPath());
        } catch (BackupRestoreException | IOException e) {
            stderr.println("Error during backup: " + e.getMessage());
        }
    }

    private void doBACnetRestore() {
        try {
            String devid = getOptionalDeviceId();
            String directoryName = nextStringArg("backuptest");
            directoryName += devid.replace(':', '_');
            String password = nextStringArg("");
            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());

            File restoreFrom = new File(Core.getSystemDirectory(), directoryName);

            // Restore reads only from a directory inside the system directory.
            assertDescendency(Core.getSystemDirectory(), restoreFrom);
            bbr.restore(devid, restoreFrom, password);
            stdout.println("Done with restore.");
        } catch (BackupRestoreException | IOException e) {
            stderr.println("Error during restore: " + e.getMessage());
        }
    }

    private void doBACnetBR_Abort() {
        BACnetBackupRestore.abort();
        stdout.println("Aborted");
    }

    private void doBACnetCreateObj() {
        try {
            int devid = nextIntArg(-1);
            String objtypeStr;
            String objName;
            if (devid == -1) {
                stderr.println("Must supply a device ID");
                return;
            }
            // The default "-1:-1" yields type -1 when no object is given, which is then rejected
            // below.
            objtypeStr = nextStringArg("-1:-1");
            objName = nextStringArg(null);
            int objid = BACnet.stringToInt(objtypeStr);
            int objtype = BACnet.getObjidType(objid);
            int objinst = BACnet.getObjidInstance(objid);

            if (objtype == -1) {
                stderr.println("invalid object type \"" + objtypeStr + "\"");
                return;
            }

            // The bare device instance is turned into a full object identifier of type 8 before
            // the create request is sent.
            devid = BACnet.makeObjid(8, devid);
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.createObjectHelper(devid, objtype, objinst, objName);
        } catch (Exception e) {
            stderr.println("Error during CreateObj: " + e);
        }
    }

    private void doBACnetDeleteObj() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int objid = BACnet.stringToInt(nextStringArg("-1"));
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.deleteObject(devid, objid);
        } catch (CommException e) {
            stderr.println("Error during DeleteObj: " + e);
        }
    }

    private void doBACnetSetObjId() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int oldObjId = BACnet.stringToInt(nextStringArg("-1"));
            if (oldObjId == -1) {
                stderr.println("Must supply a valid object ID");
                return;
            }
            int newObjId = BACnet.stringToInt(nextStringArg("-1"));
            if (newObjId == -1) {
                stderr.println("Must supply a new valid object ID");
                return;
            }
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            ASNBuffer buffer = new ASNBuffer(10);
            // The new identifier is encoded untagged for the write, and 75 is the property that
            // receives it.
            buffer.encodeObjectId(-1, newObjId);
            bch.writeProperty(devid, oldObjId, 75, -1, -1, buffer);
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }

    }

    private void doBACnetBindEst() {
        try {
            StaticBindingUtility sbu = new StaticBindingUtility(vars.getConnection());
            sbu.establishCacheAndBindings();
            doBACnetBindShowNetworks();
            doBACnetBindShowDevices();
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    public static byte[] parseMacAddressString(String addr) throws CJException {
        // A colon after the first character splits the text into media type and address; with no
        // colon, the address is read as BACnet/IP.
        if (addr.indexOf(':') > 0) {
            String[] parts = addr.split(":");
            if (parts.length != 2) {
                throw new CJException("mac address '" + addr + " ' invalid, must be <media_type>:<addr>");
            }
            MediaType mediaType = mediaTypeFromString(parts[0]);
            return BACnet.parseMacAddressString(parts[1], mediaType);
        } else
            return BACnet.parseMacAddressString(addr, MediaType.BACNET_IP);
    }

    private static MediaType mediaTypeFromString(String type) {
        type = type.toLowerCase();

        // "c" is accepted as a short name for CMNET, and every other name goes to
        // MediaType.fromString after lowercasing.
        if (type.equals("c"))
            return MediaType.CMNET;

        return MediaType.fromString(type);
    }

    private void doBACnetReinitDevice() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            // The reinitialize command code defaults to 1 when none is given.
            int command = nextIntArg(1);
            String password = nextStringArg("");
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.reinitializeDevice(devid, command, password);
            stdout.println("Reinit device complete");
        } catch (Exception e) {
            stderr.println("Reinit device failed: " + e);
        }
    }

    private void doBACnetSizeArray() {
        try {
            final String pval = nextStringArg(null);
            if (pval == null) {
                stderr.println("No property specified");
                return;
            }
            // With no size given, the array is sized to 0, which clears it.
            int arraySize = nextIntArg(0);

            final short property = (short)BACnetDebug.fsPropName(pval);
            ASNBuffer buffer = new ASNBuffer(10);
            // The array size is BACnet unsigned.
            buffer.encodeUnsigned(-1, arraySize);
            // Array index 0 selects the array length, so this write resizes the array rather than
            // setting an element.
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, 0, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
        } catch (CJException ex) {
            stderr.println("cleararray: " + ex.getMessage());
        }
    }

    private void doSetAPDU() {
        try {
            int APDUSize = nextIntArg(-1);
            stdout.println("Setting WebCTRL MaxAPDU =" + APDUSize);
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (!(rp instanceof BACnetClientRequestProcessor))
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");

            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            // The size is cast to short, so values above 32767 wrap around; the default -1 is
            // written as it is.
            myDevice.setMaxAPDU((short) APDUSize);
            // The local binding is refreshed before the I-Am broadcast so that peers learn the new
            // max APDU.
            myDevice.updateMyBinding();
            myHelper.sendIAmBroadcast();
        } catch (CJException ex) {
            stderr.println("setAPDU: " + ex.getMessage());
        }
    }

    private void doAddMaxConveyanceBinding() {
        try {
            int network = nextIntArg(-1);
            int maxPathSize = nextIntArg(-1);
            // Both network and path size must be given; -1 is the marker for a missing argument.
            if (network == -1 || maxPathSize == -1){
                stderr.println("Required to enter network and max path size.");
                return;
            }
            stdout.println("Adding max path for Network: " + network + " max path: " + maxPathSize);
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (!(rp instanceof BACnetClientRequestProcessor))
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");

            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            myDevice.getAddressBindingTable().addNetworkToMaxConveyanceMap(network, maxPathSize);
        } catch (CJException ex) {
            stderr.println("setAPDU: " + ex.getMessage());
        }
    }

    private void doSetSegmentTimeout() {
        int segmentTimeout = nextIntArg(2000);
        // If the connection is not BACnet, oldValue stays at 2000 and is never printed.
        int oldValue = 2000;
        try {
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (rp == null || !(rp instanceof BACnetClientRequestProcessor)) {
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");
            }

            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            oldValue = myDevice.getApduSegmentTimeout();
            myDevice.setApduSegmentTimeout(segmentTimeout);

            stdout.println("ApduSegmentTimeout changed from: " + oldValue + " to " + segmentTimeout);
        } catch (CJException e) {
            stderr.println("Set segmentTimeout failed.");
            stderr.println(e.getMessage());
        }
    }

    private void doSetWindowSize() {
        int windowSize = nextIntArg(5);
        // This changes a static default, so it affects every transaction that reads it, not only
        // the current connection.
        TSM_Worker.setDefaultWindowSize(windowSize);
        stdout.println("Window Size set to " + windowSize);
    }

    private void doEnableSegmentation() {
        try {
            boolean useSegmentation = nextStringArg("off").equals("on");
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();

            if (rp == null || !(rp instanceof BACnetClientRequestProcessor)) {
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");
            }
            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            // Code 0 advertises segmentation and 3 advertises none; any argument other than "on"
            // disables it.
            if (useSegmentation) {
                myDevice.setSegmentationSupported(0);
            } else {
                myDevice.setSegmentationSupported(3);
            }
            // The binding is refreshed so that the changed segmentation setting takes effect in
            // later exchanges.
            myDevice.updateMyBinding();
        } catch (CJException ex) {
            stderr.println("segmentation: " + ex.getMessage());
        }
    }

}
