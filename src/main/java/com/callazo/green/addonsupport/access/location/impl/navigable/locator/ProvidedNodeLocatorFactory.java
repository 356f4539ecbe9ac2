/*
 * Creates node locators bound to a session and to the add-on name read from AddonInfoAbstraction
 * when create is called. The operation name only shapes the locator's error messages.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.locator;

import com.callazo.green.addonsupport.access.location.impl.util.AddonInfoAbstraction;
import com.callazo.green.core.data.CoreDataSession;

public class ProvidedNodeLocatorFactory {

    private AddonInfoAbstraction addonInfoAbstraction;

    public ProvidedNodeLocatorFactory(AddonInfoAbstraction addonInfoAbstraction) {
        this.addonInfoAbstraction = addonInfoAbstraction;
    }

    public ProvidedNodeLocator create(CoreDataSession coreDataSession, String operationNameForErrorReporting) {
        String addonName = addonInfoAbstraction.getAddOnName();
        return new ProvidedNodeLocator(coreDataSession, addonName, operationNameForErrorReporting);
    }
}
