/*
 * Prints the resolved driver_info settings for the device of the current node as aligned text
 * tables. Each row pairs a driver_info reference name with the result of calling the matching
 * DriverInfo getter by reflection. A getter that is missing or fails therefore shows a marker text
 * in its row instead of stopping the output. The all subcommand prints the model name, the GCP
 * version, the firmware and limits tables, then the instance overrides, navigation options and UI
 * options. The firmware and limits subcommands print the model name and a single table. Each
 * section creates its own DriverInfo from currentNode.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.DriverInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Driverinfopars extends CoreBuiltinBase
{
    /**
     * Get an instance of CJTrace
     */
    private static final CJTrace trace = new CJTrace(Driverinfopars.class);

    /**
     * Identity of this process
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    /**
     * Static initialization of the identity of this process
     */
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "driverinfopars related commands.";
        // Usage is built for USERTYPE_NORMAL, so the developer heading is never part of it.
        info.usage = getBACnetHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    /**
     * Compares by reference. Only USERTYPE_DEVELOPER adds the developer heading, and no command
     * lines follow that heading.
     */
    static String getBACnetHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("driverinfopars .......................shows resolved driver_info data\r\n" +
                   "             firmware ................ shows just firmware section\r\n" +
                   "             limits .................. shows just limits section\r\n");


        if (type == CoreProcInfo.USERTYPE_DEVELOPER)
            buf.append("\r\nCommands for developers only: \r\n");

        return buf.toString();
    }


    /**
     * Returns the info block this process uses.
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Main body of this execution unit. Interact with the user here.
     */    
    public int builtinMain()
    {
        try
        {
    		// With no argument the default is all; lowercasing lets FIRMWARE or Limits match as
    		// well. Any other word prints a short error and still returns 0.
    		String subcommand = nextStringArg("all").toLowerCase();

            if (subcommand.equals("all"))
                doShowDriverInfo();
            else if (subcommand.equals("firmware"))
                doShowFirmwareOnly();
            else if (subcommand.equals("limits"))
                doShowLimitsOnly();
            else
                stdout.println("driverinfopars What?");
        }
        catch (Exception e)
        {
            // An exception from any section, for example from findMyDevice, stops all output after
            // it, is shown here, and the command still returns 0.
            showException(e);
        }

        return 0;
    }
    
    /**
     * Prints the model name, or UNKNOWN as the getAttribute default, and then only the firmware
     * table.
     */
    private void doShowFirmwareOnly() throws Exception
    {
        CoreNode device = currentNode.findMyDevice();
        stdout.println("Model Name=" + device.getAttribute(CoreNode.MODEL_NAME, "UNKNOWN"));
        doShowDriverInfoFirmware();
    }
    
    private void doShowLimitsOnly() throws Exception
    {
        CoreNode device = currentNode.findMyDevice();
        stdout.println("Model Name=" + device.getAttribute(CoreNode.MODEL_NAME, "UNKNOWN"));
        doShowDriverInfoLimits();        
    }
    
    private void doShowDriverInfo() throws Exception
    {
        CoreNode device = currentNode.findMyDevice();
        stdout.println("Model Name=" + device.getAttribute(CoreNode.MODEL_NAME, "UNKNOWN"));
        // Walks from the device to its driver and then to the GCP node. An exception in that chain
        // ends the whole listing before any table is printed.
        stdout.println("GCP Version=" + device.findMyDriver().findMyGcp().getAttribute(CoreNode.VERSION, "x.x.x")); 
        // Sections print in a fixed order, with a blank line after each table.
        doShowDriverInfoFirmware();
        stdout.println();
        doShowDriverInfoLimits();
        stdout.println();
        doShowDriverInfoInstanceOverrides();
        stdout.println();
        doShowNavigationOptions();
        stdout.println();
        doShowUiOptions();
        stdout.println();
    }
    
    /**
     * getDeclaredMethod is called with no parameter types, so it only finds no-argument methods
     * declared directly on the runtime class of di; inherited getters give UNKNOWN METHOD. The
     * args are still handed to invoke, and a mismatch there would give ILLEGAL ARG. Every caller
     * in this class passes none.
     */
    private String getValue(DriverInfo di, String methodName, Object...args)
    {
        Method method = null;
        try
        {
            method = di.getClass().getDeclaredMethod(methodName);
        }
        catch (SecurityException | NoSuchMethodException e)
        { /* ignore */ }
                       
        // SecurityException and NoSuchMethodException both leave method null, which becomes the
        // UNKNOWN METHOD marker.
        if (method == null)
            return "UNKNOWN METHOD";
        
        try
        {
            // Concatenating with an empty string turns the result into text, e.g. an Integer 5
            // becomes "5" and a null result becomes "null". Invoking a declared method that is not
            // accessible gives ILLEGAL ACCESS, because setAccessible is never called.
            return "" + method.invoke(di, args);
        }
        catch (IllegalArgumentException e)
        {
            return "ILLEGAL ARG";
        }
        catch (IllegalAccessException e)
        {
            return "ILLEGAL ACCESS";
        }
        catch (InvocationTargetException e)
        {
            // The cause thrown by the getter is checked. CoreNotFoundException shows NOT FOUND,
            // and any other cause shows INVOKE EXCEPTION.
            if (e.getTargetException() instanceof CoreNotFoundException)
                return "NOT FOUND";
            else
                return "INVOKE EXCEPTION";
        }
    }
    
    /**
     * Formats the label to width 35 and the first value to width 30 with CJIO.formatToLength,
     * matching the 35- and 30-character separator rows. At least one value is required, because
     * args[0] is read unconditionally; every caller here passes one.
     */
    private void printRow(String label, String...args)
    {
        stdout.print(CJIO.formatToLength(label, 35, true));
        stdout.print(" ");
    
        String value = args[0];
        // A null first value still takes up its 30-character column, so any second value stays
        // aligned.
        if (value != null)
            stdout.print(CJIO.formatToLength(value, 30, true));
        else
            stdout.print(CJIO.formatToLength(" ", 30, true));            
        
        // The optional second value is printed after one space without width formatting; only the
        // instance-override table passes it, and values past the second are ignored.
        if (args.length > 1)
        {
            String value2 = args[1];
            stdout.print(" ");
            stdout.print(value2);
                        
        }
        stdout.println();      
    }
    
    private void doShowDriverInfoFirmware() throws Exception
    {
      
        // pairs -- FROM STRUCTURE TO METHOD NAME
        String [][] methods = {
                           {"vendor_id", "getVendorId"},
                           {"device-type", "getDeviceType"},
                           {"main_image/filename", "getDriverMainFileName"},
                           {"main_image/file_number", "getMainFileNumber"},
                           {"main_image/ap_version", "getMainImageApplicationVersion"},
                           {"main_image/version", "getMainImageApplicationVersion"},
                           {"main_image/product_type", "getMainImageProductType"},
                           {"boot_image/filename", "getDriverBootFileName"},
                           {"boot_image/file_number", "getBootFileNumber"},
                           {"main_executable/filename", "getDriverMainExeFileName"},
                           {"coldstart_delay", "getColdStartTimeout"},
                           {"warmstart_delay", "getWarmStartTimeout"},
                           {"coldstart_delay_extra", "getColdStartExtraDelay"},
                           {"warmstart_delay_extra", "getWarmStartExtraDelay"},
                           {"warmstart_poll_timeout", "getWarmstartPollTimeout"},
                           {"manifest_file/file_name", "getManifestFileName"},
                           {"manifest_file/version", "getManifestVersion"},
                           {"apply_inactivity_timeout", "getApplyInactivityTimeout"},
                           {"apply_no_response_timeout", "getApplyNoResponseTimeout"},
                           {"prepare_inactivity_timeout", "getPrepareInactivityTimeout"},
                           {"logs/current_logs", "getCurrentLogsFileNumber"},
                           {"logs/archived_logs", "getArchiveLogsFileNumber"},
                           
                           };
        
        // A fresh DriverInfo is built for this table. The header and separator go through printRow
        // so they line up with the data rows.
        DriverInfo di = DriverInfo.create(currentNode);
        stdout.println("Firmware:");
        printRow("REFERENCE_NAME", "VALUE");
        printRow("===================================", "==============================");
        // Each pair is [reference name, getter name]. A getter name that does not exist prints
        // UNKNOWN METHOD in its row and does not stop the loop.
        for(String[] pair : methods)
        {
            printRow(pair[0], getValue(di, pair[1]));
        }
    }
    
    /**
     * Uses the same reflection lookup and row layout as the firmware table, with its own list of
     * reference names and getters.
     */
    private void doShowDriverInfoLimits() throws Exception
    {
        // pairs -- FROM STRUCTURE TO METHOD NAME
        String [][] methods = {
                           {"ucard_auto_device_id", "getUcardAutoDeviceId"},
                           {"max_cps", "getMaxCps"},
                           {"driver_classification", "getDriverClassification"},
                           {"equipment_classification", "getEquipmentClassifications"},
                           {"supported_mbs", "getSupportedMbs"},                          
                           {"source_file_alignment", "getSourceFileAlignment"},
                           {"source_file_overhead", "getSourceFileOverhead"},
                           {"product_integration_limit", "hasDriverIntegrationLimit"},
                           {"memory_archive_use_overrides", "getMemoryArchiveUseOverrides"},
                           {"supports_source_file_download", "supportsSourceFileDownload"},
                           {"supports_parameter_sets", "supportsParameterSets"},
                           {"supports_all_content_download", "supportsAllContentDownload"},
                           {"serial_number_identifier", "getSerialNumberIdentifier"},                                                      
                           {"bacview_browser_version", "getBacviewBrowserVersion"},
                           {"touchview_version", "getTouchviewVersion"},
                           {"supports_batch_mstp", "supportsBatchMstp"},
                           {"supports_all_content_download", "supportsAllContentDownload"},
                           {"supports_fwex_downloads", "supportsFwExDownloads"},
                           {"supports_backup_restore", "supportsBackupRestore"},
                           {"ccn_device_limit", "getCcnDeviceLimitValue"},
                           {"little_endian", "getLittleEndianValue"},
                           {"exception_schedule_description_support", "supportsExceptionDescriptions"},
                           {"compatible_product_types", "getCompatibleTypesValue"},
                           {"min_ram_required", "getMinimumRamRequired"},
                           {"supports_auto_network_number", "getSupportsAutoNetworkNumber"},
                           {"auto_network_types", "getAutoNetworkTypes"},
                           {"send_file_size_with_bundles", "getSendFileSizeWithBundles"},
                           {"trend_obj_net_visible_matches_parent", "getNetworkVisibleMatchesParent"},
                           {"supports_readfilemultiple", "getSupportsReadFileMultiple"},                          
                           {"array_resize_write_index", "getSupportsArrayResizeWriteIndex"},
                           {"array_resize_write_past_end", "getSupportsArrayResizeWritePastEnd"},
                           {"gen5_chunksize", "getGen5ChunkSize"}
                           
                           };
        
        // A separate DriverInfo is created here too, so this table does not depend on the firmware
        // section having run.
        DriverInfo di = DriverInfo.create(currentNode);
        
        stdout.println("Limits:");
        printRow("REFERENCE_NAME", "VALUE");
        printRow("===================================", "==============================");
        for(String[] pair : methods)
        {
            printRow(pair[0], getValue(di, pair[1]));
        }
    }
        
    /**
     * Unlike the navigation and UI sections, a CoreNotFoundException from getInstanceOverrides is
     * not caught here. It reaches builtinMain and ends the listing.
     */
    private void doShowDriverInfoInstanceOverrides() throws Exception
    {
        DriverInfo di = DriverInfo.create(currentNode);
        List<CoreNode> io = di.getInstanceOverrides();
        
        // The header and its blank line appear only when there is at least one override; an empty
        // list prints nothing.
        if (!io.isEmpty())
        {
            stdout.println("Instance Overrides:");
            printRow("EXPRESSION", "VALUE OR PATH", "IS VAL");
            printRow("===================================", "==============================", "======");
            stdout.println();
        }
            
        for(CoreNode iocn : io)
        {
            // Expression and value default to empty text when absent; the IS_VALUE_USER_PRESET
            // attribute is read without a default and goes in the third column.
            printRow(iocn.getAttribute(CoreNode.EXPRESSION, ""), 
                     iocn.getAttribute(CoreNode.VALUE, ""),
                     iocn.getAttribute(CoreNode.IS_VALUE_USER_PRESET));
        }
    }
    
    /**
     * A CoreNotFoundException thrown inside the try is swallowed, so a driver without navigation
     * options prints nothing here and the UI section still runs.
     */
    private void doShowNavigationOptions() throws Exception
    {
        DriverInfo di = DriverInfo.create(currentNode);
        try
        {
            List<CoreNode> io = di.getNavigationOptions();
        
            if (!io.isEmpty())
            {
                stdout.println("Navigation Options:");
                printRow("EXPRESSION", "VALUE");
                printRow("===================================", "==============================");
                stdout.println();
            }
            
            for(CoreNode iocn : io)
            {
                printRow(iocn.getAttribute(CoreNode.EXPRESSION, ""), iocn.getAttribute(CoreNode.VALUE, ""));
            }
        } catch (CoreNotFoundException e) {}
    }
    
    /**
     * Rows are labelled by each node's reference name instead of an EXPRESSION attribute;
     * CoreNotFoundException is swallowed just as for navigation options.
     */
    private void doShowUiOptions() throws Exception
    {
        DriverInfo di = DriverInfo.create(currentNode);
        try
        {        
            List<CoreNode> io = di.getUIOptions();
            
            if (!io.isEmpty())
            {
                stdout.println("UI Options:");
                printRow("REFERENCE NAME", "VALUE");
                printRow("===================================", "==============================");
                stdout.println();
            }
                
            for(CoreNode iocn : io)
            {
                printRow(iocn.getReferenceName(), iocn.getAttribute(CoreNode.VALUE, ""));
            }
        } catch (CoreNotFoundException e) {}
    }
}
