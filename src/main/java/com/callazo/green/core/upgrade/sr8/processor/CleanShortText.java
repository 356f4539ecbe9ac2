/*
 * Removes one trailing newline followed by "$message_details$" from a node's value string. Other
 * values are left as they are.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

public class CleanShortText implements Processor
{
    private static final String REMOVE_STRING = "\n$message_details$";

    @Override
    public void execute(CoreNode node)
    {
        String val = node.getValueString();
        if (val.endsWith(REMOVE_STRING))
        {
            // For example, "Alarm\n$message_details$" becomes "Alarm".
            val = val.substring(0, val.length() - REMOVE_STRING.length());
            node.setValueString(val);
        }
    }
}
