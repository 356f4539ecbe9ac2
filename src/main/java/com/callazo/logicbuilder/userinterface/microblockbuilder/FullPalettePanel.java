/*
 * Builds a Swing panel that stacks one titled row of buttons per palette section from the
 * librarian. Each item is first checked against the filter. Accepted spacer items become fixed 8×8
 * gaps, accepted definition items become buttons, and items of any other kind are skipped. All
 * building happens in the constructor, and getMainPanel returns the finished panel.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.palette.SpacerPaletteItemDescriptor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows every section of the librarian's palette at once, one titled row of buttons per section.
 * A filter decides which items appear; choosing an item's button hands it to the interaction.
 */
public class FullPalettePanel
{
    /**
     * Decides which palette items are shown.
     */
    public interface DefinitionFilter
    {
        /**
         * Runs once for every item of every section while the panel is built, before the spacer
         * check, so returning false can hide spacers as well as definitions.
         */
        public boolean accept(PaletteItemDescriptor paletteItemDescriptor);
    }

    /**
     * Told when the user picks an item.
     */
    public interface FullPaletteInteraction
    {
        public void definitionItemSelected(DefinitionPaletteItemDescriptor item);
    }

    private JPanel mainPanel = new JPanel();

    public FullPalettePanel(Librarian librarian, LanguageInfo languageInfo, DefinitionFilter definitionFilter, final FullPaletteInteraction interaction)
    {
        // Y_AXIS stacks the section rows top to bottom, in the order the librarian returns the
        // sections.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        for (PaletteSectionDefinition section : librarian.getPaletteSectionDefinitions())
        {
            JPanel sectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            sectionPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText(section.getDisplayNameResourceKey())));
            // Only a button sets this, so a section left with nothing but spacers, or emptied by
            // the filter, is not added to the panel.
            boolean hasItems = false;
            for (PaletteItemDescriptor item : section.getItems())
            {
                if (!definitionFilter.accept(item))
                    continue;
                if (item instanceof SpacerPaletteItemDescriptor)
                {
                    sectionPanel.add(Box.createRigidArea(new Dimension(8, 8)));
                    continue;
                }
                if (!(item instanceof DefinitionPaletteItemDescriptor))
                    continue;
                final DefinitionPaletteItemDescriptor definitionItem = (DefinitionPaletteItemDescriptor) item;
                String text = languageInfo.getText(item.getDisplayNameResourceKey());
                // The image is looked up only when the item names one. If no icon results, the
                // button shows the translated name instead, and that name stays the tool tip
                // either way.
                Icon icon = item.getImageResourceKey() == null ? null : languageInfo.getImageIcon(item.getImageResourceKey());
                JButton button = icon == null ? new JButton(text) : new JButton(icon);
                button.setToolTipText(text);
                // Each listener captures its own final item, so a click reports exactly that
                // button's definition.
                button.addActionListener(e -> interaction.definitionItemSelected(definitionItem));
                sectionPanel.add(button);
                hasItems = true;
            }
            if (hasItems)
                mainPanel.add(sectionPanel);
        }
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }
}
