/*
 * Loads an icon image from an add-on's source, which is either an unpacked directory or an archive
 * file. The source is the running add-on extension's file when one is started, or else a folder
 * under addons/ named after the add-on. A missing source or any read failure yields null instead
 * of an exception.
 */
package com.callazo.green.config.foundation.nodes.custom.icon.reader;

import com.callazo.green.config.foundation.nodes.custom.icon.IconPathInfo;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManagerAbstraction;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class CustomIconReader
{
    private ExtensionManagerAbstraction extensionManagerAbstraction;

    public CustomIconReader(ExtensionManagerAbstraction extensionManagerAbstraction)
    {
        this.extensionManagerAbstraction = extensionManagerAbstraction;
    }

    public ImageIcon read(IconPathInfo iconPathInfo)
    {
        File sourceFile = getFile(iconPathInfo);
        // Null means no icon, and CustomIconCache then substitutes its default.
        if (sourceFile != null && sourceFile.exists())
        {
            if (sourceFile.isDirectory()) return getImageFromDirectory(sourceFile, iconPathInfo);
            else return getImageFromFile(sourceFile, iconPathInfo);
        }
        return null;

    }

    private File getFile(IconPathInfo iconPathInfo)
    {
        Extension extension = extensionManagerAbstraction.getStartedExtension(Extension.Type.addon,
                                                                              iconPathInfo.getAddOnName());
        // This path is relative to the process working directory, and read checks that it exists.
        if (extension == null) return new File("addons/" + iconPathInfo.getAddOnName());
        return extension.getSourceFile();
    }

    private ImageIcon getImageFromDirectory(File sourceFile, IconPathInfo iconPathInfo)
    {
        // In a directory the short path is resolved beneath webapp/, whereas the archive branch
        // uses it as the entry name directly.
        File file = new File(sourceFile, "webapp/" + iconPathInfo.getShortIconPath());
        try
        {
            BufferedImage image = ImageIO.read(file);
            return new ImageIcon(image);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private ImageIcon getImageFromFile(File sourceFile, IconPathInfo iconPathInfo)
    {
        // The image is fully decoded before try-with-resources closes the archive, so the returned
        // icon no longer needs the file.
        try(ZipFile zipFile = new ZipFile(sourceFile))
        {
            ZipEntry entry = zipFile.getEntry(iconPathInfo.getShortIconPath());
            if (entry == null) return null;
            return new ImageIcon(ImageIO.read(zipFile.getInputStream(entry)));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
