/*
 * Formats one audit entry as a header line of date, operator, node and summary separated by " | ",
 * then indented detail and reason lines, and writes it to a PrintWriter the subclass supplies.
 */
package com.callazo.green.core.data.audit;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes audit log entries as text:
 * <pre>
 * 2024-05-01 13:45:07 | operator | display name (path) | summary
 *     detail line
 *     Reason: reason
 * </pre>
 * A continued entry is marked "(contd)" after the operator.
 */
public abstract class AuditWriter
{
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String INDENT = "    ";

    protected void writeToConsumer(PrintWriter writer, Date dateStamp, String operator, String fullPath, String displayName,
                                   boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException
    {
        StringBuilder line = new StringBuilder();
        // A new SimpleDateFormat is made per call because that class is not thread-safe; a null
        // stamp prints the current time.
        line.append(new SimpleDateFormat(DATE_FORMAT).format(dateStamp == null ? new Date() : dateStamp));
        line.append(" | ").append(operator == null ? "" : operator);
        if (contd)
            line.append(" (contd)");
        line.append(" | ");
        // With both name and path set the node field reads, for example, "Pump (/a/b)"; with both
        // null it is empty.
        if (displayName != null)
            line.append(displayName).append(' ');
        if (fullPath != null)
            line.append('(').append(fullPath).append(')');
        line.append(" | ").append(summary == null ? "" : summary);
        writer.println(line);

        if (changeDetails != null)
        {
            for (Object detail : changeDetails)
                writer.println(INDENT + detail);
        }
        if (changeReason != null && changeReason.length() > 0)
            writer.println(INDENT + "Reason: " + changeReason);
        writer.flush();
        // PrintWriter hides I/O errors, so checkError after the flush is the only sign that a
        // write failed.
        if (writer.checkError())
            throw new AuditLogException("Error writing the audit log entry");
    }
}
