/*
 * Runs first-time system setup from values gathered by a setup form. The static helpers first
 * build a StartupInfo: createStartupInfo fills in defaults, reading values from the restored
 * database when the mode is restore-from-backup, and updateStartupInfo overlays the request
 * parameters on top. A StartupProcessor built from that info then runs process(). It opens one
 * data session and picks a mode from the operator list and the restore flag. For a fresh unit it
 * prebuilds the database and sets the language, operator, host name, system name and time; for a
 * restore it sets only the time and the embedded driver type. The session is committed only when
 * every step succeeds, and any error text gathered along the way is returned to the caller.
 */
package com.callazo.green.web.startup;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSystem;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.LinuxTimeZoneData;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.controller.proxy.PrebuildConfiguration;
import com.callazo.green.controller.proxy.PrebuildDatabase;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.RestoreModeHelper;
import com.callazo.green.web.cjx.xml.CvuMgtAuthHandler;
import com.callazo.green.web.util.SimpleConverter;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the state for one run: the session, the audit log and the message buffer are set or filled
 * during process() and read by the private steps, so those steps only work when called from inside
 * process().
 */
public class StartupProcessor {
    private static final CJTrace trace = new CJTrace(StartupProcessor.class);

    /**
     * Supplies every user-chosen value; this class only reads it.
     */
    private StartupInfo info;
    /**
     * Opened in process(), shared by every private step, and closed in the finally block whatever
     * the outcome.
     */
    private CoreDataSession cs = null;
    private AuditLog auditLog = null;

    /**
     * Resolves message keys in the locale of the language picked during setup, not the current
     * system locale.
     */
    private PropertyResource pr = null;

    /**
     * Collects user-facing error text. Each failing step appends its own text before rethrowing,
     * so an empty result from process() means that no step reported a failure.
     */
    private StringBuffer msg = new StringBuffer(0);


    public StartupProcessor(StartupInfo startupInfo) {
        info = startupInfo;

        initialize();
    }

    /**
     * Runs once from the constructor, so message lookups use the language held in info at
     * construction time.
     */
    private void initialize() {
        CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
        LanguageManager.LangInfo lang = langManager.findLangInfo(info.getLanguage());
        Locale currentLocale = lang.getLangLocale();

        pr = new PropertyResource(currentLocale, "StaticText");
    }

