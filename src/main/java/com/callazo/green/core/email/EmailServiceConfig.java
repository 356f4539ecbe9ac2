/*
 * Spring configuration that exposes a parameters builder and the email service as prototype beans,
 * so each lookup or injection gets a new object. The no-argument service builds its own
 * EmailServerConfigurationImpl. The other overload uses a configuration supplied by the container.
 */
package com.callazo.green.core.email;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class EmailServiceConfig {

    @Bean
    @Scope("prototype")
    public EmailParametersBuilder createParametersBuilder() {
        return new EmailParametersImpl.EmailParametersBuilderImpl();
    }

    @Bean
    @Scope("prototype")
    public EmailService getService() {
        return new EmailServiceImpl();
    }

    @Bean
    @Scope("prototype")
    public EmailService getService(EmailServerConfiguration configuration) {
        return new EmailServiceImpl(configuration);
    }
}
