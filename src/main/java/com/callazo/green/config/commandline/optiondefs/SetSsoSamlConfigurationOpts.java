/*
 * Declares the options for the set-sso-config-saml command. These are a target system, a bare
 * override flag, the identity provider's entity id, sign-on URL, logout URL and certificate path,
 * the service provider's entity id, certificate path and private key path, and two redirect URLs.
 * As in the OIDC set, every value option is optional to the parser even where its help says
 * Required. Each option is built through OptionBuilder's static state, then all are registered in
 * the inherited options set.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class SetSsoSamlConfigurationOpts extends BaseOpts
{
	final Option systemOpt;
	final Option overrideOpt;
	final Option idpEntityId;
	final Option idpSignOnUrl;
	final Option idpLogoutUrl;
	final Option idpCert;
	final Option spEntityId;
	final Option spPublicCert;
	final Option spCertPrivateKey;
	final Option samlAcsRedirectOnLoginUrl;
	final Option samlRedirectOnLogoutUrl;


	@SuppressWarnings("static-access")
	public SetSsoSamlConfigurationOpts()
	{
		OptionBuilder.withArgName("system");
		OptionBuilder.hasArg();
		// Marked not required, so a missing -system passes parsing and the value read back from
		// the parsed command is null.
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Name of system to apply SSO operations to");
		systemOpt = OptionBuilder.create("system");

		OptionBuilder.withArgName("override");
		// No hasArg value and no isRequired call, so after create() reset the builder this is an
		// optional switch that takes no value.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Must be passed to override current OIDC configuration with SAML");
		overrideOpt = OptionBuilder.create("override");

		OptionBuilder.withArgName("idpEntityId");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Identity Provider Entity ID/ Issuer");
		idpEntityId = OptionBuilder.create("idpEntityId");

		OptionBuilder.withArgName("idpSignOnUrl");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Identity Provider Single Sign-On URL");
		idpSignOnUrl = OptionBuilder.create("idpSignOnUrl");

		OptionBuilder.withArgName("idpLogoutUrl");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Identity Provider Single Logout URL");
		idpLogoutUrl = OptionBuilder.create("idpLogoutUrl");

		OptionBuilder.withArgName("idpCert");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		// The parser stores the path as plain text and does not check that it is absolute or that
		// the file exists.
		OptionBuilder.withDescription("(Required) Absolute path to Identity Provider X.509 public certificate file");
		idpCert = OptionBuilder.create("idpCert");

		OptionBuilder.withArgName("spEntityId");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Service Provider Entity ID/Issuer");
		spEntityId = OptionBuilder.create("spEntityId");

		OptionBuilder.withArgName("spPublicCert");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Absolute path to Service Provider X.509 public Certificate file");
		spPublicCert = OptionBuilder.create("spPublicCert");

		OptionBuilder.withArgName("spCertPrivateKey");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Absolute path to Service Provider X.509 private key file");
		// Only the path to the private key passes through the command line; the key content is not
		// an option value.
		spCertPrivateKey = OptionBuilder.create("spCertPrivateKey");

		OptionBuilder.withArgName("samlAcsRedirectOnLoginUrl");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Redirect on login URL");
		samlAcsRedirectOnLoginUrl = OptionBuilder.create("samlAcsRedirectOnLoginUrl");

		OptionBuilder.withArgName("samlRedirectOnLogoutUrl");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("(Required) Redirect on Logout URL");
		samlRedirectOnLogoutUrl = OptionBuilder.create("samlRedirectOnLogoutUrl");

		commandName = "set-sso-config-saml";

		options.addOption(systemOpt);
		options.addOption(idpEntityId);
		options.addOption(idpSignOnUrl);
		options.addOption(idpLogoutUrl);
		options.addOption(idpCert);
		options.addOption(spEntityId);
		options.addOption(spPublicCert);
		options.addOption(spCertPrivateKey);
		options.addOption(samlAcsRedirectOnLoginUrl);
		options.addOption(samlRedirectOnLogoutUrl);
		// The override flag is registered last here and second in the OIDC set. Parsing matches
		// arguments by option name, so the position of this call does not change how a command
		// line is read.
		options.addOption(overrideOpt);
	}
}
