/*
 * Holds the configurable attributes of a local BACnet device object (identity strings, APDU timing
 * and retries, maximum APDU size, segmentation limits, protocol revision and status) and hands
 * them out through the IBACnetDeviceProperties getters. The constructor fixes the device object id
 * from an instance number, and every other value keeps its field default until a setter changes
 * it. Size and segment limits are kept in two linked forms, a raw count and an encoded table
 * index, which setMaxAPDU and setMaxSegments keep in step by searching BACnet's translation
 * arrays. The property id arrays tell callers which device properties to expose, with the optional
 * list shortened when segmentation is set to none.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJTrace;

public class BACnetDeviceProperties implements IBACnetDeviceProperties
{
   private static final CJTrace trace = new CJTrace(BACnetDeviceProperties.class);

   /**
    * Combined device object id; it is -1 only until the constructor replaces it via
    * BACnet.makeObjid, and getInstance reads the instance back out of it.
    */
   private int objid = -1;
   private String name = "";			//Object Name
   private String desc = "";             //Description of device
   private String vendorName = "";       //Vendor Name
   private String modelName = "";        //Vendor model
   private String softwareVersion = "";
   private int    apdu_timeout = 6000;           //ms. How long between APDU messages must be wait for the acknowledge.
   private int    apdu_retries = 3;              //default.  Number of times an APDU message should be retried
   private int    apdu_segment_timeout = 5000;   //ms. How long between APDU segmented messages must be wait for the acknowledge.
   private byte   deviceStatus = 4;              //0=Operational. 1=Operational read only.2=Download required. 3=download in progress. 4=non operational.
   private String firmwareRevision = "0.0";      //Firmware Revision
   private int    max_segments_supported = 0;    //0=unspecified
   private int    max_segments = 255;
   private int    protocol_version = 1;
   /**
    * Floor for protocol_revision: setProtocolRevision never stores a value below this, and the
    * field starts at it.
    */
   private final int min_protocol_revision_supported = 19;
   private int    protocol_revision = min_protocol_revision_supported;
   private short  max_apdu_length_accepted = 4;  //0=50, 1=128, 2=206, 3=480, 4=1024, 5=1476
   /**
    * Byte count that goes with max_apdu_length_accepted; it starts as the table entry at index 4,
    * but setMaxAPDU may later store a count that is not a table entry.
    */
   private int    max_apdu = BACnet.maxResponseTranslationArray[max_apdu_length_accepted];
   private int    segmentation_supported = 0;    //0=both,1=transmit,2=receiver,3=none
   private int    private_vendor_identifier = 24;  // If you are working with an ASHRAE referenced vendor (public), then this is unnessessary.
   /**
    * Has no default here; the constructor always assigns it from the vendorId argument.
    */
   private int    public_vendor_identifier;      // The public number of your vendor number for the Supervisory Device
   private int 	 database_revision = 1;
   private int    locale = 11;
   private String alc_serial_number = "";        //Serial Number
   private String serial_number = "";

   // BACnet property identifiers
   private int[] requiredPropidArray =
   {
      75, 77, 79, 112, 121, 120, 70, 44, 12, 98, 139, 97, 96, 371, 76, 62, 107, 11,
      73, 30, 155
   };
   /**
    * Returned by getOptionalPropidArray unless segmentation_supported is 3, in which case the
    * shorter list below, lacking ids 167 and 10, is used instead.
    */
   private int[] optionalPropidArray =
   {
      28, 57, 56, 167, 10, 4152, 372, 4153
   };
   private int[] optionalPropidArrayWithoutSegmentation =
   {
      28, 57, 56, 4152, 372, 4153
   };
   private int[] restartPropertiesArray =
   {
      196, 203
   };

   /**
    * Only the instance, name and public vendor id come from the caller; every other property keeps
    * its field default until set.
    */
   public BACnetDeviceProperties(int instance, String name, int vendorId)
   {
      public_vendor_identifier = vendorId;
      objid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
      this.name = name;
   }

   @Override
   public void setDesc(String newDesc)
   {
      desc = newDesc;
   }

   @Override
   public void setVendorName(String newVendorName)
   {
      vendorName = newVendorName;
   }

   @Override
   public void setModelName(String newModelName)
   {
      modelName = newModelName;
   }

   @Override
   public void setSoftwareVersion(String newSoftwareVersion)
   {
      softwareVersion = newSoftwareVersion;
   }

   @Override
   public void setFirmwareRevision(String newFirmwareRevision)
   {
      firmwareRevision = newFirmwareRevision;
   }

   @Override
   public void setDatabaseRevision(int newDatabaseRevision)
   {
      database_revision = newDatabaseRevision;
   }

   @Override
   public void setApduTimeout(int timeout)
   {
      apdu_timeout = timeout;
   }

   @Override
   public void setNumberOfApduRetries(int retries)
   {
      apdu_retries = retries;
   }

   @Override
   public void setApduSegmentTimeout(int timeout)
   {
      apdu_segment_timeout = timeout;
   }

   @Override
   public void setSegmentationSupported(int supported)
   {
      segmentation_supported = supported;
   }

   /**
    * Accepts either a byte count or an encoded index and updates both max_apdu and
    * max_apdu_length_accepted: values of 5 or below are read as an index, values above 1476 are
    * clamped to index 5 with the raw count kept, and values in between are looked up in the
    * translation table. A negative value indexes the table out of range and throws
    * ArrayIndexOutOfBoundsException.
    */
   @Override
   public void setMaxAPDU(short max)
   {
      if (max > 1476)
      {
         max_apdu_length_accepted = 5;
         max_apdu = max;
      }
      else if (max > 5)
      {
         max_apdu = max;
         // Scans the table entries in order: an exact match takes that index, and at the first
         // larger entry the index below it is taken, rounding down. If the table held 480 at index
         // 3 and 1024 at index 4, a max of 600 would give index 3 while max_apdu stays 600. If no
         // entry reaches max, the index keeps its previous value.
         for (short i = 0; i < BACnet.maxResponseTranslationArray.length; i++)
         {
            if (BACnet.maxResponseTranslationArray[i] == max)
            {
               max_apdu_length_accepted = i;
               break;
            }
            else if (BACnet.maxResponseTranslationArray[i] > max)
            {
               // Below the smallest entry there is no lower index, so index 0 is used even though
               // its size exceeds max.
               if (i == 0)
               {
                  max_apdu_length_accepted = i;
               }
               else
               {
                  max_apdu_length_accepted = (short)(i - 1);
               }
               break;
            }
         }
      }
      else
      {
         max_apdu_length_accepted = max;
         max_apdu = BACnet.maxResponseTranslationArray[max];
      }
   }

   @Override
   public void setMaxApduLengthAccepted(int apduAccepted)
   {
	   // Only the encoded index changes here; max_apdu keeps its earlier byte count, so the two
	   // may no longer agree.
	   max_apdu_length_accepted = (short)apduAccepted;
   }
   /**
    * Java picks this overload for a short argument, which then follows setMaxAPDU's rules, so
    * small values act as an index and larger ones as a byte count; an int argument goes to the
    * overload above instead.
    */
   public void setMaxApduLengthAccepted(short length)
   {
       setMaxAPDU(length);
   }
   @Override
   public void setMaxSegmentsAccepted(int max)
   {
      setMaxSegments(max);
   }
   @Override
   public void setMaxSegments(int max)
   {
      // Mirrors setMaxAPDU for segments: above 100 the encoded value becomes 0 with the raw count
      // kept, 8 to 100 is looked up in maxSegsTranslationArray, and 7 or below is taken directly
      // as an index.
      if (max > 100)
      {
         max_segments_supported = 0;
         max_segments = max;
      }
      else if (max > 7)
      {
         max_segments = max;
         // The scan starts at index 1, so entry 0 is never matched; the first larger entry rounds
         // down to the previous index, but never below 1. If no entry reaches max,
         // max_segments_supported keeps its earlier value.
         for (int i = 1; i < BACnet.maxSegsTranslationArray.length; i++)
         {
            if (BACnet.maxSegsTranslationArray[i] == max)
            {
               max_segments_supported = i;
               break;
            }
            else if (BACnet.maxSegsTranslationArray[i] > max)
            {
               if (i <= 1)
               {
                  max_segments_supported = i;
               }
               else
               {
                  max_segments_supported = i - 1;
               }
               break;
            }
         }
      }
      else
      {
         // A negative value, or one past the end of maxSegsTranslationArray, throws
         // ArrayIndexOutOfBoundsException on the next line after max_segments_supported has
         // already been set.
         max_segments_supported = max;
         max_segments = BACnet.maxSegsTranslationArray[max];
      }
   }

   @Override
   @Deprecated
   public void setALCSerialNumber(String sn)
   {
      // Both serial setters write the same value into both serial fields, so getSerialNumber
      // reflects whichever was called last.
      serial_number = alc_serial_number = sn;
   }

   @Override
   public void setSerialNumber(String sn)
   {
      alc_serial_number = serial_number = sn;
   }

   @Override
   public void setDeviceStatus(int value)
   {
      // The int is narrowed to a byte, so only its low 8 bits are kept: 260 is stored as 4, and
      // 200 reads back from getDeviceStatus as -56.
      deviceStatus = (byte)value;
   }

   @Override
   public void setProtocolRevision(int revision)
   {
      // Revisions below the minimum are clamped up instead of rejected; the error is logged only
      // when tracing is on, but the clamp happens either way.
      if (revision < min_protocol_revision_supported)
      {
         if (trace.on)
         {
            trace.error("Minimum protocol revision for this stack is: " + min_protocol_revision_supported + " Trying to set it to: " + revision + ". Leaving it as the min.");
         }
         protocol_revision = min_protocol_revision_supported;
      }
      else
      {
         protocol_revision = revision;
      }
   }

   @Override
   public int[] getRequiredPropidArray()
   {
      // The internal array is returned without copying, so a caller that changes it alters what
      // every later caller sees; the same holds for the other id arrays.
      return requiredPropidArray;
   }

   @Override
   public int[] getOptionalPropidArray()
   {
      // 3 = no segmentation
      if (this.getSegmentationSupported() == 3)
      {
         return optionalPropidArrayWithoutSegmentation;
      }
      return optionalPropidArray;
   }

   @Override
   public int[] getRestartPropertiesArray()
   {
      return restartPropertiesArray;
   }

   @Override
   public int getLocale()
   {
      return locale;
   }

   @Override
   public int getInstance()
   {
      return BACnet.getObjidInstance(objid);
   }

   @Override
   public int getPublicVendorIdentifier()
   {
      return public_vendor_identifier;
   }

   @Override
   public int getPrivateVendorIdentifier()
   {
      return private_vendor_identifier;
   }

   @Override
   public short getMaxApduLengthAccepted()
   {
      return max_apdu_length_accepted;
   }

   @Override
   public short getMaxApdu()
   {
      return (short)max_apdu;
   }

   @Override
   public int getSegmentationSupported()
   {
      return segmentation_supported;
   }

   @Override
   public int getMaxSegmentsAccepted()
   {
      // Returns the encoded segment value, not the count; getMaxSegments gives the count.
      return max_segments_supported;
   }

   @Override
   public int getMaxSegments()
   {
      return max_segments;
   }

   @Override
   public int getApduTimeout()
   {
      return apdu_timeout;
   }

   @Override
   public int getApduSegmentTimeout()
   {
      return apdu_segment_timeout;
   }

   @Override
   public int getNumberOfApduRetries()
   {
      return apdu_retries;
   }

   @Override
   public int getProtocolRevision()
   {
      return protocol_revision;
   }

   @Override
   public String getSerialNumber()
   {
      return serial_number;
   }

   @Override
   public String getModelName()
   {
      return modelName;
   }

   @Override
   public String getDescription()
   {
      return desc;
   }

   @Override
   public String getVendorName()
   {
      return vendorName;
   }

   @Override
   public int getDeviceStatus()
   {
      return (int)deviceStatus;
   }

   @Override
   public String getSoftwareVersion()
   {
      return softwareVersion;
   }

   @Override
   public String getFirmwareRevision()
   {
      return firmwareRevision;
   }

   @Override
   public int getProtocolVersion()
   {
      return protocol_version;
   }

   @Override
   public int getDatabaseRevision()
   {
      return database_revision;
   }

   @Override
   public String getObjectName()
   {
      return name;
   }

   @Override
   public void setObjectName(String name)
   {
      this.name = name;
   }
}
