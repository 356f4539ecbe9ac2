/*
 * Declares the set-webserver-options command's options: a required sslmode value, a localonly
 * switch and an optional soapoverhttp value. Each is built through OptionBuilder's static state
 * and added to the inherited options set.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class SetWebserverOpts extends BaseOpts
{
	final Option sslModeOpt;
	final Option localOnlyOpt;
	final Option soapOverHttp;

	@SuppressWarnings("static-access")
	public SetWebserverOpts()
	{
		OptionBuilder.withArgName("sslmode");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		// The value is taken as free text; the parser does not limit it to on, off or both.
		OptionBuilder.withDescription("SSL mode to support. (on|off|both)");
		sslModeOpt = OptionBuilder.create("sslmode");

		// With no hasArg or isRequired call after the reset done by create(), localonly is an
		// optional switch that takes no value.
		OptionBuilder.withArgName("localonly");
		OptionBuilder.withDescription("Binds webserver to 127.0.0.1 only");
		localOnlyOpt = OptionBuilder.create("localonly");

		// "flag" is only the placeholder name for the value; users type -soapoverhttp, and true or
		// false is not checked by the parser.
		OptionBuilder.withArgName("flag");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Allow SOAP/REST over HTTP. (true|false)");
		soapOverHttp = OptionBuilder.create("soapoverhttp");

		commandName = "set-webserver-options";

		options.addOption(sslModeOpt);
		options.addOption(localOnlyOpt);
		options.addOption(soapOverHttp);
	}
}
