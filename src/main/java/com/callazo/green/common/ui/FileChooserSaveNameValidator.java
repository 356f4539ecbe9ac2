package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Keeps characters that no file name may hold (&lt; &gt; : " | ? * and control characters) out of
 * the name field of a file chooser while it is used as a save dialog. Path separators stay
 * allowed, so a relative path can still be typed. A refused character beeps and the field's tool
 * tip names the refused characters.
 */
public class FileChooserSaveNameValidator
{
    /** Characters refused in a saved file's name. */
    public static final String INVALID_CHARACTERS = "<>:\"|?*";

    /** Language key of the tool tip shown after a refused character; {0} is the refused list. */
    public static final String INVALID_CHARACTERS_TEXT_KEY = "file-name-invalid-characters";

    private FileChooserSaveNameValidator()
    {
    }

    /**
     * Installs the check on the name field of the chooser, again after each change of its look and
     * feel (which builds a new field).
     */
    public static void setUpSaveNameFieldValidation(final JFileChooser chooser, final LanguageInfo languageInfo)
    {
        install(chooser, languageInfo);
        // "UI" changes when the look and feel is switched. The new name field needs the filter
        // again.
        chooser.addPropertyChangeListener("UI", evt -> install(chooser, languageInfo));
    }

    /**
     * @return whether the name contains no refused character
     */
    public static boolean isValidSaveName(String name)
    {
        if (name == null)
            return false;
        for (int i = 0; i < name.length(); i++)
        {
            if (isInvalid(name.charAt(i)))
                return false;
        }
        return true;
    }

    private static boolean isInvalid(char c)
    {
        // Everything below space (0 to 31) is refused as a control character. The path separators
        // / and \ pass.
        return c < ' ' || INVALID_CHARACTERS.indexOf(c) >= 0;
    }

    private static void install(JFileChooser chooser, LanguageInfo languageInfo)
    {
        // The first text field in depth-first order is the one filtered.
        JTextField nameField = findTextField(chooser);
        if (nameField == null)
            return;
        Document document = nameField.getDocument();
        // An existing SaveNameFilter is kept, so repeated installs do not stack. Any other filter
        // is replaced.
        if (document instanceof AbstractDocument && !(((AbstractDocument) document).getDocumentFilter() instanceof SaveNameFilter))
            ((AbstractDocument) document).setDocumentFilter(new SaveNameFilter(chooser, nameField, languageInfo));
    }

    private static JTextField findTextField(Container container)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof JTextField)
                return (JTextField) component;
            if (component instanceof Container)
            {
                JTextField found = findTextField((Container) component);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Drops refused characters from text put into the name field of a save dialog.
     */
    private static class SaveNameFilter extends DocumentFilter
    {
        private final JFileChooser chooser;
        private final JTextField nameField;
        private final LanguageInfo languageInfo;

        SaveNameFilter(JFileChooser chooser, JTextField nameField, LanguageInfo languageInfo)
        {
            this.chooser = chooser;
            this.nameField = nameField;
            this.languageInfo = languageInfo;
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
        {
            // Both paths are filtered, since typed and pasted text arrive through either.
            super.insertString(fb, offset, clean(text), attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
        {
            super.replace(fb, offset, length, clean(text), attrs);
        }

        private String clean(String text)
        {
            // Open dialogs and valid text pass unchanged. The dialog type is checked on each edit,
            // so switching it applies at once.
            if (text == null || chooser.getDialogType() != JFileChooser.SAVE_DIALOG || isValidSaveName(text))
                return text;
            StringBuilder kept = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (!isInvalid(c))
                    kept.append(c);
            }
            // One beep per refused edit, however many characters were dropped.
            Toolkit.getDefaultToolkit().beep();
            // Example: pasting "a?b" inserts "ab". The tool tip falls back to the raw list when no
            // language text is found.
            String message = languageInfo == null ? null : languageInfo.getText(INVALID_CHARACTERS_TEXT_KEY, INVALID_CHARACTERS);
            nameField.setToolTipText(message != null ? message : INVALID_CHARACTERS);
            return kept.toString();
        }
    }
}
