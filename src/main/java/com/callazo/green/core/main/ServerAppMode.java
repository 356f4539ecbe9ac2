package com.callazo.green.core.main;

import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.event.EventPointCache;
import com.callazo.green.core.event.EventServices;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.services.DeleteExpiredSchedules;
import com.callazo.green.core.services.ScCertificateExpirationAlarmService;
import com.callazo.green.core.tools.AutoDownloadTool;
import com.callazo.green.core.trend.TrendHistorianServiceFactory;
import com.callazo.green.core.ui.TomcatLauncher;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.DiscoveryManager;
import com.callazo.green.serviceframework.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Server startup order: database, hierarchy root, CCN, discovery, event services, trends, comm,
 * then Tomcat; stop() tears down in roughly reverse order.
 */
public class ServerAppMode extends AppMode
{
    @Override
    protected void start() throws Exception
    {
        // Core must start and the database must be open before any service below reads data.
        Core.start();
        openDatabase();

        // The field assistant points its field network at the connection its settings name
        // before field communications start on it.
        if (CJProduct.isFieldAssistant())
            DiscoveryUtility.prepareNetForFieldAssistant();

        // Runs after the database opens because it checks the hierarchy root stored there.
        HSUtil.checkRoot();

        // Start up CCN via reflection. A CJServiceStartupException thrown by CCN during startup
        // is propagated out as a hard failure for the system.
        startupCcn();

        DeleteExpiredSchedules.start();

        DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();
        bacnetDiscovery.start();

        ViewInfoCache.start();

        // Registered before FieldComm starts, so add-ons asking for host connections find a
        // provider.
        BACnetServerFactory.setHostServerProvider(WebCTRLHostServerProvider.getProvider());

        // start up Event services before trends or Comm
        CoreApp.getSubsystemManager().startSubsystem(EventServices.class);

        // start the trend historian service
        ServiceManager.addService(new TrendHistorianServiceFactory("TrendHistorianService"));

        // start Comm before Tomcat
        CoreApp.getSubsystemManager().startSubsystem(FieldComm.class);

        // Failure to start Tomcat is fatal: everything already started is stopped, then the JVM
        // exits with status 101.
        if (!CoreApp.getSubsystemManager().startSubsystem(TomcatLauncher.class))
        {
            stop();
            System.exit(101);
        }

        // Initialized only after Tomcat and comm are up; stop() closes it first.
        EventPointCache.init();

        // If this is a hierserver system, then "notify" parent that the system is up and running
        // and startup the thread/methods to sync children with parent.
        if (CoreProduct.doesHierServers())
        {
            HSSyncClient syncClient = new HSSyncClient();
            syncClient.notifyParentThatChildIsUp();
            syncClient.syncChildrenWhenParentStartsUp();
        }

        // Only start this element checking thread if FieldComm was able to come up
        if (CoreApp.getSubsystemManager().isSubsystemRunning(FieldComm.class))
            CoreNodeElement.startElementCheckThread();

        // Started after the hierserver sync and element thread, so it watches a running system.
        HealthMonitor.start();

        // This starts a service that watches for certificates getting ready to expire
        // and generates internal alarms
        ScCertificateExpirationAlarmService.start();


        // Reports errors collected earlier in startup; it must run after the subsystems that
        // record them.
        notifyAboutInternalNonFatalStartupErrors();
        checkForUpdateFailures();

        // Runs last, once comm and all services are available.
        new AutoDownloadTool().downloadOnStartup();
    }

    /**
     * Only a CJServiceStartupException wrapped by the reflective call is rethrown; any other
     * exception thrown inside CCN startup is swallowed, and startup continues.
     */
    private void startupCcn() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException
    {
        try
        {
            Core.invokeViaReflection("com.callazo.green.ccn.init.CcnStartupHelper", "startupCcnSystem");
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof CJServiceStartupException)
                throw (CJServiceStartupException)e.getCause();
        }
    }

    /**
     * Logs one summary error 1002 with the count, for example "There are 3 ...", only when the
     * list is non-empty.
     */
    private static void notifyAboutInternalNonFatalStartupErrors()
    {
        List<ErrorManager.ErrorMessage> startupErrorList = ErrorManager.getStartupErrors();
        if (startupErrorList.size() > 0)
        {
            String msg = "There are " + startupErrorList.size()
                         + " equipment or driver instances that reference non-existent definitions. See the system fault log "
                         + " for specific details on which items need to be repaired.";
            ErrorManager.logError(1002, msg);
        }
    }

    /**
     * Logged as critical error 1033 when updates remain unapplied.
     */
    public static void checkForUpdateFailures()
    {
        if (CJProduct.doUnappliedUpdatesExist())
        {
            String msg = "One or more updates failed to apply. Please check the 'launcher.txt' log file for details.";
            ErrorManager.logCriticalError(1033, msg);
        }
    }

    /**
     * Tomcat is stopped before event, trend and comm services; stopAllSubsystems then catches any
     * remaining subsystems. The database closes only after all of them.
     */
    @Override
    protected void stop()
    {
        EventPointCache.close();
        DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();
        bacnetDiscovery.shutdown();

        // Stop Tomcat before the other subsystems
        CoreApp.getSubsystemManager().stopSubsystem(TomcatLauncher.class);
        CoreApp.getSubsystemManager().stopSubsystem(EventServices.class);
        ServiceManager.stop("TrendHistorianService");
        CoreApp.getSubsystemManager().stopSubsystem(FieldComm.class);
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreDatabaseServer.close();

        // Timed events are stopped after the database closes.
        TimedEvent.stopExecutionThread();

        // Stops the cert expiration alarming service
        ScCertificateExpirationAlarmService.stop();
    }

    protected void openDatabase() throws Exception
    {
        CoreDatabaseServer.openForServer();
    }
}
