package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.core.data.Operator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Provides beans for the various Bridge classes made available for use with Core access types
 */
@Configuration
public class AuthConfig {

    /**
     * Creates/gets a bridged WebOperator for an Operator. This will never return null.
     * @param coreOperator the Core operator to delegate to.
     * @return A WebOperator from the given delegate operator
     */
    @Bean
    @Scope("prototype")
    public WebOperator webOperator(final Operator coreOperator) {
        // Prototype scope means each lookup wraps the given Operator in a fresh WebOperatorImpl;
        // nothing is cached between calls.
        return new WebOperatorImpl(coreOperator);
    }
    
    /**
     * One shared helper serves every caller, since it keeps no state and looks up the default
     * provider on each call.
     */
    @Bean
    @Scope("singleton")
    public StandardWebOperatorProvider.Helper standardWebOperatorProviderHelper() {
        return new StandardWebOperatorProviderHelper();
    }

    /**
     * Creates a bridged Strategy that will create new Operators in Core database 
     * based off of the {@link FederatedIdentity#getLoginId()} on a use once basis.
     */
    @Bean
    @Scope("prototype")
    public FederationStrategy createNewOperator() {
        // Prototype scope hands out a fresh strategy instance for every request of this bean.
        return new CreateOperatorFromIdentity();
    }
}
