package com.callazo.green.addonsupport.web;

/**
 * Locates an item in the web UI.
 */
public interface ItemLocator {
}
