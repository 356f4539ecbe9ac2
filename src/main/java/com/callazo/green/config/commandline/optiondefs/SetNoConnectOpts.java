/*
 * Declares the set-noconnect command's options: a required system name and an optional systems
 * directory. Both are built with the Commons CLI OptionBuilder and added to the inherited options
 * set.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class SetNoConnectOpts extends BaseOpts
{
	final Option systemOpt;
	final Option systemsDirOpt;

	@SuppressWarnings("static-access")
	public SetNoConnectOpts()
	{
		// OptionBuilder keeps settings in static state until create() resets it, so each option's
		// calls must stay together and end in create before the next option begins.
		OptionBuilder.withArgName("system");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("Name of system with connections to be disabled");
		systemOpt = OptionBuilder.create("system");

		OptionBuilder.withArgName("systemsdir");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The directory that contains the system to enforce no connections.");
		systemsDirOpt = OptionBuilder.create("systemsdir");

		commandName = "set-noconnect";

		options.addOption(systemOpt);
		options.addOption(systemsDirOpt);
	}
}
