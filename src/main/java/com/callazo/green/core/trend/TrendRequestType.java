package com.callazo.green.core.trend;

/**
 * The kinds of request the trend historian service handles. Each has the numeric type code put
 * on the service request and the texts traced when its processing starts and ends.
 */
public enum TrendRequestType
{
    /**
     * Service requests carry these codes, so each code must stay unique and unchanged; fromType
     * returns the first kind with the code.
     */
    TREND_DATA_REQUEST(1, "trend data request"),
    CALC_DATA_REQUEST(2, "calculated trend data request"),
    MANUAL_LOG_TRENDS(3, "manual trend logging"),
    AUTO_LOG_TRENDS(4, "automatic trend logging"),
    BULK_LOG_TRENDS(5, "bulk trend logging"),
    BUFFER_READY_EVENT(6, "trend buffer ready notification"),
    META_DATA_REQUEST(7, "trend metadata request"),
    DELETE_ALL_TRENDLOG_TRENDS(8, "deletion of all trends of a trend log"),
    AUTODELETE(9, "automatic deletion of expired trends"),
    LOAD_AUTODELETE(10, "loading of the automatic trend deletion"),
    LOG_START_TREND(11, "logging of trend start record"),
    LOG_STOP_TREND(12, "logging of trend stop record"),
    LOG_COLOR_REQUEST(13, "logging of trend colors"),
    CUSTOM_REQUEST(14, "custom trend request");

    private final int type;
    private final String description;

    TrendRequestType(int type, String description)
    {
        this.type = type;
        this.description = description;
    }

    /**
     * @return the type code of service requests of this kind
     */
    public int getType()
    {
        return type;
    }

    public String getStartProcessingMsg()
    {
        // For example, "Start processing trend data request".
        return "Start processing " + description;
    }

    public String getEndProcessingMsg()
    {
        return "End processing " + description;
    }

    /**
     * @return the kind with the type code, or null
     */
    public static TrendRequestType fromType(int type)
    {
        // An unknown code gives null, not an exception.
        for (TrendRequestType t : values())
            if (t.type == type)
                return t;
        return null;
    }
}
