/*
 * Security policy that wraps whichever policy was active before it and grants extra rights based
 * on where code was loaded from. A code source whose jar sits directly in the add-ons directory
 * counts as an add-on. An add-on gets the wrapped policy's grants plus an AddOnAPIPermission
 * wildcard; other code gets only the wrapped policy's grants. With no security manager set,
 * implies answers true and the getPermissions methods return fixed collections: the wildcard for
 * add-ons and AllPermission for everything else. The provider, type, parameters and refresh calls
 * go straight to the wrapped policy.
 */
package com.callazo.green.security.impl;

import com.callazo.green.security.permission.AddOnAPIPermission;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.Provider;

class CJPolicy extends Policy {
    private final Policy delegate;
    private final File addonsDir;
    private final PermissionCollection addonPermissions = new Permissions();
    private final PermissionCollection allPermissions = new Permissions();

    CJPolicy(File addonsDir){
        // Captures the policy active at construction, so this object must be built before
        // Policy.setPolicy installs it, or getPolicy would return this object itself.
        delegate = Policy.getPolicy();
        this.addonsDir = addonsDir;

        addonPermissions.add(new AddOnAPIPermission("*"));
        allPermissions.add(new AllPermission());
    }

    @Override
    public Provider getProvider() {
        return delegate.getProvider();
    }

    @Override
    public String getType() {
        return delegate.getType();
    }

    @Override
    public Parameters getParameters() {
        return delegate.getParameters();
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        // Without a security manager nothing is enforced, so every permission is reported as
        // granted.
        if(System.getSecurityManager() != null){
            if(isAddon(domain.getCodeSource()))
                return delegate.implies(domain, permission) || addonPermissions.implies(permission);
            else
                return delegate.implies(domain, permission);
        }
        return true;
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @Override
    public PermissionCollection getPermissions(ProtectionDomain protectionDomain) {
        PermissionCollection defaultPermissions = null;
        if(System.getSecurityManager() != null)
            defaultPermissions = delegate.getPermissions(protectionDomain);

        return getMyPermissions(protectionDomain.getCodeSource(), defaultPermissions);
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        PermissionCollection defaultPermissions = null;
        if(System.getSecurityManager() != null)
            defaultPermissions = delegate.getPermissions(codesource);

        return getMyPermissions(codesource, defaultPermissions);
    }

    private PermissionCollection getMyPermissions(CodeSource codeSource, PermissionCollection defaultPermissions) {
        if(defaultPermissions != null){
                // Adds the wildcard to the collection returned by the wrapped policy and hands
                // back that same object.
                if(isAddon(codeSource))
                    defaultPermissions.add(new AddOnAPIPermission("*"));
                return defaultPermissions;
        }
        if(isAddon(codeSource))
            return addonPermissions;
        else
            return allPermissions;
    }


    private boolean isAddon(CodeSource codeSource) {
        // Example: a location whose file is /app/addons/x.jar has parent /app/addons, which
        // matches only if addonsDir holds that same abstract path; File.equals compares paths
        // rather than canonical files, so a jar in a subfolder of the add-ons directory is not an
        // add-on.
        File codesourceFile = new File(codeSource.getLocation().getFile());
        File parentDir = codesourceFile.getParentFile();

        return addonsDir.equals(parentDir);
    }
}
