/*
 * Produces location build handlers that all share one reference name validator and one icon
 * formatter factory, varying only the parent path and session from one handler to the next.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.create;

import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatterFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class CreateCoreNodeLocationBuildHandlerFactory {
    /**
     * Because this field is static, every handler from every factory instance uses this same
     * validator.
     */
    public final static ReferenceNameValidator VALIDATOR =  new ReferenceNameValidator("Reference Name", false);
    private ProvidedIconFormatterFactory providedIconFormatterFactory;


    public CreateCoreNodeLocationBuildHandlerFactory(ProvidedIconFormatterFactory providedIconFormatterFactory) {
        this.providedIconFormatterFactory = providedIconFormatterFactory;
    }

    public CreateCoreNodeLocationBuildHandler create(String pathToParent, CoreDataSession coreDataSession) {
        return new CreateCoreNodeLocationBuildHandler(pathToParent, coreDataSession, VALIDATOR, providedIconFormatterFactory);
    }
}
