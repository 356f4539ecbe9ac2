/*
 * Spring configuration that exposes ProvidedLocationManager as a prototype-scoped bean. Each
 * lookup calls the singleton accessor again instead of using an instance cached by Spring.
 */
package com.callazo.green.addonsupport.access.location.impl.spring;

import com.callazo.green.addonsupport.access.location.ProvidedLocationManager;
import com.callazo.green.addonsupport.access.location.impl.ProvidedLocationManagerImplSingleton;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ProvidedLocationManagerConfig {

    @Bean
    @Scope("prototype")
    public ProvidedLocationManager providedLocationManager() {
        return ProvidedLocationManagerImplSingleton.getProvidedLocationManager();
    }
}
