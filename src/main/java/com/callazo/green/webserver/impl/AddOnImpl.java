package com.callazo.green.webserver.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.AddOn;

import java.io.File;

/**
 * A AddOn-only implementation of AddOn
 */
public class AddOnImpl extends WebExtensionImpl implements AddOn
{
    /**
     * Supplies the add-on's global, public and data directories.
     */
    final private AddOnInfoInternal info;

    public AddOnImpl(final Extension extension)
    {
        super(extension);
        this.info = AddOnInfoInternal.getAddOnInfoInternalFrom(extension);
    }

    public String getVendor()
    {
        return extension.getVendor();
    }

    @Override
    public File getGlobalDir()
    {
        return info.getGlobalDir();
    }

    /**
     * A size defined in bytes.
     * Includes files and directories.
     *
     * @return long size in bytes
     */
    public long getGlobalDirSize()
    {
        // Counts every entry (regex ".*") recursively, directories included.
        return CJFileUtils.sizeInBytes(getGlobalDir().getAbsolutePath(), ".*", true, true);
    }

    @Override
    public File getPublicDir()
    {
        return info.getPublicDir();
    }

    /**
     * A size defined in bytes.
     * Includes files and directories.
     *
     * @return long size in bytes
     */
    public long getPublicDirSize()
    {
        // Same rules as getGlobalDirSize.
        return CJFileUtils.sizeInBytes(getPublicDir().getAbsolutePath(), ".*", true, true);
    }

    @Override
    public File getDataDir()
    {
        return info.getDataLocation();
    }

    /**
     * A size defined in bytes.
     * Includes files and directories.
     *
     * @return long size in bytes
     */
    public long getDataDirSize()
    {
        // Same rules as getGlobalDirSize.
        return CJFileUtils.sizeInBytes(getDataDir().getAbsolutePath(), ".*", true, true);
    }

}
