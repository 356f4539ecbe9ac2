/*
 * Kinds of extension; each maps to the archive suffix that ExtensionBasedHttpHandler looks for.
 */
package com.callazo.green.common.htmlrenderer.extensionserver;

enum ExtensionType {
    BUILTIN,
    ADDON,
    WEBAPP
}
