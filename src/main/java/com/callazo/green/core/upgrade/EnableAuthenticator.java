/*
 * Switches the server's active authentication provider to one chosen by name, through a
 * ServerAuthenticationManager bean taken from the application context. The manager keeps state
 * between calls: findProvider selects the provider that enableProvider then activates, so the two
 * must be called in that order. Every outcome is printed to standard output, and the boolean
 * result tells the caller whether the switch took effect.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public class EnableAuthenticator
{
    /**
     * Checked exception that enableProvider throws when activating the selected provider fails.
     */
    public static class AuthenticatorRegistrationFailed extends Exception
    {
        public AuthenticatorRegistrationFailed()
        {
            super();
        }

        public AuthenticatorRegistrationFailed(String message)
        {
            super(message);
        }

        public AuthenticatorRegistrationFailed(String message, Throwable cause)
        {
            super(message, cause);
        }

        public AuthenticatorRegistrationFailed(Throwable cause)
        {
            super(cause);
        }

        public AuthenticatorRegistrationFailed(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
        {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    public interface ServerAuthenticationManager
    {
        /**
         * Format strings for provider information; each %s is filled by String.format.
         */
        String INFO_MESSAGE_FORMAT="Provider: %s ActivationDate: %s Hash: %s";
        String INFO_READ_ERROR = "Unknown: read of ActivationInfo failed:  %s";

        /**
         *   look up the provider with the given name.
         *
         * @param name the name of the provider
         * @return true if the provider was found
         */
        boolean findProvider( String name);

        /**
         *  activate the provider,
         *  to use, call findProvider("<provider name>")
         *
         * @return true is activation successful
         */
        boolean enableProvider() throws EnableAuthenticator.AuthenticatorRegistrationFailed;

        /**
         *   return identifying information about the active provider, if available.
         *
         * @return info string such as "Provider: Not Available ActivationDate: Not Available Hash: Not Available";
         */
        @NotNull
        String activeProviderInfo();

    }

    public boolean enableAuthenticatorByName( String name)
    {
        ServerAuthenticationManager authenticationManager = ApplicationContextFactory.getBean(ServerAuthenticationManager.class);
        // A missing bean is not treated as an error: the step is skipped and false is returned.
        if (authenticationManager == null)
        {
            System.out.println("Skipping Step to enable Authenticator : no Authentication Manager configured");
        }
        else
        {
            if  (authenticationManager.findProvider( name))
            {
                try
                {
                    // The result is true only when the provider is found and enableProvider
                    // returns true. If enableProvider returns false, control falls through to the
                    // same "not found" message used for a missing provider.
                    if (authenticationManager.enableProvider())
                    {
                        System.out.println( authenticationManager.activeProviderInfo());

                        return true;
                    }
                }
                catch( EnableAuthenticator.AuthenticatorRegistrationFailed nope)
                {
                    // A registration failure prints the same "not found" message plus the stack
                    // trace, and returns false without changing the current authenticator.
                    System.out.println(String.format( "Authenticator %s not found in system, keeping current authenticator", name));
                    nope.printStackTrace();

                    return false;
                }
            }

            System.out.println(String.format( "Authenticator %s not found in system, keeping current authenticator", name));
        }

        return false;
    }

}
