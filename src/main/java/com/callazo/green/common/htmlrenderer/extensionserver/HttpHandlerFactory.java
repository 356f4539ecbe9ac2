/*
 * Creates the request handlers, either for a plain directory or jar, or for an extension directory
 * of a given type; HtmlExtensionServer uses the extension form.
 */
package com.callazo.green.common.htmlrenderer.extensionserver;

import java.io.File;

public class HttpHandlerFactory {

    public DirBasedHttpHandler createDirBasedHttpHandler(File directoryOrJar) {
        return new DirBasedHttpHandler(directoryOrJar);
    }

    
    public ExtensionBasedHttpHandler createExtensionHttpHandler(File directoryOrJar, ExtensionType extensionType) {
        return new ExtensionBasedHttpHandler(directoryOrJar, extensionType);
    }
    
}
