/*
 * Registers GraphManagerImpl as the singleton GraphManager bean, so every injection point in the
 * Spring context shares one instance.
 */
package com.callazo.green.addonsupport.web.graph;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@SuppressWarnings("SpringFacetCodeInspection")
@Configuration
public class GraphConfig {
    @Bean
    @Scope(BeanDefinition.SCOPE_SINGLETON)
    public GraphManager graphManager(){
        return new GraphManagerImpl();
    }
}
