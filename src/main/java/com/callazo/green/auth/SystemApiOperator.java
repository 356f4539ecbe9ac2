/*
 * Presents an API key as an addon Operator: login and display names come from the key, the locale
 * from the system, and privileges from a fixed set picked once from the key's admin flag.
 */
package com.callazo.green.auth;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.PrivilegeTesterFactory;
import com.callazo.green.addonsupport.web.auth.OperatorAdapter;
import com.callazo.green.apikey.ApiKey;
import com.callazo.green.common.LanguageManager;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemApiOperator implements Operator {
    private final String loginName;
    private final String displayName;
    /**
     * Admin keys get ALL_PRIVILEGES, others NON_ADMIN_ALL_PRIVILEGES; chosen once in the
     * constructor.
     */
    private final Set<String> privSets;

    public SystemApiOperator(ApiKey apiKey) {
        loginName = apiKey.getRefName();
        displayName = apiKey.getDisplayName();
        privSets = apiKey.isAdmin() ?
                OperatorAdapter.ALL_PRIVILEGES : OperatorAdapter.NON_ADMIN_ALL_PRIVILEGES;
    }

    @NotNull
    @Override
    public String getLoginName() {
        return loginName;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    @Override
    public Locale getLocale() {
        return LanguageManager.getSystemLocale();
    }

    @Override
    public boolean isSystem() {
        // Returns false even though the operator stands for an API key rather than a login.
        return false;
    }

    @Nullable
    @Override
    public Set<String> getPrivilegeSet(@Nullable Location location) {
        // The location is ignored: every location, and null, gets the same set.
        return privSets;
    }

    @NotNull
    @Override
    public PrivilegeTester getFunctionalPrivilegeTester() {
        // The functional and location testers are built from the same names, so a location never
        // narrows the privileges.
        return PrivilegeTesterFactory.forNames(privSets);
    }

    @NotNull
    @Override
    public PrivilegeTester getLocationPrivilegeTester(@NotNull Location location) {
        return PrivilegeTesterFactory.forNames(privSets);
    }
}
