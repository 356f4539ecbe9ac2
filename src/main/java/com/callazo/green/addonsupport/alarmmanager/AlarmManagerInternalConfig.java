/*
 * Spring configuration that exposes the same manager implementation under the internal interface,
 * as a prototype bean bound to the supplied connection each time it is requested.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.alarmmanager.impl.AlarmManagerImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class AlarmManagerInternalConfig {
    @Bean
    @Scope(value = "prototype")
    public AlarmManagerInternal alarmManagerInternal(SystemConnection systemConnection){
        return new AlarmManagerImpl(systemConnection);
    }
}
