package com.callazo.green.addonsupport.web.pages;

/**
 * Manages location pages.
 */
public interface LocationPageManager {
}
