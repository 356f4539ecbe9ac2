/*
 * Resolves a site id to a network location and accepts it only if its type is Site, and tells
 * whether a node's network uses the CMNET media type.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.BaseRestService;

import org.jetbrains.annotations.NotNull;

public class BaseCommissioningService extends BaseRestService
{
    /**
     * Package-private, so only classes in this package can subclass or create it.
     */
    BaseCommissioningService()
    {
        // hide constructor
    }

    @NotNull
    protected Location getSiteLocation(@NotNull String SiteId, SystemAccess systemAccess) throws UnresolvableException
    {
        Location siteLocation = getNetLocation(SiteId, systemAccess);
        // An id that resolves to a location of another type fails the same way as one that does
        // not resolve, so callers need only one catch.
        if (siteLocation.getType() != LocationType.Site)
        {
            throw new UnresolvableException("Site location type invalid");
        }
        return siteLocation;
    }

    // A node on a CMNET network is unsupported
    boolean inUnsupportedNetwork(CoreNode node)
    {
        try
        {
            CoreNode netNode = node.findMyNetwork();
            MediaType mediaType = MediaType.fromString(netNode.getAttribute(CoreNodeConstants.MEDIA_TYPE));
            return (mediaType == MediaType.CMNET);
        }
        catch (CoreNotFoundException e)
        {
            // A node with no network above it counts as supported.
            return false;
        }
    }

}
