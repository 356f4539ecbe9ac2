/*
 * Checks that a SizeComponent keeps the user's chosen size both selected and applied after its
 * choices are rebuilt. The test drives it through its combo box, with a target that records each
 * applied size.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import org.junit.jupiter.api.Test;

import javax.swing.JComboBox;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The palette's size choice.
 */
class SizeComponentTest
{
    /**
     * Each resource key comes back as its own text, so every label the component asks for is just
     * its key.
     */
    private static final LanguageInfo LANGUAGE = new LanguageInfo(null, null)
    {
        @Override
        public String getText(String resourceKey) { return resourceKey; }
    };

    @Test
    void chosenSizeIsKeptWhenTheChoicesAreRebuilt()
    {
        // A one-element array lets the anonymous target record the last size passed to setSize.
        int[] appliedSize = new int[1];
        SizeComponent sizeComponent = new SizeComponent(new PaletteDialog.SizeSettable()
        {
            public void setSize(int size) { appliedSize[0] = size; }

            public GlyphSet getGlyphSet() { return null; }
        }, LANGUAGE, null);
        JComboBox combo = (JComboBox) sizeComponent.getComponent();
        String chosen = (String) combo.getItemAt(1);
        combo.setSelectedItem(chosen);

        // a font change rebuilds the sizes
        sizeComponent.populateChoices();

        assertEquals(chosen, combo.getSelectedItem());
        // The chosen item is a numeric string, and the size last applied must equal its parsed
        // value.
        assertEquals(Integer.parseInt(chosen), appliedSize[0]);
    }
}
