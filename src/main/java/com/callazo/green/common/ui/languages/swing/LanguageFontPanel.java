/*
 * Builds a Swing panel with a language combo box above a two-column grid holding one label and one
 * font combo per language. preDisplay must run before the panel is shown: it loads the relations,
 * fills both kinds of combo and sets the label text. postDisplay(true) then copies each selected
 * font back into the relations, stores them and passes the chosen locale to Interaction.
 * postDisplay(false), or any call before preDisplay, does nothing. The label text also follows
 * language changes through languageInfoChanged.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Preferences panel for the application language and the font of each language. Edits are kept
 * in copies until postDisplay(true) stores them.
 */
public class LanguageFontPanel implements InternationalizationObserver
{
    /**
     * Where the application language is kept.
     */
    public static interface Interaction
    {
        public Locale getDefaultLocale();

        public void setDefaultLocale(Locale locale);
    }

    private final Interaction interaction;
    private final JPanel mainPanel = new JPanel(new BorderLayout(0, 10));
    /**
     * Zero rows means any number; labels and combos fill it two per row in the order they are
     * added.
     */
    private final JPanel fontsPanel = new JPanel(new GridLayout(0, 2, 6, 4));
    private final JLabel languageLabel = new JLabel();
    private final JComboBox languageCombo = new JComboBox();
    private LanguageFontRelations languageFontRelations;
    /**
     * Index-aligned with fontCombos: the combo in row i edits editedRelations[i], and preDisplay
     * replaces both arrays together.
     */
    private LanguageFontRelation[] editedRelations = new LanguageFontRelation[0];
    private JComboBox[] fontCombos = new JComboBox[0];
    private LanguageInfo languageInfo;

    public LanguageFontPanel(Interaction interaction)
    {
        this.interaction = interaction;
        JPanel languagePanel = new JPanel(new BorderLayout(6, 0));
        languagePanel.add(languageLabel, BorderLayout.WEST);
        languagePanel.add(languageCombo, BorderLayout.CENTER);
        mainPanel.add(languagePanel, BorderLayout.NORTH);
        mainPanel.add(fontsPanel, BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    /**
     * Shows the current language and fonts.
     */
    public void preDisplay(LanguageFontRelations languageFontRelations, LanguageInfo languageInfo)
    {
        this.languageFontRelations = languageFontRelations;
        editedRelations = languageFontRelations.getLanguageFontRelations();
        Vector<Locale> locales = new Vector<Locale>();
        // Cleared so that a repeated preDisplay does not append a second set of rows.
        fontsPanel.removeAll();
        fontCombos = new JComboBox[editedRelations.length];
        Vector<Font> fonts = new Vector<Font>(LanguageFontRelations.getFonts());
        for (int i = 0; i < editedRelations.length; i++)
        {
            locales.add(editedRelations[i].getLocale());
            fontsPanel.add(new JLabel(editedRelations[i].getLocaleDisplayName()));
            fontCombos[i] = new JComboBox(fonts);
            fontCombos[i].setSelectedItem(editedRelations[i].getFont());
            fontsPanel.add(fontCombos[i]);
        }
        // Only locales that have a font relation are offered, in the same order as the font rows.
        languageCombo.setModel(new javax.swing.DefaultComboBoxModel(locales));
        languageCombo.setSelectedItem(interaction.getDefaultLocale());
        languageInfoChanged(languageInfo);
        // Needed because rows were added to a panel that was already laid out.
        mainPanel.revalidate();
    }

    /**
     * @param save whether to store the edited fonts and language
     */
    public void postDisplay(boolean save)
    {
        if (!save || languageFontRelations == null)
        {
            return;
        }
        for (int i = 0; i < editedRelations.length; i++)
        {
            Object font = fontCombos[i].getSelectedItem();
            // A selection that is not a Font, such as null when nothing is chosen, leaves that
            // relation's font unchanged.
            if (font instanceof Font)
            {
                editedRelations[i].setFont((Font) font);
            }
        }
        languageFontRelations.setLanguageFontRelations(editedRelations);
        languageFontRelations.storeLanguageFontProperties();
        Locale chosen = getDefaultLocale();
        if (chosen != null)
        {
            interaction.setDefaultLocale(chosen);
        }
    }

    /**
     * @return the chosen application language
     */
    public Locale getDefaultLocale()
    {
        Object selected = languageCombo.getSelectedItem();
        // Falls back to the locale Interaction already holds when nothing is selected, so
        // postDisplay then stores that same locale again.
        return selected instanceof Locale ? (Locale) selected : interaction.getDefaultLocale();
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        String text = languageInfo == null ? null : languageInfo.getText("application-language");
        // Used when no LanguageInfo is given or it has no text for this key.
        languageLabel.setText(text == null ? "Language" : text);
    }
}
