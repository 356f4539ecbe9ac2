/*
 * Defines the import-operators command's options: a required -system naming the system to import
 * into, plus optional -clipFile and -systemsDir arguments.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class ImportOperatorsClippingOpts extends BaseOpts {

    final Option ClippingsFile;
    final Option systemOpt;
    final Option systemsDirOpt;

    public ImportOperatorsClippingOpts() {
        // OptionBuilder settings are static and reset by each create, so every group of calls must
        // directly precede its create; -systemsDir gets no isRequired call and is therefore
        // optional.
        OptionBuilder.withArgName("clipFile");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Name of clipping file containing operators to import.");
        ClippingsFile = OptionBuilder.create("clipFile");

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Name of system to import operators to.");
        systemOpt = OptionBuilder.create("system");

        OptionBuilder.withArgName("systemsDir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the system.");
        systemsDirOpt = OptionBuilder.create("systemsDir");

        commandName = "import-operators";

        options.addOption(ClippingsFile);
        options.addOption(systemOpt);
        options.addOption(systemsDirOpt);

    }
}
