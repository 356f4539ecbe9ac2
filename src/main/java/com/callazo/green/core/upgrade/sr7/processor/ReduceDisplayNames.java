/*
 * Removes per-language display-name attributes from a node when they only repeat the value a
 * mapping table would produce. The constructor loads a properties file into langMappings. The file
 * is named by the XML element's text and resolved against the product base directory. For each
 * node that has a display-name key, execute compares each display-name attribute with the table
 * entry for that key and the attribute's language, and clears the attribute on a match. A missing
 * mapping is reported and does not stop the upgrade.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class ReduceDisplayNames implements Processor
{
    private static final CJTrace trace = new CJTrace(ReduceDisplayNames.class);

    /**
     * Keys have the form "<displayNameKey>_<language>". The constructor fills this table once, and
     * execute only reads it.
     */
    private Properties langMappings = new Properties();

    public ReduceDisplayNames(Element sourceElem)
    {
        String mappingsFile = sourceElem.getTextTrim();
        FileInputStream fis = null;
        try
        {
            // A missing or unreadable file aborts construction with UpgradeFailedException. The
            // stream is closed in finally on every path.
            fis = new FileInputStream(new File(CJProductDirectories.getBaseDir(), mappingsFile));
            langMappings.load(fis);
        }
        catch (FileNotFoundException e)
        {
            throw new UpgradeFailedException("Exception opening display name entity mappings \"" +
                mappingsFile + "\".  Reason: " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new UpgradeFailedException("Exception reading display name entity mappings \"" +
                mappingsFile + "\".  Reason: " + e.getMessage());
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public void execute(CoreNode node)
    {
        // The lookup key is built from DISPLAY_NAME_KEY, so nodes without that key are left
        // unchanged.
        if (!node.hasAttribute(CoreNode.DISPLAY_NAME_KEY))
        {
            return;
        }

        List attrs = node.getAttributes();
        for (int i = 0; i < attrs.size(); i++)
        {
            NodeAttribute na = (NodeAttribute) attrs.get(i);
            if (na.getBaseAttribute() == CoreNode.DISPLAY_NAME)
            {
                String dispVal = node.getAttribute(na).trim();

                String lang = na.getLanguage();
                String dispKey = node.getAttribute(CoreNode.DISPLAY_NAME_KEY);
                String langKey = dispKey + "_" + lang;
                String mapVal = langMappings.getProperty(langKey);

                // English fallback when the table has no entry: key "Supply_Air_Temp" with lang
                // "en" gives "Supply Air Temp".
                if (mapVal == null && (lang.equals("en") || lang.equals("en_INT")))
                    mapVal = dispKey.replace('_', ' ');
                if (mapVal == null)
                {
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage(
                        "    Cannot find display name mapping for " + langKey + " at " + node);
                }
                else if (mapVal.equalsIgnoreCase(dispVal))
                {
                    // The trimmed value equals the mapping, ignoring case, so the attribute is
                    // redundant. Values that differ are kept.
                    node.clearAttribute(na);
                }
                else if (trace.verbose)
                    trace.info("Not touching " + na + " from " + node);
            }
        }
    }
}
