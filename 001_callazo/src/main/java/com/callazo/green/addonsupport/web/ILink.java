package com.callazo.green.addonsupport.web;

/**
 * A link to a location in the web UI.
 */
public interface ILink {
}
