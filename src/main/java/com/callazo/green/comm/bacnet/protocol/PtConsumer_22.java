/*
 * Handles private-transfer service 22 by decoding an enumerated command and a version string,
 * acknowledging the request at once, and running the chosen upgrade sequence on a background
 * thread. Progress is reported by setting the device's upgrade status string, with one APDU
 * timeout between steps so a poller can see each one. Command 0 walks the prepare states and
 * command 2 the clear states. Command 1 uninstalls file objects numbered 60 to 84, refreshes
 * File:10 from x_File_60.bin, moves each bundle file into the bundles directory and sets the
 * firmware revision.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PtConsumer_22 implements IPTServiceConsumer {

        private static final CJTrace trace = new CJTrace(com.callazo.green.comm.bacnet.protocol.PtConsumer_22.class);
	BACnetAppLayer applayer                = null;
	BACnetProtocol myProtocol              = null;
        String path;
        
        /**
         * The application layer is fetched once here and used for every acknowledgement this
         * handler sends.
         */
        public PtConsumer_22(BACnetProtocol protocol, String path) {
            myProtocol = protocol;
            applayer = protocol.getAppLayer();
            this.path = path;
        }
        
	@Override
        public void process(BACnetPacket p) {
if (trace.detail) trace.info("Process PT_22 - Firmware Upgrade Command");

		try {
			// The first parameter is the command (Enumerated)
			int command = p.decodeEnumerated(-1);

			// The second parameter is 'version_to'
			String version_to = p.decodeCharacterString(-1);

                        // The runner starts before the acknowledgement is built, so the status
                        // sequence begins while the reply is still being sent; a decode failure
                        // above throws before any thread starts.
                        UpgradeStatusRunner ugsr = new UpgradeStatusRunner(myProtocol, command, version_to);
                        ugsr.start();
			
			// -- Construct the response
			BACnetPacket response = p.createResponsePacket();
			response.resetWritePointers();
			response.setServiceChoice(p.receivedServiceChoice);
			
			// Add encoded service response values to response packet
			response.encodeUnsigned(0, 24); // Vendor ID
			// The acknowledgement carries vendor 24 and this handler's service number, 22, as
			// context tags 0 and 1; no result data is returned, since the outcome is reported
			// later through the upgrade status.
			response.encodeUnsigned(1, getServiceNumber()); //  Service

			applayer.confirmed_response(response, 0x30);

		} catch (CommException ex) {

			// If decoding or sending fails the exception is just printed, so the requester gets no
			// reply, and when decoding failed no upgrade thread runs.
			ex.printStackTrace();
		}
	}
	
        @Override
        public boolean useDeadList() { return false; }
        
	@Override
	public int getServiceNumber() { return 22; }


        /**
         * State templates whose "xxx" is replaced by the requested version before each is stored
         * as the upgrade status, one per timeout interval, so command 0 takes five intervals and
         * command 2 three.
         */
        private String[] prepareStates = {
            "PREPARE | xxx | step 1 | Preparing for upgrade 1a",
            "PREPARE | xxx | step 1 | Preparing for upgrade 1b",
            "PREPARE | xxx | step 1 | Preparing for upgrade 1c",
            "PREPARE | xxx | step 2 | Preparing for upgrade 2a",
            "DOWNLOAD | xxx |  | Ready for files" };
        
        private String[] clearStates = {
            "FORMAT | xxx | step 1 | Clearing Memory 1a",
            "FORMAT | xxx | step 1 | Clearing Memory 1b",
            "DONE | xxx |  | Ready" };

        private String[] applyStates = {
            "APPLY | xxx | step 1 | Preparing to Apply",
            "APPLY | xxx | step 1 - File:61 | Deleting Bundles",
            "APPLY | xxx | step 1 - File:62 | Deleting Bundles",
            "APPLY | xxx | step 1 - File:63 | Deleting Bundles",
            "APPLY | xxx | step 2 - File:60 | Installing Bundles",
            "APPLY | xxx | step 2 - File:61 | Installing Bundles",
            "APPLY | xxx | step 2 - File:62 | Installing Bundles",
            "APPLY | xxx | step 2 - File:63 | Installing Bundles",
            "APPLY | xxx | step 3 | Restarting device",
            "DONE" };

        
	/**
	 * Runs one upgrade command on its own thread, holding the command and version decoded from the
	 * request and reading the device and timeout through the enclosing handler's protocol.
	 */
	private class UpgradeStatusRunner extends Thread {
            
            BACnetProtocol protocol;
            int command;
            String version;
            
            public UpgradeStatusRunner(BACnetProtocol p, int command, String version) {
                protocol = p;
                this.command = command;
                this.version = version;
            }
            
            @Override
            public void run() {
                // The device must be a BACnetTestDeviceSpec, or this cast throws and the thread
                // ends before any status is set; the APDU timeout doubles as the pause between
                // status updates.
                BACnetTestDeviceSpec device = (BACnetTestDeviceSpec)myProtocol.getDevice();
                int timeout = myProtocol.getDevice().getApduTimeout();

                switch(command) {
                    case 0:
                        prepareSteps(device, timeout);
                        break;
                        
                    case 1:
                        applySteps(device, timeout);
                        break;
                        
                    case 2:
                        clearSteps(device, timeout);
                        break;
                    
                    // A command other than 0, 1 or 2 ends the thread without any status change and
                    // without the completion message below.
                    default:
                        return;
                }
// Printed after each known command, including when the apply sequence returned early on a copy
// error.
System.out.println("FWEX Command completed.");                
            }

            private void prepareSteps(BACnetTestDeviceSpec device, int timeout) {
                for(String step:prepareStates) {
                    // The delay comes before each status change, so the first state appears one
                    // timeout after the request and the last template (DOWNLOAD or DONE) is the
                    // status left in place.
                    delayFor(timeout);

                    // Replace the "xxx" string with the version number                    
                    String newstep = step.replace("xxx", version);
                    System.out.println("Status: " + newstep);
                    device.setUpgradeStatus(newstep);
                }
            }
            
            private void clearSteps(BACnetTestDeviceSpec device, int timeout) {
                for(String step:clearStates) {
                    delayFor(timeout);

                    // Replace the "xxx" string with the version number
                    String newstep = step.replace("xxx", version);
                    System.out.println("Status: " + newstep);
                    device.setUpgradeStatus(newstep);
                }
            }
                        
            private String createStatus(String state, String version, String step, String task) {
                // For example ("APPLY", "v2", "3", "Copy Manifest File") gives "APPLY | v2 | Step
                // 3 | Copy Manifest File".
                return state + " | " + version + " | Step " + step + " | " + task;
            }
            
            
            /**
             * Bundles are the file objects whose instance is 60 to 84 inclusive, kept in input
             * order; the result is a new list, so the later loops iterate it while those objects
             * are being deleted from the device.
             */
            private List<FileObject> extractBundles(List<FileObject> inputfiles) {
                List<FileObject> outputfiles = new ArrayList<>(inputfiles.size());
                
                for(FileObject in:inputfiles) {
                    int instance = BACnet.getObjidInstance(in.getObjid());
                    if(instance>=60 && instance<85) {
                        outputfiles.add(in);
                    }
                }
                return outputfiles;
            }
            
            
            /**
             * The steps involved in a firmware update are as follows:
             * 
             * Uninstall Bundles
             *    Get List of Installed Bundles
             *    Extract Bundles from Device Object List
             *    For Each bundle...
             *          Uninstall (stop)
             *          Delete the bundle (remove from Device Object List).
             * 
             */
            private void applySteps(BACnetTestDeviceSpec device, int timeout) {
                // Build a list of the new files
                File file10 = new File(path, "x_File_10.bin");
                // Both files are resolved against the handler's directory, not the device path
                // used below when File:10 has to be created.
                File file60 = new File(path, "x_File_60.bin");
                
                // Get list of all files.
                List<FileObject> list_fileobj = device.getFileObjects();

                // x numbers each reported step and is bumped as it is used; with two bundles the
                // steps run 0 locate, 1 and 2 uninstall, 3 manifest, 4 and 5 install, 6 restart.
                int x = 0;
                String newstep = createStatus("APPLY", version, "" + x++, "Locating Bundles");
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);
                
                // Extract the 'Bundle' objects
                List<FileObject> bundle_list = extractBundles(list_fileobj);

                // Uninstall the bundles
                delayFor(timeout);
                for(FileObject fo:bundle_list) {
                    newstep = createStatus("APPLY", version, "" + x++ + " " + BACnet.intToDisplayString(fo.getObjid()), "Uninstall Bundle");
                    System.out.println("Status: " + newstep);
                    device.setUpgradeStatus(newstep);
                    
                    // Each bundle is stopped and then removed from the device's object list;
                    // bundle_list still holds the objects so the install loop below can read their
                    // instances.
                    fo.stop();                          // Uninstall the bundle.
                    device.deleteLocalObject(fo);       // Now remove the bundle from the object list.
                    delayFor(timeout);
                }

                
                // Copy File 10
                newstep = createStatus("APPLY", version, "" + x++, "Copy Manifest File");
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);
                
                // Copy x_File_60.bin over x_File_10.bin.
                try {
                    // A missing File:10 is created as instance 10 under the device path and added
                    // to the device before it is stopped and re-initialised.
                    FileObject fo = (FileObject)device.getLocalObject(BACnet.stringToInt("File:10"));
                    
                    // Create the file object if it doesn't exist.
                    if(fo==null) {
                        String path = device.getDevicePath();
                        fo = new FileObject(path, "x", 10);
                        device.addLocalObject(fo);
                    }
                    
                    // Because we're overwriting the file we have to 'stop' it to get off of the file handle.
                    fo.stop();
                    // If x_File_60.bin is absent the copy is skipped, but init is still called on
                    // File:10.
                    if(file60.exists()) {
                        CJFileUtils.fileCopy(file60,  file10, true, false);
                    }
                    fo.init();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // x has already moved past the manifest step, so with two bundles this error
                    // reads Step 4; returning here means no bundle is installed and the firmware
                    // revision stays unchanged.
                    newstep = createStatus("ERROR", version, "" + x, "Error copying new manifest. " + ex.getMessage());
                    device.setUpgradeStatus(newstep);
                    return;
                }
                delayFor(timeout);
                
                
                // The actual file copies
                for(FileObject fo:bundle_list) {
                    newstep = createStatus("APPLY", version, "" + x++ + " " + BACnet.intToDisplayString(fo.getObjid()), "Deleting Bundles");
                    System.out.println("Status: " + newstep);
                    device.setUpgradeStatus(newstep);

                    // Get the instance from the bundle object.
                    int instance = BACnet.getObjidInstance(fo.getObjid());
                    
                    // Get the 'x' version of the file we're installing and the destination for installation
                    File filex = new File(path, "x_File_" +instance + ".bin");
                    // Each bundle's x_File_<instance>.bin is copied from the handler's directory
                    // into its bundles subdirectory and the source is then deleted; a failure on
                    // any bundle stops the sequence, leaving earlier bundles already moved.
                    File destx = new File(new File(path, "bundles"), "x_File_" +instance + ".bin");
                    
                    try {
                        // Copy and remove the file 60-84 files to their correct location.
                        CJFileUtils.fileCopy(filex, destx, true, false);
                        CJFileUtils.delete(filex);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        newstep = createStatus("ERROR", version, "" + x, "Error installing bundles. " + ex.getMessage());
                        device.setUpgradeStatus(newstep);
                        return;
                    }
                    delayFor(timeout);
                }

                
                // The firmware revision is set only after every bundle file has been moved, so an
                // earlier error leaves the old revision in place.
                newstep = createStatus("APPLY", version, "" + x++, "Restarting device");
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);

                // Change the firmware revision.
                device.setFirmwareRevision(version);
                
                delayFor(timeout);
                
                
                // The bare "DONE" status, with no version or step fields, marks the end of a
                // completed apply sequence.
                newstep = "DONE";
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);
            }

            
            
            /**
             * Sleeps the given number of milliseconds; an interrupt is printed and the sequence
             * carries on with its next step rather than stopping.
             */
            private void delayFor(int timeout) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
}
