package com.callazo.green.webserver.impl;

/**
 * Context of an exploded (unpacked) extension. Its docBase is the /webapp folder of the
 * extension directory, set by ExtensionExplodedResourceRoot.
 */
class ExtensionExplodedContext extends WebAppFileContext
{
}
