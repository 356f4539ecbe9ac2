/*
 * Loads the native jfblink library once for a shared singleton and uses it to turn a list of
 * equipment programs into S19 download files. createArgFile writes a text argument file: a "2:"
 * header, then a program number and an upper-cased name for each equipment node, then an "XXX"
 * line, the report status and an optional DOWNLOAD_SUPPLEMENT line. createS19File passes that
 * file's name to the native FbLink call, which gets the .log, .sub and .s19 names in the same
 * directory and returns 0 on success. Callers write the argument file before asking for the S19
 * file, and clearFiles deletes all four files for a prefix. Failures become FbLinkException with
 * codes -1 to -5 or the code FbLink returns.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetReportStatusContainer;
import com.callazo.green.comm.cmnet.service.S19FileReader;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 *  Wraps the native FbLink library, which builds the S19 download files from an
 *  argument file.
 */
public class InteropMemDownload
{
    /**
     * Trace flags such as general, detail and verbose decide whether each message below is logged.
     */
    private final static CJTrace trace = new CJTrace(InteropMemDownload.class);

    /**
     * Native entry point whose result is treated as success only when it is 0; ret_str is a
     * one-element array whose first slot is read afterwards as the message text.
     */
    public native int FbLink(String arg_file, String arg_src, String arg_tgt,
                             String log_file, String sub_file, String s19_file,
                             int log_level, String[] ret_str);

    /**
     * Becomes true only after the library has loaded, so a failed init leaves it false and the
     * next call tries again.
     */
    boolean initialized;


    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static InteropMemDownload myInstance = new InteropMemDownload();


    /**
     * Of these levels, only the DETAIL value is passed to FbLink in the shown code.
     */
    private final int FBLINK_LOG_LEVEL_NORMAL  = 0;
    private final int FBLINK_LOG_LEVEL_INFO    = 1;
    private final int FBLINK_LOG_LEVEL_DETAIL  = 2;
    private final int FBLINK_LOG_LEVEL_VERBOSE = 3;


    private InteropMemDownload()
    {
        initialized = false;
    }

    public static InteropMemDownload getInstance()
    {
        return myInstance;
    }

    /**
     * Initialize the file manipulation utility
     * @throws FbLinkException
     */
    public void init() throws FbLinkException
    {
        if (!initialized)
        {
            String thisOS = System.getProperty("os.name");
            try
            {
                // Only the start of os.name is checked, so a value like "Windows 10" or "Linux"
                // loads the library, while any other OS throws code -5 without trying.
                if (thisOS.startsWith("Windows") || thisOS.startsWith("Linux"))
                {
                    // System.loadLibrary maps the name to the platform file (jfblink.dll on
                    // Windows, libjfblink.so on Linux) and searches java.library.path, throwing
                    // UnsatisfiedLinkError if it is not found.
                    System.loadLibrary("jfblink");
                }
                else
                {
                    String msg = "Interop memory download is not supported in " + thisOS + ".";
                    if (trace.general) trace.error(msg);
                    throw new FbLinkException(-5, msg);
                }
            }
            catch (UnsatisfiedLinkError ule)
            {
                String msg = "Required .dll library does not exists: " + ule.getMessage();
                if (trace.general) trace.error(msg);
                // Code -1 means the library could not be found or linked.
                throw new FbLinkException(-1, msg);
            }
            catch (SecurityException se)
            {
                String msg = "Unable to load required .dll library: " + se.getMessage();
                if (trace.general) trace.error(msg);
                // Code -2 means the security manager refused the load.
                throw new FbLinkException(-2, msg);
            }
            initialized = true;
        }
    }


    /**
     * Erases files used for File Manipulation.
     * @param path where the files are at
     * @param file name of file
     */
    public boolean clearFiles(String path, String file)
    {
        // The &= form still tries every delete after one fails, and the result is false if any
        // existing file could not be removed; files that are not there count as success.
        boolean result = true;
        result &= deleteFile(path, file + ".arg");
        result &= deleteFile(path, file + ".log");
        result &= deleteFile(path, file + ".s19");
        result &= deleteFile(path, file + ".sub");

        return result;
    }

    private boolean deleteFile(String path, String file)
    {
        File myFile = new File(path,file);
        if (myFile.exists())
        {
            return myFile.delete();
        }
        return true;
    }

