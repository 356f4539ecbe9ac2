/*
 * Queries a module's status over a serial link and returns the reply as text. It opens the serial
 * port with the given settings and chooses the form of the request from the node's protocol. The
 * port is closed in a finally block. Failures are not thrown: they come back as the returned
 * string, prefixed "Setup Error: " or "Error: ".
 */
package com.callazo.green.config.foundation.services.communications;

import com.callazo.green.comm.bacnet.SetupException;
import com.callazo.green.comm.bacnet.SetupManager;
import com.callazo.green.comm.cmnet.service.CMnetUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

public class ModuleStatusService {
    public static String getModuleStatus(CoreNode node, APTInfo aptInfo) {
        String moduleStatus;

        SetupManager setupManager = new SetupManager();

        moduleStatus = "No Response";

        try {
            setupManager.initializeSerialPort(aptInfo.port, aptInfo.baudRate, aptInfo.dataBits, aptInfo.stopBits, aptInfo.parity);

            int msType = NodeType.getProtocol(node.getNodeType());

            int networkProtocol = 1;
            int moduleAddress = 0;

            // CMnet protocol
            if (msType == 524288) {
                // Must get the module address from the device of node
                CmnetAddressInfo info = new CmnetAddressInfo();
                // On the CMnet path the module number is read from the node's device into a
                // CmnetAddressInfo. It is then built into command text that is sent as a raw
                // string.
                node.findMyDevice().getSGMP(info);
                moduleAddress = info.module;

                String msg = CMnetUtility.getModstatCommandMessage(moduleAddress);

                moduleStatus = setupManager.sendModstatString(msg);

            } else {
                // Nodes that are not CMnet always get network protocol 1 and module address 0,
                // because this path never changes either value.
                moduleStatus = setupManager.sendModstatCommand(networkProtocol, moduleAddress);
            }

        } catch (SetupException se) {
            moduleStatus = "Setup Error: " + se.getMessage();
            return moduleStatus;
        } catch (Throwable thrown) {
            moduleStatus = "Error: " + thrown.getMessage();
            return moduleStatus;
        } finally {
            // This also runs after the returns inside the catch blocks, so the port is closed on
            // every exit.
            setupManager.closeSerialPort();
        }

        return moduleStatus;
    }
}
