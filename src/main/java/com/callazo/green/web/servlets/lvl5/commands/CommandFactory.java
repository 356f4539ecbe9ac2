/*
 * Maps command names sent by the browser to command classes and builds a new instance for each
 * lookup. The name table is filled once in a static initializer and only read afterwards.
 * getCommand turns an unknown name or a failed construction into a CJException. The caller must
 * still inject the session, request and message list before calling execute.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.web.servlets.lvl5.commands.deletereports.DeleteReportCache;

import java.util.HashMap;
import java.util.Map;

public class CommandFactory
{
    /**
     * HashMap rounds capacity 50 up to a 64-slot table, and with load factor 0.9 the resize
     * threshold is 57 (64 × 0.9). The 50 names registered below therefore fit without a resize.
     */
    private static  Map<String,Class<? extends AbstractCommand>> commands = new HashMap<String,Class<? extends AbstractCommand>>(50,.9f);
    static {
        // Names are matched exactly and case-sensitively, so clearlocks and clearLocks would be
        // different keys. Putting the same name twice would replace the earlier class.
        commands.put( "buildBlockedDeviceList", BuildBlockedDeviceList.class );
        commands.put( "canOperViewStartLocation", CanViewStartLocation.class );
        commands.put( "clearDeviceAndPagingIds", ClearIds.class );
        commands.put( "clearlocks", ClearLocks.class );
        commands.put( "clearReportsAndPreferences", ClearReportsAndPreferences.class );
        commands.put( "cleartrend", ClearTrend.class );
        commands.put( "storetrendsnow", StoreTrendsNow.class );
        commands.put( "ccnDiscoverTables", CcnDiscoverTables.class );
        commands.put( "connections", Connections.class);
        commands.put( "create", Create.class );
        commands.put( "deleteoldauditdbentries", DeleteAuditDBEntries.class);
        commands.put( "deleteclosedevents", DeleteClosedEvents.class);
        commands.put( "deleteexpiredhistoricaltrends", DeleteExpiredHistoricalTrends.class);
        commands.put( "deleteexpiredschedules", DeleteExpiredSchedules.class);
        commands.put( "runScCertCheck", ScCertificateExpirationCheck.class);        // Run SC Cert check on server
        commands.put( "deletenode", DeleteNode.class);
        commands.put( "download", Download.class);
        commands.put( "expirepasswords", ExpirePasswords.class);
        commands.put( "launchLogicPopup", LaunchLogicPopup.class);
        commands.put( "loguisystemerror", LogSystemError.class);
        commands.put( "modems", Modems.class);
        commands.put( "navigateBackInHistory", NavigateBack.class );
        commands.put( "notifyuser", NotifyUser.class);
        commands.put( "print", Print.class);
        commands.put( "runAlarmSimulate", RunAlarmSim.class);
        commands.put( "runRTNSimulate", RunRTNSim.class);
        commands.put( "airflowbalancemode", SetAirflowBalanceMode.class);
        commands.put( "systemsecurity", SystemSecurity.class);
        commands.put( "runtimesync", TimeSync.class);
        commands.put( "trendview", TrendView.class);
        commands.put( "navigatetoserver", NavigateToServer.class);
        commands.put( "updatedstdates", UpdateDstDates.class);
        commands.put( "addCategory", AddCategory.class);
        commands.put( "syncoperators", SynchOperators.class);
        commands.put( "highlightlabels", HighlightLogic.class);
        commands.put( "modstat", Modstat.class);
        commands.put( "showbindings", ShowBindings.class);
        commands.put( "resetbindings", ResetBindings.class);
        commands.put( "processCommonHeaderButton", ProcessCommonHeaderButton.class);
        commands.put( "updatefromlibrary", UpdateFromLibrary.class);
        commands.put( "devicelog", DeviceLog.class);
        commands.put("clearcounts", ClearCounts.class);
        commands.put( "deleteReportCache", DeleteReportCache.class );
        commands.put( "download_localization_settings", DownloadLocalizationSettings.class );

        commands.put( "autosigncert", AutoSignCert.class );
        commands.put( "deleteKeystore", DeleteKeystore.class);
        commands.put( "createKeystore", CreateKeystore.class);
        commands.put( "createCSR", CreateCSR.class);
        commands.put( "importCert", ImportCert.class);
        commands.put( "deleteCert", DeleteCert.class);
    }

    /**
     * Every call builds a new instance, so instance fields are never shared between calls. A null
     * or unregistered name gives Command not found.
     */
    public Command getCommand(String command) throws CJException
    {
        if ( commands.containsKey(command))
        {
            Class<? extends AbstractCommand> clazz = commands.get(command);
            try
            {
                // Each class needs an accessible no-argument constructor. Any reflective failure,
                // or an exception thrown by the constructor, is reported only as Command failed to
                // instantiate, without the cause.
                return clazz.getDeclaredConstructor().newInstance();
            }
            catch ( Exception e )
            {
                throw new CJException("Command failed to instantiate");
            }
        }
        else
            throw new CJException("Command not found");
    }

}
