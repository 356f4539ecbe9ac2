/*
 * Runs as a timed event that starts the certificate expiration check in
 * ScCertificateExpirationAlarmService and then schedules its own next run.
 */
package com.callazo.green.core.services.support;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.services.ScCertificateExpirationAlarmService;

import java.util.Date;

public class CertCheckTimedEvent extends TimedEvent
{
    private final static CJTrace trace = new CJTrace(CertCheckTimedEvent.class);

    @Override
    public String getName()
    {
        return "BACnet/SC Certificate Expiration Check";
    }

    @Override
    public void run()
    {
        if (trace.general) trace.info("Checking for expired certificates and sending required alarms: "+new Date(System.currentTimeMillis()));
        ScCertificateExpirationAlarmService.performCertCheck();
        // This line is reached only after performCertCheck returns, so each completed run queues
        // the next one a day later.
        rescheduleInDays(1);
    }
}
