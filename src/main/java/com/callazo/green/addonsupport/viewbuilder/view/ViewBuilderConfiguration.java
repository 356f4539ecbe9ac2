/*
 * Spring configuration that hands out a new view file reader each time one is requested, since the
 * bean has prototype scope. The first request builds the control-reader registry, a view helper
 * factory over it and the view file builder factory, and later requests reuse them. Each reader
 * gets its own new secure signed zip inputter factory.
 */
package com.callazo.green.addonsupport.viewbuilder.view;

import com.callazo.green.builder.addonsupport.view.ViewFileBuilderFactory;
import com.callazo.green.builder.addonsupport.view.ViewHelperFactory;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderRegistryFactory;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputterFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ViewBuilderConfiguration {
    private ControlInfoReaderRegistryFactory controlInfoReaderRegistryFactory;
    private ViewFileBuilderFactory viewFileBuilderFactory;

    @Bean
    @Scope("prototype")
    public ViewFileInfoReader viewFileInfoReader() {
        instantiateMemberVariables();
        SecureSignedZipStreamDataInputterFactory secureSignedZipStreamDataInputterFactory = new SecureSignedZipStreamDataInputterFactory();
        return new ViewFileInfoReaderImpl(viewFileBuilderFactory, secureSignedZipStreamDataInputterFactory);
    }

    private void instantiateMemberVariables() {
        // The registry factory stands for all three objects, because they are first assigned
        // together in this one method.
        if (controlInfoReaderRegistryFactory != null)
            return;

        controlInfoReaderRegistryFactory = new ControlInfoReaderRegistryFactory();
        ViewHelperFactory viewHelperFactory = new ViewHelperFactory(controlInfoReaderRegistryFactory.create());
        viewFileBuilderFactory = new ViewFileBuilderFactory(viewHelperFactory);
    }
}
