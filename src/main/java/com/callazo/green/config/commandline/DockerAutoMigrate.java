/*
 * Command-line entry point that maps command names to option objects and handlers, then runs the
 * one named by the first argument. The constructor fills a lookup table. main runs the restart
 * check and then runMain. runMain initialises the product and does one of three things: prints
 * usage, passes the whole argument array to the matching CommandEntry, or reports an unknown name.
 * Every path ends the JVM, with exit code 100 after normal handling and 101 after any exception.
 * Static helpers build a prefix from the dbnameid option and send a message both to the console
 * and to an event emitter.
 */
package com.callazo.green.config.commandline;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ui.RestartableTool;
import com.callazo.green.config.commandline.commanddefs.BundleSystemState;
import com.callazo.green.config.commandline.commanddefs.CompareSystemStats;
import com.callazo.green.config.commandline.commanddefs.CreateDatabase;
import com.callazo.green.config.commandline.commanddefs.CreateEmptySystem;
import com.callazo.green.config.commandline.commanddefs.CreateSystemStats;
import com.callazo.green.config.commandline.commanddefs.EnableAddon;
import com.callazo.green.config.commandline.commanddefs.ExportOperatorsClipping;
import com.callazo.green.config.commandline.commanddefs.ExportSystemState;
import com.callazo.green.config.commandline.commanddefs.ForceTempPassword;
import com.callazo.green.config.commandline.commanddefs.GetSsoConfiguration;
import com.callazo.green.config.commandline.commanddefs.ImportOperatorsClipping;
import com.callazo.green.config.commandline.commanddefs.ImportSystemState;
import com.callazo.green.config.commandline.commanddefs.IntegrityCheck;
import com.callazo.green.config.commandline.commanddefs.Language;
import com.callazo.green.config.commandline.commanddefs.LicenseStatus;
import com.callazo.green.config.commandline.commanddefs.ResetEmptyPw;
import com.callazo.green.config.commandline.commanddefs.SetAdminPassword;
import com.callazo.green.config.commandline.commanddefs.SetAuthenticator;
import com.callazo.green.config.commandline.commanddefs.SetClientAddr;
import com.callazo.green.config.commandline.commanddefs.SetDefaultSystem;
import com.callazo.green.config.commandline.commanddefs.SetHttpPort;
import com.callazo.green.config.commandline.commanddefs.SetMemory;
import com.callazo.green.config.commandline.commanddefs.SetNoConnect;
import com.callazo.green.config.commandline.commanddefs.SetSsoOidcConfiguration;
import com.callazo.green.config.commandline.commanddefs.SetSsoSamlConfiguration;
import com.callazo.green.config.commandline.commanddefs.SetWebserverOptions;
import com.callazo.green.config.commandline.commanddefs.UpgradeSystem;
import com.callazo.green.config.commandline.optiondefs.AuthenticatorOpts;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.config.commandline.optiondefs.BundleSystemStateOpts;
import com.callazo.green.config.commandline.optiondefs.CompareSystemStatsOpts;
import com.callazo.green.config.commandline.optiondefs.CreateDbOpts;
import com.callazo.green.config.commandline.optiondefs.CreateEmptySystemOpts;
import com.callazo.green.config.commandline.optiondefs.CreateSystemStatsOpts;
import com.callazo.green.config.commandline.optiondefs.EnableAddonOpts;
import com.callazo.green.config.commandline.optiondefs.ExportOperatorsClippingOpts;
import com.callazo.green.config.commandline.optiondefs.ExportSystemOpts;
import com.callazo.green.config.commandline.optiondefs.ForceTempPwOpts;
import com.callazo.green.config.commandline.optiondefs.GetSsoConfigurationOpts;
import com.callazo.green.config.commandline.optiondefs.ImportOperatorsClippingOpts;
import com.callazo.green.config.commandline.optiondefs.ImportSystemOpts;
import com.callazo.green.config.commandline.optiondefs.IntegrityCheckOpts;
import com.callazo.green.config.commandline.optiondefs.LanguageOpts;
import com.callazo.green.config.commandline.optiondefs.LicenseStatusOpts;
import com.callazo.green.config.commandline.optiondefs.ResetEmptyPwOpts;
import com.callazo.green.config.commandline.optiondefs.SetAdminPwOpts;
import com.callazo.green.config.commandline.optiondefs.SetClientAddrOpts;
import com.callazo.green.config.commandline.optiondefs.SetDefaultSystemOpts;
import com.callazo.green.config.commandline.optiondefs.SetHttpPortOpts;
import com.callazo.green.config.commandline.optiondefs.SetHttpsPortOpts;
import com.callazo.green.config.commandline.optiondefs.SetMemoryOpts;
import com.callazo.green.config.commandline.optiondefs.SetNoConnectOpts;
import com.callazo.green.config.commandline.optiondefs.SetSsoOidcConfigurationOpts;
import com.callazo.green.config.commandline.optiondefs.SetSsoSamlConfigurationOpts;
import com.callazo.green.config.commandline.optiondefs.SetWebserverOpts;
import com.callazo.green.config.commandline.optiondefs.UpgradeSystemOpts;
import com.callazo.green.core.main.CoreApp;

