package com.callazo.green.commbase.api;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.Constant;

/**
 * A named integer setting of a connection (timeouts, retries, intervals), read from the
 * connection's "tuningparams" children and looked up by the constants below.
 */
public class TuningParameter extends CJNamedIntValue
{
    /** milliseconds to wait for a synchronous service request */
    public static final Constant DOSYNC = new Constant("dosync");
    /** milliseconds to wait for a confirmed request's answer */
    public static final Constant TIMEOUT = new Constant("timeout");
    /** retries of a confirmed request */
    public static final Constant RETRIES = new Constant("retries");
    /** seconds between foreign device re-registrations */
    public static final Constant BACNET_REGISTERFD_INTERVAL = new Constant("bacnet_registerfd_interval");
    /** milliseconds to hold a CMnet network while grabbed */
    public static final Constant CMNET_GRABNET = new Constant("cmnet_grabnet");
    /** seconds between CMnet new-trend registrations */
    public static final Constant CMNET_NEWTREND_REGISTER = new Constant("cmnet_newtrend_register");

    /**
     * Every parameter name, for listing and lookup by name.
     */
    public static final Constant[] alltuning = { DOSYNC, TIMEOUT, RETRIES, BACNET_REGISTERFD_INTERVAL,
                                                 CMNET_GRABNET, CMNET_NEWTREND_REGISTER };

    /**
     * Name and value are kept as given; nothing here checks the name against alltuning or the
     * range of the value.
     */
    public TuningParameter(String name, int value)
    {
        super(name, value);
    }
}
