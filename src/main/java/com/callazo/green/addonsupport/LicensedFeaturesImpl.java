/*
 * Answers licensed-feature questions by mapping each feature package to a CoreProduct capability
 * check, and reports the server family key and developer status from CJProduct.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.CoreProduct;

import org.jetbrains.annotations.NotNull;

public class LicensedFeaturesImpl extends LicensedFeaturesInternal {
    boolean hasFeatureImpl(@NotNull final LicensedFeatures.FeaturePackage fp) {
        switch (fp) {
            case AdvancedAlarming:
                return CoreProduct.doesDelayedActions();
            case AdvancedReporting:
                return CoreProduct.doesAdvReporting();
            case AdvancedSecurity:
                return CoreProduct.doesSecurityDomains();
            case Enterprise:
                return CoreProduct.doesSoap();
            case CustomReporting:
                return CoreProduct.doesCustomReporting();
            case ScheduledReports:
                return CoreProduct.doesScheduledReports();
            case ReportEditing:
                return CoreProduct.doesReportEditing();
            case SimpleNetTree:
                return CoreProduct.doesSimpleNetTree();
            // LifeSciences and SignedReports share one check, so both are granted or denied
            // together.
            case LifeSciences: //Fall-Through
            case SignedReports:
                return CoreProduct.doesLifeSciences();
            default:
                // Any enum value without a case here throws, so a newly added feature package must
                // be mapped before it is queried.
                throw new IllegalArgumentException("Unknown Feature Package:"+fp);
        }
    }

    String getServerTypeCodeImpl() {
        return CJProduct.getFamilyKey();
    }

    boolean isDeveloperImpl() {
        return CJProduct.isDeveloper();
    }
}
