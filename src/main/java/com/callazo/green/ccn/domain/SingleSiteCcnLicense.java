/*
 * Enforces a CCN license limited to one site. Four router definition paths may appear only in the
 * database's single CCN site, which is located through CcnFinder. A database passes only when it
 * holds at most one CCN site, and multiple gateways are refused.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.Arrays;
import java.util.List;

public class SingleSiteCcnLicense implements CcnLicense {
    private static final String IVU_INTEGRATOR = "/defs/bacnet/carrier/devicetypes/device-router/ivui";
    private static final String IVU_INTEGRATOR_CUSTOM = "/defs/bacnet/carrier/devicetypes/device-router/ivui_custom";
    private static final String IVU_LINK = "/defs/bacnet/carrier/devicetypes/device-router/ivu_link";
    private static final String IVU_ROUTER = "/defs/bacnet/carrier/devicetypes/device-router/ivu_router";
    /**
     * Checked against coreNode.toString(), so a node matches only when its string form equals one
     * of these paths exactly.
     */
    private static final List<String> licensedDefinitions = Arrays.asList(IVU_INTEGRATOR, IVU_INTEGRATOR_CUSTOM,
            IVU_LINK, IVU_ROUTER);

    private final CcnFinder ccnFinder;

    public SingleSiteCcnLicense(CcnFinder ccnFinder) {
        this.ccnFinder = ccnFinder;
    }

    public boolean isDefinitionAllowedInSite(CoreSiteNode siteNode, CoreNode coreNode) {
        // Unlisted definitions are allowed in any site; listed ones only where isCcnSite holds.
        if(licensedDefinitions.contains(coreNode.toString())) {
            return isCcnSite(siteNode);
        }
        return true;
    }

    @Override
    public boolean isDatabaseAllowed(CoreDataSession session) {
        // A database with zero CCN sites also passes.
        return ccnFinder.countCcnSites(session) <= 1;
    }

    @Override
    public boolean isMultipleCcnGatewaysAllowed() {
        return false;
    }

    private boolean isCcnSite(CoreSiteNode siteNode) {
        CoreDataSession session = siteNode.getSession();
        CoreSiteNode ccnSite = ccnFinder.findOnlyCcnSite(session);
        // With no CCN site yet, any site is accepted. Otherwise only the site with the same dbid
        // passes: site 7 against CCN site 7 passes, site 9 fails.
        return ccnSite == null || ccnSite.getDbid() == siteNode.getDbid();
    }
}
