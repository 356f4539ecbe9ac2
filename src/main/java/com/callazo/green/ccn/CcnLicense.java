package com.callazo.green.ccn;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;

/**
 * This is an internal interface and should not be use by applications or modules. APIs may change unexpectedly.
 */
    public interface CcnLicense
    {
        /**
         * Checks whether the definition node may be used within the given site under the current
         * license.
         */
        boolean isDefinitionAllowedInSite(CoreSiteNode siteNode, CoreNode defNode);

        /**
         * Applies the license check to the whole database reached through the session.
         */
        boolean isDatabaseAllowed(CoreDataSession coreSession);

        /**
         * When this returns false, callers should not configure a second CCN gateway.
         */
        boolean isMultipleCcnGatewaysAllowed();
    }
