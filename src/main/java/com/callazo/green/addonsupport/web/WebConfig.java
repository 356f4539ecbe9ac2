/*
 * Spring configuration for the web support services: ILink, ISingleSignOn, IWebContextFactory and
 * ConfigLocationManager are singletons shared by all callers, and WebAccess is a prototype.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.web.impl.ConfigLocationManagerImpl;
import com.callazo.green.addonsupport.web.impl.WebAccessImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class WebConfig {

    @Bean
    @Scope("singleton")
    public ILink iLink(){
        return new ILinkImpl();
    }

    @Bean
    @Scope("singleton")
    public ISingleSignOn iSingleSignOn() {
        return new ISingleSignOnImpl();
    }

    @Bean
    @Scope("singleton")
    public IWebContextFactory iWebContextFactory() {
        return new IWebContextFactoryImpl();
    }

    /**
     * Prototype scope gives each lookup a new WebAccessImpl bound to the add-on info returned at
     * creation time.
     */
    @Bean
    @Scope("prototype")
    public WebAccess webAccess(){
        return new WebAccessImpl(AddOnInfoInternal.getAddOnInfoInternal());
    }

    @Bean
    @Scope("singleton")
    public ConfigLocationManager configLocationManager(){
        return new ConfigLocationManagerImpl();
    }

}
