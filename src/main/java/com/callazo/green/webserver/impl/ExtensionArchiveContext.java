package com.callazo.green.webserver.impl;

/**
 * Context of an extension packed as an archive (.addon, .war, built-in). The web app lives below
 * /webapp inside the archive; ExtensionArchiveResourceRoot shifts the lookups there, so this
 * context only marks the kind.
 */
class ExtensionArchiveContext extends WebAppArchiveContext
{
}
