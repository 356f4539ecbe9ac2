package com.callazo.green.commbase;

/**
 * Baud rates offered for serial connections.
 */
public enum BaudRates
{
    BR_9600(9600),
    BR_19200(19200),
    BR_38400(38400),
    BR_57600(57600),
    BR_76800(76800),
    BR_115200(115200);

    private final int baudRate;

    BaudRates(int baudRate)
    {
        this.baudRate = baudRate;
    }

    public int getBaudRate()
    {
        return baudRate;
    }

    /**
     * @return the constant for the rate, BR_115200 for null or a rate not offered
     */
    public static BaudRates getBaudRate(Integer rate)
    {
        // A rate that is not offered also falls back, e.g. 4800 gives BR_115200.
        if (rate != null)
        {
            for (BaudRates br : values())
                if (br.baudRate == rate.intValue()) return br;
        }
        return BR_115200;
    }

    public String toString()
    {
        // The plain number, e.g. "9600".
        return Integer.toString(baudRate);
    }
}
