/*
 * Models an add-on extension: the constructor picks a metadata loader by layout, then reads an
 * optional license id, and license checks receive the license-requirements element only when
 * authorized.
 */
package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;

import org.jdom.Element;

/**
 * An add-on extension, loaded either in the legacy add-on layout or the extension layout.
 */
public class AddOnExtensionImpl extends BaseExtensionImpl
{
    public AddOnExtensionImpl(String name, File warOrDir, boolean legacy)
    {
        // The legacy flag selects AddOnLoader; otherwise ExtensionLoader reads warOrDir.
        super(name, legacy ? new InfoDataLoader.AddOnLoader(warOrDir) : new InfoDataLoader.ExtensionLoader(warOrDir));
        loadLicenseId();
    }

    /**
     * A missing element or id attribute leaves the license id unset, with no error.
     */
    private void loadLicenseId()
    {
        Element licenseReq = getElement("license-requirements");
        if (licenseReq != null)
        {
            Element licenseFile = licenseReq.getChild("license-file");
            if (licenseFile != null)
            {
                String id = licenseFile.getAttributeValue("id");
                if (id != null)
                    setLicenseId(id);
            }
        }
    }

    @Override
    public Extension.Type getType()
    {
        return Extension.Type.addon;
    }

    @Override
    public void verifyLicenseRequirements(final boolean authorized)
    {
        // When not authorized, null replaces the license-requirements element before verification
        // runs.
        new LicenseRequirements(this, authorized ? getElement("license-requirements") : null, true).verify();
    }
}
