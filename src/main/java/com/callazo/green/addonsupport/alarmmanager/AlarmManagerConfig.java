/*
 * Spring configuration that hands out prototype-scoped alarm beans, so each lookup builds a new
 * object and no state is shared between callers. The manager bean wraps the supplied system
 * connection. The category bean opens its own short-lived data session, resolves the named child
 * of the event-categories node together with that child's "normaliconurl" node, and closes the
 * session whatever the outcome.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.alarmmanager.impl.AlarmCategoryImpl;
import com.callazo.green.addonsupport.alarmmanager.impl.AlarmFilterFactoryImpl;
import com.callazo.green.addonsupport.alarmmanager.impl.AlarmManagerImpl;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration class abstracting away actual class names.
 */
@Configuration
public class AlarmManagerConfig {
    @Bean
    @Scope(value = "prototype")
    public AlarmManager alarmManager(SystemConnection systemConnection){
        return new AlarmManagerImpl(systemConnection);
    }

    @Bean
    @Scope(value = "prototype")
    public AlarmFilterFactory alarmFilterFactory() {
        return new AlarmFilterFactoryImpl();
    }

    @Bean
    @Scope(value = "prototype")
    public AlarmCategory alarmCategory(String referenceName) {
        // Starts as null so the finally block skips close when opening the session itself throws.
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            // Both lookups use the expected-node variants, so an unknown reference name fails here
            // rather than producing a category without nodes.
            CoreNode catNode = cds.getExpectedNode(RefName.EVENT_CATEGORIES).getExpectedChild(referenceName);
            CoreNode iconNode = catNode.getExpectedChild("normaliconurl");
            return new AlarmCategoryImpl(catNode, iconNode);
        } catch (CoreDatabaseException e) {
            // The checked database failure is rethrown unchecked so the bean method keeps a plain
            // signature.
            throw new SystemRuntimeException("Unexpected exception create a CoreDataSession", e);
        } finally {
            if (cds != null) cds.close();
        }
    }
}
