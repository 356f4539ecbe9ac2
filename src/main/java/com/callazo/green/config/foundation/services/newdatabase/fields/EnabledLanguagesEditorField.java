/*
 * Presents every known language as an option and requires at least one to be selected. initialize
 * records the initial language before the superclass initialization. buildOptionsList combines it
 * with the core manager's active languages to set each option's starting selection. validate
 * counts the selected options, and isSelected lets callers read the state of a single language.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.LanguageManager.LangInfo;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractOptionsEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnabledLanguagesEditorField extends
        AbstractOptionsEditorField<EnabledLanguagesEditorField.EnabledLanguageOption, Void, Void>
{
    /**
     * Selected whenever the options are built, even when it is not among the active languages.
     */
    private LangInfo initialLanguage;

    public class EnabledLanguageOption extends AbstractOptionsEditorField.AbstractOption
    {
        private EnabledLanguageOption(LangInfo langInfo, boolean enabled)
        {
            super(EnabledLanguagesEditorField.this, langInfo, enabled);
        }

        public LangInfo getLangInfo()
        {
            return (LangInfo)getValue();
        }
    }

    public EnabledLanguagesEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    public void initialize(LangInfo initialLanguage, PropertiesEditor propertiesEditor)
    {
        // buildOptionsList reads this field, so it is set before the superclass initialization.
        this.initialLanguage = initialLanguage;
        super.initialize(propertiesEditor);
    }

    public static List<LangInfo> getSortedKnownLanguages()
    {
        // Collections.sort reorders, in place, the list that getKnownLanguages returns, and that
        // same list is returned.
        List<LangInfo> knownLanguages = LanguageManager.getLanguageManager().getKnownLanguages();
        Collections.sort(knownLanguages, new Comparator<LangInfo>()
        {
            public int compare(LangInfo li1, LangInfo li2)
            {
                // The case-sensitive compare puts uppercase first, so "B" sorts before "a".
                return li1.toString().compareTo(li2.toString());
            }
        });
        return knownLanguages;
    }

    protected List<EnabledLanguageOption> buildOptionsList(Void argumentA, Void argumentB)
    {
        List<EnabledLanguageOption> enabledLanguageOptions = new ArrayList<EnabledLanguageOption>();

        List activeLanguages = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();

        // Every known language becomes an option; it is selected if it is the
        // initial language or one of the active languages.
        List<LangInfo> knownLanguages = getSortedKnownLanguages();
        for (LangInfo langInfo : knownLanguages)
        {
            boolean isEnabled = false;

            // By the equals contract a null argument gives false, so with no initial language only
            // membership in the active list decides.
            if (langInfo.equals(initialLanguage))
            {
                isEnabled = true;
            }
            else
            {
                isEnabled = activeLanguages.contains(langInfo);
            }
            enabledLanguageOptions.add(new EnabledLanguageOption(langInfo, isEnabled));
        }
        return enabledLanguageOptions;

    }

    protected EditorFieldError validate()
    {
        int enabledCount = 0;
        // Only the count of selected options matters; having none selected, for example every
        // option cleared, is the only error case.
        for (EnabledLanguageOption enabledLanguageOption : getOptions())
        {
            if (enabledLanguageOption.isSelected())
            {
                enabledCount++;
            }
        }
        if (enabledCount == 0)
        {
            return new BasicEditorFieldError("At least one 'Supported Language' must be checked");
        }
        return null;
    }

    public boolean isSelected(LangInfo language)
    {
        // Returns the selection of the first option whose LangInfo equals the argument. It returns
        // false when no option matches, such as for a language that was not known when the options
        // were built.
        for(EnabledLanguageOption languageOption : getOptions())
        {
            if (languageOption.getLangInfo().equals(language))
            {
                return languageOption.isSelected();
            }
        }
        return false;
    }
}
