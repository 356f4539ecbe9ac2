package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileType;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.field.TouchViewSourceFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the source files for one hardware device, grouped by program number: 0 holds the driver
 * and its screen file, each equipment's instance number holds its logic and view files.
 */
public class SourceFileHelper {

    /**
     * Sorted by program number; stays null until the first successful initialize, so a failed
     * build is retried on the next call.
     */
    private Map<Integer, List<SourceFile>> sourceFiles = null;
    CoreHWDevice mydevice;

    public SourceFileHelper(CoreHWDevice device) {
        mydevice = device;
    }

    public void initialize() throws CJException {

        sourceFiles = new TreeMap<Integer, List<SourceFile>>();
        deviceGCPHash = null;
        deviceViewHash = null;

        try {
           addDeviceSourceFiles(mydevice);
           addEquipmentSourceFiles(mydevice);

        } catch (CJException e) {
            // Reset so getSourceFiles rebuilds from scratch instead of returning a partly filled
            // map.
            sourceFiles = null;     // Don't want partial set of source files
            throw e;
        }
    }    

    /**
     * Builds the map on first use. The returned map is the live field, not a copy.
     */
    public Map<Integer, List<SourceFile>> getSourceFiles() throws CJException {
        if (sourceFiles == null) initialize();

        return sourceFiles;
    }

    // add the source file to the list kept for its program number
    private void addToSourceFiles(SourceFile srcFile, int programNumber) {

        //get the source files for the sourceFile's programNumber
        List<SourceFile> sourceFilesForProgram = sourceFiles.get(programNumber);

        //if there aren't any yet for programNumber, create a list to hold them
        if (sourceFilesForProgram == null) {
            sourceFilesForProgram = new ArrayList<SourceFile>();
            sourceFiles.put(programNumber, sourceFilesForProgram); //add to top level sourceFiles map
        }

        //add the srcFile to the programNumber list
        sourceFilesForProgram.add(srcFile);
    }


    /**
     * Returns null when the screen file attribute is missing or ends in neither the BACview nor
     * the TouchView extension.
     */
    public FileType getScreenFileType() {
        String screenFilePath = mydevice.getAttribute(CoreNode.SCREENFILE);

        if (screenFilePath != null) {
            if (screenFilePath.endsWith(FileType.BACVIEW.extension())) {
                return FileType.BACVIEW;
            } else if (screenFilePath.endsWith(FileType.TOUCHVIEW.extension())) {
                return FileType.TOUCHVIEW;
            }
            // otherwise not a valid screen file type
        }

        return null;
    }

    private void addDeviceSourceFiles(CoreHWDevice device) throws CJException {

        /*
         * get the driver definition and screen definition for this device
         */
        CoreEquipmentNode driverNode = device.getDriver();
        File driverFile = CJFileType.driver.getHelper().createFileFromString(driverNode.getDefinitionName());

        // create a SourceFile object for driver
        SourceFile drvSourceFile = SourceFile.createDriverSourceFile(device, driverFile);

        // The driver always goes under program number 0, ahead of any equipment.
        addToSourceFiles(drvSourceFile, 0);

        // next add the drivers screen file
        String screenFilePath = device.getAttribute(CoreNode.SCREENFILE);
        FileType screenType = getScreenFileType();
        if (screenType != null) {

            // The screen path attribute is taken as relative to the system directory.
            File screenFile = new File(Core.getSystemDirectory(), screenFilePath);

            try {
                SourceFile srcFile = null;
                if (screenType == FileType.BACVIEW) {
                    srcFile = SourceFile.createSourceFile(SourceFile.Type.BACVIEW,
                            device, driverNode, screenFile, 50);
                }
                else if (screenType == FileType.TOUCHVIEW) {
                    // TouchView screens use file number 40 and BACview screens use 50, both under
                    // program 0.
                    srcFile = SourceFile.createSourceFile(SourceFile.Type.TOUCHVIEW,
                            device, driverNode, screenFile, 40); // 40 for touchview
                    ((TouchViewSourceFile) srcFile).computeAccessSpecifiers(screenFile);
                }

                if (srcFile != null) {
                    addToSourceFiles(srcFile, 0);
                }
            }
            catch (CJException e) {
                e.addInfo("Could not add driver screen source files");
                throw e;
            }
        }
    }

