/*
 * Callbacks that ExtensionManager sends as an extension starts or begins stopping.
 */
package com.callazo.green.extensionsupport;

public interface ExtensionListener
{

    void started(Extension extension);

    void stopping(Extension extension);
}
