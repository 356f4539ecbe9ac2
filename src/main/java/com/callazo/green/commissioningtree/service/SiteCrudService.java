/*
 * Serves create, read, update and delete requests for site nodes, plus a prefilled template for a
 * new site. Each request resolves an id to a location, unwraps its core node and works through the
 * Site wrapper. Reads run in the connection's read action. Writes go through the inherited
 * runWriteAction with a label and collect their result in an AtomicReference, because the lambda
 * cannot assign a local variable. Inside a write, each handled failure becomes an error response
 * stored in that reference before abortIfDomainResponseError is called, and the stored response is
 * returned once runWriteAction returns.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.commissioningtree.record.SiteRecord;
import com.callazo.green.commissioningtree.record.SiteResponseRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class SiteCrudService extends BaseCommissioningService {

    /**
     * Builds a prefilled site record for the given parent without changing data. A parent that
     * does not resolve to a core node, or that does not accept a site child, ends in an
     * UnresolvableException instead of a response.
     */
    public DomainResponse<SiteResponseRecord> newTemplate(@NotNull SystemConnection connection, @NotNull String parentId)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        return connection.runReadAction(systemAccess -> {
            Location parentLocation = getNetLocation(parentId, systemAccess);

            // Only core node locations carry a node to check, so any other location kind falls
            // through to the exception below.
            if ((parentLocation instanceof CoreNodeLocationInternal)) {
                CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();

                // 105 is the node type of a site
                if (NodeChildrenRules.canAddChild((short) 105, parentNode)) {
                    return new DomainResponse<>(Site.getNewTemplateRecord(parentNode));
                }
            }

            throw new UnresolvableException("Parent location invalid");
        });
    }

    /**
     * Creates a site under the parent and returns its id and properties. The steps run in a fixed
     * order: createSite, auditHere, applyValues, then createSiteReferences. The new location is
     * then looked up by the site's reference name, which needs the created site.
     */
    public DomainResponse<SiteResponseRecord> create(@NotNull SystemConnection connection, @NotNull String parentId, @NotNull SiteRecord siteRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<SiteResponseRecord>> rval = new AtomicReference<>();

        runWriteAction(connection, "Create SITE", systemAccess -> {
            Site site = null;

            try {
                Location parentLocation = getNetLocation(parentId, systemAccess);

                // A parent that is not a core node location is reported by the
                // UnresolvableException handler below as an invalid-id response.
                if (!(parentLocation instanceof CoreNodeLocationInternal))
                    throw new UnresolvableException("Parent location invalid");

                CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();

                site = Site.createSite(parentNode);
                site.auditHere();
                site.applyValues(siteRecord);
                site.createSiteReferences();

                Location newSiteLoc = parentLocation.getChild(site.getReferenceName());

                // The Site's information messages are attached to the success response.
                rval.set(new DomainResponse<>(createSiteResponseRecord(newSiteLoc, site), site.getInformationMessages()));
            }
            catch (UnresolvableException ex) {
                // The id reported here is the parent id that failed to resolve.
                rval.set(returnInvalidLocIdResponse("siteId", parentId, ex));
            }
            catch (CJException ex) {
                // site is still null if createSite itself threw, so there is no error field to
                // report and a generic error is returned instead.
                rval.set(site == null
                        ? returnGenericError("Invalid value", ex.getMessage())
                        : returnFieldError("Invalid value", ex.getMessage(), site.getErrorField()));
            }
            catch (IllegalArgumentException ex) {
                // An IllegalArgumentException yields a generic error with its message and no field
                // named.
                rval.set(returnGenericError("Invalid argument",ex.getMessage()));
            }

            // Called on every path once rval is set, so it sees whichever success or error
            // response was chosen above.
            abortIfDomainResponseError(rval.get());
        });

        return rval.get();
    }

    /**
     * Wraps the node in a Site and returns its lookup id and properties. An unknown id yields an
     * invalid-id response instead of an exception.
     */
    public DomainResponse<SiteResponseRecord> read(@NotNull SystemConnection connection, @NotNull String siteId)
            throws SystemException, ActionExecutionException {
        return (DomainResponse<SiteResponseRecord>) connection.runReadAction(systemAccess -> {
            try {
                Location siteLocation = getSiteLocation(siteId, systemAccess);
                CoreNode siteNode = ((CoreNodeLocationInternal) siteLocation).getNode();
                Site site = new Site(siteNode);

                return new DomainResponse<>(createSiteResponseRecord(siteLocation, site));
            }
            catch (UnresolvableException ex) {
                return returnInvalidLocIdResponse("siteId", siteId, ex);
            }
        });
    }

    /**
     * Follows the same flow as create, but on an existing node: auditHere runs before applyValues,
     * and no references are created. The response shows the id and properties as they stand after
     * the update.
     */
    public DomainResponse<SiteResponseRecord> update(@NotNull SystemConnection connection, @NotNull String siteId, @NotNull SiteRecord siteRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<SiteResponseRecord>> rval = new AtomicReference<>();

        runWriteAction(connection, "Update SITE", systemAccess -> {
            Site site = null;

            try {
                Location siteLocation = getSiteLocation(siteId, systemAccess);
                CoreNode siteNode = ((CoreNodeLocationInternal) siteLocation).getNode();
                site = new Site(siteNode);

                site.auditHere();
                site.applyValues(siteRecord);

                rval.set(new DomainResponse<>(createSiteResponseRecord(siteLocation, site), site.getInformationMessages()));
            }
            catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("siteId", siteId, ex));
            }
            catch (CJException ex) {
                rval.set(returnFieldError("Invalid value",ex.getMessage(),site.getErrorField()));
            }
            catch (IllegalArgumentException ex) {
                rval.set(returnGenericError("Invalid argument",ex.getMessage()));
            }

            abortIfDomainResponseError(rval.get());
        });

        return rval.get();
    }

    @NotNull
    private SiteResponseRecord createSiteResponseRecord(Location siteLocation, Site site) {
        var result = new SiteResponseRecord();
        result.id = siteLocation.getPersistentLookupString(false);
        result.properties = site.asRecord();
        return result;
    }

    /**
     * Deletes the site and records one audit detail naming it. A CJException raised during the
     * delete becomes a database error response.
     */
    public DomainResponse<Void> delete(@NotNull SystemConnection connection, @NotNull String siteId)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();

        runWriteAction(connection, "Delete SITE", systemAccess -> {
            try {
                Location siteLocation = getSiteLocation(siteId, systemAccess);
                CoreNode siteNode = ((CoreNodeLocationInternal) siteLocation).getNode();
                AuditLog auditLog = siteNode.getSession().getAuditLog();
                // The audit entry is attached to the parent, which remains after the site is
                // removed.
                auditLog.setLocation(siteNode.getParent());
                Site site = new Site(siteNode);

                // The reference name is read and logged before delete runs. Try-with-resources
                // closes the suppressor even if delete throws.
                try (AuditSuppressor ignored = new AuditSuppressor(siteNode.getSession())) {
                    auditLog.addDetail(siteNode.getReferenceName() + " deleted");
                    site.delete();
                }
                rval.set(new DomainResponse<>());
            }
            catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("siteId", siteId, ex));
            }
            catch (CJException ex) {
                rval.set(returnGenericError("Database error", ex.getMessage()));
            }
            catch (IllegalArgumentException ex) {
                rval.set(returnGenericError("Invalid argument",ex.getMessage()));
            }

            abortIfDomainResponseError(rval.get());
        });

        return rval.get();
    }
}
