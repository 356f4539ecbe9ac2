/*
 * Builds a plain-text report of the trend database's pool, codec and timeout settings, followed by
 * the trend service's semaphore size and thread counts, and returns it as one string. Each line
 * pairs a label with the configuration key in parentheses and the value read at call time. Lines
 * whose key ends in an asterisk are timeouts that the footnote printed last explains.
 */
package com.callazo.green.core.process.util;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.trend.NetworkSemaphore;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowDatabaseProps {

    /**
     * Gets the values of the trend database and trend service properties.
     *
     * @return a presentable output of the the given database properties.
     */
    public String show() {

        // A PrintWriter built on a Writer writes straight through to the StringWriter, so toString
        // at the end sees every line without an explicit flush.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // Every database value below comes from this one DBInfo, fetched through the static trend
        // database accessor.
        DBInfo info = CoreDatabaseServer.getTrendDB().getBridge().getBridgeConnector().getDatabaseInfo();
        printWriter.println("Database Cardinality       (et.default.cardinality)          = " + info.getCardinality());
        printWriter.println("Protocol Buffer Size       (et.default.codecbuffersize)      = " + info.getCodecBufferSize());
        printWriter.println("Codec ID                   (et.default.codecid)              = " + info.getCodecId());
        // The boolean is printed as a unit name: true prints BYTES and false prints SAMPLES.
        printWriter.println("Protocol Buffer Size Units (et.default.codeclimitbybytes)    = " +
                (info.isCodeclimitbybytes() ? "BYTES" : "SAMPLES"));
        printWriter.println("Acquire Conn. Lock Timeout (et.default.acqconnlocktimeout)*  = " +
                info.getAcqConnLockTimeout());
        printWriter.println("Max Database Pool Size     (db.pool.maxsize)                 = " +
                info.getMaxPoolSize());
        printWriter.println("Max Database Statements    (db.pool.maxstatements)           = " +
                info.getMaxStatements());
        printWriter.println("Min Database Pool Size     (db.pool.minsize)                 = " +
                info.getMinPoolSize());
        printWriter.println("Database Helper Threads    (db.pool.numhelperthreads)        = " +
                info.getNumHelperThreads());
        printWriter.println("Max Connection Age         (db.pool.maxconnectionage)*       = " +
                info.getMaxConnectionAge());
        printWriter.println("Connection Acquire Count   (db.pool.acqincrement)            = " +
                info.getAcqIncrement());
        printWriter.println("Pool Checkout Timeout      (db.pool.checkouttimeout)*        = " +
                info.getCheckoutTimeout());
        printWriter.println("Max. Connection Idle Time  (db.pool.maxconnectionidletime)*  = " +
                info.getMaxConnectionIdleTime());

        // These three values come from static accessors of the trend service classes, not from
        // DBInfo.
        printWriter.println("Trend Semaphore Size       (trend.service.semaphore_size)    = " +
                NetworkSemaphore.getSemaphoreSize());
        printWriter.println("Trend Field comm threads   (trend.service.field.comm.threads)= " +
                TrendHistorianAPIs.getNumberOfThreadsForFieldComm());
        printWriter.println("Trend DB access threads    (trend.service.dataaccess.threads)= " +
                TrendHistorianServiceFactory.getNumberOfThreadsForNonFieldComm());

        printWriter.println();
        // Explains the starred lines: 0 or Integer.MAX_VALUE (2147483647) means the timeout or
        // wait has no limit.
        printWriter.println("* 0 or 2147483647 indicates an idefinite or infinite timeout or wait duration");
        return stringWriter.toString();
    }
}
