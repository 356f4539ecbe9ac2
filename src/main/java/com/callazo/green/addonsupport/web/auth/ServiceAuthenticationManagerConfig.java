/*
 * Spring configuration that exposes a server authentication manager bean backed by a private
 * `AuthenticationManager`. Because of prototype scope, each lookup gets a new adapter with its own
 * delegate and provider selection. Callers must call `findProvider` successfully before
 * `enableProvider`, because the provider found there is the one activated. `activeProviderInfo`
 * reports the delegate's activation record as text.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.core.upgrade.EnableAuthenticator;
import com.callazo.green.extensionsupport.Extension;

import java.io.IOException;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ServiceAuthenticationManagerConfig
{
    /**
     * Provides an Application specific AuthenticationManager, unique and distinct from
     * the primary one.
     * @return a new, custom, AuthenticationManager
     * @throws CJException when any error encountered
     */
    @Bean
    @Scope(value = "prototype")
    public EnableAuthenticator.ServerAuthenticationManager createServerAuthenticationManager() throws CJException {
        return new AuthenticationManagerAsServerAuthenticationManager();
    }

    // A capability exposing implementation
    static class AuthenticationManagerAsServerAuthenticationManager implements EnableAuthenticator.ServerAuthenticationManager {
        final AuthenticationManager delegate = new AuthenticationManager();
        /**
         * Starts empty. Every `findProvider` call replaces it, including with empty when no
         * provider matches.
         */
        Optional<Extension> availableProvider = Optional.empty();

        public boolean enableProvider() throws EnableAuthenticator.AuthenticatorRegistrationFailed
        {
            if (availableProvider.isEmpty())
                throw new EnableAuthenticator.AuthenticatorRegistrationFailed("Lookup not called or Provider not present");

            try
            {
                Extension requestedProvider = availableProvider.get();
                delegate.activateProvider(availableProvider.get());
                // Returns true only if the active provider hash recorded after activation equals
                // the hash computed for the requested provider. False means activation finished
                // but another provider is recorded as active. I/O failures become
                // `AuthenticatorRegistrationFailed` naming the provider.
                return delegate.getActiveProviderHash().equals(delegate.computeProviderHash(requestedProvider));
            }
            catch (IOException e)
            {
                final String summary = String.format("Failed to activate AuthenticationProvider %s for reason %s", availableProvider.get().getName(), e.getMessage());
                throw new EnableAuthenticator.AuthenticatorRegistrationFailed(summary, e);
            }
        }

        public String activeProviderInfo()
        {
            try
            {
                // Read failures never propagate; the error message is returned as text instead.
                final AuthenticationManager.ActivationInfo info = delegate.readActivationInfo();
                return String.format("Provider: %s ActivationDate: %s Hash: %s", info.providerName, info.activationDate, info.providerHash);
            }
            catch (IOException e)
            {
                return String.format("Unknown: read of ActivationInfo failed:  %s", e.getMessage());
            }
        }

        public boolean findProvider(String name)
        {
            // The first web operator provider whose name exactly equals the argument is selected.
            // The argument must not be null, because equality is checked on it.
            availableProvider = delegate.findWebOperatorProviders().stream()
                    .filter(e -> name.equals(e.getName()))
                    .findFirst();
            return availableProvider.isPresent();
        }
    }
}
