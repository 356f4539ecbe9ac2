/*
 * Writes audit records to standard error, but only in developer mode, using the formatting
 * inherited from AuditWriter. Each instance creates its PrintWriter once and reuses it for every
 * write, and stop leaves it open.
 */
package com.callazo.green.core.data.audit;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class AuditConsoleWriter extends AuditWriter implements IAuditLog {
    private PrintWriter devWriter = new PrintWriter(System.err);
    private static final CJTrace trace = new CJTrace(AuditConsoleWriter.class);

    /**
     * Returns null outside developer mode, so callers must handle a missing console log.
     */
    public static IAuditLog getConsoleAuditLog() {
        AuditConsoleWriter consoleLog = null;
        if(CJProduct.isDeveloper()) {
            consoleLog = new AuditConsoleWriter();
            if (trace.detail)
                trace.info("Console auditing enabled");
        }
        return consoleLog;
    }

    public void stop() {
    }

    public void writeToConsumer(Date dateStamp, String operator, String fullPath, String displayName, boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException {
        super.writeToConsumer(devWriter, dateStamp, operator, fullPath, displayName, contd, summary, changeDetails, changeReason);
    }
}
