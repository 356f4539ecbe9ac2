package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

/**
 * Does CMnet services with a station through a running CMnet stack.
 * <p>
 * Stand-in part: the command codes of the who-are-you and status upload services (and the CMnet
 * IP header, see CMnetPacket) are not shown anywhere in this tree, so the services refuse with a
 * CMnetException instead of sending a guessed command.
 */
public class CMnetClientHelper
{
    private static final String NOT_AVAILABLE = " is not available in this build (the CMnet command format is not part of this source tree)";

    private CMnetProtocol protocol;

    public CMnetClientHelper(CMnetProtocol protocol)
    {
        this.protocol = protocol;
    }

    public CMnetProtocol getProtocol()
    {
        return protocol;
    }

    /** Stand-in: refuses, see the class comment. */
    public Buffer whoAreYou(CMnetAddressBinding binding, boolean oldStyle) throws CommException
    {
        throw new CMnetException("Who are you" + NOT_AVAILABLE, CMnetException.BUFFER_WRITE_FAILED,
                binding.getSite(), binding.getGateway(), -1, -1);
    }

    /** Stand-in: refuses, see the class comment. */
    public Buffer uploadPartialStatus(CMnetAddressBinding binding, int module, int fb, int offset, int size) throws CommException
    {
        throw new CMnetException("Status upload" + NOT_AVAILABLE, CMnetException.BUFFER_WRITE_FAILED,
                binding.getSite(), binding.getGateway(), module, fb);
    }

    /**
     * Lets go of the stack; it is stopped by its owner.
     */
    public void close()
    {
        protocol = null;
    }
}
