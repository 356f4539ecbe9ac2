/*
 * Handles the language command: it lists the installed languages and, for a named system, lists
 * the active ones, activates one, deactivates one or sets the system language. The handler checks
 * each option flag in a fixed order, so one call can combine several actions. The -l listing needs
 * no system. The -a, -s, -S and -d options first require the system option, then start the product
 * and open that system's database in server mode before the language manager acts on it.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.main.CoreApp;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Language
{
    /**
     * The raw argument array is ignored; every choice comes from the parsed options.
     */
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> languageLambda = (args,opts) -> languageHandler(opts);
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getLanguageLambda() { return languageLambda; }
    @Nullable
    private Object languageHandler(BaseOpts opts) throws Exception
    {
        // The singleton is fetched once, before any database is opened, and the same reference
        // serves both the plain listing and the system-bound actions below.
        CoreLanguageManager languageManager = CoreLanguageManager.getCoreLanguageManager();
        // Runs before the system-name check, so -l output still appears even when a later option
        // makes the handler stop for lack of a system name.
        if(opts.hasOption("l"))
        {
            List<LanguageManager.LangInfo> languageInfoList = languageManager.getAvailableLanguages();
            for(LanguageManager.LangInfo langInfo : languageInfoList)
            {
                System.out.println("availableLangExt=" + langInfo.getLangExt() +
                        " availableLangDisplayName=" + langInfo.getDisplayName(langInfo.getLangLocale()));
            }
        }
        String systemName = "";  //Some options may not need system name or handler may return...
        if(opts.hasOption("a") || opts.hasOption("s")|| opts.hasOption("S")|| opts.hasOption("d"))
        {
            if(!(opts.hasOption("system")))
            {
                System.out.println("System name must be provided with the -a, -s, -S. or -d options");
                return null;
            }
            systemName = opts.getOptionValue("system");
            CoreApp.initCJProduct();
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.SERVER_MODE);
        }
        if(opts.hasOption("a"))
        {
            List<LanguageManager.LangInfo> languageInfoList = languageManager.getActiveLanguages();
            for(LanguageManager.LangInfo langInfo : languageInfoList)
            {
                System.out.println("activeLangExt=" + langInfo.getLangExt() +
                        " activeLangDisplayName=" + langInfo.getDisplayName(langInfo.getLangLocale()));
            }
        }
        if(opts.hasOption("s"))
        {
            System.out.println("Updating " + systemName +" with new active language ["+opts.getOptionValue("s")+"].");
            languageManager.activateLanguage(languageManager.findLangInfo(opts.getOptionValue("s")));
        }
        if(opts.hasOption("S"))
        {
            System.out.println("Setting system language of " + systemName +" to " +opts.getOptionValue("S"));
            languageManager.setSystemLocale(opts.getOptionValue("S"));
        }
        if(opts.hasOption("d"))
        {
            System.out.println("Deactivating supported language " + opts.getOptionValue("d") +" for system " +systemName);
            languageManager.deactivateLanguage(opts.getOptionValue("d"));
        }
        return null;
    }
}
