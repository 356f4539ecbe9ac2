/*
 * Turns a connection exception into a numeric status code and a readable message.
 * determineErrorCode and determineErrorMessage share the same branches: exception type first, then
 * substrings of the lower-cased message. Because of this the code and the text always describe the
 * same case, and getStatus packs both into a status marked "error".
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.comm.bacnetsc.api.SCConnectionStatus;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * This class will examine exceptions and return SCConnectionStatus with
 * error code and error message.
 */

class ExceptionExaminer {

    SCConnectionStatus getStatus(Exception ex)
    {
        SCConnectionStatus status = new SCConnectionStatus();
        status.statusMessage = "error";
        status.lastError = determineErrorMessage(ex);
        status.statusCode = determineErrorCode(ex);
        return status;
    }

    /**
     * SSLHandshakeException is a subclass of SSLException, so it must be tested first, or
     * handshake failures would fall into the generic TLS branch.
     */
    int determineErrorCode(Exception ex) {
        final int ERR_UNKNOWN_HOSTNAME = 190;
        final int ERR_CONNECTION_REFUSED = 194;
        final int ERR_CONNECT_TIMEOUT = 193;
        final int ERR_WEBSOCKET_CLOSED = 197;

        final int ERR_CERTIFICATE_EXPIRED = 185;
        final int ERR_AUTHENTICATION_FAILED = 188;
        final int ERR_CERTIFICATE_INVALID = 181;
        final int ERR_TLS_FAILED = 183;

        Throwable cause = ex.getCause();
        String exMsg = ex.getMessage();
        // A null message becomes "null" so the contains checks cannot throw; lower-casing means
        // "Connection Refused" still matches "refused".
        String examineMessage = exMsg == null ? "null" : exMsg.toLowerCase();
        if ( ex instanceof UnknownHostException)
            return ERR_UNKNOWN_HOSTNAME;

        else if ( ex instanceof ConnectException ) {
            if (examineMessage.contains("refused"))
                return ERR_CONNECTION_REFUSED;
            else if (examineMessage.contains("timeout") || examineMessage.contains("timed out"))
                return ERR_CONNECT_TIMEOUT;
            else
                return ERR_WEBSOCKET_CLOSED;

        } else if ( ex instanceof SSLHandshakeException ) {
            // An expired certificate is recognised by the cause's type rather than by message
            // text.
            if (cause instanceof CertificateExpiredException )
                return ERR_CERTIFICATE_EXPIRED;

            else if (examineMessage.contains("signature check failed"))
                return ERR_CERTIFICATE_INVALID;

            else if (examineMessage.contains("does not chain"))
                return ERR_CERTIFICATE_INVALID;

            else
                return ERR_AUTHENTICATION_FAILED;

        } else if (ex instanceof  SSLException) {
            if ( examineMessage.contains("connection abort"))
                return ERR_TLS_FAILED;
            else
                return ERR_AUTHENTICATION_FAILED;
        }
        // Any other exception type, including one whose message would match above, gives 0.
        return 0; // unknown condition
    }

    String determineErrorMessage(Exception ex) {
        Throwable cause = ex.getCause();
        String exMsg = ex.getMessage();
        if ( exMsg == null )
            exMsg  = "null";
        String examineMessage = exMsg.toLowerCase();
        if ( ex instanceof UnknownHostException)
            return "unknown host '" + ex.getMessage() + "'";

        else if ( ex instanceof ConnectException ) {
            if (examineMessage.contains("refused"))
                return "connection refused";
            else if (examineMessage.contains("timeout") || examineMessage.contains("timed out"))
                return "connect timeout";
            else
                return exMsg;

        } else if ( ex instanceof SSLHandshakeException ) {
            if (cause instanceof CertificateExpiredException )
                return "certificate expired";

            else if (examineMessage.contains("signature check failed"))
                return "certificate invalid or untrusted";

            else if (examineMessage.contains("does not chain"))
                return "certificate untrusted";

            else
                return exMsg;

        } else if (ex instanceof  SSLException) {
            if ( examineMessage.contains("connection abort"))
                return "certificate authentication failed";
            else
                return "TLS/certificate error - " + exMsg;

        } else
            return exMsg;
    }

}
