package com.callazo.green.addonsupport.web.pages;

/**
 * The context of a location page.
 */
public interface LocationPageContext {
}
