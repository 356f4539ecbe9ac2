package com.callazo.green.common.foundation;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Shows help pages in the system's web browser. A page is given either by its full address (an
 * http, https or file URL, or a file path, with an optional #anchor), or by a key that the help
 * translations map to a page under the help prefix directory.
 */
public class HTMLViewer
{
    private final String prefix;
    private final Map<String, String> translations;

    public HTMLViewer(Map<String, String> translations)
    {
        this(null, translations);
    }

    /**
     * @param prefix the directory or URL the translated pages lie under, ending with a slash
     * @param translations help keys to page paths; null for none
     */
    public HTMLViewer(String prefix, Map<String, String> translations)
    {
        this.prefix = prefix;
        // Copied, so later changes to the caller's map have no effect; null becomes an empty map.
        this.translations = translations == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(translations);
    }

    public String getPrefix()
    {
        return prefix;
    }

    public Map<String, String> getTranslations()
    {
        return Collections.unmodifiableMap(translations);
    }

    /**
     * Shows the page the key is translated to, under the prefix; a key without translation is taken
     * as the page path itself.
     */
    public boolean displayPageUnderPrefixAddress(String prefixAddress, Component parent)
    {
        return displayHelpFileAtAddress(resolvePageUnderPrefix(prefixAddress), parent);
    }

    /**
     * Shows the page at its full address (a URL or file path), without translation or prefix.
     */
    public boolean displayPageWithAbsoluteAddress(String address, Component parent)
    {
        return displayHelpFileAtAddress(address, parent);
    }

    /**
     * @return the address of the page of the key under the prefix
     */
    public String resolvePageUnderPrefix(String prefixAddress)
    {
        // Example with prefix "help/": key "intro" mapped to "start.html" gives "help/start.html";
        // an untranslated "faq.html" gives "help/faq.html"; URLs and absolute paths come back
        // unchanged.
        String page = translations.get(prefixAddress);
        if (page == null)
            page = prefixAddress;
        if (prefix == null || isUrl(page) || new File(page).isAbsolute())
            return page;
        return prefix + page;
    }

    /**
     * Opens the page in the browser; if no browser can be started or the address is empty, says so
     * in a message over the parent.
     *
     * @return whether the page was handed to the browser
     */
    public boolean displayHelpFileAtAddress(String address, Component parent)
    {
        if (address == null || address.trim().isEmpty())
        {
            showError(parent, "No help is available for this topic.");
            return false;
        }
        try
        {
            URI uri = toURI(address.trim());
            // Without this check getDesktop or browse would throw; the check gives a plainer
            // message.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                showError(parent, "No web browser is available to show the help page " + uri + ".");
                return false;
            }
            Desktop.getDesktop().browse(uri);
            return true;
        }
        catch (Exception e)
        {
            // Bad addresses and browser failures alike end in a message and false.
            showError(parent, "The help page " + address + " could not be shown: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the URI of an address: URLs as they are, file paths as file URIs keeping the anchor
     */
    public static URI toURI(String address) throws java.net.URISyntaxException
    {
        if (isUrl(address))
            return new URI(address.replace(" ", "%20").replace('\\', '/'));
        String anchor = null;
        // The first '#' splits: "docs/a.html#intro" gives path "docs/a.html" and anchor "intro"; a
        // relative path is resolved against the working directory.
        int hash = address.indexOf('#');
        String path = address;
        if (hash >= 0)
        {
            anchor = address.substring(hash + 1);
            path = address.substring(0, hash);
        }
        URI fileUri = new File(path).getAbsoluteFile().toURI();
        return anchor == null ? fileUri : new URI(fileUri.getScheme(), fileUri.getSchemeSpecificPart(), anchor);
    }

    private static boolean isUrl(String address)
    {
        String lower = address.toLowerCase();
        // Case is ignored; any other scheme, such as "mailto:", is treated as a file path.
        return lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:");
    }

    private static void showError(Component parent, String message)
    {
        // When headless no dialog can be shown, so the message goes to standard error.
        if (java.awt.GraphicsEnvironment.isHeadless())
            System.err.println(message);
        else
            JOptionPane.showMessageDialog(parent, message, "Help", JOptionPane.ERROR_MESSAGE);
    }
}
