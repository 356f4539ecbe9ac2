/*
 * Registers Spring factory methods for the menu value objects. Each one is prototype-scoped, so
 * every lookup that passes constructor arguments gets a new instance built from those arguments
 * rather than a shared one.
 */
package com.callazo.green.addonsupport.web.menus;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MenuConfig {
    @Bean
    @Scope("prototype")
    public MenuInternal menuInternal(String defaultGroupName) {
        return new MenuImpl(defaultGroupName);
    }

    @Bean
    @Scope("prototype")
    public Accelerator accelerator(char keyChar, Accelerator.Modifier modifier) {
        return new AcceleratorImpl(keyChar, modifier);
    }

    @Bean
    @Scope("prototype")
    public Action action(String javaScript) {
        return new ActionImpl(javaScript);
    }

    @Bean
    @Scope("prototype")
    public MenuEntry menuEntry(String key, String displayText, Accelerator accelerator, Action action) {
        // The accelerator passed here must be an AcceleratorImpl or null, because MenuEntryImpl
        // casts it.
        return new MenuEntryImpl(key, displayText, accelerator, action);
    }
}
