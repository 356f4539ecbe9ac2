/*
 * Each constructor finishes by calling setupUI, which rebuilds the chooser's panel list. An
 * EikonColorPanel built for this chooser comes first. It is followed by the panels JColorChooser
 * had already installed, in their original order, minus any whose display name is swatches in any
 * letter case.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;

/**
 * A color chooser that shows the Eikon color panel first and leaves out the swatches panel.
 */
public class ColorChooser extends JColorChooser
{
    public ColorChooser(LanguageInfo applicationLanguageInfo)
    {
        setupUI(applicationLanguageInfo);
    }

    public ColorChooser(Color initialColor, LanguageInfo applicationLanguageInfo)
    {
        super(initialColor);
        setupUI(applicationLanguageInfo);
    }

    public ColorChooser(ColorSelectionModel model, LanguageInfo applicationLanguageInfo)
    {
        super(model);
        setupUI(applicationLanguageInfo);
    }

    private void setupUI(LanguageInfo applicationLanguageInfo)
    {
        AbstractColorChooserPanel[] panels = getChooserPanels();
        List<AbstractColorChooserPanel> newPanels = new ArrayList<AbstractColorChooserPanel>();


        EikonColorPanel eikonColorPanel = new EikonColorPanel(this, applicationLanguageInfo);
        newPanels.add(eikonColorPanel);

        for (int i = 0; i < panels.length; i++)
        {
            AbstractColorChooserPanel oldPanel = panels[i];

            // The match is on the display name, not the panel class; for example, installed panels
            // Swatches, HSV and RGB become EikonColorPanel, HSV and RGB.
            if (oldPanel.getDisplayName().equalsIgnoreCase("swatches"))
                continue;  // don't readd this color panel

            newPanels.add(oldPanel);
        }

        // setChooserPanels takes an array, so the list is copied into one sized to fit.
        AbstractColorChooserPanel[] finalPanels = new AbstractColorChooserPanel[newPanels.size()];
        newPanels.toArray(finalPanels);

        setChooserPanels(finalPanels);
    }
}
