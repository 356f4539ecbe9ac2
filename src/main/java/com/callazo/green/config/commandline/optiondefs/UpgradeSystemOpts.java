/*
 * Declares the upgrade-system command's options: required system and progress log filename values
 * and an optional systemsdir. Each Option is created and added straight away, with no field kept
 * for it.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.OptionBuilder;

public class UpgradeSystemOpts extends BaseOpts
{
	public UpgradeSystemOpts()
	{
		commandName = "upgrade-system";

		OptionBuilder.withArgName("system");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("Name of system to upgrade");
		options.addOption(OptionBuilder.create("system"));

		OptionBuilder.withArgName("systemsdir");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("System parent directory of system to upgrade.");
		options.addOption(OptionBuilder.create("systemsdir"));

		// Being required, -progress must appear; without it Commons CLI rejects the command line
		// with a missing-option error.
		OptionBuilder.withArgName("progress");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("Name of the progress log filename");
		options.addOption(OptionBuilder.create("progress"));
	}
}
