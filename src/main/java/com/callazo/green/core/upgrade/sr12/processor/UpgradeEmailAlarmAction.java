/*
 * Ensures an email or alpha pager alarm action's parameters node has transportprotocol and
 * smtpserverport children, cloning any missing one from the matching notification clone
 * definition. It then copies protocol and port settings from product properties into those
 * children. The action kind comes from the DEFINITION attribute and selects both the pair of clone
 * source paths and the pair of property names. Clone sources are resolved first, so a missing
 * definition fails before any child is created. Properties left empty keep the existing or cloned
 * values as they are.
 */
package com.callazo.green.core.upgrade.sr12.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class UpgradeEmailAlarmAction implements Processor
{
    private static final String EMAIL_TRANSPORT_PROTOCOL_CLONE_SRC_PATH = "#notificationclones/emailra/parameters/transportprotocol";
    private static final String EMAIL_SMTP_SERVER_PORT_CLONE_SRC_PATH = "#notificationclones/emailra/parameters/smtpserverport";
    private static final String ALPHA_PAGER_TRANSPORT_PROTOCOL_CLONE_SRC_PATH = "#notificationclones/alphapagerra/parameters/transportprotocol";
    private static final String ALPHA_PAGER_SMTP_SERVER_PORT_CLONE_SRC_PATH = "#notificationclones/alphapagerra/parameters/smtpserverport";

    private static final String TRANSPORT_PROTOCOLS_DEFS_PATH = "#commonui/smtp_transport_protocols";

    @Override
    public void execute(CoreNode alarmActionRootNode)
    {
        // Any definition other than the alpha pager one, compared ignoring case, is handled as an
        // email action.
        boolean isEMailAction = true;

        if(alarmActionRootNode.getAttribute(CoreNode.DEFINITION).equalsIgnoreCase("#notificationclones/alphapagerra"))
            isEMailAction = false;

        CoreNode transportProtocolCloneSource;
        CoreNode smtpServerPortCloneSource;

        try
        {
            String transportProtocolCloneSrcPath =
                    (isEMailAction ? EMAIL_TRANSPORT_PROTOCOL_CLONE_SRC_PATH : ALPHA_PAGER_TRANSPORT_PROTOCOL_CLONE_SRC_PATH);
            String smtpServerPortCloneSrcPath =
                    (isEMailAction ? EMAIL_SMTP_SERVER_PORT_CLONE_SRC_PATH : ALPHA_PAGER_SMTP_SERVER_PORT_CLONE_SRC_PATH);

            // Paths are evaluated relative to the action root node, and a failed evaluation is
            // reported as an integrity error.
            transportProtocolCloneSource = alarmActionRootNode.evalToNode(transportProtocolCloneSrcPath);
            smtpServerPortCloneSource = alarmActionRootNode.evalToNode(smtpServerPortCloneSrcPath);
        }
        catch (CoreExpressionException e)
        {
            throw new CoreIntegrityException("Expected clone source nodes not found", e);
        }

        try
        {
            CoreNode parametersNode = alarmActionRootNode.getChild("parameters");
            CoreNode transportProtocolNode;
            // Existing children are kept and only absent ones are cloned, so values already
            // present survive unless a property below overrides them.
            if (parametersNode.hasChild("transportprotocol"))
            {
                transportProtocolNode = parametersNode.getExpectedChild("transportprotocol");
            }
            else
            {
                transportProtocolNode = transportProtocolCloneSource.clone(parametersNode);
            }
            CoreNode serverPortNode;
            if (parametersNode.hasChild("smtpserverport"))
            {
                serverPortNode = parametersNode.getExpectedChild("smtpserverport");
            }
            else
            {
                serverPortNode = smtpServerPortCloneSource.clone(parametersNode);
            }

            String transportProtocol;
            if (isEMailAction)
                transportProtocol = CJProduct.getProperty("mail.transport.protocol", "");
            else
                transportProtocol = CJProduct.getProperty("alphapager.transport.protocol", "");

            // The empty default means an unset property leaves the protocol node's KEY unchanged.
            if (transportProtocol.length() > 0)
            {
                CoreNode transportProtocolDefs = alarmActionRootNode.evalToNode(TRANSPORT_PROTOCOLS_DEFS_PATH);
                // The property value is used as a child name under the protocol definitions, and
                // that child's KEY, not the property text, is what gets stored.
                CoreNode transportProtocolDef = transportProtocolDefs.getChild(transportProtocol);
                transportProtocolNode.setAttribute(CoreNode.KEY, transportProtocolDef.getAttribute(CoreNode.KEY));
            }

            String serverPort;
            if (isEMailAction)
                serverPort = CJProduct.getProperty("mail.server.port", "");
            else
                serverPort = CJProduct.getProperty("alphapager.server.port", "");

            // The port is stored as the raw property string in VALUE; for example,
            // mail.server.port=587 stores "587".
            if (serverPort.length() > 0)
                serverPortNode.setAttribute(CoreNode.VALUE, serverPort);
        }
        catch (CoreExpressionException e)
        {
            throw new CoreIntegrityException("Expected node(s) not found", e);
        }
        catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException("Expected node(s) not found", e);
        }
        catch (CJDataValueException e)
        {
            // A rejected attribute value aborts the upgrade with a message pointing at
            // system.properties, unlike the lookup failures above, which become integrity errors.
            throw new UpgradeFailedException("Cannot set EMail Alarm Action parameters from system.properties", e);
        }
    }
}