import java.util.HashMap;

public class DockerAutoMigrate implements RestartableTool
{

    public static  String postgresDbType = "PostgreSQL";
    public static  String derbyDbType = "Derby";
    /**
     * Returns the dbnameid option value followed by an underscore, or an empty string when the
     * option is absent or empty. Example: dbnameid "site1" gives "site1_", and no dbnameid gives
     * "".
     */
    public static String createDbNamePrefix(BaseOpts opts)
    {
         String dbNameId = ((opts.getOptionValue("dbnameid")!=null) && !opts.getOptionValue("dbnameid").isEmpty() ) ? opts.getOptionValue("dbnameid")+"_" : "";
         return dbNameId;
    }

    /**
     * Maps each command name to its entry. Keys must stay lower-case because runMain lowercases
     * the first argument before lookup. Being a HashMap, it lists entries in no fixed order.
     */
    private final HashMap<String, CommandEntry> commandMap = new HashMap<>();
    public DockerAutoMigrate()
    {
        initCommanMap();
    }
    /**
     * Registers one entry per command: an options object, a handler taken from a new command
     * instance, and a Boolean flag that is TRUE for set-admin-password, force-temp-passwords,
     * export-operators and import-operators. A repeated key would silently replace the earlier
     * entry. set-http-port and set-https-port both use SetHttpPort, each with its own handler.
     */
    private void initCommanMap()
    {
        commandMap.put("import-system-state", new CommandEntry(new ImportSystemOpts(), new ImportSystemState().getImportSystemStatelambda(),Boolean.FALSE));
        commandMap.put("export-system-state", new CommandEntry(new ExportSystemOpts(), new ExportSystemState().getExportSystemStatelambda(),Boolean.FALSE ));
        commandMap.put("bundle-system-state", new CommandEntry(new BundleSystemStateOpts(), new BundleSystemState().getBundleSystemStatelambda(),Boolean.FALSE));
        commandMap.put("create-empty-system", new CommandEntry(new CreateEmptySystemOpts(), new CreateEmptySystem().getCreateEmptySystemlambda(),Boolean.FALSE));
        commandMap.put("create-database", new CommandEntry(new CreateDbOpts(), new CreateDatabase().getCreateDatabaselambda(),Boolean.FALSE));
        commandMap.put("upgrade-system", new CommandEntry(new UpgradeSystemOpts(), new UpgradeSystem().getUpgradeSystemlambda(),Boolean.FALSE));
        commandMap.put("set-default-system", new CommandEntry(new SetDefaultSystemOpts(), new  SetDefaultSystem().getSetDefaultSystemlambda(),Boolean.FALSE));
        commandMap.put("set-http-port", new CommandEntry(new SetHttpPortOpts(), new  SetHttpPort().getSetHttpPortlambda(),Boolean.FALSE));
        commandMap.put("set-https-port", new CommandEntry(new SetHttpsPortOpts(), new  SetHttpPort().getSetHttpsPortlambda(),Boolean.FALSE));
        commandMap.put("set-webserver-options", new CommandEntry(new SetWebserverOpts(), new  SetWebserverOptions().getSetWebserverlambda(),Boolean.FALSE));
        commandMap.put("set-admin-password", new CommandEntry(new SetAdminPwOpts(), new SetAdminPassword().getSetAdminPwlambda(),Boolean.TRUE));
        commandMap.put("set-noconnect", new CommandEntry(new SetNoConnectOpts(), new SetNoConnect().getSetNoConnectlambda(),Boolean.FALSE));
        commandMap.put("force-temp-passwords", new CommandEntry(new ForceTempPwOpts(),new ForceTempPassword().getForceTempPwlambda(),Boolean.TRUE));
        commandMap.put("reset-empty-passwords", new CommandEntry(new ResetEmptyPwOpts(), new ResetEmptyPw().getResetEmptyPwlambda(),Boolean.FALSE));
        commandMap.put("set-memory-opts", new CommandEntry(new SetMemoryOpts(),new SetMemory().getSetMemorylamdba(),Boolean.FALSE));
        commandMap.put("set-client-addr", new CommandEntry(new SetClientAddrOpts(),new SetClientAddr().getSetClientAddrlambda(), Boolean.FALSE));
        commandMap.put("enable-addon", new CommandEntry(new EnableAddonOpts(),new EnableAddon().getEnableAddonlamdba(),Boolean.FALSE));
        commandMap.put("create-system-stats", new CommandEntry(new CreateSystemStatsOpts(),new CreateSystemStats().getCreateSystemStatslamdba(),Boolean.FALSE));
        commandMap.put("compare-system-stats", new CommandEntry(new CompareSystemStatsOpts(),new CompareSystemStats().getCompareSystemStatslamdba(),Boolean.FALSE));
        commandMap.put("set-authenticator", new CommandEntry(new AuthenticatorOpts(), new SetAuthenticator().getEnableAuthenticatorLambda(),Boolean.FALSE));
        commandMap.put("license-status", new CommandEntry(new LicenseStatusOpts(), new LicenseStatus().getLicenseStatusLambda(),Boolean.FALSE));
        commandMap.put("language", new CommandEntry(new LanguageOpts(), new Language().getLanguageLambda(), Boolean.FALSE));
        commandMap.put("integrity-check", new CommandEntry(new IntegrityCheckOpts(), new IntegrityCheck().getIntegrityCheckLambda(),Boolean.FALSE));
        commandMap.put("get-sso-config", new CommandEntry(new GetSsoConfigurationOpts(), new GetSsoConfiguration().getSsoConfigurationLambda(),Boolean.FALSE));
        commandMap.put("set-sso-config-oidc", new CommandEntry(new SetSsoOidcConfigurationOpts(), new SetSsoOidcConfiguration().getSsoSetOidcLambda(),Boolean.FALSE));
        commandMap.put("set-sso-config-saml", new CommandEntry(new SetSsoSamlConfigurationOpts(), new SetSsoSamlConfiguration().getSsoSetSamlLambda(),Boolean.FALSE));
        commandMap.put("export-operators", new CommandEntry(new ExportOperatorsClippingOpts(), new ExportOperatorsClipping().getExportOperatorClippingLambda(), Boolean.TRUE));
        commandMap.put("import-operators", new CommandEntry(new ImportOperatorsClippingOpts(), new ImportOperatorsClipping().getImportOperatorClippingLambda(), Boolean.TRUE));
    }
    /**
     * Prints the help line first, then the usage text of each entry. The order follows HashMap
     * iteration, not the order in which commands were registered.
     */
    private void showUsage()
    {
        System.out.println("   usage: help - Shows this content.");
        for(CommandEntry commandEntry : commandMap.values())
        {
            // A cloudOnly entry is hidden only when both cloud checks are false; if either is
            // true, the command is shown.
            if (commandEntry.cloudOnly && !CJProduct.isCloudEnvironment() && !CJProduct.isCloudProduct()) {
                continue;
            }
            System.out.println("   " + commandEntry.opts.getUsage());
        }
    }
	public static void main( String[] args )
    {
        DockerAutoMigrate instance = new DockerAutoMigrate();
        // The restart check from RestartableTool runs on the fresh instance before any command is
        // handled.
        instance.checkForRestart();
        instance.runMain(args);
     }

