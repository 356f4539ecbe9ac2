/*
 * Lays out a fixed-size swatch, the chooser button and, for the inserter type, an Insert button in
 * one horizontal row. A colour picked in the modal chooser goes through chooseColor. For Standard
 * and SuggestColors, chooseColor updates the swatch and notifies listeners only when the colour
 * differs. For ColorInserter, it only updates the swatch, and listeners hear of the colour when
 * Insert is pressed. currentColor is the one piece of shared state: listeners receive the panel
 * itself, and getCurrentColor gives them the colour. While the panel is disabled, the swatch shows
 * grey instead.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Shows the current colour as a swatch with a button that opens a colour chooser. The type decides
 * the extras: SuggestColors offers a row of suggested colours in the chooser, ColorInserter adds
 * an Insert button that hands the current colour to the listeners.
 */
public class ColorPickerPanel extends JPanel
{
    public enum Type
    {
        Standard,
        SuggestColors,
        ColorInserter
    }

    public static interface ColorChoiceListener
    {
        public void colorChanged(ColorPickerPanel colorPicker);
    }

    private static final Color DISABLED_COLOR = new Color(153, 153, 153);
    private static final int MAX_HEIGHT = 25;

    private final Type type;
    private final LanguageInfo lookup;
    private final List<Color> suggestedColors;
    /**
     * Listeners are notified in the order they were added; a listener added twice is called twice.
     */
    private final List<ColorChoiceListener> colorChoiceListeners = new ArrayList<>();
    private final JPanel colorChoicePanel = new JPanel();
    private JButton colorButton;
    private JButton insertButton;
    /**
     * Starts as black, and init paints the swatch with it, so it must be set before init runs.
     */
    private Color currentColor = Color.BLACK;

    public ColorPickerPanel(Type type, LanguageInfo lookup)
    {
        this(type, Collections.<Color>emptyList(), lookup);
    }

    public ColorPickerPanel(Type type, List<Color> suggestedColors, LanguageInfo lookup)
    {
        this.type = type;
        this.lookup = lookup;
        // Copied so that later changes to the caller's list do not alter the suggestions; a null
        // list means no suggestions.
        this.suggestedColors = suggestedColors == null ? Collections.<Color>emptyList() : new ArrayList<>(suggestedColors);
        init();
    }

    private void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // The preferred, maximum and minimum sizes are all set to the same value, so the BoxLayout
        // neither stretches nor squeezes the swatch.
        Dimension swatchSize = new Dimension(40, MAX_HEIGHT);
        colorChoicePanel.setPreferredSize(swatchSize);
        colorChoicePanel.setMaximumSize(swatchSize);
        colorChoicePanel.setMinimumSize(swatchSize);
        colorChoicePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        colorChoicePanel.setBackground(currentColor);

        colorButton = new JButton(lookup.getText("color-picker-panel.color-choice-button.color"));
        colorButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                chooseColor();
            }
        });

        add(colorChoicePanel);
        add(Box.createRigidArea(new Dimension(5, 0)));
        add(colorButton);
        if (type == Type.ColorInserter)
        {
            // The inserter only reports a colour when asked; choosing one just shows it.
            insertButton = new JButton(lookup.getText("color-picker-panel.insert-button.insert"));
            insertButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    notifyColorChoiceListeners();
                }
            });
            add(Box.createRigidArea(new Dimension(5, 0)));
            add(insertButton);
        }
        add(Box.createHorizontalGlue());
    }

    private void chooseColor()
    {
        final JColorChooser chooser = new JColorChooser(currentColor);
        // The suggestions replace the chooser's preview panel, with one button per colour laid out
        // in a single row and 3 pixels between buttons. An empty list leaves the standard preview
        // in place.
        if (type == Type.SuggestColors && !suggestedColors.isEmpty())
        {
            JPanel suggestions = new JPanel(new GridLayout(1, suggestedColors.size(), 3, 0));
            for (final Color suggested : suggestedColors)
            {
                JButton swatch = new JButton();
                swatch.setBackground(suggested);
                swatch.setPreferredSize(new Dimension(20, 20));
                // The tooltip lists the red, green and blue components, for example "255, 0, 0"
                // for pure red.
                swatch.setToolTipText(suggested.getRed() + ", " + suggested.getGreen() + ", " + suggested.getBlue());
                swatch.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        chooser.setColor(suggested);
                    }
                });
                suggestions.add(swatch);
            }
            chooser.setPreviewPanel(suggestions);
        }
        // A one-element array lets the OK listener pass the chosen colour out of the anonymous
        // class. It stays null when the dialog is cancelled or closed, since no cancel listener is
        // given.
        final Color[] chosen = new Color[1];
        JDialog dialog = JColorChooser.createDialog(this, lookup.getText("color-picker-panel.title.color"), true, chooser,
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        chosen[0] = chooser.getColor();
                    }
                }, null);
        // The dialog is modal, so this call returns only after the dialog closes, and chosen[0] is
        // settled by then.
        dialog.setVisible(true);
        if (chosen[0] != null)
        {
            if (type == Type.ColorInserter)
            {
                showColor(chosen[0]);
            }
            else
            {
                changeColor(chosen[0]);
            }
        }
    }

    public Color getCurrentColor()
    {
        return currentColor;
    }

    /**
     * Shows the colour without telling the listeners; null is ignored.
     */
    public void setCurrentColor(Color color)
    {
        if (color != null)
        {
            showColor(color);
        }
    }

    private void showColor(Color color)
    {
        currentColor = color;
        // currentColor keeps the real colour while the panel is disabled, so enabling it again can
        // show that colour.
        colorChoicePanel.setBackground(isEnabled() ? color : DISABLED_COLOR);
        colorChoicePanel.repaint();
    }

    private void changeColor(Color color)
    {
        // An unchanged pick notifies nobody; Color.equals compares the full RGBA value.
        if (!color.equals(currentColor))
        {
            showColor(color);
            notifyColorChoiceListeners();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (enabled == isEnabled())
            return;
        super.setEnabled(enabled);
        colorButton.setEnabled(enabled);
        if (insertButton != null)
            insertButton.setEnabled(enabled);
        colorChoicePanel.setBorder(BorderFactory.createLineBorder(enabled ? Color.BLACK : DISABLED_COLOR));
        // Repaints the swatch with the real colour or the disabled grey. super.setEnabled must run
        // first, because showColor reads isEnabled.
        showColor(currentColor);
    }

    public void addColorChoiceListener(ColorChoiceListener colorChoiceListener)
    {
        colorChoiceListeners.add(colorChoiceListener);
    }

    public void removeColorChoiceListener(ColorChoiceListener colorChoiceListener)
    {
        colorChoiceListeners.remove(colorChoiceListener);
    }

    private void notifyColorChoiceListeners()
    {
        // Iterates over a copy, so a listener may add or remove listeners during notification
        // without a ConcurrentModificationException.
        for (ColorChoiceListener listener : new ArrayList<>(colorChoiceListeners))
        {
            listener.colorChanged(this);
        }
    }
}
