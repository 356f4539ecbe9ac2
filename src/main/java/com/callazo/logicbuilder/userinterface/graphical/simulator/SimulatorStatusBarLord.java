/*
 * Status bar holding one right-aligned label that shows the simulated date and time. As a
 * SimulatorListener it refreshes the label after each step from the current SimulationEditor; the
 * other two listener callbacks do nothing. The label's size is fixed once at construction from the
 * current language font, and later language changes only swap the font.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.gcp.simulator.SimulatorListener;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SimulatorStatusBarLord
        implements InternationalizationObserver, SimulatorListener
{
    /**
     * Label height in pixels, at least 20 and raised to the measured text height by resetSize.
     */
    private int height = 20;

    private JPanel mainPanel;
    private SimulationEditorLord simulationEditorLord;
    private JLabel timeLabel;

    public JComponent getStatusBarComponent()
    {
        return mainPanel;
    }

    public SimulatorStatusBarLord(SimulationEditorLord simulationEditorLord,
                                  InternationalizationLord internationalizationLord)
    {
        // setupUI must come before resetSize, which measures timeLabel and reads its border
        // insets.
        setupUI();
        this.simulationEditorLord = simulationEditorLord;
        resetSize(internationalizationLord.getCurrentApplicationLanguageInfo());

        // After registration, languageInfoChanged keeps the label's font in step with the
        // application language.
        internationalizationLord.addInternationalizationObserver(this, true);
    }

    private void setupUI()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        // The leading glue takes up all free width, pushing the label to the right end of the bar.
        mainPanel.add(Box.createHorizontalGlue());

        timeLabel = getTimeLabelComponent();
        mainPanel.add(timeLabel);
    }

    private JLabel getTimeLabelComponent()
    {
        // Placeholder text shown until the first stepComplete replaces it.
        JLabel timeLabel = new JLabel("Time: 00:00:00  00-00-0000");

        timeLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        timeLabel.setHorizontalAlignment(SwingConstants.CENTER);

        return timeLabel;
    }

    public void aboutToStep(Calendar time)
    {
    }

    public void stepComplete()
    {
        // The editor is looked up on each step, so the label follows whichever editor is current
        // at that moment.
        SimulationEditor simulationEditor = simulationEditorLord.getCurrentSimulationEditor();

        timeLabel.setText(simulationEditor.getFormattedDateTime());
        timeLabel.repaint();
    }

    public void reportException(Exception e)
    {
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        timeLabel.setFont(languageInfo.getFont());
    }

    private void resetSize(LanguageInfo languageInfo)
    {
        Dimension timeDimension = calculateMaximumTimeSize(languageInfo);

        height = Math.max(height, 20);
        // Example: a measured height of 16 leaves height at 20, while a measured height of 24
        // raises it to 24.
        height = Math.max(height, timeDimension.height);

        // The label is never narrower than 80 pixels.
        timeDimension.width = Math.max(80, timeDimension.width);

        setSize(timeLabel, new Dimension(timeDimension.width, height));
    }

    private Dimension calculateMaximumTimeSize(LanguageInfo languageInfo)
    {
        Font font = languageInfo.getFont();
        timeLabel.setFont(font);
        // A sample longer than the placeholder is measured, leaving slack so formatted times are
        // not clipped; the border insets are then added on each side.
        Rectangle2D stringBounds = font.getStringBounds("Time: 00:00:00  00-00-0000 buffer",
                                                        new FontRenderContext(null, false, false));

        Insets insets = timeLabel.getBorder().getBorderInsets(timeLabel);

        int width = (int) stringBounds.getWidth() + insets.left + insets.right;
        int height = (int) stringBounds.getHeight() + insets.top + insets.bottom;

        return new Dimension(width, height);
    }

    /**
     * All four sizes are pinned so BoxLayout can neither stretch nor shrink the label.
     */
    private void setSize(JComponent component, Dimension size)
    {
        component.setSize(size);
        component.setPreferredSize(size);
        component.setMinimumSize(size);
        component.setMaximumSize(size);
    }
}
