/*
 * Grants an unrestricted CCN license: any definition is allowed in any site, any database is
 * accepted, and several CCN gateways may coexist.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;

public class MultiSiteCcnLicense implements CcnLicense {

    public boolean isDefinitionAllowedInSite(CoreSiteNode siteNode, CoreNode coreNode) {
        return true;
    }

    @Override
    public boolean isDatabaseAllowed(CoreDataSession session) {
        return true;
    }

    @Override
    public boolean isMultipleCcnGatewaysAllowed() {
        return true;
    }
}
