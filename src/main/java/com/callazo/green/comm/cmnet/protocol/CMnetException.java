package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.commbase.api.CommException;

/**
 * An error of the CMnet communication layer. The reason is a CommException reason (e.g. 110, a
 * failed request) or one of the CMnet reasons from 28160 (0x6E00) upwards. The optional site,
 * gateway, module and program tell which station the error concerns; -1 means not given.
 */
public class CMnetException extends CommException
{
    /**
     * CMnet reasons run from 0x6E00 upwards. The gaps (28164..28167, 28169, 28172..28174) have no
     * text, and getTextForCMnetReason returns null for them.
     */
    public static final short BINDING_NOT_ESTABLISHED = 28160;   // 0x6E00
    public static final short BUFFER_WRITE_FAILED = 28161;
    public static final short BUFFER_READ_FAILED = 28162;
    public static final short INVALID_RESPONSE = 28163;          // 0x6E03
    public static final short BINDING_NOT_FOUND = 28168;         // 0x6E08
    public static final short VALUE_OUT_OF_RANGE = 28170;
    public static final short NETWORK_NOT_GRABBED = 28171;
    public static final short NAK_RECEIVED = 28175;
    public static final short COMPUTER_NAME_INVALID = 28176;

    private final int site;
    private final int gateway;
    private final int module;
    private final int program;

    public CMnetException(short reason)
    {
        // -1 for site, gateway, module and program means "not given", so buildMessage adds no
        // station part.
        this(null, reason, -1, -1, -1, -1);
    }

    public CMnetException(String msg, short reason)
    {
        this(msg, reason, -1, -1, -1, -1);
    }

    public CMnetException(short reason, int site, int gateway, int module, int program)
    {
        this(null, reason, site, gateway, module, program);
    }

    public CMnetException(String msg, short reason, int site, int gateway, int module, int program)
    {
        // The message has to be built in the super call, before the fields are set. Calling
        // buildMessage with nothing given passes a null message.
        super(buildMessage(msg, reason, site, gateway, module, program), reason);
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.program = program;
    }

    public int getSite()
    {
        return site;
    }

    public int getGateway()
    {
        return gateway;
    }

    public int getModule()
    {
        return module;
    }

    public int getProgram()
    {
        return program;
    }

    /**
     * Returns the text for a CMnet reason, or null for any other reason.
     */
    public static String getTextForCMnetReason(int reason)
    {
        // The short constants widen to int, so any other int reason, such as a CommException
        // reason like 110, reaches default.
        switch (reason)
        {
            case BINDING_NOT_ESTABLISHED: return "Address binding could not be established";
            case BUFFER_WRITE_FAILED: return "Cannot write to CMnet buffer";
            case BUFFER_READ_FAILED: return "Cannot read from CMnet buffer";
            case INVALID_RESPONSE: return "Missing or invalid response data";
            case BINDING_NOT_FOUND: return "Address binding not found";
            case VALUE_OUT_OF_RANGE: return "Value out of range for CMnet encoding";
            case NETWORK_NOT_GRABBED: return "Could not grab the direct network; other traffic is present";
            case NAK_RECEIVED: return "Negative acknowledgement received from device";
            case COMPUTER_NAME_INVALID: return "Cannot determine a valid CMnet computer name";
            default: return null;
        }
    }

    /**
     * Joins the CMnet reason text (if any), the caller's message (if any) and the station
     * "(site,gateway,module,program)" with the parts that were given.
     */
    private static String buildMessage(String msg, int reason, int site, int gateway, int module, int program)
    {
        StringBuilder sb = new StringBuilder();
        String text = getTextForCMnetReason(reason);
        if (text != null)
            sb.append(text);
        if (msg != null && !msg.isEmpty())
        {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(msg);
        }
        // Gateway, module and program are printed only inside the site part, so with site -1 none
        // of them appears. For example, reason 28175, msg "x", site 3, gateway -1, module 2 and
        // program -1 give "Negative acknowledgement received from device; x (site 3, module 2)".
        if (site != -1)
        {
            sb.append(sb.length() > 0 ? " " : "").append("(site ").append(site);
            if (gateway != -1)
                sb.append(", gateway ").append(gateway);
            if (module != -1)
                sb.append(", module ").append(module);
            if (program != -1)
                sb.append(", program ").append(program);
            sb.append(")");
        }
        // This is null rather than "" when nothing was given, e.g. reason 110 with no message and
        // site -1.
        return sb.length() > 0 ? sb.toString() : null;
    }
}