    /**
     * Creates an argument file for the File Manipulation library.
     * @param fileName        name of the file passed in
     * @param sourcePath      directory where the file will be placed
     * @param fbnodes         List of CoreNodes to include in the file
     * @param reportStatus    Report status
     * @param screenFile      screen file information
     * @throws FbLinkException
     */
    public void createArgFile(String fileName, String sourcePath, List fbnodes, String reportStatus, String screenFile) throws FbLinkException
    {
        PrintWriter argFileWriter = null;
        CoreEquipmentNode equip = null;
        try
        {
            // FileWriter truncates any existing .arg file with this prefix.
            File myFile = new File(sourcePath, fileName + ".arg");

            // Autoflush is on, so each println is written through right away.
            argFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(myFile)), true);

            if (trace.detail) trace.info("Creating ARG file " + sourcePath + fileName);

            // The "2:" header line always comes first, before any program entries.
            argFileWriter.println("2:");

            //Add all the programs in the list to the arg file.
            Iterator iter = fbnodes.iterator();
            while (iter.hasNext())
            {
                // Each list element must be a CoreEquipmentNode, or the cast throws
                // ClassCastException, which is not one of the exceptions caught below.
                equip = (CoreEquipmentNode) iter.next();
                int fbNumber = -1;
                // Nodes of type 306 are always written as program 15, whatever their own program
                // number is.
                if (equip.getNodeType() == 306)
                {
                    fbNumber = 15;
                }
                else
                {
                    fbNumber = equip.getProgramNumber();
                }
                // The name is the reference name of the node's DEFINITION attribute; if that
                // lookup fails, CoreNotFoundException is reported as code -4.
                String fbName = equip.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
                // Only one leading underscore is removed, so "_fcu_2" becomes "fcu_2".
                if (fbName.startsWith("_")) fbName = fbName.substring(1,fbName.length());

                // Names with an underscore in the fourth position are shortened to three characters and a '+'
                if ((fbName.length() > 3) && (fbName.charAt(3) == '_'))
                {
                    // Continuing the example, "fcu_2" has '_' at index 3 and becomes "fcu+", which
                    // is then written as "FCU+".
                    fbName = fbName.substring(0, 3) + "+";
                }
                if (trace.detail) trace.info("Adding " + fbNumber + " " + fbName + " to file.");
                // Each program takes two lines, its number and then its name.
                argFileWriter.println(fbNumber);
                argFileWriter.println(fbName.toUpperCase()); // Always upper case named
            }

            // "XXX" ends the program list and the report status follows it; with an empty list the
            // file holds just "2:", "XXX" and the status.
            argFileWriter.println("XXX");
            argFileWriter.println(reportStatus);

            if (screenFile != null)
            {
                if (trace.detail) trace.info("Adding screenfile information " + screenFile);
                argFileWriter.println("DOWNLOAD_SUPPLEMENT=" + screenFile);
            }

