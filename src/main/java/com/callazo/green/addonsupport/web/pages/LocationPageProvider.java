package com.callazo.green.addonsupport.web.pages;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies location pages of an add-on.
 */
public interface LocationPageProvider {
    void updateLocationPages(@NotNull LocationPageContext context);
}