    public String process() {
        try {
            cs = CoreDataSession.open(1);
            cs.setAuditEnabled(false);

            // The audit log is attached to the session so that the operator-creation detail
            // written in createOperator is recorded under this transaction.
            auditLog = AuditLog.beginTransaction(cs.getOperator(), null, "Initial operator Creation");
            cs.setAuditLog(auditLog);

            StartupMode startupMode = getStartupMode(cs);
            switch (startupMode) {
                case ivu:
                    PrebuildDatabase builder = new PrebuildDatabase(cs);

                    // An empty rate or address string leaves the builder's setting untouched; each
                    // setting is applied only when the matching internal option is chosen.
                    if (info.getPrebuildConfig().isInternalCcn() && info.getCcnBaudRate().length() > 0) {
                        builder.setBaudRate(Integer.parseInt(info.getCcnBaudRate()));
                    }
                    if (info.getPrebuildConfig().isInternalBacnet() && info.getMstpBaudRate().length() > 0) {
                        builder.setBaudRate(Integer.parseInt(info.getMstpBaudRate()));
                    }
                    if (info.getPrebuildConfig().isInternalBacnet() && info.getRotaryAddress().length() > 0) {
                        builder.setRotaryAddress(Integer.parseInt(info.getRotaryAddress()));
                    }

                    builder.setCcnTimeBroadcast(info.getCcnTimeBroadcast());
                    builder.setMetric(info.isUseMetric());

                    // An internal CCN uses the local gateway address from the device settings and
                    // marks the firmware type, while an external one uses the integrator address
                    // the user typed in.
                    if (info.getPrebuildConfig().usesCcn()) {
                        if (info.getPrebuildConfig().isInternalCcn()) {
                            CvuSettings settings = new CvuSettings();
                            builder.setGatewayIpAddress(settings.getGatewayAddress());
                            settings.setFirmwareType("ccnGateway");
                        } else
                            builder.setGatewayIpAddress(info.getIntegratorAddress());
                    }

                    if (info.getPrebuildConfig().isInternalBacnet()) {
                        CvuSettings settings = new CvuSettings();
                        builder.setBacnetIpAddress(settings.getGatewayAddress());
                        settings.setFirmwareType("bacnetRouter");
                    }
                    // The build error text is put into msg before the rethrow, so the outer catch
                    // keeps it instead of replacing it with the generic database message.
                    try {
                        builder.build(info.getPrebuildConfig());
                    } catch (CJException buildException) {
                        msg.append(buildException.getMessage());
                        throw buildException;
                    }

                    // The language is set first because it also sets the system locale, which
                    // assignSystemName later reads to pick the display-name attribute to write.
                    assignLanguage();
                    createOperator();
                    // assignMachineName may block until the hostname changes (at most about two
                    // minutes), plus ten seconds, before the system name and time are set.
                    assignMachineName();
                    assignSystemName();
                    assignTimeInfo();
                    // The restore flag is cleared at the end of each setup branch, so the next
                    // getStartupMode call no longer reports a restore.
                    RestoreModeHelper.clearRestoreMode();

                    break;
                // The database content came from the backup, so only the clock settings are
                // applied. The driver type is reset to "ccn" when a BACnet device is found to be
                // an embedded CCN gateway; the inner break stops at the first such device.
                case ivu_restore_from_backup:
                    assignTimeInfo();
                    List<CoreNode> devices = CoreHWDevice.getAllDevices(cs);
                    for (CoreNode device : devices) {
                        if (device instanceof CoreBACnetHWDevice) {
                            CoreBACnetHWDevice bnetDevice = (CoreBACnetHWDevice)device;
                            if (new CcnCoreNodeAdapter().isEmbeddedCcnGateway(bnetDevice)) {
                                CoreNode driverType =
                                        cs.getRoot().evalToNode("/trees/config/system/ccn_settings/embedded_driver_type");

                                driverType.setValueString("ccn");
                                break;
                            }
                        }
                    }
                    RestoreModeHelper.clearRestoreMode();
                    break;
                // Setup has already been done, so this returns the localized failure text at once;
                // commit is skipped, but the finally block still closes the session.
                default:
                    return pr.lookup("Failed_Setup");
            }
            cs.commit();
        } catch (CJException e) {
            CJProduct.logFault("Exception occurred processing startup data.", e);

            if (msg.length() == 0) {
                msg.append(pr.lookup("Unable_Open_Database"));
            }

            trace.error("Exception occurred processing startup data.", e);
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return msg.toString();
    }

    /**
     * Matches the requested code exactly against each known language's extension. When nothing
     * matches, an empty CoreDatabaseException is thrown so that the first catch clause adds the
     * "unable to match" text; the first clause that fits decides which message is appended.
     */
    private void assignLanguage() throws CJException {
        try {
            LanguageManager.LangInfo entry = null;
            CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();

            List<LanguageManager.LangInfo> knownLangs = langManager.getKnownLanguages();
            for (LanguageManager.LangInfo langInfo : knownLangs) {
                if (info.getLanguage().equals(langInfo.getLangExt())) {
                    entry = langInfo;
                    break;
                }
            }
            if (entry != null) {
                langManager.activateLanguage(entry);
                langManager.setSystemLocale(info.getLanguage());
            } else
                throw new CoreDatabaseException("");
        } catch (CoreDatabaseException e) {
            msg.append(pr.lookup("Unable_Match_Known_Language")).append(info.getLanguage());
            throw e;
        } catch (CJException e) {
            msg.append(pr.lookup("System_Language_Activiation_Error")).append(info.getLanguage());
            throw e;
        } catch (Exception e) {
            msg.append(pr.lookup("Language_Activiation_Error")).append(info.getLanguage());
            throw new CJException("", e);
        }
    }

    /**
     * Builds the installer operator by cloning the first template child of the operator-list
     * definition under a unique reference name, then sets its login key, password, locale, start
     * location and a role pointing at the installer role. When the definition has no children, no
     * operator is created, but the authentication-file check at the end still runs.
     */
    private void createOperator() throws CJException {
        try {
            CoreNode cloneNode = null;
            CoreNode listNode = cs.getExpectedNode("/trees/config/operators/operatorlist");
            CoreNode operatorDefinition = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);

            List<CoreNode> listElements = operatorDefinition.getChildren();
            if (listElements.size() > 0) {
                cloneNode = listElements.get(0);
            }

            if (cloneNode != null) {
                // Asks the list node for a reference name that is not yet used among its children,
                // and validates it before cloning.
                String newCloneRefName = listNode.makeUniqueRefName(cloneNode.getReferenceName());
                RefName.validate(newCloneRefName);

                CoreNode newChildNode = cloneNode.clone(listNode, newCloneRefName);
                newChildNode.setDisplayName(DEFAULT_DISPLAY_NAME);

                // Set target users login name
                newChildNode.setAttribute(CoreNode.KEY, info.getUserId());

                auditLog.addDetail("Creating Operator=" + info.getUserId() + " in System=" + info.getSystemName());

                // Set Operator Password
                CoreNode passwordChildNode = newChildNode.getExpectedChild("password");
                // The password from info goes through SimpleConverter.revert before it is stored.
                passwordChildNode.setValueString(new SimpleConverter().revert(info.getPassword()));

                // Set Operator Locale
                CoreNode localeChildNode = newChildNode.evalToNode("preferences/locale");
                localeChildNode.setValueString(info.getLanguage());

                // Set Operator Start Location
                CoreNode startLocChildNode = newChildNode.evalToNode("preferences/startlocation");
                startLocChildNode.setValueString("/trees/network");

                // Set Operator Roles
                CoreNode rolesListChildNode = newChildNode.getExpectedChild("roles");
                CoreNode roleDefinition = rolesListChildNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                listElements = roleDefinition.getChildren();
                if (listElements.size() > 0) {
                    cloneNode = listElements.get(0);
                }
                if (cloneNode != null) {
                    newCloneRefName = listNode.makeUniqueRefName(cloneNode.getReferenceName());
                    RefName.validate(newCloneRefName);

                    CoreNode newRolesNode = cloneNode.clone(rolesListChildNode, newCloneRefName);

                    // Set target role
                    newRolesNode.setCoreNodeAttribute(CoreNode.TARGET,
                            newRolesNode.evalToNode("/trees/config/roles/installer"));
                }
            }

            // Verify Authentication Files exist, create if necessary
            CvuMgtAuthHandler.checkAndCreateCvuAuthFile(cs.getRoot().evalToNode("/trees/config/operators"));
        } catch (CoreNotFoundException | CoreExpressionException | CJDataValueException e) {
            msg.append(e.getMessage()).append("\n");
            throw e;
        } catch (CJRuntimeException e) {
            msg.append(e.getMessage()).append("\n");
            throw new CJException("", e);
        }
    }

