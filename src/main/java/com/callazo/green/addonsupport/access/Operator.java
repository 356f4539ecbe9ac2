package com.callazo.green.addonsupport.access;

import java.util.Locale;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An operator (user) of the system, with the privileges it holds.
 */
public interface Operator {
    String getLoginName();

    String getDisplayName();

    Locale getLocale();

    boolean isSystem();

    Set<String> getPrivilegeSet(@Nullable Location location);

    PrivilegeTester getFunctionalPrivilegeTester();

    PrivilegeTester getLocationPrivilegeTester(@NotNull Location location);
}
