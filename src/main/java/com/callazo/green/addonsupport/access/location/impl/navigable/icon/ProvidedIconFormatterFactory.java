/*
 * Creates icon formatters, either for the add-on name reported by AddonInfoAbstraction or for a
 * name given explicitly. The no-argument form looks the name up again on every call.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.icon;

import com.callazo.green.addonsupport.access.location.impl.util.AddonInfoAbstraction;

public class ProvidedIconFormatterFactory {

    private AddonInfoAbstraction addonInfoAbstraction;

    public ProvidedIconFormatterFactory(AddonInfoAbstraction addonInfoAbstraction) {
        this.addonInfoAbstraction = addonInfoAbstraction;
    }

    public ProvidedIconFormatter create() {
        return new ProvidedIconFormatter(addonInfoAbstraction.getAddOnName());
    }

    public ProvidedIconFormatter create(String addOnName) {
        return new ProvidedIconFormatter(addOnName);
    }
}
