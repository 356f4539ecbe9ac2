/*
 * Builds a row of three buttons: a swatch, a drop-down button and a chooser button. The swatch and
 * the drop-down both open the same popup grid of presets just below the swatch. A pick from the
 * popup or from JColorChooser goes through userSelected, which updates the swatch and then
 * notifies the listeners kept in an ObservableOverlord. setColor only changes what is shown.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Small colour picker: a swatch showing the current colour, a drop-down of preset colours and a
 * button that opens the full colour chooser. The colour may be null (none chosen), in which case
 * the swatch is empty. Listeners hear about every colour the user picks.
 */
public class ColorSelector
{
    /**
     * Told when the user picks a colour.
     */
    public interface ColorChangeListener
    {
        public void colorChanged(ColorSelector colorSelector);
    }

    /**
     * Registry of ColorChangeListener objects, filled through addColorChangeListener and used only
     * by userSelected.
     */
    private ObservableOverlord colorChangeObservers = new ObservableOverlord();
    private JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private JButton swatch = new JButton();
    private JButton dropDownButton;
    private JButton chooserButton;
    private Color color;

    public ColorSelector(Color color, Color[] presetColors, Icon dropDownIcon, Icon chooserIcon)
    {
        // Fixed 24 by 20 size. The content area is not filled but the button is opaque, so its
        // background colour fills it and acts as the swatch.
        swatch.setPreferredSize(new Dimension(24, 20));
        swatch.setFocusable(false);
        swatch.setBorder(BorderFactory.createLineBorder(Color.gray));
        swatch.setContentAreaFilled(false);
        swatch.setOpaque(true);

        final JPopupMenu presetPopup = new JPopupMenu();
        // Zero rows and eight columns lets the grid grow downward as needed: ten presets give a
        // row of eight and a row of two. Null presets leave the popup empty.
        JPanel presetPanel = new JPanel(new GridLayout(0, 8, 1, 1));
        if (presetColors != null)
        {
            for (final Color preset : presetColors)
            {
                JButton presetButton = new JButton();
                presetButton.setPreferredSize(new Dimension(16, 16));
                presetButton.setBackground(preset);
                presetButton.setOpaque(true);
                presetButton.setBorder(BorderFactory.createLineBorder(Color.darkGray));
                // Hides the popup before notifying, so listeners run once it has closed.
                presetButton.addActionListener(e -> {
                    presetPopup.setVisible(false);
                    userSelected(preset);
                });
                presetPanel.add(presetButton);
            }
        }
        presetPopup.add(presetPanel);

        dropDownButton = dropDownIcon == null ? new JButton("v") : new JButton(dropDownIcon);
        // Anchors the popup at the swatch's left edge, one swatch height down, so it opens right
        // under the swatch.
        dropDownButton.addActionListener(e -> presetPopup.show(swatch, 0, swatch.getHeight()));
        swatch.addActionListener(e -> presetPopup.show(swatch, 0, swatch.getHeight()));

        chooserButton = chooserIcon == null ? new JButton("...") : new JButton(chooserIcon);
        chooserButton.addActionListener(e -> {
            // The chooser starts at black when no colour is set. showDialog returns null on
            // cancel, which leaves the colour unchanged and notifies no one.
            Color chosen = JColorChooser.showDialog(mainPanel, "Color", getColor() == null ? Color.black : getColor());
            if (chosen != null)
                userSelected(chosen);
        });

        mainPanel.add(swatch);
        mainPanel.add(dropDownButton);
        mainPanel.add(chooserButton);
        // Called last, once the panel exists, because setColor reads the panel background when the
        // colour is null.
        setColor(color);
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public Color getColor()
    {
        return color;
    }

    /**
     * Sets the colour shown without telling the listeners.
     */
    public void setColor(Color color)
    {
        this.color = color;
        // A null colour takes the panel background, so the swatch looks empty.
        swatch.setBackground(color == null ? mainPanel.getBackground() : color);
        swatch.repaint();
    }

    public void setEnabled(boolean enabled)
    {
        swatch.setEnabled(enabled);
        dropDownButton.setEnabled(enabled);
        chooserButton.setEnabled(enabled);
    }

    public void addColorChangeListener(ColorChangeListener listener, boolean inEventQueue)
    {
        // The inEventQueue flag is handed unchanged to the observer registry.
        colorChangeObservers.addObserver(listener, inEventQueue);
    }

    public void removeColorChangeListener(ColorChangeListener listener)
    {
        colorChangeObservers.removeObserver(listener);
    }

    private void userSelected(Color newColor)
    {
        // The colour is stored before notifying, so listeners that call getColor see the new
        // value.
        setColor(newColor);
        colorChangeObservers.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ColorChangeListener) observer).colorChanged(ColorSelector.this);
            }
        });
    }
}
