package com.callazo.green.common;

import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration for the property bundles: the beans PropertyResource forwards its
 * constructors and static lookups to, all backed by {@link PropertyResourceImpl}.
 */
@Configuration
public class PropertyResourceConfig {

    /** The shared instance behind PropertyResource's static methods. */
    @Bean
    public PropertyResource propertyResource() {
        // Default singleton scope: one instance per application context.
        return new PropertyResourceImpl();
    }

    /**
     * Prototype scope: each getBean call with these arguments creates a new instance.
     */
    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource2(Locale currentLocale, String propertyFilename) {
        return new PropertyResourceImpl(currentLocale, propertyFilename);
    }

    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource3(Locale currentLocale, String propertyFilename, PropertyClassLoader loader) {
        return new PropertyResourceImpl(currentLocale, propertyFilename, loader);
    }

    @Bean
    @Scope("prototype")
    public PropertyResource propertyResource4(Locale currentLocale, String propertyFilename, PropertyClassLoader loader, boolean removeIt) {
        return new PropertyResourceImpl(currentLocale, propertyFilename, loader, removeIt);
    }
}
