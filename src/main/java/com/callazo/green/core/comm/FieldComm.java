package com.callazo.green.core.comm;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.system.Subsystem;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.download.ParDownloadService;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.timemachine.TimeMachineMain;
import com.callazo.green.fieldassistant.rnetlistener.RnetListener;
import com.callazo.green.fieldassistant.serviceportlistener.ServicePortListener;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.IOException;

public class FieldComm implements Subsystem
{
    /**
     * Starts field communications, the download and time sync services, and the time machine.
     *
     * @throws Exception if something bad happened.
     */
    @Override
    public void start() throws Exception
    {
        writeToLog("Starting Field Communications");
        // Connections come up first; the device caches reset and the services started below rely
        // on them.
        ConnectionManager.initialize();

        // The field assistant's local access listener maps its connection to its controller; Rnet
        // wins over the service port, as the network preparation decides.
        if (CJProduct.isFieldAssistant())
        {
            if (DiscoveryUtility.isUsingServicePort() && !DiscoveryUtility.isUsingRnet())
                ServicePortListener.init();
            if (DiscoveryUtility.isUsingRnet())
                RnetListener.init();
        }

        Core.resetDeviceCaches();

        ServiceManager.start(new ParDownloadService.DownloadServiceFactory());
        TimeSyncService.start();

        // set up the time machine, too
        CoreApp.getSubsystemManager().startSubsystem(TimeMachineMain.class);
    }

    /**
     * Stops the time machine, the time sync and download services, and field communications.
     *
     * @throws Exception if something bad happened.
     */
    @Override
    public void stop() throws Exception
    {
        writeToLog("Stopping FieldCommunications");
        CoreApp.getSubsystemManager().stopSubsystem(TimeMachineMain.class);
        TimeSyncService.stop();
        // The returned manager is not used; the stop below goes through the static call.
        CoreApp.getServiceManager();
        ServiceManager.stop("ParDownloadService");
        if (CJProduct.isFieldAssistant())
        {
            if (DiscoveryUtility.isUsingServicePort() && !DiscoveryUtility.isUsingRnet())
                ServicePortListener.close();
            if (DiscoveryUtility.isUsingRnet())
                RnetListener.close();
        }
        // Connections close last, after the services that use them have stopped.
        ConnectionManager.shutdown();
    }

    private void writeToLog(String msg)
    {
        try
        {
            // A logging failure is ignored so it cannot block startup or shutdown.
            FileLogger.getLogger(FileLogger.CORE).println(msg);
        }
        catch (IOException e)
        {
            /* no recourse */
        }

    }
}
