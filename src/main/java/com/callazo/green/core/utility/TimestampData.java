package com.callazo.green.core.utility;

/**
 * The start of a timed operation (performance traces of discovery): its id, message and start
 * time.
 */
public class TimestampData
{
    private final String id;
    private final String msg;
    private final long startTime;

    public TimestampData(String id, String msg)
    {
        this.id = id;
        this.msg = msg;
        // Taken when the object is built, so create it as the operation starts.
        this.startTime = System.currentTimeMillis();
    }

    public String getId()
    {
        return id;
    }

    public String getMsg()
    {
        return msg;
    }

    /** Milliseconds since 1970 when the operation started. */
    public long getStartTime()
    {
        return startTime;
    }
}
