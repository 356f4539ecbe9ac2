/*
 * Keeps a node's display-name attribute for the system locale and the value of its display_name
 * child equal, reacting to writes on either side; other attributes and other locales are ignored,
 * and an invalid value is logged rather than thrown to the writer.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Locale;

/**
 * PostWriteHandler that keeps the system-locale display-name attribute and the
 * display_name child of a node in sync.
 */
public class FieldSourceDisplayName implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(FieldSourceDisplayName.class);

    /**
     * Reference name of the child that holds the display name as an ordinary node value.
     */
    private final String EXTENDED_DISPLAY_NAME_FIELD = "display_name";

    @SuppressWarnings({"UNUSED_SYMBOL"})
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute attribute, String oldValue, String arg)
    {
        try
        {
            // On a value write, the node's value string is copied into its parent's display-name
            // attribute for the system locale.
            if (attribute == CoreNode.VALUE)
            {
                Locale lang = LanguageManager.getSystemLocale();
                NodeAttribute systemLocaleAttribute = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, lang);
                node.getParent().setAttribute(systemLocaleAttribute, node.getValueString());
            }
            // sync with systemLocaleAttribute only changes.  Not to all.
            else if(attribute.getBaseAttribute() == CoreNode.DISPLAY_NAME && attribute.getLanguage().equals(LanguageManager.getSystemLocale().toString()))
            {
                // Reached only for the display-name attribute whose language string equals the
                // system Locale's toString form, such as en_US; that one localized name is pushed
                // down to the child.
                String newValue = node.getAttribute(attribute);

                if (node.hasChild(EXTENDED_DISPLAY_NAME_FIELD))
                {
                    CoreNode child = node.getExpectedChild(EXTENDED_DISPLAY_NAME_FIELD);
                    // 16 is the write reason code
                    child.setValueString(newValue, 16);
                }
                else
                {
                    // A missing child is only traced, so the attribute write that already happened
                    // still stands.
                    trace.error("Node: " + node + " does not have expected child called " + EXTENDED_DISPLAY_NAME_FIELD);
                }
            }
        }
        catch (CJDataValueException ex)
        {
            CJProduct.logFault("Value for DisplayName attribute is invalid. ", ex);
            trace.error("Could not sync display-name attribute with "
                        + EXTENDED_DISPLAY_NAME_FIELD + " child.");
        }
    }
}