    /**
     * The time and date formats are stored exactly as given. On non-Windows systems a calendar is
     * built in the zone chosen by group and name; a failure to hand it over is only traced, so
     * setup carries on. On Windows only the formats are stored.
     */
    private void assignTimeInfo() {
        CoreNode coreNode = cs.getExpectedNode("/trees/config/system/time_format");
        coreNode.setValueString(info.getTimeFormat());

        coreNode = cs.getExpectedNode("/trees/config/system/date_format");
        coreNode.setValueString(info.getDateFormat());

        if (!CJProduct.isOsWindows()) {
            LinuxTimeZoneData tzData = LinuxTimeZoneData.getTimeZoneData(info.getTzGroup(), info.getTimeZone());
            Calendar curCal = info.getCalendar(tzData.getTimeZone());

            try {
                // set date/time on system exit
                CJSystem.setDateAndTimeOnSystemExit(curCal);
            } catch (Exception e) {
                // allow exception to pass
                String errMsg = "Unable to set System Date and Time during Startup Process. ";
                trace.error(errMsg, e);
            }
        }
    }

    /**
     * The names are compared case-insensitively, so changing "HOST" to "host" does nothing and
     * skips the wait.
     */
    private void assignMachineName() {
        CvuSettings cVuStartupProps = new CvuSettings();
        if (!info.getMachineName().equalsIgnoreCase(cVuStartupProps.getHostname())) {
            // Set New Machine Name
            cVuStartupProps.setHostname(info.getMachineName());
            verifyMachineNameChange();
        }
    }

