/*
 * Handles BACnet confirmed service 20 by decoding a reinitialize command and an optional password,
 * then checking the password against the one given at construction. When the password matches and
 * the command is 0, 1 or 7, it acknowledges the request and then calls activateChanges on every
 * BACnet/IP connection from ConnectionManager in a background thread. Any other command gets an
 * unsupported-functionality error, a wrong password gets a security error, and a decode failure
 * gets a reject.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.commbase.api.CommEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for Reinitialize Device to activate network port changes
 */
public class ReinitializeDeviceServiceExecute implements BACnetConfirmedServiceExecutor
{
    /**
     * Must be non-null, because validatePassword calls equals on it with the received password.
     */
    private final String activateChangesPassword;
    ReinitializeDeviceServiceExecute(String activateChangesPassword)
    {
        this.activateChangesPassword = activateChangesPassword;
    }
    @Override
    public void execute(@NotNull HostBACnetServer server, @NotNull BACnetServiceRequest request, @NotNull BACnetConfirmedServiceResponse response)
    {
        System.out.println("BACnet reinitialize device service executing");
        ServiceDecoder decoder = request.getDecoder();
        int reinitCommand;
        // When the optional context 1 tag is absent, this initial value is what gets compared with
        // the configured password.
        String password = "";
        try
        {
            // context 0: reinitialized state of device, context 1: optional password
            reinitCommand = decoder.forContext(0).enumerated().asInt();
            if (decoder.isContext(1))
                password = decoder.forContext(1).stringAsString();
        }
        catch (EncodeDecodeException e)
        {
            // Any decode failure, including a missing context 0 tag, rejects the request and runs
            // no reinit.
            response.sendReject(RejectReasons.invalidTag);
            return;
        }
        if (validatePassword(password))
        {
            switch (reinitCommand)
            {
                case 0: // handled the same way as activate changes
                case 1:
                case 7: // activate changes
                    // The acknowledgement goes out before executeReinit starts the thread, so the
                    // reply is sent before any connection is restarted.
                    response.sendSimpleResponse();
                    executeReinit();
                    break;
                default:
                    response.sendError(ErrorClasses.services, ErrorCodes.optionalFunctionalityNotSupported);
            }
        }
        else
        {
            response.sendError(ErrorClasses.security, ErrorCodes.passwordFailure);
        }
    }

    private void executeReinit()
    {
        // Activates pending network port changes on all BACnet/IP based connections in a background thread.
        Thread thread = new Thread(() ->
        {
            // A failure on one connection is logged and the loop moves on to the next, so the
            // remaining connections still get activated.
            for (Connection connection : ConnectionManager.getConnections())
            {
                if (connection instanceof BACnetIPConnectionBase)
                    try
                    {
                        ((BACnetIPConnectionBase) connection).activateChanges();
                    }
                    catch (ConnectionException e)
                    {
                        CommEnvironment.logError(4024, "Cannot restart connection after network port changes");
                    }
            }
            System.out.println("BACnet reinitialize device service completed");

        });
        thread.start();
    }

    private boolean validatePassword(String password)
    {
        return activateChangesPassword.equals(password);
    }

    @Override
    public int getServiceNumber()
    {
        // This number is how the host server routes ReinitializeDevice requests to this executor.
        return 20;
    }
}
