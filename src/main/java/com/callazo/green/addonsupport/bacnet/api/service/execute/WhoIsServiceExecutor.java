package com.callazo.green.addonsupport.bacnet.api.service.execute;

public interface WhoIsServiceExecutor extends BACnetUnconfirmedServiceExecutor
{
    /**
     * Callback for Who-Is traffic in both directions, covering requests received from the network
     * and requests sent through the API. Out-of-range device instances are filtered out before the
     * callback runs. A value of -1 marks a Who-Is that carries no range.
     */
    interface Listener
    {
        /**
         * Called if either a WhoIs was received or sent with a device instance
         * in range or an empty WhoIs(range). If a message is received from
         * another device and has an out of range id, it is not relayed to
         * the listener. If WHOIS generated from the API does not falling in
         * range, it also does not call the listener.
         *
         * Note that the indication flows both in from network and out from API
         * in this same manner.
         * <p></p>
         * @param deviceInstance  the deviceInstance associated with the WhoIs or -1 if the message
         *                        is a range modifier WhoIs (the whoIsMessageContent is an empty
         *                        unconfirmed WhoIs).
         */
        void handleWhoIs(int deviceInstance);
    }

    /**
     * Register and unregister presumably pair on the same listener instance, so keep a reference
     * to the listener in order to remove it later.
     */
    void register(Listener listener);
    void unregister(Listener listener);
}
