/*
 * Checks developer licensing by fetching the LicensedFeaturesInternal bean by type and delegating
 * to its package-private isDeveloperImpl.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

public abstract class LicensedFeaturesInternal extends LicensedFeatures {
    public static boolean isDeveloper(){
        return ApplicationContextFactory.getBean(LicensedFeaturesInternal.class).isDeveloperImpl();
    }

    abstract boolean isDeveloperImpl();
}
