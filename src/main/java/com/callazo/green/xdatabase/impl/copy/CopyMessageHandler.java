/*
 * Turns row-by-row progress of a database copy into text messages for an optional listener.
 * copyStart counts the rows of every table in the source definition and records the start time and
 * reporting interval. rowCopied then sends a message about every 1% of rows, and copyEnd sends a
 * final message with the actual completion time. Without a listener, every public method returns
 * without doing anything, and copyStart opens no connection. Messages show a percentage, the row
 * counts and an estimated or actual completion time.
 */
package com.callazo.green.xdatabase.impl.copy;

import com.callazo.green.addonsupport.xdatabase.DatabaseCopyMessageListener;
import com.callazo.green.xdatabase.impl.DatabaseImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CopyMessageHandler {
    /**
     * Static and shared by every handler instance; it formats both estimated and actual completion
     * times.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM.dd HH:mm:ss z");

    @Nullable
    final
    DatabaseCopyMessageListener listener;
    private long started;
    private int totalRows;
    private int rowInterval;
    private int rowsMigrated;
    private Date completeDate;

    public CopyMessageHandler(@Nullable DatabaseCopyMessageListener listener) {
        this.listener = listener;
    }

    public void copyStart(DatabaseImpl database) {
        if(listener != null) {
            try {
                Connection connection = database.getNewConnection();
                // A separate connection is opened just to count rows. Because its close call is
                // inside the try, a failure in getRowCount leaves totalRows and rowInterval at
                // their previous values.
                totalRows = getRowCount(database.getDefinition().getTables(), connection);
                connection.close();
                started = new Date().getTime();
                // Sends one message per 1% of rows. For example, 250 rows gives an interval of 2.
                // With 50 rows, 50/100 is 0, and the max raises it to 1, so a message is sent for
                // every row.
                rowInterval = Math.max(totalRows / 100, 1);
                rowsMigrated = 0;
            } catch (SQLException ignore) { /* progress reporting is optional; failures are ignored */ }
        }
    }
     
    public void rowCopied() {
        if(listener == null)
            return;

        rowsMigrated ++;
        // If copyStart failed or was never called, rowInterval is still 0 and no message is
        // sent.
        if(rowInterval > 0 && (rowsMigrated % rowInterval) == 0) {
            sendNotification(false);
        }
    }

    public void copyEnd() {
        if(listener == null)
            return;

        sendNotification(true);
    }

    private void sendNotification(boolean isFinal) {
        //noinspection ConstantConditions
        listener.receiveMessage(getMessage(isFinal));
    }

    private int getRowCount(List<TableDefinition> tables, Connection connection) throws SQLException {
        int rows = 0;
        for(TableDefinition table : tables) {
            Statement statement = connection.createStatement();
            // Sums one COUNT(*) query per table; each result set has exactly one row, so a single
            // next() is enough.
            ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table.getName());
            rs.next();
            rows += rs.getInt(1);
            rs.close();
            statement.close();
        }
        return rows;
    }

    private String getMessage(boolean isFinal) {
        // Float division keeps fractions before the cast truncates. For example, 125 of 250 rows
        // gives 0.5 * 100 = 50%.
        int percent = (int)((((float)rowsMigrated) / totalRows) * 100);
        StringBuilder sb = new StringBuilder("[").append(percent).append("%] Progress: ");
        sb.append(rowsMigrated).append("/").append(totalRows).append(" Rows -");
        if(isFinal) // actual completion date
           appendActualComplete(sb);
        else // estimated completion date
           appendEstimatedComplete(sb);
        return sb.toString();
    }

    private void appendActualComplete(StringBuilder sb) {
        sb.append(" Migration Completed: ").append(sdf.format(new Date()));
    }

    private void appendEstimatedComplete(StringBuilder sb) {
        sb.append(" Estimated Completion: ").append(sdf.format(getCompletionDate()));
    }

    private Date getCompletionDate() {
        // The estimate is computed at the first progress message only, then the same date is
        // reused for every later message.
        if(completeDate == null) {
            long now = new Date().getTime();
            // Extrapolates linearly from elapsed time. For example, 10,000 ms for 100 rows is 100
            // ms per row; with 1,000 total rows that is 100,000 ms after started.
            double timePerRow = (double) (now - started) / rowsMigrated;
            double totalRunTime = timePerRow * totalRows;
            long endTime = started + (long) totalRunTime;
            completeDate = new Date(endTime);
        }
        return completeDate;
    }
}
