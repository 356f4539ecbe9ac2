package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ValueSetMap;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.utility.DriverInfo;

import java.util.List;
import java.util.Map;

/**
 * This class collects the total number of operations needed to download everything to a BACnet device,
 * e.g. to set the maximum of a download progress bar (represented as a total-operations bar).
 */
public class BACnetExtendedProgressOperationCollector {
    Map<Integer, List<SourceFile>> sourceFiles;
    boolean                        downloadSourceFiles;
    String                         devId;
    CoreHWDevice                   device;
    boolean                        downloadDefaultParSet;


    /**
     * Constructor method.  This instantiates our object with the info passed in as params
     * @param devId Not used for counting, but kept with the other download information
     * @param device The CoreHWDevice object we will be iterating over to figure out the total number of download-operations
     * @param sourceFiles The Map of Lists of SourceFile objects per program number
     * @param downloadSourceFiles A flag to decide if we look at adding source files to our download tasks
     * @param downloadDefaultParSet A flag to decide if we add download operations for the default parameter values
     */
    public BACnetExtendedProgressOperationCollector(String devId, CoreHWDevice device, Map<Integer, List<SourceFile>> sourceFiles,
                                                    boolean downloadSourceFiles, boolean downloadDefaultParSet)
    {
        this.devId = devId;
        this.device = device;
        this.sourceFiles = sourceFiles;
        this.downloadSourceFiles = downloadSourceFiles;
        this.downloadDefaultParSet = downloadDefaultParSet;
    }


    /**
     * @return The number of global, fundamental operations we will be doing during a download
     */
    private int collectGlobalProgressOperations()
    {
        // Always at least one, for the first global reference; a second is counted only when
        // source files are downloaded, so the result is 1 or 2.
        int downloadOperations=0;

        //Global Reference 1
        downloadOperations++;

        //Global Reference 2 (optional)
        if (this.downloadSourceFiles)
        {
            downloadOperations++;
        }
        return downloadOperations;
    }


    /**
     * Counts the source files attributed to a particular program.
     * @param programNumber   Number of the current program we are collecting our operation number for
     * @return                The number of source files for that program, or 0 if there are none
     */
    private int collectSourceFilesProgressOperations(int programNumber)
    {
        int downloadOperations=0;

        //Global source file for a provided program number
        List<SourceFile> sourceFilesForProgram = this.sourceFiles.get(programNumber);
        if (sourceFilesForProgram != null)
        {
            downloadOperations = sourceFilesForProgram.size();
        }
        return downloadOperations;
    }


    /**
     * Calculates the number of operations for the value sets of an equipment.
     * An equipment without value sets still counts as one operation.
     * @param equipment  the equipment whose value sets are counted
     * @return           the total number of operations calculated from the number of value sets
     * @throws           CJException
     */
    private int collectValueSetProgressOperations(CoreNode equipment) throws CJException
    {
        int downloadOperations=0;
        // The cast assumes every node passed in is a CoreEquipmentNode; any other node type throws
        // ClassCastException.
        List<ValueSetMap> valueSets = ( (CoreEquipmentNode) equipment).getValueSets();

        // An empty list still counts as one operation, so the total is max(1, value set count);
        // for example 0 sets give 1 and 3 sets give 3.
        if (valueSets.isEmpty())
        {
            downloadOperations++;
        }
        else
        {
            for(int i=0;i<valueSets.size();i++)
            {
                downloadOperations++;
            }
        }
        return downloadOperations;
    }


