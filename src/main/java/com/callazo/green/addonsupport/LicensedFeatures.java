package com.callazo.green.addonsupport;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/*
    a simple helper class to determine if the current, running system
    has a certain featureset licensed.
 */

public abstract class LicensedFeatures
{

    /**
     * Each constant names a licensable feature set; hasFeature answers for one constant at a time.
     */
    public enum FeaturePackage
    {

        Enterprise,             // Enterprise

        AdvancedSecurity,       // Advanced Security
        AdvancedReporting,      // Advanced Reporting
        AdvancedAlarming,       // Advanced Alarming
        CustomReporting,        // Custom Reporting
        ScheduledReports,       // Scheduled Reports
        ReportEditing,          // Editable reports
        SimpleNetTree,          // SimpleNetTree
        LifeSciences,           // LifeSciences
        SignedReports,          // Signed Reports

    }

    /**
     * determines if the passed FeaturePackage
     * is available and licensed to the current system.
     *
     * @param fp Feature Package to check for.
     * @return true if featureset is licensed for the current
     *         server hosting the passed FeaturePackage.
     */

    public static boolean hasFeature(@NotNull FeaturePackage fp)
    {
        // The implementation is looked up from the application context on every call, so the
        // answer reflects the current license.
        return ApplicationContextFactory.getBean(LicensedFeatures.class).hasFeatureImpl(fp);
    }

    /**
     * Package-private, so only implementations in this package can provide the check.
     */
    abstract boolean hasFeatureImpl(@NotNull FeaturePackage fp);

    /**
     * Determines the system's ServerTypeCode, by which the server
     * reports the type of system.
     *
     * @return the server type code
     */

    public static String getServerTypeCode()
    {
        // Like hasFeature, this resolves the bean on each call and delegates to it.
        return ApplicationContextFactory.getBean(LicensedFeatures.class).getServerTypeCodeImpl();
    }

    abstract String getServerTypeCodeImpl();

}
