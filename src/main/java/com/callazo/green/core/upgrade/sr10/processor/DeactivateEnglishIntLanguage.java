/*
 * Retires the en_INT language during an upgrade. For a node whose reference name is en_int in any
 * letter case, it activates plain English, may switch the system locale and the date and time
 * formats, and then deactivates en_INT. Any exception after the name check is logged and rethrown
 * as UpgradeFailedException, which stops the upgrade.
 */
package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * En_INT is no longer supported.
 * Any loaded references to this must be removed.
 * Deactivate the language and set the system locale to
 * English as needed.
 */
public class DeactivateEnglishIntLanguage implements Processor
{
    private static final CJTrace trace = new CJTrace(DeactivateEnglishIntLanguage.class);
    @Override
    public void execute(CoreNode node)
    {
        if (node.getReferenceName().equalsIgnoreCase("en_int"))
        {
            CoreLanguageManager lm = CoreLanguageManager.getCoreLanguageManager();
            try
            {
                LanguageManager.LangInfo langInfo = lm.findLangInfo("en");
                lm.activateLanguage(langInfo);
                // Only a node with sort 0 changes the system locale and the time and date format
                // settings; other en_int nodes only swap the active language.
                if (node.getSort() == 0)
                {
                    try
                    {
                        lm.setSystemLocale("en");
                    } catch (CJException e)
                    {
                        final String msg = "Failed to set system locale to 'en'";
                        trace.error(msg, e);
                        // UpgradeFailedException is unchecked here, so the outer catch catches it
                        // as well and rethrows it wrapped under its own message.
                        throw new UpgradeFailedException(msg, e);
                    }
                    // We are also locking the date format to match the US locale.
                    CoreNode timeFormat  = node.evalToNode("/trees/config/system/time_format");
                    timeFormat.asInteger().setValue(2);
                    // The new date_format node is created as a sibling of time_format, under the
                    // same parent.
                    CoreNode dateFormat = timeFormat.getParent().createChild((short) 403, "date_format");
                    dateFormat.setAttribute(CoreNode.DEFINITION, "#commonui/date_formats");
                    dateFormat.setValueString("2");
                }
                // Deactivation is the last step, so plain English is already active when en_INT is
                // removed.
                lm.deactivateLanguage("en_INT");
            }
            catch (Exception e)
            {
                final String msg = "Failed to deactivate English International language";
                trace.error(msg, e);
                throw new UpgradeFailedException(msg, e);
            }
        }
    }
}
