/*
 * Runs the BACnet/SC certificate expiry check on the shared timed event and turns each problem
 * certificate into a system alarm through ErrorManager. start reads the check-time node and
 * schedules the event at the next such time, or with no time when none can be read. The write
 * handler and stop reschedule or cancel that same static event. performCertCheck lists the
 * keystore files, loads each one's certificates and passes each to checkCertificate, which sorts
 * it into expired, expiring or fine against one fixed instant.
 */
package com.callazo.green.core.services;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.handler.PostWriteHandler;
import com.callazo.green.core.services.support.CertCheckTimedEvent;
import com.callazo.green.core.utility.ErrorManager;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Watches the certificates of the BACnet/SC connection keystores (&lt;system&gt;/certs/*.p12) and
 * raises system alarms for certificates that have expired or expire within the warning period
 * (product property {@value #WARNING_DAYS_PROPERTY}, default 30 days). The check runs daily at
 * the time set in the system settings ({@value #CHECK_TIME_PATH}), or now and then daily when
 * none is set.
 */
public class ScCertificateExpirationAlarmService
{
    private static final CJTrace trace = new CJTrace(ScCertificateExpirationAlarmService.class);

    public static final String CHECK_TIME_PATH = "/trees/config/system/sccerts/checktime";
    public static final String WARNING_DAYS_PROPERTY = "bacnetsc.cert.expiration.warning.days";
    private static final int DEFAULT_WARNING_DAYS = 30;
    private static final String KEYSTORE_EXT = ".p12";

    /** Error numbers of the system alarms. */
    private static final int ERROR_CERT_EXPIRED = 1960;
    private static final int ERROR_CERT_EXPIRING = 1961;
    private static final int ERROR_CERT_UNREADABLE = 1962;

    /**
     * The one event shared by start, stop and the write handler, so scheduling from any of them
     * replaces the previous pending run.
     */
    private static final CertCheckTimedEvent event = new CertCheckTimedEvent();

    private ScCertificateExpirationAlarmService()
    {
    }

    /** Reschedules the daily check when its time setting changes. */
    public static class ScCertExpirationTimeChangeHandler implements PostWriteHandler
    {
        public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
        {
            // Only writes registered under this key (compared case-insensitively) reschedule the
            // check; any other key is ignored.
            if (handlerKey.equalsIgnoreCase("sccerts_exp"))
            {
                if (trace.general)
                    trace.info("Rescheduling the BACnet/SC certificate expiration check");
                // Cancelled first so that a new time never leaves a second run pending.
                event.unschedule();
                // A time node that was written is used directly; anything else goes back through
                // start, which reads the setting again and falls back to an immediate check.
                if (node instanceof CoreTimeNode)
                    event.schedule(nextCheckTime((CoreTimeNode) node));
                else
                    start();
            }
        }
    }

    public static void start()
    {
        event.unschedule();
        // Stays null when the node is missing or is not a time node, which leads to the schedule
        // call without a time.
        Date time = null;
        try (CoreDataSession session = CoreDataSession.open(1))
        {
            CoreNode node = session.getRoot().evalToNode(CHECK_TIME_PATH);
            if (node instanceof CoreTimeNode)
                time = nextCheckTime((CoreTimeNode) node);
        }
        catch (CJException e)
        {
            // A path that cannot be evaluated is treated the same as no time being set.
            if (trace.detail)
                trace.info("No certificate check time set (" + CHECK_TIME_PATH + "), checking now and daily");
        }
        if (time != null)
            event.schedule(time);
        else
            event.schedule();
    }

    public static void stop()
    {
        event.unschedule();
    }

    /**
     * Checks every connection keystore now and raises an alarm per certificate that has expired
     * or soon expires.
     */
    public static void performCertCheck()
    {
        // listFiles returns null when the directory does not exist or cannot be read; no alarm is
        // raised then.
        File[] keystores = new File(BACnetSCConnectionKeystore.getKeystoreDir())
            .listFiles((dir, name) -> name.endsWith(KEYSTORE_EXT));
        if (keystores == null)
            return;
        int warningDays = CJProduct.getIntProperty(WARNING_DAYS_PROPERTY, DEFAULT_WARNING_DAYS);
        // One instant is taken for all certificates, so every one is judged against the same
        // moment.
        long now = System.currentTimeMillis();
        for (File keystore : keystores)
        {
            // Strips the extension to get the connection reference, e.g. "conn7.p12" gives
            // "conn7".
            String connRef = keystore.getName().substring(0, keystore.getName().length() - KEYSTORE_EXT.length());
            try
            {
                Map<String, X509Certificate> certificates = new BACnetSCConnectionKeystore(connRef).loadCertificates();
                for (Map.Entry<String, X509Certificate> entry : certificates.entrySet())
                    checkCertificate(connRef, entry.getKey(), entry.getValue(), now, warningDays);
            }
            catch (Exception e)
            {
                if (trace.general)
                    trace.error("Cannot read the BACnet/SC keystore of " + connRef, e);
                // One unreadable keystore raises its own alarm and the loop goes on with the
                // others.
                ErrorManager.logError(ERROR_CERT_UNREADABLE, "Cannot read the BACnet/SC keystore of connection " + connRef + ": " + e.getMessage());
            }
        }
    }

    private static void checkCertificate(String connRef, String alias, X509Certificate certificate, long now, int warningDays)
    {
        Date notAfter = certificate.getNotAfter();
        String subject = certificate.getSubjectX500Principal().getName();
        // A certificate whose end time equals now counts as expired.
        if (notAfter.getTime() <= now)
        {
            ErrorManager.logCriticalError(ERROR_CERT_EXPIRED, "BACnet/SC certificate '" + alias + "' (" + subject
                + ") of connection " + connRef + " expired on " + notAfter);
        }
        else if (notAfter.getTime() - now <= TimeUnit.DAYS.toMillis(warningDays))
        {
            // toDays truncates; 36 hours left reports 1 day, under 24 hours reports 0. The window
            // is inclusive, so with 30 warning days a certificate ending exactly 30 days out still
            // warns.
            long days = TimeUnit.MILLISECONDS.toDays(notAfter.getTime() - now);
            ErrorManager.logError(ERROR_CERT_EXPIRING, "BACnet/SC certificate '" + alias + "' (" + subject
                + ") of connection " + connRef + " expires in " + days + " days, on " + notAfter);
        }
    }

    private static Date nextCheckTime(CoreTimeNode timeNode)
    {
        try
        {
            Date time = timeNode.getValue().getTimeRelativeToNow();
            // A resolved time already past is moved one day on, e.g. a 02:00 setting read at 09:00
            // gives 02:00 tomorrow.
            if (time.getTime() < System.currentTimeMillis())
                time.setTime(time.getTime() + 24L * 3600000L);
            return time;
        }
        catch (CJException e)
        {
            // An unreadable time gives the current moment, so the check runs right away.
            return new Date();
        }
    }
}
