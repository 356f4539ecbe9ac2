/*
 * Holds a select's sequence number bounds together with the JDBC statement context that runs it;
 * the fields are protected so subclasses can set them.
 */
package com.callazo.green.core.database;

public class SelectContext
{
    protected long maxSeqNum;
    protected long minSeqNum;
    protected JdbcBridge.JdbcStatementContext stmtContext;

    public SelectContext()
    {
        // The no-argument form leaves both bounds at 0 and starts with a fresh statement context.
        stmtContext = new JdbcBridge.JdbcStatementContext();
    }

    public SelectContext(long maxSeqNum, long minSeqNum, JdbcBridge.JdbcStatementContext stmtContext)
    {
        this.maxSeqNum = maxSeqNum;
        this.minSeqNum = minSeqNum;
        this.stmtContext = stmtContext;
    }

    public long getMaxSeqNum()
    {
        return maxSeqNum;
    }

    public long getMinSeqNum()
    {
        return minSeqNum;
    }

    public JdbcBridge.JdbcStatementContext getStmtContext()
    {
        return stmtContext;
    }
}