    /*
     * adds the source file objects for the given equipment
     * to the source files collection: one for its gcp
     * definition followed by one for each view file
     */
    private void getSourceFilesFor(CoreHWDevice device,
                                               CoreEquipmentNode equipment)
            throws CJException {

        // Phantom equipment adds no source files.
        if (equipment.isPhantom()) return;


        // first add in the primary source file for this equipment
        int programNumber = equipment.getIntAttribute(CoreNode.INSTANCE_NUMBER);
        // Numbering starts at 50 for each equipment: the gcp file takes 50 and its view files take
        // 51, 52 and so on, in list order.
        int fileNumber = 50; // 50 is first file number
        File logicFile = null;
        try {

            CoreNode gcpNode = equipment.getGCPDefinition();
            GcpFile gcpFile = new GcpFile(gcpNode);
            logicFile = new File(Core.getSystemDirectory(),
                   gcpFile.getRelativeFilePath());

            // The gcp file's format decides whether it is added as a LOGIC or an EQUIPMENT source.
            SourceFile.Type type = gcpFile.isLogicFormat() ?
                    SourceFile.Type.LOGIC : SourceFile.Type.EQUIPMENT;

            SourceFile sourceFile =
                   SourceFile.createSourceFile(type, device,
                           equipment, logicFile, fileNumber);

            // the same gcp may be used more than once in a device;
            // repeated uses are still added but marked as duplicates

            if (!SourceFileHelper.this.uniqueGCP(device, gcpNode)) {
                sourceFile.setAsDuplicateSource();
            }


            addToSourceFiles(sourceFile, programNumber);
            fileNumber++;

        } catch (CJException e) {
            // logicFile is still null if the failure came before its path was built, so the
            // definition name is used to label the error instead.
            String equipmentName = logicFile != null
                    ? logicFile.getName()
                    : equipment.getDefinitionName() + ".equipment";
            e.addInfo(equipmentName);
            throw e; // rethrow
        }

        //now add in the view files, if any
        List<File> viewFiles = CoreNodeUtility.getViewFilesFailIfWapFound(equipment, true);
        if(viewFiles!=null){
            for (File viewFile : viewFiles) {
                try {
                    SourceFile sourceFile =
                            SourceFile.createSourceFile(SourceFile.Type.VIEW,
                                    device, equipment, viewFile, fileNumber);
                    // Duplicate views are still added and numbered, only marked, so the file
                    // numbers that follow do not shift.
                    if (!SourceFileHelper.this.uniqueView(device, viewFile)) {
                        sourceFile.setAsDuplicateSource();
                    }
                    addToSourceFiles(sourceFile, programNumber);

                    fileNumber++;
                } catch (CJException e) {
                    throw e; // rethrow
                }
            }
        }
    }

    private void addEquipmentSourceFiles(CoreHWDevice device) throws CJException {

        //	get equipment from device
        List equipments = device.getEquipment(false);

        Iterator it = equipments.iterator();
        while (it.hasNext()) {
            CoreEquipmentNode equipment = (CoreEquipmentNode)it.next();

            getSourceFilesFor(device, equipment);
        }
    }

    /**
     * convenience class to create unique
     * key based on a device and gcp
     */
    private class DeviceGCPKey {
        private CoreHWDevice device;
        private CoreNode gcpNode;

        DeviceGCPKey(CoreHWDevice device, CoreNode gcpNode) {
            this.device = device;
            this.gcpNode = gcpNode;
        }