    /**
     * Driver associated downloads.
     * This takes everything associated directly to the device's driver, and treats that target like the package it is
     * @return A collective number of "operations" associated to the driver
     * @throws CJException
     */
    private int collectDriverProgressOperations() throws CJException
    {
        int downloadOperations=0;

        //Used for reference within 'source-files' for downloadOperations
        final CoreEquipmentNode driverEquNode = (CoreEquipmentNode)this.device.getChild("driver");

        //Get the main file name, if everything is normal
        final String filename = DriverInfo.create(this.device).getDriverMainFileName();

        // A null or empty main file name means nothing is sent for the main image, so no operation
        // is counted for it.
        if (filename != null && !filename.equals(""))
        {
            downloadOperations++;
        }

        //Add the raw-source code of the firmware
        if (downloadSourceFiles)
        {
            final int sourceFilesOperations = collectSourceFilesProgressOperations(0);
            downloadOperations += sourceFilesOperations;
        }

        //Defines the object that pushes all of the instances associated underneath to the actual device
        downloadOperations++;

        //The default parameter sets, if they are to be downloaded
        if (this.downloadDefaultParSet && driverEquNode.supportsValueSetFiles())
        {
            int valueSetCount = collectValueSetProgressOperations(driverEquNode);
            downloadOperations += valueSetCount;
        }

        //Measures the parfile (object instance and its child information)
        if (driverEquNode.supportsValueSetFiles())
        {
            downloadOperations++;
        }
        //Measures the screen file
        if (this.device.hasAttribute(CoreNode.SCREENFILE))
        {
            final String path = this.device.getAttribute(CoreNode.SCREENFILE);

            // An existing but empty screen file attribute adds no operation.
            if (path.length() > 0)
            {
                downloadOperations++;
            }
        }

        return downloadOperations;
    }


    /**
     * Counts the operations for the equipment under the device.
     * Takes into account the value sets of each equipment and the program source files
     * @return The number of operations for all non-phantom equipment under the device
     * @throws CJException
     */
    private int collectEquipmentProgressOperations() throws CJException
    {
        int downloadOperations=0;

        //Establish access for node-level drive information, as well as all equipment links as children
        List links = CoreNode.sort(this.device.getChildrenByType((short) 2));
        CoreEquipmentNode driverNode = (CoreEquipmentNode)this.device.getChild("driver");

        //For each link, count the target if it is an equipment and not a phantom
        for (int i = 0; i < links.size(); i++)
        {
            //We take apart each equipment as an accessible object
            CoreNode equipment = ((CoreNode)links.get(i)).getCoreNodeAttribute(CoreNode.TARGET);

            //Reference the equipment as of the right type and not a phantom
            if (equipment.getNodeType() == 207 && !((CoreEquipmentNode) equipment).isPhantom())
            {
                 //This is an 'unconfigurable' set, at minimum
                downloadOperations+=0;

                // Value set support is taken from the driver node, not from each equipment.
                if (driverNode.supportsValueSetFiles())
                {
                    int valueSetCount = collectValueSetProgressOperations(equipment);

                    downloadOperations += valueSetCount;
                }

                //If downloading source files is enabled
                if (this.downloadSourceFiles)
                {
                    int number = ((CoreEquipmentNode) equipment).getProgramNumber();
                    final int sourceFilesOperations = collectSourceFilesProgressOperations(number);
                    downloadOperations+=sourceFilesOperations;
                }
            }
        }
        // Clears the list returned by CoreNode.sort; the count has already been taken.
        links.clear();
        return downloadOperations;
    }


    /**
     * Verification done after everything that's needed gets downloaded.
     * @return The static number of verification operations
     */
    private int collectVerifyEquipmentProgressOperations()
    {
         //verify them all as one operation
        int downloadOperations=1;

        return downloadOperations;
    }


    /**
     * Iterates through all of the objects related to an entire BACnet download, and returns the number
     * of download operations for the device.
     * @return Returns the total number of operations needed to complete a full download of the device
     * @throws CJException
     */
    public int collectTotalProgressOperations() throws CJException
    {
        int progressOperations=0;

        // Plain assignment, since this is the first term. Example: driver 3, verify 1, equipment 4
        // and global 2 make 10; the order of the sum does not change the total.
        progressOperations = collectDriverProgressOperations();

        progressOperations+=collectVerifyEquipmentProgressOperations();

        progressOperations+=collectEquipmentProgressOperations();

        progressOperations+=collectGlobalProgressOperations();

        return progressOperations;
    }
}
