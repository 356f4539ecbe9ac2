/*
 * Defines the options of set-authenticator: -provider, which takes a provider name or default, and
 * a -list flag.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class AuthenticatorOpts extends BaseOpts {

    final Option authenticatorOpts;
    final Option listAuthenticatorsOpts;

    public AuthenticatorOpts() {
        // OptionBuilder keeps static state that create() uses up and resets, so each option's
        // calls must end with create before the next option starts.
        OptionBuilder.withArgName( "provider" );
        OptionBuilder.hasArg(  );
        OptionBuilder.withDescription( "Provider Addon Name or use 'default' to set the default provider as active." );
        authenticatorOpts = OptionBuilder.create( "provider" );

        OptionBuilder.withArgName("list");
        OptionBuilder.withDescription( "Show valid authenticators for this instance" );
        // -list never calls hasArg, so it takes no value and is only present or absent.
        listAuthenticatorsOpts = OptionBuilder.create("list");

        commandName= "set-authenticator";
        options.addOption(authenticatorOpts);
        options.addOption(listAuthenticatorsOpts);
    }

}
