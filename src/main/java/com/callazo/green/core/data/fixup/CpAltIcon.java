/*
 * From version 10 on, picks an alternate icon name for category 8192 definitions, tries to copy
 * its image out of the definition's GCP file, and stores the name in the alternate icon attribute.
 * The name normally comes from the GCP file. When the definition cannot be opened, it falls back
 * to generic_cr.gif for CR equipment and generic.gif otherwise. Any phantom always gets
 * phantom.gif.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.pagebuilders.Icon;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public class CpAltIcon implements EquipmentDefinitionFixup {

    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 10);
    }

    public void fixupDefinition(final CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(8192)) {
            String name = "generic.gif";
            GcpFile gcpFile = null;
            try {
                gcpFile = new GcpFile(eqDef.getGCPDefinition());
                name = gcpFile.getIconImageName();
                gcpFile.closeZipFileQuiet();
            } catch (CJException e) { // If we cannot open the definition, assign default icon
                // Non-CR equipment keeps generic.gif when the definition cannot be opened.
                if (eqDef.isCREquipment())
                    name = "generic_cr.gif";
            } finally {
                if (gcpFile != null)
                    gcpFile.closeZipFileQuiet();
            }

            if (eqDef.isPhantom()) {
                name = "phantom.gif";
            }

            // A failed copy is ignored, so the attribute is still set below.
            try {
                copyIcon(eqDef, name);
            } catch (Exception ex) {
                // do what we can. A failure here won't stop us from assigning the icon name
            }

            eqDef.setAttribute(CoreNode.ALT_ICON, name);
        }
    }

    private void copyIcon(final CoreEquipmentNode eqDef, final String name) throws Exception {
        // Default and custom icons are not copied; only other names have their image read from the
        // GCP file.
        if (!Icon.isDefaultIcon(name) && !Icon.isCustomIcon(name)) {
            GcpFile gcpFile = new GcpFile(eqDef.getGCPDefinition());
            try {
                final BufferedImage image = ImageIO.read(gcpFile.getIconImageInputStream());
                Icon.createAltIconFile(name, image);
            } finally {
                gcpFile.closeZipFileQuiet();
            }
        }
    }
}