            if (trace.verbose) trace.info("Completed creation of the .arg file for " + fileName);
        }
        catch (CoreNotFoundException ex)
        {
            // equip still holds the node that was being processed when the lookup failed.
            String msg = "Could not locate node " + equip + " while trying to write ARG file.";
            if (trace.general) trace.error(msg, ex);
            throw new FbLinkException(-4, msg + " Exception: " + ex.getMessage());
        }
        catch (IOException e)
        {
            if (trace.general) trace.error("Cannot write to error file.", e);
            // Code -3 means the argument file could not be created or written.
            throw new FbLinkException(-3, "Can not create file " + fileName + ".arg. " + e.getMessage());
        }
        finally
        {
            // The writer is null here only if opening the file failed, so close runs whenever the
            // file was opened.
            if (argFileWriter != null)
            {
                if (trace.detail) trace.info("Closing Arg file.");
                argFileWriter.close();
            }
        }

    }


    /**
     * Add a new set of files to a controller
     * @param fileName  prefix of the .arg file
     * @param sourcePath path where the arg file is and where the s19 files will be placed
     * @throws FbLinkException
     */
    public void createS19File(String fileName, String sourcePath)
        throws FbLinkException
    {
        // Makes sure the library is loaded before the native call and throws FbLinkException if it
        // cannot be.
        init();
        String[] teststr = new String[1];

        if (trace.verbose) trace.info("Before call to fblink.");
        int code;

        // Locking on the singleton lets only one thread at a time run FbLink through this method.
        synchronized (this)
        {
            // Source and target are the same directory, and every file name comes from one prefix;
            // for example, "dev1" gives dev1.arg, dev1.log, dev1.sub and dev1.s19.
            code = FbLink(fileName + ".arg",// arg_file
                          sourcePath,       // args arg_src
                          sourcePath,       // args arg_tgt
                          fileName + ".log",    // args log_file
                          fileName + ".sub",    // args sub_file
                          fileName + ".s19",    // args s19_file
                          FBLINK_LOG_LEVEL_DETAIL,   // args log_level
                          teststr);         // args ret_str
        }
        if (trace.detail) trace.info("FBLink returned: " + code + " " + teststr[0]);
        if (code != 0)
        {
            // A nonzero native code is used as the exception code, and the text FbLink put in the
            // first slot is used as the message.
            throw new FbLinkException(code, teststr[0]);
        }

    }


    // Different testing characteristics
    public void test5(CoreNode device, String status) throws CJException
    {
        // Runs the whole chain for one device: get the report status if none was given, write the
        // argument file, then build the S19 file.
        init();

        if (status == null)
        {
            //Obtain the report status.
            Connection conn = ConnectionManager.connectTo(device).getConnection();

            CmnetAddressInfo addr = new CmnetAddressInfo();
            // getSGMP fills addr with the site, gateway and module address used in the request
            // below.
            device.getSGMP(addr);

            CMnetReportStatusContainer cc = new CMnetReportStatusContainer(addr.site, addr.gateway, addr.module);
            // The request runs with the connection's DOSYNC tuning parameter, and getFblinkStatus
            // pulls the status string from the reply.
            CMnetBuffer buffer = cc.execute(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC));
            status = cc.getFblinkStatus(buffer);
            if (status == null)
            {
                throw new CJException("Can't obtain report status for device " + device);
            }
        }

        // This type check comes after the status lookup, so a node that is not a device may
        // already have been contacted before it is rejected.
        if (!(device instanceof CoreHWDevice))
        {
            throw new CJException("Given node must be a device object." + device);
        }

        List fbnodes = ((CoreHWDevice) device).getEquipment();
        System.out.println("found " + fbnodes.size() + " equipments under device " + device);

        File myfile = Core.getSystemDirectory();
        // Both steps use the m68 folder under the system directory, and the path ends with a
        // separator.
        String sourcePath = myfile.getAbsolutePath() + File.separator + "m68" + File.separator;

        System.out.println("Source Path=" + sourcePath);


        // The device's reference name is the shared file prefix for both steps, and no supplement
        // line is written.
        createArgFile(device.getReferenceName(), sourcePath, fbnodes, status, null);
        System.out.println("Created arg file");
        createS19File(device.getReferenceName(), sourcePath);
        System.out.println("Created s19 file");

    }

    /**
     * Runs FbLink on an .arg file already in the m68 folder and prints its code and message
     * instead of throwing on a nonzero code.
     */
    public void testFbLink(String fileName) throws CJException
    {
        init();

        String[] teststr = new String[1];

        File myfile = Core.getSystemDirectory();
        String sourcePath = myfile.getAbsolutePath() + File.separator + "m68" + File.separator;

        System.out.println("Source Path=" + sourcePath);

        int code = FbLink(fileName + ".arg",// arg_file
                          sourcePath,       // args arg_src
                          sourcePath,       // args arg_tgt
                          fileName + ".log",    // args log_file
                          fileName + ".sub",    // args sub_file
                          fileName + ".s19",    // args s19_file
                          FBLINK_LOG_LEVEL_DETAIL,   // args log_level
                          teststr);         // args ret_str

        System.out.println("Result code =" + code);
        System.out.println("Result string =" + teststr[0]);

    }

    /**
     * A second native method that returns the library's version string.
     */
    public native String FbLinkGetVersion();

    public String testGetFbLinkVersion() throws CJException
    {
        // The library has to be loaded before any native method can be called.
        init();
        return FbLinkGetVersion();
    }

    /**
     * Opens prefix.s19 in source and prints each record in turn until readRecord returns null.
     */
    public void testReadS19(String source, String filename) throws CJException
    {
        File s19file = new File(source, filename + ".s19");
        S19FileReader fr = null;
        try
        {
            fr = new S19FileReader(s19file);
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as CMnetException code 110; source and filename are
            // joined directly in the message.
            CMnetException ex = new CMnetException("FileNotFound :" + source + filename + ".s19", (short) 110);
            ex.addInfo("File " + source + filename + ".s19 could not be found and opened.");
            throw ex;
        }

        try
        {
            S19FileReader.S19Record record = fr.readRecord();
            while (record != null)
            {
                new CMnetBuffer(record.getData());
                System.out.println("Record read was: " + record.toString());
                record = fr.readRecord();
            }
        }
        catch (IOException ioe)
        {
            if (trace.general) trace.error("IOException while parsing S19 records. ", ioe);
            // Read errors while parsing are also reported with code 110.
            throw new CMnetException("IOException while parsing s19 records.  Exception: " + ioe.getMessage(), (short) 110);
        }
    }

}
