/*
 * Counts the progress operations an Mpx download will report, without downloading anything. The
 * total adds the driver's steps, one verification step, the steps for each downloadable equipment
 * and a few global steps. Each count depends on the flags passed to the constructor and on the
 * device's children and attributes. The fields are set once in the constructor and only read
 * afterwards, so collectTotalProgressOperations can be called at any time after construction.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ValueSetMap;
import com.callazo.green.core.field.SourceFile;

import java.util.List;
import java.util.Map;

/**
 * Collect the total number of operations performed during a Mpx Download.
 */
public class MpxProgressOperationCollector
{

      /**
       * Maps a program number to its source files; program number 0 holds the driver's files, and
       * equipment files are found by each equipment's program number.
       */
      Map<Integer, List<SourceFile>> sourceFiles;
      /**
       * Adds source-file counts for the driver and for each equipment when true, and adds one
       * global step for the slave status.
       */
      boolean downloadSourceFiles;
      String devId;
      CoreHWDevice device;
      /**
       * Affects only the driver's value-set count; equipment value sets are counted whatever this
       * flag is.
       */
      boolean downloadDefaultParSet;

      public MpxProgressOperationCollector(String devId, CoreHWDevice device, Map<Integer, List<SourceFile>> sourceFiles, boolean downloadSourceFiles, boolean downloadDefaultParSet)
      {
            this.devId = devId;
            this.device = device;
            this.sourceFiles = sourceFiles;
            this.downloadSourceFiles = downloadSourceFiles;
            this.downloadDefaultParSet = downloadDefaultParSet;
      }

      /**
       * Gives 3 when downloadSourceFiles is true and 2 otherwise.
       */
      private int collectGlobalProgressOperations()
      {
            int downloadOperations = 0;
            // write the time
            downloadOperations++;
            // set the state to starting
            downloadOperations++;
            // update the slave status, if necessary
            if(downloadSourceFiles)
                  downloadOperations++;
            return downloadOperations;
      }

      /**
       * A program number with no entry in the map counts 0 rather than failing.
       */
      private int collectSourceFilesProgressOperations(int programNumber)
      {
            int downloadOperations = 0;
            List<SourceFile> sourceFilesForProgram = sourceFiles.get(programNumber);
            if(sourceFilesForProgram != null)
            {
                  downloadOperations = sourceFilesForProgram.size();
            }
            return downloadOperations;
      }

      /**
       * Counts one operation per value set, or a single default-parset write when there are none.
       * For example, three value sets give 3 and none gives 1. The node must be a
       * CoreEquipmentNode, because it is cast without a check.
       */
      private int collectValueSetProgressOperations(CoreNode equipment) throws CJException
      {
            int downloadOperations = 0;
            List<ValueSetMap> valueSets = ((CoreEquipmentNode)equipment).getValueSets();
            if(valueSets.isEmpty())
            {
                  // write a default_parset if we're supposed to
                  downloadOperations++;
            }
            else
                  for(int i = 0; i < valueSets.size(); i++)
                  {
                        // write each of our parsets
                        downloadOperations++;
                  }
            return downloadOperations;
      }

      /**
       * Adds the driver's steps. For example, with a driver count of 4, both flags false,
       * value-set files supported and a non-empty screen file, this gives 1 + 4 + 1 + 1 + 1 = 8.
       * Only the driver operation count is taken from the firmware download object.
       */
      private int collectDriverProgressOperations() throws CJException
      {
            int downloadOperations = 0;

            // collect information about our driver node
            CoreEquipmentNode driverEquNode = (CoreEquipmentNode)device.getChild("driver");

            // write the driver xml
            downloadOperations += 1;

            // collect information about the driver itself
            IFirmwareDownload fd = FirmwareDownloadFactory.create(device,null,null);

            // download the .s to the field device
            downloadOperations += fd.getDriverOperationsCount();

            // write the driver's xml and sourcefiles
            if(downloadSourceFiles)
                  downloadOperations += collectSourceFilesProgressOperations(0);

            // Set the default parset scrapfile
            downloadOperations += 1;

            // write the default parset
            if(downloadDefaultParSet)
            {
                  // Value sets are counted only when the flag is set and the driver node supports
                  // value-set files.
                  if(driverEquNode.supportsValueSetFiles())
                        downloadOperations += collectValueSetProgressOperations(driverEquNode);
            }

            // set all documents files
            if(driverEquNode.supportsValueSetFiles())
            {
                  downloadOperations += 1;
            }

            // set the screen file, if necessary
            if (device.hasAttribute(CoreNode.SCREENFILE))
            {
                  // A screen-file attribute that is present but empty adds nothing.
                  String path = device.getAttribute(CoreNode.SCREENFILE);
                  if (path.length() > 0)
                        downloadOperations += 1;
            }

            return downloadOperations;
      }

      /**
       * Walks the device's type 2 children in sorted order and follows each one's TARGET
       * attribute. Only type 207 targets that are not phantom are counted, at 2 steps each plus
       * their value sets and source files. Value sets are counted here when the driver node, not
       * the equipment, supports value-set files. For example, two such equipments with two value
       * sets each and source files off give 2 × (2 + 2) = 8.
       */
      private int collectEquipmentProgressOperations() throws CJException
      {
            int downloadOperations = 0;

            List links = CoreNode.sort(device.getChildrenByType((short) 2));
            CoreEquipmentNode driverNode = (CoreEquipmentNode)device.getChild("driver");

            for (int i = 0; i < links.size(); i++)
            {
                  CoreNode equipment = ((CoreNode) links.get(i)).getCoreNodeAttribute(CoreNode.TARGET);

                  // if it's MPX equipment, and it's not phantom, we download it
                  if(equipment.getNodeType() == 207)
                  {
                        CoreEquipmentNode equNode = (CoreEquipmentNode)equipment;

                        if(!equNode.isPhantom())
                        {
                              // set the computer name, and set the config file
                              downloadOperations +=  2;

                              // set all documents files
                              if (driverNode.supportsValueSetFiles())
                                  downloadOperations += collectValueSetProgressOperations(equipment);

                              // set the sourcefiles for the equipment
                              if(downloadSourceFiles)
                              {
                                    // The equipment's program number selects its list in
                                    // sourceFiles.
                                    int number = ((CoreEquipmentNode)equipment).getProgramNumber();
                                    downloadOperations += collectSourceFilesProgressOperations(number);
                              }
                        }
                  }
            }
            links.clear();

            return downloadOperations;
      }

      private int collectVerifyEquipmentProgressOperations()
      {
            return 1;
      }

      /**
       * Adds the four parts. The order does not change the sum, since none of the parts changes
       * any state.
       */
      public int collectTotalProgressOperations() throws CJException
      {
            int progressOperations = 0;
            progressOperations =  collectDriverProgressOperations();
            progressOperations += collectVerifyEquipmentProgressOperations();
            progressOperations += collectEquipmentProgressOperations();
            progressOperations += collectGlobalProgressOperations();
            return progressOperations;
      }
}
