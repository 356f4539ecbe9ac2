/*
 * Defines the export-operators command's options: a required -system naming the system to export
 * from, plus optional -clipFile and -systemsDir arguments.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class ExportOperatorsClippingOpts extends BaseOpts {

    final Option ClippingsFile;
    final Option systemOpt;
    final Option systemsDirOpt;

    public ExportOperatorsClippingOpts() {
        // OptionBuilder keeps its settings in static state that create resets, so each group of
        // calls must come right before its own create; -systemsDir has no isRequired call and so
        // ends up optional.
        OptionBuilder.withArgName("clipFile");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Name of Clipping File to create with operators to export.");
        ClippingsFile = OptionBuilder.create("clipFile");

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Name of system to export operators from.");
        systemOpt = OptionBuilder.create("system");

        OptionBuilder.withArgName("systemsDir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the system.");
        systemsDirOpt = OptionBuilder.create("systemsDir");

        commandName = "export-operators";
        options.addOption(ClippingsFile);
        options.addOption(systemOpt);
        options.addOption(systemsDirOpt);
    }
}
