package com.callazo.green.comm.ccn;

/**
 * The status of a CCN point, as the status code a device reports with a value.
 */
public class CcnStatus
{
    /**
     * The text of status codes. The table of status texts of the devices is product data that the
     * source tree does not contain: 0 (normal) has an empty text, any other code is shown as its
     * number.
     */
    public static final class Status
    {
        /** Status of a value with nothing to report. */
        public static final int NORMAL = 0;

        private Status()
        {
        }

        /**
         * Returns the text of the status code.
         */
        public static String getStatusText(int code)
        {
            // A normal status gives empty text, so toString of a normal point status is blank. Any
            // other code prints as its decimal number, e.g. 3 gives "3".
            return code == NORMAL ? "" : Integer.toString(code);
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
