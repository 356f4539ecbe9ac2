package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.ClientConfig;

/**
 * Various operating system and environment related method
 */
public class CJSystem
{
    private final static CJTrace trace = new CJTrace(CJSystem.class);
    private static String instancePortalServiceName = "http://" + System.getenv("INSTANCEPORTAL_HOST") + ":8080/mgttool";
    /**
     * static instance for shutdown-hook to set date and time when the VM exits.
     */
    private static DateAndTimeShutdownHook dateAndTimeShutdownHook = null;
    /**
     * Only touched when CJProduct.isAOpen() is true, or by the shutdown hook when
     * deleteRestoreMarkerFileOnExit is set; on other products this file is left alone.
     */
    private final static File restoreMarkerFile = new File(CJProductDirectories.getBaseDir(), "etc/cvu/restore.note");
    private static boolean deleteRestoreMarkerFileOnExit = false;

    /**
     * Sets the VM to change system time and date at VM exit
     * @param calendar Calendar containing the new time and date for the system
     */
    public static synchronized void setDateAndTimeOnSystemExit(Calendar calendar)
    {
        // The hook is created and registered once per VM; later calls only replace its timezone
        // and time offset, so the last calendar passed before exit wins.
        if (dateAndTimeShutdownHook == null)
        {
            dateAndTimeShutdownHook = new DateAndTimeShutdownHook();
            // On a product where isAOpen() is true the hook is never registered, so run() does not
            // fire at exit; the change is pushed at once by setTimeAndDate instead.
            if (!CJProduct.isAOpen())
            {
                Runtime.getRuntime().addShutdownHook(dateAndTimeShutdownHook);
            }
        }
        dateAndTimeShutdownHook.setTimeAndDate(calendar);
    }

    /**
     * Checks to see if VM set to change system time and date at VM exit
     */
    public static synchronized boolean isDateTimeShutdownSet()
    {
        // True after the first call even when the hook was not registered or nothing needs
        // changing.
        return dateAndTimeShutdownHook != null;
    }

    /**
     * Checks to see if the restore marker file exists or not
     */
    public static synchronized boolean restoreMarkerFileExists()
    {
        return restoreMarkerFile.exists();
    }

    /**
     * Marks the restore marker file to be deleted by the shutdown hook on VM exit
     */
    public static synchronized void deleteRestoreMarkerFileOnExit()
    {
        deleteRestoreMarkerFileOnExit = true;
    }

    /**
     * Sets the system timezone by running the settz script
     * @param tz the new timezone
     */
    private static void setTimeZone(TimeZone tz) throws IOException, InterruptedException
    {
        // Runs only where isAOpen() is true; any other product returns without changing the
        // timezone.
        if ( !CJProduct.isAOpen() )
            return;
        String tzCmd = "scripts/settz " + tz.getID();
        if(trace.general) trace.info("Executing " + tzCmd);
        // The exit codes of settz map as follows: 1 means an unknown zone, 2 and 3 are write
        // failures; any other code, including 0, counts as success.
        int exitCode = MonitoredLauncher.pumpProcessAndBlock(Runtime.getRuntime().exec(tzCmd), null, null);
        if(exitCode == 1)
            throw new IllegalArgumentException("Timezone not supported on this computer: " + tz.getID());
        if(exitCode == 2)
            throw new IOException("Error updating localtime");
        if(exitCode == 3)
            throw new IOException("Error updating system configuration");
    }

    /**
     * Sets the time of the system for VM exit
     * @param dateAndTime Date object containing new time/date that system needs to
     * be set to
     */
    private static void setTime(Date dateAndTime)
            throws IOException, InterruptedException
    {
        // Windows sets the date and the time with two separate commands; their exit codes are
        // ignored, so a failure here is silent.
        if(CJProduct.isOsWindows())
        {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy");
            String dateCmd = "cmd /c date " + dateFormatter.format(dateAndTime);
            if(trace.general) trace.info("Executing " + dateCmd);
            MonitoredLauncher.pumpProcessAndBlock(Runtime.getRuntime().exec(dateCmd), null, null);
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
            String timeCmd = "cmd /c time " + timeFormatter.format(dateAndTime);
            if(trace.general) trace.info("Executing " + timeCmd);
            MonitoredLauncher.pumpProcessAndBlock(Runtime.getRuntime().exec(timeCmd), null, null);
        }
        else
        {
            // This is the MMddHHmmyyyy.ss argument form of date; for example 5 March 2024 at
            // 14:07:09 becomes 030514072024.09.
            SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy.ss");
            String cmd = "/bin/date " + formatter.format(dateAndTime);
            if(trace.general) trace.info("Executing " + cmd);
            MonitoredLauncher.pumpProcessAndBlock(Runtime.getRuntime().exec(cmd), null, null);
            // Copies the new system time to the hardware clock as UTC so it survives a reboot.
            if(CJProduct.isOsLinux())
                MonitoredLauncher.pumpProcessAndBlock(Runtime.getRuntime().exec("/sbin/hwclock -w -u"), null, null);
        }
    }

    /**
     * Sends the new time and timezone of the appliance to the instance portal
     * @param tz the new timezone
     * @param dateAndTime the new date and time
     */
    private static void setApplianceTimeAndTimezone(TimeZone tz, Date dateAndTime)
    {
        String timezone = tz.getID();
        // Uses the same MMddHHmmyyyy.ss layout as setTime so the portal gets the time in the date
        // command's form.
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy.ss");
        String time = formatter.format(dateAndTime);

        // short delay before sending the new time and timezone
        try { Thread.sleep(4000); } catch (Exception ignored) { }
        // The group id is always sent as "optional"; only the time and the zone id vary.
        CJSystem.updateTimeAndTimezone(time, "optional", timezone);
    }
    
