/*
 * Holds one trace record (its trace source, time, error flag, message and optional throwable) and
 * renders it as a JavaScript "new TraceEntry(...)" expression.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceEntry
{
    private CJTrace traceFor;
    private Date time;
    private boolean isError;
    private String msg;
    private Throwable t;

    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private static DateFormat milliTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static DateFormat secondTimeFormat = new SimpleDateFormat("HH:mm:ss");


    public TraceEntry(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
    {
        this.traceFor = traceFor;
        this.time = time;
        this.isError = isError;
        this.msg = msg;
        this.t = t;
    }

    public CJTrace getTraceFor()
    {
        return traceFor;
    }

    public Date getTime()
    {
        return time;
    }

    public boolean isError()
    {
        return isError;
    }

    public String getMsg()
    {
        return msg;
    }

    public Throwable getThrowable()
    {
        return t;
    }

    public String toJavascript()
    {
        // Shows whole seconds when the slow timer is in use, otherwise milliseconds.
        String time = CJTrace.isUseSlowTimer() ? secondTimeFormat.format(getTime()) : milliTimeFormat.format(getTime());

        // Each string is escaped with CJIO.js and single-quoted, while the error flag is emitted
        // as a bare boolean. The stack trace argument is appended only when a throwable exists, so
        // the call has five or six arguments.
        return "new TraceEntry('" + CJIO.js(getTraceFor().getClassName()) + "'," +
               "'"+ CJIO.js(dateFormat.format(getTime())) + "'," +
               "'"+ CJIO.js(time) + "'," +
               isError() + ",'" +
               CJIO.js(msg) +
               (t != null ? "','" + CJIO.js(CJIO.traceToString(t)) : "") + "')";
    }
}
