/*
 * Rejects requests whose license, read from the request attribute "com.callazo.licenseProp", does
 * not cover the LicenseRequirement on the matched resource. The method's annotation is used, or
 * the class's when the method has none. The check is skipped when the license attribute is absent
 * or the developer attribute is set. Endpoints with no annotation get a ForbiddenException (403).
 */
package com.callazo.green.restfoundation.filters;

import com.callazo.green.restfoundation.LicenseGroup;
import com.callazo.green.restfoundation.LicenseRequirement;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.jetbrains.annotations.NotNull;

@Provider
@Priority(Priorities.AUTHORIZATION)
public class LicenseFilter implements ContainerRequestFilter {
    @Context
    ResourceInfo resourceInfo;

    @Context
    HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        Object isDeveloper = request.getAttribute("com.callazo.isDeveloper");
        Object licenseProp = request.getAttribute("com.callazo.licenseProp");

        // Only the exact String "true" counts; a Boolean attribute does not equal it and does not
        // bypass the check.
        boolean isDev = "true".equals(isDeveloper);

        // This check allows the filter to be bypassed in a development only environment.
        if (licenseProp == null || isDev) return;

        Optional<LicenseGroup[]> requirement = getRequirement();

        // If there is no license group requirement present, then we have a private endpoint - this is not allowed
        if (!requirement.isPresent())
            throw new ForbiddenException("Endpoint is private");

        validate(licenseProp, requirement.get());
    }

    /**
     * The license is a comma-separated list of group names, each trimmed and upper-cased; unknown
     * names are skipped. For example, "foo, nav_tree" against [NAV_TREE] passes on the second key.
     * A key also passes when one of its supporting groups is required. An empty requirement array
     * always fails unless the license is "*".
     */
    public void validate(@NotNull Object licenseProp, @NotNull LicenseGroup[] requirement) {
        // * indicates that everything (the sky is the limit) is enabled
        if ("*".equals(licenseProp))
            return;

        String[] licenseKeys = licenseProp.toString().split(",");
        for (String licenseKey : licenseKeys) {
            try {
                LicenseGroup licenseGroup = LicenseGroup.valueOf(licenseKey.trim().toUpperCase());
                for (LicenseGroup requirementGroup : requirement) {
                    if (requirementGroup == licenseGroup)
                        return;
                    for (LicenseGroup association : licenseGroup.getSupportingGroups()) {
                        if (association == requirementGroup)
                            return;
                    }
                }
            } catch (IllegalArgumentException irrelevant) {
                // ignore illegal license groups
            }
        }
        throw new ForbiddenException("Not licensed for '" + Arrays.toString(requirement) + "'");
    }

    /**
     * A method annotation replaces the class annotation entirely; the two are never merged.
     */
    @NotNull
    Optional<LicenseGroup[]> getRequirement() {
        LicenseRequirement methodRequirement = resourceInfo.getResourceMethod().getAnnotation(LicenseRequirement.class);
        if (methodRequirement != null) {
            return Optional.of(methodRequirement.value());
        }

        LicenseRequirement classRequirement = resourceInfo.getResourceClass().getAnnotation(LicenseRequirement.class);
        if (classRequirement != null) {
            return Optional.of(classRequirement.value());
        }

        return Optional.empty();
    }
}
