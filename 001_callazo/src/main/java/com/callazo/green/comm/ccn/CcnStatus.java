package com.callazo.green.comm.ccn;

/**
 * The status of a CCN point, as the status code a device reports with a value.
 */
public class CcnStatus
{
    /**
     * Status codes and their text.
     */
    public enum Status
    {
        NORMAL(0, ""),
        FORCED(1, "Forced"),
        ALARM(2, "Alarm"),
        COMM_FAILURE(3, "Comm Failure");

        private final int code;
        private final String text;

        Status(int code, String text)
        {
            this.code = code;
            this.text = text;
        }

        public int getCode()
        {
            return code;
        }

        public String getText()
        {
            return text;
        }

        /**
         * Returns the text of the status with the given code, or the code as text if it is not
         * known.
         */
        public static String getStatusText(int code)
        {
            for (Status status : values())
            {
                if (status.code == code)
                    return status.text;
            }
            return Integer.toString(code);
        }
    }

    private final int code;

    public CcnStatus(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public String getText()
    {
        return Status.getStatusText(code);
    }

    @Override
    public String toString()
    {
        return getText();
    }
}
