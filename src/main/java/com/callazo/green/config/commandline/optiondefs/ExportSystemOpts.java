/*
 * Defines the export-system-state command. It requires -bundle, -source and -dest arguments, and
 * offers two flags, -t to include trends and -v to exclude volumes, plus an optional -systemsdir.
 * Each option is configured through OptionBuilder's static calls and created in turn, then all six
 * are added to the inherited options set under the command name.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class ExportSystemOpts extends BaseOpts {
    final Option bundleOpt;
    final Option srcSystemOpt;
    final Option destSystemOpt;
    final Option trendsOpt;
    final Option excludeVolumesOpt;
    final Option systemsDirOpt;

    public ExportSystemOpts() {
        OptionBuilder.withArgName("bundle");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Archive bundle zip file to contain export contents");
        bundleOpt = OptionBuilder.create("bundle");

        OptionBuilder.withArgName("source");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System name of permanent source system to export from");
        srcSystemOpt = OptionBuilder.create("source");

        OptionBuilder.withArgName("dest");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System name of temporary Derby system to export to");
        destSystemOpt = OptionBuilder.create("dest");

        // hasArg(false) with isRequired(false) makes -t a bare optional flag, and create('t')
        // gives it a one-character name.
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Include trends database on export");
        trendsOpt = OptionBuilder.create('t');

        // -v is set up the same way but named with a string; its presence means persistent volumes
        // are left out of the bundle.
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Exclude persistent volumes in the export bundle archive");
        excludeVolumesOpt = OptionBuilder.create("v");

        // With no isRequired call, the reset done by the previous create leaves -systemsdir
        // optional.
        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the root of the system to export.");
        systemsDirOpt = OptionBuilder.create("systemsdir");

        commandName = "export-system-state";
        options.addOption(bundleOpt);
        options.addOption(srcSystemOpt);
        options.addOption(destSystemOpt);
        options.addOption(trendsOpt);
        options.addOption(excludeVolumesOpt);
        options.addOption(systemsDirOpt);
    }
}
