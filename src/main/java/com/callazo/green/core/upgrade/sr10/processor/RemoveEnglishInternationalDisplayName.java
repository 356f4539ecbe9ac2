package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class RemoveEnglishInternationalDisplayName implements Processor {

    private static final LanguageManager.LangInfo englishLang = LanguageManager.ENGLISH_LANG_INFO;

    /**
     * These values are read when the processor is created, so a locale change made later during
     * the upgrade is not seen by this instance.
     */
    private LanguageManager.LangInfo systemLang     = LanguageManager.getSystemLangInfo();
    private LanguageManager.LangInfo englishIntLang = LanguageManager.getLanguageManager().findLangInfo("en_INT");
    /**
     * The extra true argument is given only for the en_INT attribute lookup.
     */
    private NodeAttribute displayName_en_int = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en_INT", true);
    private NodeAttribute displayName_en     = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en");

    public RemoveEnglishInternationalDisplayName(Element sourceElement) {

    }

    @Override
    public void execute(CoreNode node) {
        // XML only nodes are skipped
        if (!node.getIsXMLOnlyNode())
        {

            try {
                // If the system language is English, nothing is copied. If it is en_INT, en is
                // always overwritten; otherwise en is filled in only when it is missing.
                if (!systemLang.equals(englishLang)) {
                    if (systemLang.equals(englishIntLang)) {
                        // If the locale is en_INT, we need to copy en_INT to en
                        copyDisplayNamefromUKLocaleToEnglish(node);
                    } else {
                        if (!hasEnglishDisplayName(node))
                            copyDisplayNamefromUKLocaleToEnglish(node);
                    }
                }
                // en_INT is no longer valid and needs to be removed
                node.clearAttribute(displayName_en_int);
            } catch (CJDataValueException e) {
                throw new UpgradeFailedException("Failed to copy value of display-name from English Int to English for node " + node.getPath(), e);
            }
        }
    }

    // Determine if the node has an English display name
    private boolean hasEnglishDisplayName(CoreNode node) {
        // Only a stored en value counts; null means the node has no English display name of its
        // own.
        String oldValue = node.getDbNodeData().getString(displayName_en, null);
        return (oldValue != null);
    }

    private void copyDisplayNamefromUKLocaleToEnglish(CoreNode node) throws CJDataValueException {

        // getDisplayName is used rather than the stored attribute, so this value may come from a
        // fallback rather than from en_INT itself.
        String value_en_int = node.getDisplayName(englishIntLang.getLangLocale());

        //At this time the english_int display name is not the same for area and functional hence, since they cannot be modified, they won't be copied.
        if (node.getNodeType() == 5) {
            // Nodes of type 5 are copied only when their tree type is 1.
            if (node.getTreeType() == 1)
                node.setAttribute(displayName_en, value_en_int);
        } else
            node.setAttribute(displayName_en, value_en_int);
    }

}
