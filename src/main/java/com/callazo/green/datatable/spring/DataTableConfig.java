/*
 * Registers the data table registry as a Spring bean.
 */
package com.callazo.green.datatable.spring;

import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class DataTableConfig {

    /**
     * Prototype scope makes every injection or lookup build a new registry from the factory
     * instead of sharing one.
     */
    @Bean
    @Scope("prototype")
    public DataTableRegistry dataTableRegistry() {
        return new DataTableRegistryFactory().create();
    }
}
