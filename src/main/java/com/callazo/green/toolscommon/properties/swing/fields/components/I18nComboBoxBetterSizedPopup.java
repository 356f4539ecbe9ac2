package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * A combo box whose drop-down list is as wide as its widest item, showing its items in a given
 * language. Each item added is kept wrapped in an I18nDecorator whose text is the item's text in
 * that language; getSelectedItem and setSelectedItem deal in the items themselves, getItemAt in
 * the decorators.
 */
public class I18nComboBoxBetterSizedPopup extends BetterSizedComboBox<Object>
{
    /**
     * Wraps an item; its toString is the item's text in the combo's language.
     */
    public static class I18nDecorator
    {
        private final Object decorated;
        private final LanguageInfo languageInfo;

        public I18nDecorator(Object decorated, LanguageInfo languageInfo)
        {
            this.decorated = decorated;
            this.languageInfo = languageInfo;
        }

        public Object getDecorated()
        {
            return decorated;
        }

        /**
         * Internationalized items give their text in the language; other items their toString.
         */
        public String toString()
        {
            // A null item shows as empty text.
            if (decorated == null)
                return "";
            if (decorated instanceof InternationalizedText && languageInfo != null)
                return ((InternationalizedText) decorated).getText(languageInfo);
            return decorated.toString();
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof I18nDecorator))
                return false;
            Object other = ((I18nDecorator) o).decorated;
            // Equality and hash look only at the wrapped item, not the language. A fresh decorator
            // made by removeItem or setSelectedItem therefore matches the stored one.
            return decorated == null ? other == null : decorated.equals(other);
        }

        public int hashCode()
        {
            return decorated == null ? 0 : decorated.hashCode();
        }
    }

    private final LanguageInfo languageInfo;

    public I18nComboBoxBetterSizedPopup(LanguageInfo languageInfo)
    {
        super();
        this.languageInfo = languageInfo;
    }

    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    @Override
    public void addItem(Object item)
    {
        super.addItem(decorate(item));
    }

    @Override
    public void insertItemAt(Object item, int index)
    {
        super.insertItemAt(decorate(item), index);
    }

    @Override
    public void removeItem(Object item)
    {
        super.removeItem(decorate(item));
    }

    @Override
    public Object getSelectedItem()
    {
        Object selected = super.getSelectedItem();
        // A selection that is not a decorator is returned unchanged.
        return selected instanceof I18nDecorator ? ((I18nDecorator) selected).getDecorated() : selected;
    }

    @Override
    public void setSelectedItem(Object item)
    {
        // Null stays null, so the selection is cleared rather than set to a decorator of null.
        super.setSelectedItem(item == null ? null : decorate(item));
    }

    private I18nDecorator decorate(Object item)
    {
        // Items that are already decorators are not wrapped again and keep their own language.
        return item instanceof I18nDecorator ? (I18nDecorator) item : new I18nDecorator(item, languageInfo);
    }
}
