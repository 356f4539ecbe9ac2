package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

/**
 * A user session for work the server does by itself (services, upgrades, command tools). It runs
 * as the root operator unless an operator is given, is not interactive, and sends user
 * notifications to the trace log under the service name.
 */
public class ServiceUserSession extends UserSession
{
    private static final CJTrace trace = new CJTrace(ServiceUserSession.class);

    private final String serviceName;

    /**
     * @param serviceName names the service in logs and in the session display name
     */
    public ServiceUserSession(String serviceName)
    {
        // A session made with only a name acts with the root operator's rights.
        this(serviceName, Operator.getRootOperator());
    }

    public ServiceUserSession(String serviceName, Operator operator)
    {
        super(operator, "service");
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    @Override
    public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message)
    {
        // Notifications are dropped unless general tracing is on, since a service session has no
        // user to show them to. A null detail text prints as "null".
        if (trace.general)
            trace.info(serviceName + ": " + (message.infoOnly ? "info: " : "error: ") + message.message + " (" + message.detailText + ")");
    }

    @Override
    public String getDisplayName()
    {
        // Shows the service name rather than the operator's, so services that all run as root can
        // still be told apart.
        return serviceName;
    }
}
