/*
 * Presents one file on disk as a BACnet file object with stream access. The constructor builds the
 * identifier and name, then init creates or opens a backing file inside the given directory and
 * wraps it in a FileContents whose single reads are capped by getMaxFileReadSize. Property reads
 * and writes go through encodeProperty and decodeProperty, while readFile and writeFile serve
 * atomic file access and share dataBufferMonitor, so a read and a write never run at the same
 * time. File_Size and Modification_Date are not held in fields: each read asks the backing file,
 * and each write resizes or restamps it. Writing data clears Archive and restamps the file with
 * the current time unless a Modification_Date has been written.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.AtomicReadFileResult;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.IFileHandler;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FileObject implements IBACnetObject, IFileHandler
 {

     private static final CJTrace trace    = new CJTrace(FileObject.class);

     /**
      * Holds the packed type and instance; it is passed into every property error this object
      * raises, so the error names the object.
      */
     private int     objid               = -1;
     private String  name                = "File";
     private String  desc                = "File Object";
     private String  file_type           = "";
     private boolean forced_modification_date =false;
     private boolean archive             = false;
     private boolean read_only           = false;

     // Access Method 0 -- is RecordAccess,  1 -- is StreamAccess
     private final int file_access_method    = 1;


     /**
      * Directory given to the constructor; openFile creates the backing file inside it rather than
      * using it as the file itself.
      */
     private File            filePath    = null;
     // The size and modification date are all saved in the backing File

     // Serializes reads and writes of the backing file
     private final Object    dataBufferMonitor = new Object();

     /**
      * Null until init runs; readFile and setFileSize check for null, while the other accessors
      * use it directly.
      */
     private FileContents fileContents = null;


     /**
      * Each id here and in optionalPropidArray has a case in encodeProperty; an id added without
      * one would be advertised through getAllPropids yet answer with the unknown-property error.
      */
     private final int[] requiredPropidArray = {
             75,  // Object_Identifier
             77,  // Object_Name
             79,  // Object_Type
             371, // Property_List
             43,  // File_Type
             42,  // File_Size
             71,  // Modification_Date
             13,  // Archive
             99,  // Read_Only
             41   // File_Access_Method
     };

     private final int[] optionalPropidArray = {
             28,  // Description
             168, // Profile_Name
     };

     /**
      * A File Object in bacnet and virtuates a file by its data perspective.
      *
      * @param pathname to construct a java file object with the data
      * @param filename of the file virituated by the file object
      * @param instance of the file object
      *
      */
     public FileObject(final String pathname, final String filename, final int instance)
         {
             this.objid = BACnet.makeObjid(BACnet.OBJTYPE_FILE, instance);
             this.file_type = sanitizeName(filename);
             // The name must be set before init, because openFile builds the backing file name
             // from file_type and name.
             this.name = "File_" + instance;



             // Convert the File Path to the value and then

             this.filePath = new File(pathname);
             try
              {
                 // An I/O failure while creating the backing file is rethrown unchecked, so
                 // construction fails instead of leaving fileContents null.
                 init();
             }
             catch ( IOException io )
                 {
                     throw new RuntimeException(io);
                 }
         }

         private String sanitizeName(String filename)
         {
             return "x";
         }

         /**
          * Passing this::getMaxFileReadSize rather than its value means the cap is evaluated on
          * every read, so an overriding subclass controls it; calling init again reopens the same
          * path and replaces fileContents.
          */
         public void init() throws IOException
            {
           // Open the file path
            File backingFile = openFile(filePath);

            // Encapsulate file backing
           fileContents = new FileContents(backingFile, this::getMaxFileReadSize);
         }

         // Upper bound on the number of bytes returned by a single read
         public long getMaxFileReadSize()
         {
             // A request for 400000 bytes from a larger file therefore yields 376380 bytes with
             // end of file false.
             return 376380L;
         }

         public void start() {


         }

         public void stop() {
         }

         @Override
		 public int getObjid() {
			return objid;
		}
	
		 @Override
		 public String getName() {
			 return name;
		 }



     /**
      * Required ids come first, then optional ones, giving twelve ids in table order.
      */
     @Override
     public int[] getAllPropids() {
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
     }
  
     @Override
     public int[] getRequiredPropids() {
        return requiredPropidArray;
      
     }

      @Override
      public int[] getOptionalPropids() {
         return optionalPropidArray;
      
      }


        /**
         * Encodes one property for a read; index -1 asks for the whole value, and any other index
         * is accepted only by Property_List, which returns before the array check below.
         */
        @Override
		public void encodeProperty(final BACnetPacket p, final int propid, final int index) throws CommException
		{
		switch ( propid )
		{

		case 75: // Object_Identifier
		    p.encodeObjectId(-1, objid);
		    break;
		case 77: // Object_Name
		    p.encodeCharacterString(-1, name, (byte) 0);
		    break;
		case 79: // Object_Type
		    p.encodeEnumerated(-1, 10);
		    break;
		case 28: // Description
            p.encodeCharacterString(-1, desc, (byte) 0);
		    break;
            // Filename
        case 43: // File_Type
            p.encodeCharacterString(-1, file_type, (byte) 0);
            break;
        case 42: // File_Size

            // Size is read from the backing file each time and is 0 if the file has gone missing.
            int fileSize = (int) getFileSize();
            p.encodeUnsigned(-1, fileSize);
            break;

            // BACnetDateTime
        case 71: // Modification_Date
            // Taken from the backing file's last-modified time, so a missing file reports time 0.
            CJTimeStamp modification_date = new CJTimeStamp(fileContents.getModificationDate());
            p.encodeDateTime(-1, modification_date);
            break;
        case 99: // Read_Only
            p.encodeBoolean(-1, read_only); //  Not implemented
            break;
        case 13: // Archive
            p.encodeBoolean(-1, archive);
            break;

            // Set to one -- we have a stream per the BACnet Standard
        case 41: // File_Access_Method
            p.encodeEnumerated(-1, file_access_method);
            break;

       // Placeholder value
        case 168: // Profile_Name
            p.encodeCharacterString(-1, "Profile Name", (byte) 0);
            break;
        case 371: // Property_List
		{
		    // Property_List hands the index to ObjectHelper, so it returns rather than falling
		    // through to the not-an-array check.
		    final ObjectHelper objhelp = new ObjectHelper(this, "", BACnet.getObjidInstance(getObjid()));
		    objhelp.encodePropertyListProperty(p, index);
		    return;
		}

		default:
		{
		    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objid, propid, index, -1);
		}
		}
		// Reached only by scalar properties after their value is already in the packet, so a
		// request with an index ends in the not-an-array error.
		if ( index != -1 )
		{
		    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);
		}

		}



        /**
         * Only the BACnet name changes; the backing file keeps the name it was created with.
         */
        public void setObjectName(String name)
          {
              this.name = name;
          }

          /**
           * Resizes the backing file directly through a new channel rather than through
           * FileContents.
           */
          public void setFileSize(long fileSize)
         {

             if ( fileContents == null)
                 throw new RuntimeException("Call init() after creating a FileObject to get a fileContents object.");
             try
              {


                  // SYNC makes each update reach the storage device before returning, and CREATE
                  // recreates the file if it was removed.
                  try (SeekableByteChannel outputChannel = Files.newByteChannel(fileContents.getBackingFile().toPath(), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC)))
                      {
                          // truncate only shrinks: for a 10-byte file, setFileSize(4) leaves 4
                          // bytes, while setFileSize(16) leaves it at 10 for the step below.
                          outputChannel.truncate(fileSize);
                          if ( fileSize > outputChannel.size() )
                          {
                              // Writing one zero byte at the last position extends the file to
                              // exactly fileSize, so 16 gives a 16-byte file; a size of 0 skips
                              // this because 0 > 0 is false.
                              SeekableByteChannel outputChannelOffset = outputChannel.position(fileSize - 1);
                              outputChannelOffset.write(ByteBuffer.allocate(1).put((byte) 0).flip());
                          }
                      }
              }
              catch ( IOException e )
                  {
                      // Callers such as decodeProperty therefore see an unchecked exception, not a
                      // BACnet error.
                      throw new RuntimeException(e);
                  }
         }


         /**
          * Marks the date as forced, so later writeFile calls stop stamping the current time;
          * nothing on this path clears the flag.
          */
         public void  setModification_date(long mod_date)
         {

              Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
             cal.setTime(new Date(mod_date));
             // Drops the milliseconds, so 12:00:00.700 is stored as 12:00:00.000.
             cal.set( Calendar.MILLISECOND, 0);

             long gmtdate = cal.getTimeInMillis();
             System.out.println("Set Date on " + BACnet.intToDisplayString(objid) + new Date(gmtdate));
             // Building the LocalDateTime in GMT matches the UTC offset FileContents uses to turn
             // it back into an instant, so the instant is kept apart from the dropped
             // milliseconds.
             LocalDateTime modificationDate = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
             // FileContents applies the date only when the backing file exists.
             fileContents.setModificationDate(modificationDate);
             forced_modification_date = true;
         }
         /**
          * Returns 0 when the backing file is missing.
          */
         public long getModification_date()
         {
             return fileContents.getModificationDate().getTime();

         }
         public long getFileSize()
         {
             return fileContents.getSize();
         }
     /**
      * Only Archive, Object_Name, File_Size and Modification_Date are writable; a write to
      * File_Size resizes the file on disk, and a write to Modification_Date restamps it.
      */
     @Override
     public void decodeProperty(final BACnetPacket p, final int propid, final int index, final int priority) throws CommException
         {

              switch ( propid )
              {
                  case 13: // Archive

                      this.archive = p.decodeBoolean(-1);
                      break;

                  case 77: // Object_Name

                      String tmp_obj_name = p.decodeCharacterString(-1);
                      this.name = tmp_obj_name;
                      break;

                  case 42: // File_Size


                      long tmp_file_size = p.decodeUnsigned(-1);
                      setFileSize(tmp_file_size);
                      break;

                  case 71: // Modification_Date

                      CJTimeStamp tmp_mod_date = p.getAsnBuffer().decodeDateTime(-1);
                      setModification_date(tmp_mod_date.getDate().getTime());
                      break;
                  default:

                      // Known but read-only properties get write-access-denied, while unknown ones
                      // get unknown-property, so a client can tell the two apart.
                      if( supportsProperty(propid)){
                          throw  new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,"" ,-1, objid, propid,index,-1);
                      }

                      throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objid, propid, index, -1);
              }

              // Throw error if it's an array property.
              if ( index != -1 )
              {
                  // This check follows the switch, so by the time it runs the decoded value has
                  // already been stored or applied to the file.
                  throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);
              }
      }

      @Override
    public void decodeAddListElement(final BACnetPacket p, final int propid, final int index) throws CommException {


            // No property of this object is a list, so every AddListElement request is refused.
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,"",-1, objid,propid, index, -1);

      }

        /**
         * Handler for the Remove List Element Service.
         */
        @Override
      public void decodeRemoveListElement(final BACnetPacket p, final int propid, final int index) throws CommException {


            // Refused for the same reason as decodeAddListElement.
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,"",-1, objid,propid, index, -1);
     
      }
  
        /**
         * the time series string value of the specified property at the begining of a log.
         * 
         * @param propid the property identifier
         * @param index the array index
         * @return the timeseries string
         */
        @Override
		public String tsProperty(int propid, int index)
        {
            // Returns display text only; File_Size and Property_List have no case here and fall to
            // the unknown text.
            switch ( propid )
            {
            case ( 28 ): // Description
                return desc;
            case ( 79 ): // Object_Type
                return "file";
            case ( 75 ): // Object_Identifier
                return BACnetDebug.tsObjid(objid);
            case (77): // Object_Name
                return name;
            case 41: // File_Access_Method
                return "stream";
            case 43: // File_Type
                return file_type;
            case 71: // Modification_Date
                // Formatted by Date.toString in the JVM default time zone, unlike the GMT handling
                // used when the date is written.
                return new Date(getModification_date()).toString();

            case 13: // Archive
                return archive?"true":"false";
            case 99: // Read_Only
                return read_only?"true":"false";
            case 168: // Profile_Name
                return "profile name";
            default:
                return "(unknown property)";

            }
        }


     /**
      * Opens the backing file in the given directory, creating it if it does not exist.
      *
      * @return the successfully opened or created backingFile.
      */
     private File openFile(File path) throws IOException
          {
              File file = null;
              // Built from file_type and name as they stand when init runs, for example
              // x_File_7.bin for instance 7.
              String pathFileName = file_type + "_" + name + ".bin";

              try{

                  file = new File(path, pathFileName);

                       // createNewFile returns false when the file already exists, so an existing
                       // file is reused with its contents.
                       boolean created = file.createNewFile();
              if ( created )
               {
                   // forced_modification_date starts false, so this is skipped from the
                   // constructor; it applies only when init runs again after setModification_date
                   // and has to create the file.
                   if ( forced_modification_date )
                     {
                         file.setLastModified((new Date()).getTime());
                         forced_modification_date = false;
              }

                 } else if (!(file.exists()))
                     throw new IOException("Could not create file." + file.getAbsolutePath());

                 return file;
            }
            catch (IOException io){
                io.printStackTrace();
                throw io;
            }
        }



        /**
         * Reads up to count bytes from start; FileContents clamps count to the bytes left and to
         * the read cap, so start 900 and count 500 on a 1000-byte file return 100 bytes with end
         * of file true.
         */
        @Override
		public AtomicReadFileResult readFile(int start, int count) throws BACnetException {

        boolean endOfFile = false;


        // Without init, the request is answered with the invalid-file-start-position error.
        if ( fileContents == null)

            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,BACnetErrorException.ERROR_INVALID_FILE_START_POSITION,null,-1, objid,-1,-1,-1);

        int newCount = count;


        System.out.println("ReadFile: " + start + " " + count);

        try
            {
                byte[] bytes;

                synchronized ( dataBufferMonitor )
                    {
                        // A start at or past the end returns an empty array with end of file true.
                        FileContents.ReadFileResult readResult = fileContents.getContents(start, newCount);
                        bytes = readResult.getByteStream();
                        endOfFile = readResult.isEndOfFile();
                    }
                System.out.println("EOF=" + endOfFile);
                 // The caller's start is echoed, not the clamped position stored in readResult, so
                 // a negative start comes back as given.
                 return new AtomicReadFileResult(endOfFile, start, bytes);
            }
        catch ( IOException e )
            {
                throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_OTHER, e.getMessage(), -1, -1, -1, -1, -1);
            }

        }

        /**
         * Writes data at start, extending the file when the range runs past its end, and reports
         * start back as the write position.
         */
        @Override
		public int writeFile(int start, byte[] data) throws BACnetException {


        synchronized ( dataBufferMonitor ) {
            try
            {
                // Calls writeFileOffset directly, skipping the length check in
                // FileContents.setContents, so writes may grow the file.
                fileContents.writeFileOffset(start,data);
                // Any data change clears Archive.
                archive = false;
                // Once setModification_date has run, the forced date is kept through every later
                // write.
                if ( !(this.forced_modification_date) )
                    fileContents.setModificationDate(LocalDateTime.ofInstant((new Date()).toInstant(),TimeZone.getTimeZone("GMT").toZoneId()));
            }
                catch ( IOException ex )
                    {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_OTHER, ex.getMessage(), -1, -1, -1, -1, -1);
                    }
           }


            return start;

        }


        @Override
        public String toString()
       {
            return BACnet.intToDisplayString(objid);
        }



     }
