/*
 * Spring configuration whose only job is the component scan: beans found in the listed packages
 * become available from whatever application context this class is registered into.
 */
package com.callazo.viewbuilder.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({
        "com.callazo.viewbuilder.touchview.foundation.legacy",
        "com.callazo.viewbuilder.touchview.foundation.serialization",
        "com.callazo.viewbuilder.touchview.foundation.view",
        "com.callazo.viewbuilder.touchview.userinterface.editors.image",
        "com.callazo.green.builder.foundation.selection",
        "com.callazo.green.builder.common.validators"}
)
public class ViewBuilderSpringConfig {
}
