/*
 * Resolves a custom node's icon from its alternate-icon attribute and remembers the result per
 * attribute value. On a miss it pairs the owning add-on name with the path stripped of that
 * add-on's prefix, and has a fresh CustomIconReader load the image. Anything unreadable, or wider
 * than 19 or taller than 16 pixels, is replaced by the default icon, and whichever icon results is
 * stored.
 */
package com.callazo.green.config.foundation.nodes.custom.icon;

import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatter;
import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatterFactory;
import com.callazo.green.addonsupport.access.location.impl.util.AddonInfoAbstraction;
import com.callazo.green.config.foundation.nodes.custom.icon.reader.CustomIconReader;
import com.callazo.green.config.foundation.nodes.custom.icon.reader.CustomIconReaderFactory;
import com.callazo.green.core.data.CoreNode;

import java.util.WeakHashMap;

import javax.swing.ImageIcon;

public class CustomIconCache
{
    private ImageIcon defaultImageIcon;
    /**
     * With weak string keys, an entry lives only while the path string is strongly reachable
     * elsewhere; after that the next lookup reads the image again.
     */
    private WeakHashMap<String, ImageIcon> pathToImageMap;
    private ProvidedIconFormatterFactory providedIconFormatterFactory;
    private CustomIconReaderFactory customIconReaderFactory;

    public CustomIconCache(ImageIcon defaultImageIcon)
    {
        this(defaultImageIcon,
             new WeakHashMap<String, ImageIcon>(),
             new ProvidedIconFormatterFactory(new AddonInfoAbstraction()),
             new CustomIconReaderFactory());
    }

    public CustomIconCache(ImageIcon defaultImageIcon,
                           WeakHashMap<String, ImageIcon> pathToImageMap,
                           ProvidedIconFormatterFactory providedIconFormatterFactory,
                           CustomIconReaderFactory customIconReaderFactory)
    {
        this.defaultImageIcon = defaultImageIcon;
        this.pathToImageMap = pathToImageMap;
        this.providedIconFormatterFactory = providedIconFormatterFactory;
        this.customIconReaderFactory = customIconReaderFactory;
    }

    public ImageIcon getIcon(CoreNode customCoreNode)
    {
        ImageIcon imageIcon = getCachedImage(customCoreNode);
        if (imageIcon != null) return imageIcon;
        return addIconToCache(customCoreNode);
    }

    private ImageIcon getCachedImage(CoreNode customCoreNode)
    {
        String fullIconPath = customCoreNode.getAttribute(CoreNode.ALT_ICON);
        return pathToImageMap.get(fullIconPath);
    }

    private ImageIcon addIconToCache(CoreNode customCoreNode)
    {
        ImageIcon icon = readImageIcon(customCoreNode);
        icon = ensureIconIsValid(icon);
        String fullIconPath = customCoreNode.getAttribute(CoreNode.ALT_ICON);
        // The default icon is stored as well, so a missing or oversized image is not read again on
        // every call while its entry survives.
        pathToImageMap.put(fullIconPath, icon);
        return icon;
    }

    private ImageIcon readImageIcon(CoreNode customCoreNode)
    {
        IconPathInfo iconPathInfo = getIconPathInfo(customCoreNode);
        CustomIconReader reader = customIconReaderFactory.create();
        return reader.read(iconPathInfo);
    }

    private ImageIcon ensureIconIsValid(ImageIcon icon)
    {
        // Example: a 32x32 image fails the width test (32 > 19) and is replaced, while a 19x16
        // image passes both tests and is kept.
        if (icon == null || iconIsTooBig(icon)) icon = defaultImageIcon;
        return icon;
    }

    /**
     * The owner attribute supplies both the add-on name and the formatter that strips that
     * add-on's prefix from the full path.
     */
    private IconPathInfo getIconPathInfo(CoreNode customCoreNode)
    {
        String fullIconPath = customCoreNode.getAttribute(CoreNode.ALT_ICON);
        String addOnName = customCoreNode.getAttribute(CoreNode.OWNER);
        ProvidedIconFormatter formatter = providedIconFormatterFactory.create(addOnName);
        String shortPath = formatter.removePrefix(fullIconPath);
        return new IconPathInfo(addOnName, shortPath);
    }

    private boolean iconIsTooBig(ImageIcon icon)
    {
        return icon.getIconWidth() > 19 || icon.getIconHeight() > 16;
    }
}
