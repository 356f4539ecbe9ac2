package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the language command as a set of independent optional switches. -l and -a list available
 * and active languages, -s, -d and -S each take one language argument, and -system names the
 * target system.
 */
public class LanguageOpts extends BaseOpts {
    final Option listOpt;
    final Option activeOpt;
    final Option setOpt;
    final Option deactivateOpt;
    final Option setSysLangOpt;
    final Option systemOpt;

    public LanguageOpts() {
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("List available languages");
        listOpt = OptionBuilder.create('l');

        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("List active languages");
        activeOpt = OptionBuilder.create('a');

        // hasArg(true) gives -s one argument value; -d and -S below are built the same way.
        OptionBuilder.hasArg(true);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Set supported language");
        setOpt = OptionBuilder.create('s');

        OptionBuilder.hasArg(true);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Deactivate supported language");
        deactivateOpt = OptionBuilder.create('d');

        OptionBuilder.hasArg(true);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Set system language");
        // Option names are case-sensitive, so -S for the system language is distinct from -s for
        // supported languages.
        setSysLangOpt = OptionBuilder.create('S');

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Name of system to apply language operations to");
        systemOpt = OptionBuilder.create("system");

        commandName = "language";

        options.addOption(listOpt);
        options.addOption(activeOpt);
        options.addOption(setOpt);
        options.addOption(deactivateOpt);
        options.addOption(setSysLangOpt);
        options.addOption(systemOpt);
    }
}