        public CoreNode getGcpNode() {
            return gcpNode;
        }


        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceGCPKey)) return false;

            DeviceGCPKey that = (DeviceGCPKey) o;

            if (device != that.device) {
                return false;
            }
            if (gcpNode != that.gcpNode) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = device.hashCode();
            result = 31 * result + gcpNode.hashCode();
            return result;
        }
    }

    HashMap<DeviceGCPKey, CoreNode> deviceGCPHash = null;
    /**
     * Returns true the first time a device and gcp pair is seen and records it; later calls with
     * the same pair return false. The set is cleared at the start of each initialize.
     */
    private boolean uniqueGCP(CoreHWDevice device, CoreNode gcpNode) {

        DeviceGCPKey key = new DeviceGCPKey(device, gcpNode);

        if (deviceGCPHash == null) {
            deviceGCPHash = new HashMap<DeviceGCPKey, CoreNode>();
            deviceGCPHash.put(key, gcpNode);
            return true;
        }
        else {
            if (deviceGCPHash.containsKey(key)) {
                return false; // duplicate
            }
            else {
                deviceGCPHash.put(key, gcpNode);
                return true;        // unique (i.e. not contained)

            }
        }
    }



    /**
     * convenience class to create unique
     * key based on a device and view file
     */
    private class DeviceViewKey {
        private CoreHWDevice device;
        private File viewFile;

        DeviceViewKey(CoreHWDevice device, File viewFile) {
            this.device = device;
            this.viewFile = viewFile;
        }

        public File getViewFile() {
            return viewFile;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceViewKey)) return false;

            DeviceViewKey that = (DeviceViewKey) o;

            if (device != that.device) {
                return false;
            }
            // Views compare by absolute path, but hashCode uses File.hashCode. Two File objects
            // with the same absolute path but different relative forms are equal yet may land in
            // different buckets.
            if (!viewFile.getAbsolutePath().equals(that.viewFile.getAbsolutePath())) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = device.hashCode();
            result = 31 * result + viewFile.hashCode();
            return result;
        }
    }


    HashMap<DeviceViewKey, File> deviceViewHash = null;

    /**
     * This follows the same first-seen rule as uniqueGCP, keyed on the device and the view path.
     */
    private boolean uniqueView(CoreHWDevice device, File viewFile) {

        DeviceViewKey key = new DeviceViewKey(device, viewFile);

        if (deviceViewHash == null) {
            deviceViewHash = new HashMap<DeviceViewKey, File>();
            deviceViewHash.put(key, viewFile);
            return true;
        }
        else {
            if (deviceViewHash.containsKey(key)) {
                return false; // duplicate
            }
            else {
                deviceViewHash.put(key, viewFile);
                return true;        // unique (i.e. not contained)

            }
        }
    }


    public void saveIndexFileToDisk() throws CJException, MpxException {

        IndexSourceFile indexFile = null;

        indexFile = SourceFile.createIndexSourceFile(this.mydevice);
        // A fresh helper is used, so the index is built from a new scan rather than from this
        // instance's cached map or duplicate sets.
        SourceFileHelper sfh = new SourceFileHelper(this.mydevice);
        Map<Integer, List<SourceFile>> sourceFiles = sfh.getSourceFiles();
        indexFile.setSourceFiles(sourceFiles);

        // check the device is downloadable and add the resulting marker to the index summary
        MpxPermissionHandler downloadPermissionHandler=new MpxPermissionHandler();
        // The cast assumes a BACnet device; any other device type throws ClassCastException.
        downloadPermissionHandler.checkIsDownloadable((CoreBACnetHWDevice)this.mydevice);
        indexFile.setSummaryMarker(downloadPermissionHandler.getCipherdSummaryMarker());

        // When the model attribute is missing, "UNKNOWN_MODEL" is used in both the directory name
        // and the file name.
        String model_name = mydevice.getAttribute(CoreNode.MODEL_NAME,"UNKNOWN_MODEL");

        String path = Core.getSystemDirectory()+ File.separator + "indexes" + File.separator  +  model_name;
        File tofile = new File(path,model_name+".index");

        // The index is deflated before it is written to disk.
        indexFile.deflate();
        indexFile.saveToDisk(tofile);
    }
}
