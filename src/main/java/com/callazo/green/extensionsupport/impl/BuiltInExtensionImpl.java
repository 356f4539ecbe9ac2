/*
 * Wraps an extension shipped with the product, reading its info.xml through the extension-layout
 * loader and reading its licence id from that info while it is built.
 */
package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;

/**
 * A built-in extension shipped with the product (bin/builtins), in the extension layout.
 */
public class BuiltInExtensionImpl extends BaseExtensionImpl
{
    public BuiltInExtensionImpl(String name, File fileOrDir)
    {
        super(name, new InfoDataLoader.ExtensionLoader(fileOrDir));
        readLicenseIdFromInfo();
    }

    @Override
    public Extension.Type getType()
    {
        return Extension.Type.builtin;
    }

    @Override
    public void verifyLicenseRequirements(boolean started)
    {
        // The started flag is ignored, so a built-in is checked against its declared requirements
        // the same way at any time.
        verifyDeclaredLicenseRequirements();
    }
}