    /**
     * Matches args[0] without regard to case, so "Export-System-State" becomes
     * "export-system-state" and finds its entry. Every path ends in System.exit, so this method
     * never returns to its caller.
     */
    public  void runMain( String[] args )
    {
        try
        {
            // Runs inside the try, so a failure here also ends with exit code 101. It runs before
            // showUsage and before any handler.
            CoreApp.initCJProduct();
            if (args.length == 0 || "help".equalsIgnoreCase(args[0]))
            {
                showUsage();
            }
            else if(commandMap.containsKey(args[0].toLowerCase()))
            {
                CommandEntry commandEntry = commandMap.get(args[0].toLowerCase());
                // The handler receives the full array, with the command name still at index 0.
                commandEntry.processCommand(args);
            }
            else
            {
                // An unknown command is only reported; control still reaches exit code 100.
                System.out.println("Invalid command:[" + args[0] + "].");
            }

        }
        catch (Exception e)
        {
            // Any exception from initialisation or the handler prints only its message, which may
            // be null, then exits 101 and never reaches the final exit.
            System.out.println(e.getMessage());
            System.exit(101);
        }
        // Reached after help, after a handled command, or after an unknown name.
        System.exit(100);
     }

    /**
     * Prints the message, then passes it to the emitter with the given event name and a fixed true
     * flag. A null emitter throws NullPointerException after the message has already been printed.
     */
    public static void emitMessage(String message, String eventName, EventEmitter emitter)
    {
        System.out.println(message);
        emitter.emitEvent(message, eventName, true);
    }

}