    /**
     * This blocks until the hostname matches, for at most about two minutes. An interrupt ends the
     * wait and the interrupt status is kept on the thread.
     */
    private void verifyMachineNameChange() {
        boolean stillProcessing = true;
        // The count is decremented before each one-second sleep. Starting at 120, the 120th
        // mismatch brings it to 0 and stops the loop after 119 sleeps, which is roughly two
        // minutes.
        int pollsLeft = 120;

        // Poll every second until the hostname change is visible
        while (stillProcessing) {
            try {
                CvuSettings cVuStartupProps = new CvuSettings();
                if (info.getMachineName().equalsIgnoreCase(cVuStartupProps.getHostname())) {
                    stillProcessing = false;
                    // The loop flag is cleared before the extra sleep, so an interrupt during that
                    // sleep still ends the loop.
                    Thread.sleep(10000);            // wait for update to be visible - extra 10 seconds
                } else if (--pollsLeft <= 0) {
                    trace.error("The machine name change did not take effect; startup goes on.");
                    stillProcessing = false;
                } else {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // The interrupt status is restored so that callers further up can still see it.
                Thread.currentThread().interrupt();
                stillProcessing = false;
            }
        }
    }

    /**
     * Writes the system name as the display name, in the current system locale, of the geographic
     * root. Failures are only traced and do not stop setup.
     */
    private void assignSystemName() {
        try {
            CoreNode geoNode = cs.getRoot().evalToNode("/trees/geographic");
            geoNode.setAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, LanguageManager.getSystemLocale()), info.getSystemName());
        } catch (Exception e) {
            trace.error("Unable to set System Name during Startup Process", e);
        }
    }

    /**
     * Returns a language extension only when exactly one language is known; it returns null for
     * none or for several.
     */
    public static String getSingleKnownLanguage() {
        String knownLanguage = null;

        List knownLangs = CoreLanguageManager.getCoreLanguageManager().getKnownLanguages();
        if (knownLangs != null && knownLangs.size() == 1) {
            LanguageManager.LangInfo info = (LanguageManager.LangInfo) knownLangs.get(0);
            knownLanguage = info.getLangExt();
        }
        return knownLanguage;
    }

    /**
     * The lookup result is used directly, so the locale must map to a known language.
     */
    public static String getSpecificLanguage(Locale locale) {
        return CoreLanguageManager.getCoreLanguageManager().findLangInfoForLocale(locale).getLangExt();
    }

    /**
     * Display name given to the operator created during setup.
     */
    public static final String DEFAULT_DISPLAY_NAME = "Installer";

    /**
     * direct means setup is already done, ivu means a fresh database, and ivu_restore_from_backup
     * means the database was restored from a backup.
     */
    public enum StartupMode {
        direct,
        ivu,
        ivu_restore_from_backup
    }

    /**
     * The operator-list check comes first, so a list without children of that type gives ivu even
     * when the restore flag is set. Any exception, including a missing operator list, falls
     * through to direct.
     */
    public static StartupMode getStartupMode(CoreDataSession cs) {

        try {
            CoreNode operatorListNode = cs.getExpectedNode("/trees/config/operators/operatorlist");
            if (!operatorListNode.hasChildrenOfType((short) 16)) {
                return StartupMode.ivu;
            }
            if (RestoreModeHelper.isInRestoreMode())
                return StartupMode.ivu_restore_from_backup;
        } catch (Exception e) {
            // do nothing, fall through
        }
        return StartupMode.direct;
    }

    /**
     * Fills in fixed defaults for time-zone group, rotary address, both baud rates and prebuild
     * option. In restore mode it then overwrites the system name, date and time formats, metric
     * flag and prebuild option with values from the restored database, and takes the integrator
     * address from the first gateway that is a CCN device manager.
     */
    public static StartupInfo createStartupInfo(CoreDataSession cs) {
        CvuSettings cVuStartupProps = new CvuSettings();
        String host = cVuStartupProps.getHostname();

        StartupInfo startupInfo = new StartupInfo();
        startupInfo.setTzGroup("USA");
        startupInfo.setMachineName(host);
        startupInfo.setRotaryAddress("0");
        startupInfo.setCcnBaudRate("9600");
        startupInfo.setMstpBaudRate("76800");
        startupInfo.setPrebuildConfig(PrebuildConfiguration.Internal_Open);

        if (getStartupMode(cs) == StartupMode.ivu_restore_from_backup) {
            // this was a restore; use settings from the restored database
            startupInfo.setSystemName(cs.getExpectedNode("/trees/geographic").getDisplayName(LanguageManager.getSystemLocale()));

            startupInfo.setDateFormat(cs.getExpectedNode("/trees/config/system/date_format").getValueString());

            startupInfo.setTimeFormat(cs.getExpectedNode("/trees/config/system/time_format").getValueString());

            // metric
            startupInfo.setUseMetric(cs.getExpectedNode("/trees/config/system/ccn_settings/use_metric").getBooleanAttribute(CoreNode.VALUE));

            startupInfo.setPrebuildConfig(PrebuildConfiguration.getCurrentConfiguration(cs));

            List<CcnNetwork> ccnNetworks = CcnFactory.instance().createCcnNetworks(cs);

            for (CcnNetwork ccnNetwork : ccnNetworks) {
                CcnGateway gateway = ccnNetwork.getGateway();
                if (gateway.isCcnDeviceManager()) {
                    // found the CCN device manager card; use its IP address as the default for the
                    // connect to integrator address
                    String ipAddress = gateway.getIpAddress();

                    startupInfo.setIntegratorAddress(ipAddress);
                    break;
                }
            }
        }
        return startupInfo;
    }

    /**
     * Each key that is present replaces the field with the first array element, and absent keys
     * leave the field as it is. A language is accepted only when the language manager knows it,
     * with "en" used when none is set. Yes/no flags accept "yes" in any case, useLink needs
     * exactly "true", and embedOption goes through the enum's valueOf, which throws on an unknown
     * name.
     */
    public static void updateStartupInfo(StartupInfo startupInfo, Map<String, String[]> parameterMap) {
        // Update Startup Info if UI input available
        if (parameterMap.get("language") != null) {
            String lang = parameterMap.get("language")[0];

            CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
            LanguageManager.LangInfo info = langManager.findLangInfo(lang);
            if (info != null) {
                startupInfo.setLanguage(lang);
            }
        }
        if (startupInfo.getLanguage() == null || startupInfo.getLanguage().length() == 0) {
            startupInfo.setLanguage("en");
        }
        if (parameterMap.get("userId") != null) {
            startupInfo.setUserId(parameterMap.get("userId")[0]);
        }
        if (parameterMap.get("password") != null) {
            startupInfo.setPassword(parameterMap.get("password")[0]);
        }
        if (parameterMap.get("group") != null) {
            startupInfo.setTzGroup(parameterMap.get("group")[0]);
        }
        if (parameterMap.get("timeZone") != null) {
            startupInfo.setTimeZone(parameterMap.get("timeZone")[0]);
        }
        if (parameterMap.get("timeFormat") != null) {
            startupInfo.setTimeFormat(parameterMap.get("timeFormat")[0]);
        }
        if (parameterMap.get("dateFormat") != null) {
            startupInfo.setDateFormat(parameterMap.get("dateFormat")[0]);
        }
        if (parameterMap.get("ccnBaudRate") != null) {
            startupInfo.setCcnBaudRate(parameterMap.get("ccnBaudRate")[0]);
        }
        if (parameterMap.get("mstpBaudRate") != null) {
            startupInfo.setMstpBaudRate(parameterMap.get("mstpBaudRate")[0]);
        }
        if (parameterMap.get("addressBase") != null) {
            startupInfo.setRotaryAddress(parameterMap.get("addressBase")[0]);
        }
        if (parameterMap.get("machineName") != null) {
            startupInfo.setMachineName(parameterMap.get("machineName")[0]);
        }
        if (parameterMap.get("systemName") != null) {
            startupInfo.setSystemName(parameterMap.get("systemName")[0]);
        }
        if (parameterMap.get("day") != null) {
            startupInfo.setDay(parameterMap.get("day")[0]);
        }
        if (parameterMap.get("month") != null) {
            startupInfo.setMonth(parameterMap.get("month")[0]);
        }
        if (parameterMap.get("year") != null) {
            startupInfo.setYear(parameterMap.get("year")[0]);
        }
        if (parameterMap.get("minute") != null) {
            startupInfo.setMinute(parameterMap.get("minute")[0]);
        }
        if (parameterMap.get("second") != null) {
            startupInfo.setSecond(parameterMap.get("second")[0]);
        }
        if (parameterMap.get("ccnTimeBroadcaster") != null) {
            startupInfo.setCcnTimeBroadcast("yes".equalsIgnoreCase(parameterMap.get("ccnTimeBroadcaster")[0]));
        }
        if (parameterMap.get("useMetric") != null) {
            startupInfo.setUseMetric("yes".equalsIgnoreCase(parameterMap.get("useMetric")[0]));
        }
        if (parameterMap.get("integratorAddress") != null) {
            startupInfo.setIntegratorAddress(parameterMap.get("integratorAddress")[0]);
        }
        if (parameterMap.get("useLink") != null) {
            startupInfo.setUseLink("true".equals(parameterMap.get("useLink")[0]));
        }
        if (parameterMap.get("embedOption") != null) {
            startupInfo.setPrebuildConfig(PrebuildConfiguration.valueOf(parameterMap.get("embedOption")[0]));
        }

        // With a 12-hour display, 3 with PM becomes 15, 12 with AM becomes 0, and 12 with PM stays
        // 12. A value that does not parse as a number is stored as it is.
        if (parameterMap.get("hour") != null) {
            try {
                int hour = Integer.parseInt(parameterMap.get("hour")[0]);
                if (startupInfo.showAMPM()) {
                    if (hour < 12 && "PM".equals(parameterMap.get("AMPM")[0]))
                        hour += 12;
                    else if (hour == 12 && "AM".equals(parameterMap.get("AMPM")[0]))
                        hour = 0;
                }
                startupInfo.setHour(String.valueOf(hour));
            } catch (NumberFormatException e) {
                startupInfo.setHour(parameterMap.get("hour")[0]);
            }
        }
    }
}
