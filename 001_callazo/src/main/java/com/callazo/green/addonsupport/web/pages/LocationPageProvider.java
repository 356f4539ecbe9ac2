package com.callazo.green.addonsupport.web.pages;

/**
 * Supplies location pages of an add-on.
 */
public interface LocationPageProvider {
}
