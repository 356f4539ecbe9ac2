/*
 * Keeps a node's display name in the system locale in step with a localized default, but only
 * while the user has not renamed it. Both update methods first call doesCurrentNameMatchDefault.
 * That check builds the default text from a language key picked by node type. It accepts the
 * current name if it equals that text, or if it is that text plus a space and something that
 * validates as an MS/TP, BACnet/IP or BACnet/SC address. Every read and write uses the
 * display-name attribute for LanguageManager's system locale.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Locale;

public class LanguageHelper
{
    /**
     * Writes the default text, a space and append. A name that was only the default, or the
     * default plus an address, is replaced; a name the user changed is left alone.
     */
    public static void updateDisplayNameIfDefault(CoreNode node, String append) throws CJDataValueException
    {
        if ( doesCurrentNameMatchDefault(node) )
        {
            NodeAttribute langAttr = lookupDisplayNameInSystemLocale();

            String newDisplayName = getDefaultDisplayName(node) + " " + append;

            node.setAttribute(langAttr,newDisplayName);
        }
    }

    public static void updateDisplayName(CoreNode node, String newDisplayName) throws CJDataValueException
    {
        if ( doesCurrentNameMatchDefault(node) )
        {
            NodeAttribute langAttr = lookupDisplayNameInSystemLocale();

            node.setAttribute(langAttr,newDisplayName);
        }
    }

    private static boolean doesCurrentNameMatchDefault(CoreNode node)
    {
        String              defBase = getDefaultDisplayName(node);
        NodeAttribute       langAttr = lookupDisplayNameInSystemLocale();
        String curDisplayName = node.getAttribute(langAttr);


        return matchesNameWithMAC(defBase, curDisplayName);
    }

    /**
     * Rules, with base "X": "X" matches. "X " fails because the length must reach base length plus
     * 2. "Xa" fails because the character after the base is not a space. "X 12" matches only if
     * "12" validates for one of the three media types. A name not starting with the base never
     * matches.
     */
    public static boolean matchesNameWithMAC(String defBase, String curDisplayName)
    {
        if ( !curDisplayName.startsWith(defBase) )
            return false;

        int len = curDisplayName.length();
        int baseLen = defBase.length();

        if ( baseLen == len )
            return true;

        if ( len < baseLen + 2 )
            return false;

        /*
        Check if there is a space separating the configured default text and MAC address
         */
        if ( (curDisplayName.charAt(baseLen)) != ' ' )
            return false;


        String macPart = curDisplayName.substring(baseLen+1);

        /*
        Check if what follows the base string and space, if it's present, matches any of
        the media types.
         */
        return   doesParseAsMediaType(macPart, MediaType.MS_TP)
              || doesParseAsMediaType(macPart, MediaType.BACNET_IP)
              || doesParseAsMediaType(macPart, MediaType.BACNET_SC);
    }

    /**
     * Any CJException from the validation means "not an address of this type"; the third argument
     * true is passed through unchanged.
     */
    private static boolean doesParseAsMediaType(String macPart, MediaType mediaType)
    {
        try
        {
            DynamicBindingUtility.validateAddressForMediaType(mediaType, macPart, true);
            return true;
        }
        catch( CJException e1 )
        {
            return false;
        }
    }

    /**
     * The node type selects the language key. Any other type falls back to the key "???", and the
     * lookup result for that key becomes the default.
     */
    private static String getDefaultDisplayName(CoreNode node)
    {
        short nodeType = node.getNodeType();
        String key;

        if ( 204 == nodeType )
            key = "Discovered_Device_prefix";
        else if ( 202 == nodeType )
            key = "Discovered_Network_prefix";
        else if ( 233 == nodeType )
            key = "Discovered_Router_prefix";
        else
            key = "???";


        Locale lang = LanguageManager.getSystemLocale();
        return LanguageManager.getLanguageManager().lookupKey(lang, key);
    }

    private static NodeAttribute lookupDisplayNameInSystemLocale()
    {
        Locale lang = LanguageManager.getSystemLocale();
        return NodeAttribute.lookup(CoreNode.DISPLAY_NAME, lang);
    }

    /**
     * Copies only the system-locale display name; values in other locales on toNode are untouched.
     */
    public static void setDisplayNameInSystemLocale(CoreNode fromNode, CoreNode toNode) throws CJDataValueException
    {
        NodeAttribute langAttr = lookupDisplayNameInSystemLocale();
        String displayName = fromNode.getAttribute(langAttr);
        toNode.setAttribute(langAttr,displayName);

    }
}
