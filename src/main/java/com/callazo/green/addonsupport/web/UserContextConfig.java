/*
 * Spring configuration whose prototype-scoped bean gives each lookup a new UserContextImpl
 * wrapping the injected UserSession.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.core.ui.UserSession;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class UserContextConfig {

    @Bean
    @Scope("prototype")
    public UserContext userContext(UserSession userSession){
        return new UserContextImpl(userSession);
    }
}
