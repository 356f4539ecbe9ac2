package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

/**
 * Exception describing a Reject-Message-To-Network condition.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class RejectMessageToNetworkException extends CommException {

    /**
     * Construct a new <code>RejectMessageToNetworkException</code>.
     */
    public RejectMessageToNetworkException(final int reason) {
        super(reason);
    }

    /**
     * Construct a new <code>RejectMessageToNetworkException</code>.
     *
     * @param msg the exception message
     */
    public RejectMessageToNetworkException(final String msg, final int reason) {
        super(msg, reason);
    }

    // Unlike the (String, int) constructor, the number comes first here, followed by the message.
    public RejectMessageToNetworkException(final int errorNumber, final String msg) {
        super(errorNumber, msg);
    }
}