    /**
     * Setup for machine restart by adding a file. The file is deleted by the
     * shutdown hook on VM exit.
     * @throws Exception
     */
    private static void setupForMachineRestart() throws Exception
    {
        if ( !CJProduct.isAOpen() )
            return;

        // The path is shared with cleanupMachineRestart; both must name the same file.
        String rebootFileName = "/tmp/reboot.info";

        File rebootFile = new File(rebootFileName);
        if ( !rebootFile.exists() )
        {
            rebootFile.createNewFile();
        }
    }

    /**
     * Cleanup and remove reboot status file after changing system time and date
     * @throws Exception
     */
    private static void cleanupMachineRestart() throws Exception
    {
        if ( !CJProduct.isAOpen() )
            return;

        String rebootFileName = "/tmp/reboot.info";

        File rebootFile = new File(rebootFileName);
        if ( rebootFile.exists() )
        {
            rebootFile.delete();
        }
    }

    /**
     * Cleanup and remove system restore file
     */
    public static void cleanupRestoreMarkerFile()
    {
        if ( CJProduct.isAOpen() )
        {
            restoreMarkerFile.delete();
        }
    }

    /**
     * Updates realtime clock and system timezone
     * @param time String containing time
     * @param tzGroupId string containing timezone group
     * @param tzId string containing timezone id
     */
    public static void updateTimeAndTimezone(String time, String tzGroupId, String tzId)
    {
        // These keys become the JSON field names that the portal endpoint reads.
        Map<String, String> tzMap = new HashMap<String, String>();

        tzMap.put("time", time);
        tzMap.put("tzGroupId", tzGroupId);
        tzMap.put("tzId", tzId);

        ClientConfig config = new ClientConfig();
        Client client = ClientBuilder.newClient(config);
        WebTarget target = client.target(instancePortalServiceName).path("api/internal/appliance/time/config");
        Invocation.Builder invocationBuilder =  target.request(MediaType.APPLICATION_JSON);
        if(trace.verbose)
            trace.info("***** updateTimeAndTimezone: time="+time+" tzGroupId="+tzGroupId+" tzId="+tzId+" *****");
        try {
            String jsonPayload = new ObjectMapper().writeValueAsString(tzMap);
            // The PUT response is not checked; a failed HTTP call is not reported, and only a JSON
            // failure is printed.
            invocationBuilder.put(Entity.entity(jsonPayload, MediaType.APPLICATION_JSON));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restart IvuServer
     */
    public static void restartIvuServer()
    {
        // short delay before requesting the restart
        try { Thread.sleep(2000); } catch (Exception ignored) { }

        ClientConfig config = new ClientConfig();
        Client client = ClientBuilder.newClient(config);
        WebTarget target = client.target(instancePortalServiceName).path("api/internal/appliance/server/restart");
        Invocation.Builder invocationBuilder =  target.request(MediaType.APPLICATION_JSON);
        // A synchronous GET; its response is ignored and the client is not closed.
        invocationBuilder.get();
        System.out.println("Completed restartIvuServer");
    }

    // prevent instantiation
    private CJSystem() { }

    /**
     * Shutdown-hook Thread to change system date and time on VM exit.
     */
    private static class DateAndTimeShutdownHook extends Thread
    {
        public TimeZone tz;
        public long timeDiff;

        /**
         * Sets system time and date when VM exits
         */
        public void run()
        {
            // Timezone goes first so the time computed below is formatted in the new default zone.
            try
            {
                if ( tz != null)
                    setTimeZone(tz);
                if ( timeDiff != 0)
                    setTime(new Date(System.currentTimeMillis()-timeDiff));
            }
            catch (Exception e)
            {
                CJProduct.logFault("Error setting date and time on system exit", e);
            }
            // Cleanup runs in its own try so it still happens when setting the time fails.
            try
            {
                cleanupMachineRestart();
                if (deleteRestoreMarkerFileOnExit)
                {
                    restoreMarkerFile.delete();
                }
            }
            catch (Exception e)
            {
                CJProduct.logFault("Error removing reboot status file", e);
            }
        }

        public void setTimeAndDate(Calendar calendar)
        {
            tz = calendar.getTimeZone();

            /* make a copy of the calendar so we don't modify the original calendar's tz */
            Calendar newCal = (Calendar)calendar.clone();
            newCal.setTimeZone(TimeZone.getDefault());

            long newUTC = newCal.getTimeInMillis();
            // A positive timeDiff means the requested time is in the past.
            timeDiff = System.currentTimeMillis() - newUTC;
            // This only returns early when the zone is null and the times match to the
            // millisecond; in practice the clock almost always differs, so this seldom returns.
            if (tz == null && timeDiff == 0)
                return; /* no timezone and no time difference, nothing to change */
            if ( CJProduct.isAOpen() )
            {
                // Runs on a separate thread because setApplianceTimeAndTimezone sleeps 4 s before
                // it calls the portal.
                Thread setTimeThread = new Thread(() -> setApplianceTimeAndTimezone(tz, new Date(System.currentTimeMillis()-timeDiff)));
                setTimeThread.start();
            }
            try
            {
                // Creates the marker file on every call that gets past the early return; the
                // shutdown hook deletes it.
                setupForMachineRestart();
            }
            catch (Exception e)
            {
                CJProduct.logFault("Error creating reboot status file", e);
            }
        }
    }
}
