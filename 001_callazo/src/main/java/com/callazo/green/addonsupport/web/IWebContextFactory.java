package com.callazo.green.addonsupport.web;

/**
 * Creates web contexts.
 */
public interface IWebContextFactory {
}
