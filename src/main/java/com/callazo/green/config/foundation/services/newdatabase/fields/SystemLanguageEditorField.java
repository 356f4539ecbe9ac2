/*
 * A drop-down style field for picking the system language from every known language, validated
 * against what a separate enabled-languages field has selected. initialize wires the two fields
 * together, and this field registers as an observer of the enabled-languages field. Whenever that
 * field's value changes, valueChanged reruns validation here. So deselecting the current system
 * language elsewhere immediately turns this field invalid.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SystemLanguageEditorField extends AbstractEnumerationEditorField<LanguageManager.LangInfo, SystemLanguageEditorField.EnabledLanguage> implements EditorField.EditorFieldValueChangeObserver
{
    /**
     * A choice in the list that wraps one LangInfo; getValue and getLanguage both hand back that
     * same object.
     */
    public class EnabledLanguage implements EnumerationEditorField.EnumerationChoice<LanguageManager.LangInfo>
    {
        private LanguageManager.LangInfo language;

        public EnabledLanguage(LanguageManager.LangInfo language)
        {
            this.language = language;
        }

        public LanguageManager.LangInfo getLanguage()
        {
            return language;
        }

        @Override
        public LanguageManager.LangInfo getValue()
        {
            return language;
        }

        @Override
        public String toString()
        {
            return language.toString();
        }

        /**
         * The language's getLangExt value is used as the lookup key, and the result is the
         * localized text for the given locale.
         */
        public String getDisplayName(Locale locale)
        {
            return LanguageManager.getLanguageManager().lookupKey(locale, language.getLangExt());
        }
    }

    private EnabledLanguagesEditorField enabledLanguagesEditorField;

    public SystemLanguageEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    public void initialize(LanguageManager.LangInfo language, PropertiesEditor propertiesEditor, EnabledLanguagesEditorField enabledLanguagesEditorField)
    {
        // The reference is stored before the base initialization so that it is already set should
        // validation run during it, since validate reads it.
        this.enabledLanguagesEditorField = enabledLanguagesEditorField;
        super.initializeFromInternalValue(language, propertiesEditor);
        // Registering here is what makes valueChanged fire when the set of enabled languages
        // changes.
        this.enabledLanguagesEditorField.addEditorFieldValueChangeObserver(this);
    }

    /**
     * Offers every known language, not only the enabled ones, so an unselected language can be
     * picked but then fails validate.
     */
    protected List<SystemLanguageEditorField.EnabledLanguage> buildChoiceList()
    {
        List<SystemLanguageEditorField.EnabledLanguage> enabledLanguages = new ArrayList<>();
        List<LanguageManager.LangInfo> knownLanguages = EnabledLanguagesEditorField.getSortedKnownLanguages();

        for (LanguageManager.LangInfo langInfo : knownLanguages)
        {
            enabledLanguages.add(new EnabledLanguage(langInfo));
        }

        return enabledLanguages;
    }

    protected EditorFieldError validate()
    {
        // The null check must come first because isSelectedSystemLanguageSupported dereferences
        // the current choice.
        if (getCurrentChoice() == null)
            return new BasicEditorFieldError("System Language is required");

        // Rejects a choice, for example one built from typed text, that matches none of the listed
        // known languages.
        if (! containsChoice(getCurrentChoice()))
            return new BasicEditorFieldError("Invalid language");

        if (! isSelectedSystemLanguageSupported())
            return new BasicEditorFieldError("System Language must be selected");

        // Null means the field is valid.
        return null;
    }

    private boolean isSelectedSystemLanguageSupported()
    {
        return enabledLanguagesEditorField.isSelected(getCurrentChoice().getLanguage());
    }

    @Override
    public EnabledLanguage createChoiceFromTextualValue(String value)
    {
        // Typed text becomes a LangInfo with the charset name ISO-8859-1 as its second argument.
        return new EnabledLanguage(new LanguageManager.LangInfo(value, "ISO-8859-1"));
    }

    @Override
    public EnabledLanguage createChoiceFromInternalValue(LanguageManager.LangInfo value)
    {
        return new EnabledLanguage(value);
    }

    public boolean canEnterAnyValue()
    {
        return false;
    }

    @Override
    public void valueChanged()
    {
        // Reruns validate against the updated enabled set.
        revalidate();
    }
}
