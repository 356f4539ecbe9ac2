/*
 * Gives a node a new display-name key from a mapping written inline in the task's XML element, and
 * drops the node's default display name. The constructor parses the text of the "mappings" child
 * as properties. execute looks the node up first by reference name, then by full path.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Properties;

import org.jdom.Element;

public class AssignStandardKey extends AbstractTask
{
    /**
     * Maps a node's reference name or full path to its new DISPLAY_NAME_KEY value.
     */
    private Properties properties = new Properties();

    public AssignStandardKey(Element sourceElem)
    {
        super(sourceElem);

        String mappingsText = sourceElem.getChildText("mappings");
        // StringBufferInputStream keeps only the low eight bits of each char, so the mappings text
        // should use single-byte characters.
        StringBufferInputStream sbis = new StringBufferInputStream(mappingsText);
        try
        {
            properties.load(sbis);
        }
        catch (IOException e)
        {
            throw new UpgradeFailedException(
                "Exception reading assign-standard-key mappings from XML file.  Reason: " + e.getMessage());
        }
    }

    @Override
    public void execute(CoreNode node)
    {
        String newKey = properties.getProperty(node.getReferenceName());
        // An entry for the reference name takes precedence. The full path is tried only when there
        // is none.
        if (newKey == null)
        {
            newKey = properties.getProperty(node.getFullPath());
        }
        if (newKey != null)
        {
            try
            {
                node.setAttribute(CoreNode.DISPLAY_NAME_KEY, newKey);
                // The default is cleared only after the key has been set. A node with no matching
                // entry is not touched.
                node.clearAttribute(CoreNode.DISPLAY_NAME_DEFAULT);
            }
            catch (CJDataValueException e)
            {
                throw new UpgradeFailedException("Exception setting DISPLAY_NAME_KEY to \"" + newKey + "\" for " + node);
            }
        }
    }
}
