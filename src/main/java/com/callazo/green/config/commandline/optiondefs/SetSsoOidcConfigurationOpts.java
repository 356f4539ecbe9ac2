/*
 * Declares the options for the set-sso-config-oidc command. These are a target system, a bare
 * override flag, the token, authorize, logout and public-keys URIs, a client id and secret, and
 * login and logout redirect URLs. Every value option is marked not required to the parser,
 * including those whose help says Required, so Commons CLI accepts a command line that omits any
 * of them. Each option is built in OptionBuilder's static state and then registered in the
 * inherited options set.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class SetSsoOidcConfigurationOpts extends BaseOpts
{
	final Option systemOpt;
	final Option overrideOpt;
	final Option tokenUriOpt;
	final Option authorizeUriOpt;
	final Option logoutUriOpt;
	final Option publicKeysUriOpt;
	final Option clientIdOpt;
	final Option clientSecretOpt;
	final Option loginRedirectOpt;
	final Option logoutRedirectOpt;


	@SuppressWarnings("static-access")
	public SetSsoOidcConfigurationOpts()
	{
		OptionBuilder.withArgName("system");
		OptionBuilder.hasArg();
		// isRequired(false) keeps the parser from rejecting a missing -system despite the Required
		// text; reading an absent option's value from the parsed command yields null.
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Name of system to apply SSO operations to");
		systemOpt = OptionBuilder.create("system");

		OptionBuilder.withArgName("override");
		// hasArg(false) makes override a bare switch whose presence alone carries meaning; no
		// value is consumed after it. Because create() reset the builder, it is also optional.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Must be passed to override current SAML configuration with OIDC");
		overrideOpt = OptionBuilder.create("override");

		OptionBuilder.withArgName("tokenUri");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Token URI");
		tokenUriOpt = OptionBuilder.create("tokenUri");

		OptionBuilder.withArgName("authorizeUri");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Authorize URI");
		authorizeUriOpt = OptionBuilder.create("authorizeUri");

		OptionBuilder.withArgName("logoutUri");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Logout URI");
		logoutUriOpt = OptionBuilder.create("logoutUri");

		OptionBuilder.withArgName("publicKeysUri");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Public Keys URI");
		publicKeysUriOpt = OptionBuilder.create("publicKeysUri");

		OptionBuilder.withArgName("clientId");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Client Id");
		clientIdOpt = OptionBuilder.create("clientId");

		OptionBuilder.withArgName("clientSecret");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		// Only clientSecret is described as optional, but to the parser it is configured exactly
		// like the Required ones.
		OptionBuilder.withDescription("(Optional) Client Secret");
		clientSecretOpt = OptionBuilder.create("clientSecret");

		// Users type the string redirectOnLogin, not the field name loginRedirectOpt, so renaming
		// the field is harmless while changing this string changes the command line.
		OptionBuilder.withArgName("redirectOnLogin");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Redirect on Login URL");
		loginRedirectOpt = OptionBuilder.create("redirectOnLogin");

		OptionBuilder.withArgName("redirectOnLogout");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Redirect on Logout URL");
		logoutRedirectOpt = OptionBuilder.create("redirectOnLogout");

		commandName = "set-sso-config-oidc";

		options.addOption(systemOpt);
		options.addOption(overrideOpt);
		options.addOption(tokenUriOpt);
		options.addOption(authorizeUriOpt);
		options.addOption(logoutUriOpt);
		options.addOption(publicKeysUriOpt);
		options.addOption(clientIdOpt);
		options.addOption(clientSecretOpt);
		options.addOption(loginRedirectOpt);
		options.addOption(logoutRedirectOpt);
	}
}
