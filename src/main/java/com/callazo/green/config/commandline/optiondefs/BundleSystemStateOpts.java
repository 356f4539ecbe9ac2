/*
 * Defines the options of bundle-system-state. -bundle and -derbysystem are required and take a
 * value, -v is an optional flag with no value, and -systemsdir is an optional value. If -bundle or
 * -derbysystem is missing, parsing fails and usage is printed.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class BundleSystemStateOpts extends BaseOpts{

    final Option bundleOpt;
    final Option derbySystemOpt;
    final Option excludeVolumesOpt;
    final Option systemsDirOpt;

    public BundleSystemStateOpts() {
        OptionBuilder.withArgName("bundle");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Archive bundle zip file to contain export contents");
        bundleOpt = OptionBuilder.create("bundle");

        OptionBuilder.withArgName("derbysystem");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("A webroot Derby system directory name.");
        derbySystemOpt = OptionBuilder.create("derbysystem");

        // These explicit settings make -v an optional flag; it is the only option here with a
        // one-letter name and no argument name.
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription( "Exclude persistent volumes in the export bundle archive" );
        excludeVolumesOpt = OptionBuilder.create("v");

        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the root of the system to include in the bundle.");
        // -systemsdir never calls isRequired, so it is optional.
        systemsDirOpt = OptionBuilder.create("systemsdir");

        commandName = "bundle-system-state";
        options.addOption(bundleOpt);
        options.addOption(derbySystemOpt);
        options.addOption(excludeVolumesOpt);
        options.addOption(systemsDirOpt);
    }
}
