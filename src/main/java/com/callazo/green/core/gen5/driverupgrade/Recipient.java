/*
 * Plain holder for a notification recipient, with two network-number constants. Both enums turn a
 * constant into its declaration index as a string, so UIRecipientType.GLOBAL gives "3". Reordering
 * the constants changes the values produced.
 */
package com.callazo.green.core.gen5.driverupgrade;

class Recipient
{
    final static String NETWORK_NUMBER_LOCAL  = "0";
    final static String NETWORK_NUMBER_GLOBAL = "65535";

    String pgId;
    String recipientType;
    String deviceInstance;
    String networkNumber;
    String macAddress;

    public enum RecipientType
    {
        DEVICE,
        ADDRESS;

        String stringOrdinal()
        {
            return String.valueOf(ordinal());
        }
    }

    public enum UIRecipientType
    {
        DEVICE,
        ADDRESS,
        LOCAL,
        GLOBAL;

        String stringOrdinal()
        {
            return String.valueOf(ordinal());
        }
    }
}
