/*
 * Builds a status strip made of a stretching status text label and a fixed-width panel that holds
 * an error icon label and a modified-state label. update copies the text, modified state and error
 * flag from a StatusBar into these labels through invokeLater. languageInfoChanged applies the
 * language font and recomputes the width of the modified label; the constructor calls it once.
 * Releasing the mouse on the error icon opens ConfigErrorDialog, but only while a database is
 * loaded.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.controller.StatusBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class ConfigStatusBar
{
    private JPanel mainPanel;
    private JLabel mainStatusTextLabel = new JLabel();
    private JLabel modifiedTextLabel = new JLabel();          // Modified text will be fixed
    private JLabel newErrorLabel = new JLabel();

    private ConfigMainFrame configMainFrame;

    public ConfigStatusBar(ConfigMainFrame configMainFrame)
    {
        this.configMainFrame = configMainFrame;

        setupUI();
    }

    public JComponent asComponent()
    {
        return mainPanel;
    }

    private void setupUI()
    {
        // The content sits in the SOUTH slot of mainPanel, so any extra height given to the bar
        // stays above the labels.
        mainPanel = new JPanel(new BorderLayout());

        JPanel outterMostPanel = new JPanel(new BorderLayout());
        mainPanel.add(outterMostPanel, BorderLayout.SOUTH);

        // BorderLayout gives the EAST panel only its preferred width, so the main text in CENTER
        // takes up the rest of the row.
        JPanel staticSizedPanel = new JPanel(new BorderLayout());
        staticSizedPanel.add(newErrorLabel, BorderLayout.WEST);
        staticSizedPanel.add(modifiedTextLabel, BorderLayout.EAST);

        outterMostPanel.add(mainStatusTextLabel, BorderLayout.CENTER);
        outterMostPanel.add(staticSizedPanel, BorderLayout.EAST);

        mainStatusTextLabel.setText("Ready");
        modifiedTextLabel.setText("");

        newErrorLabel.setIcon(ConfigIconContainer.getIcon("NO_ERROR", false));

        mainStatusTextLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(0,5,0,0)));
        modifiedTextLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        newErrorLabel.setBorder(BorderFactory.createLoweredBevelBorder());

        modifiedTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        newErrorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        newErrorLabel.setVerticalAlignment(SwingConstants.CENTER);

        newErrorLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent event)
            {
                if(!configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded())return;
                
                ConfigErrorDialog dialog = new ConfigErrorDialog(configMainFrame.getWindow(), configMainFrame.getSiteBuilderController().getUserSession());
                dialog.showDialog();
            }
        });

        // Applies the current language font and sizes the modified label before the bar is first
        // shown.
        languageInfoChanged(configMainFrame.getInternationalizationLord().getCurrentApplicationLanguageInfo());
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        Font font = languageInfo.getFont();
        mainStatusTextLabel.setFont(font);
        modifiedTextLabel.setFont(font);
        newErrorLabel.setFont(font);

        // The width is the wider of the two non-empty texts plus 10 pixels, so the label keeps its
        // size across Modified, Auto Saved and blank; widths of 52 and 70 give 80.
        int widestModifiedText = getWidestModifiedText(font) + 10;
        modifiedTextLabel.setPreferredSize(new Dimension(widestModifiedText, modifiedTextLabel.getPreferredSize().height));
    }

    public void update(final StatusBar statusBar)
    {
        // Queued with invokeLater, so update may be called from any thread. The statusBar values
        // are read when the runnable runs, not when update is called.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                mainStatusTextLabel.setText(statusBar.getStatusText());
                modifiedTextLabel.setText(getModifiedTypeText(statusBar.getModifiedType()));

                if (statusBar.hasError())
                    newErrorLabel.setIcon(ConfigIconContainer.getIcon("ERROR", false));
                else
                    newErrorLabel.setIcon(ConfigIconContainer.getIcon("NO_ERROR", false));
            }
        });
    }

    /**
     * NotModified and any unmatched value give an empty string, so the label is blank unless the
     * state is Modified or AutoSaved.
     */
    private String getModifiedTypeText(StatusBar.ModifiedType modifiedType)
    {
        switch (modifiedType)
        {
            case NotModified:
                return "";
            case Modified:
                return "Modified";
            case AutoSaved:
                return "Auto Saved";
            default:
                return "";
        }
    }

    private int getWidestModifiedText(Font font)
    {
        String modified = getModifiedTypeText(StatusBar.ModifiedType.Modified);
        String autoSaved = getModifiedTypeText(StatusBar.ModifiedType.AutoSaved);

        // A context with an identity transform and no antialiasing or fractional metrics is used
        // to measure both texts the same way.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds1 = font.getStringBounds(modified, frc);
        Rectangle2D bounds2 = font.getStringBounds(autoSaved, frc);

        return (int) Math.max(bounds1.getWidth(), bounds2.getWidth());
    }
}
