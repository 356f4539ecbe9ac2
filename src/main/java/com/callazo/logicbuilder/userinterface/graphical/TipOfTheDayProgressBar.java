/*
 * Shows a modal dialog with a description line, an indeterminate progress bar and, optionally, a
 * tip-of-the-day panel while work runs. Either constructor creates the modal JDialog and reads the
 * saved keep-open choice. show lays out the components and starts the bar, and because the dialog
 * is modal, setVisible blocks the caller until the dialog is disposed. progressComplete must
 * therefore come from other code, and only after show, because the progress bar exists only once
 * show has built the layout. When tips are showing and keep-open is checked, progressComplete
 * leaves the tips on screen until the user closes them; otherwise it closes at once, and closing
 * saves both preferences.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;
import com.callazo.green.common.ui.HTMLTipOfTheDayPanel;
import com.callazo.green.common.ui.IndeterminateProgressBar;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

public class TipOfTheDayProgressBar
  {
    private JDialog dialog;
    private LanguageInfo languageInfo;
    private IndeterminateProgressBar progressBar;
    private JLabel descriptionLabel;
    private TipOfTheDay tipOfTheDay;
    private HTMLTipOfTheDayPanel htmlTipOfTheDayPanel;
    /**
     * Set only when showTips was true; it then decides the dialog's size, whether the tip panel is
     * laid out, and whether close saves the tip startup setting.
     */
    private boolean wasTipOfTheDayInitialized = false;
    private String keepOpenPreferencesKey;
    private InternationalizedCheckBox keepOpenWhenFinishedCheckBox;
    private JPanel separatorPanel;
    private JPanel progressPanel;
    /**
     * With tips the dialog is 500 by 500; without them, 500 by 100 is enough for the description
     * line and the bar.
     */
    private static final Dimension SIZE_WITH_HTML_TIPS = new Dimension(500,500);
    private static final Dimension SIZE_WITH_OUT_HTML_TIPS = new Dimension(500,100);

    public TipOfTheDayProgressBar(JFrame parent,
                                  LanguageInfo languageInfo,
                                  TipOfTheDay tipOfTheDay,
                                  String resourceKeyForKeepOpenText,
                                  String keepOpenPreferencesKey,
                                  boolean showTips)
      {
        // The second argument makes the dialog modal.
        dialog = new JDialog(parent, true);
        initialize(languageInfo,
                   tipOfTheDay,
                   resourceKeyForKeepOpenText,
                   keepOpenPreferencesKey,
                   showTips);
      }

    public TipOfTheDayProgressBar(JDialog parent,
                                  LanguageInfo languageInfo,
                                  TipOfTheDay tipOfTheDay,
                                  String resourceKeyForKeepOpenText,
                                  String keepOpenPreferencesKey,
                                  boolean showTips)
      {
        dialog = new JDialog(parent, true);
        initialize(languageInfo,
                   tipOfTheDay,
                   resourceKeyForKeepOpenText,
                   keepOpenPreferencesKey,
                   showTips);
      }

    private void initialize(LanguageInfo languageInfo,
                            TipOfTheDay tipOfTheDay,
                            String resourceKeyForKeepOpenText,
                            String keepOpenPreferencesKey,
                            boolean showTips)
      {
        this.languageInfo = languageInfo;
        this.tipOfTheDay = tipOfTheDay;
        this.keepOpenPreferencesKey = keepOpenPreferencesKey;
        descriptionLabel = new JLabel();
        descriptionLabel.setFont(languageInfo.getFont());
        keepOpenWhenFinishedCheckBox = new InternationalizedCheckBox(resourceKeyForKeepOpenText,
                                   languageInfo);
        // The tip panel and its close callback are created only when tips are requested, so
        // htmlTipOfTheDayPanel stays null otherwise.
        if(showTips)
          initializeTipOfTheDay();
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        // The keep-open choice lives in the user preference node for this class's package and
        // defaults to true when no value has been saved.
        boolean keepOpen = preferences.getBoolean(keepOpenPreferencesKey, true);
        keepOpenWhenFinishedCheckBox.setSelected(keepOpen);
      }

    private void initializeTipOfTheDay()
      {
        wasTipOfTheDayInitialized = true;
        htmlTipOfTheDayPanel = new HTMLTipOfTheDayPanel(tipOfTheDay,
                                                      new HTMLTipOfTheDayPanel.Interaction()
          {
            public void close()
              {
                TipOfTheDayProgressBar.this.close();
              }
          },
          languageInfo);
        // The first tip is shown at once, and its close button stays disabled until
        // progressComplete, so the tips cannot be dismissed while the work is still running.
        htmlTipOfTheDayPanel.nextTip();
        htmlTipOfTheDayPanel.getCloseButton().setEnabled(false);
      }

    public void setTitle(String title)
      {
        dialog.setTitle(title);
      }

    public void setProgressDescription(String description)
      {
        descriptionLabel.setText(description);
      }

    public void show()
      {
        // setupUI creates progressBar, so it has to run before start is called on the line below.
        setupUI();
        progressBar.start();
        dialog.setVisible(true);
      }

    private void setupUI()
      {
        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        mainPanel.add(getProgressPanel(), BorderLayout.NORTH);
        if(wasTipOfTheDayInitialized)
          {
            mainPanel.add(getTipOfTheDayComponent(), BorderLayout.CENTER);
            dialog.setSize(SIZE_WITH_HTML_TIPS);
          }
        else
          {
            dialog.setSize(SIZE_WITH_OUT_HTML_TIPS);
          }
        dialog.setLocationRelativeTo(dialog.getParent());
        // The window's close button does nothing while the work runs; progressComplete adds a
        // closing listener only in the keep-open case.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      }

    private Component getProgressPanel()
      {
        progressPanel = new JPanel();
        progressPanel.setLayout(new BoxLayout(progressPanel,
                                      BoxLayout.Y_AXIS));
        progressPanel.add(getDescriptionComponent());
        progressPanel.add(getProgressComponent());
        return progressPanel;
      }

    private Component getDescriptionComponent()
      {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,
                                      BoxLayout.X_AXIS));
        panel.add(descriptionLabel);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
        return panel;
      }

    private Component getProgressComponent()
      {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,
                                      BoxLayout.X_AXIS));
        progressBar = new IndeterminateProgressBar(languageInfo,
                                                   300);
        panel.add(progressBar.getComponent());
        return panel;
      }

    private Component getTipOfTheDayComponent()
      {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel,
                                         BoxLayout.Y_AXIS));
        // Kept in a field so that progressComplete can remove the separator along with the
        // progress panel.
        separatorPanel = new JPanel(new BorderLayout());
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separatorPanel.add(separator, BorderLayout.CENTER);
        separatorPanel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        topPanel.add(separatorPanel);
        topPanel.add(keepOpenWhenFinishedCheckBox);
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(htmlTipOfTheDayPanel.getMainPanel(), BorderLayout.CENTER);
        return panel;
      }

    /**
     * Stops the bar and then either keeps the tips open for reading or disposes the dialog
     * straight away.
     */
    public void progressComplete()
      {
        progressBar.stop();
        if(wasTipOfTheDayInitialized)
          htmlTipOfTheDayPanel.getCloseButton().setEnabled(true);
        // Keep-open applies only when tips are showing; without tips the dialog closes right away,
        // whatever the checkbox says.
        if(wasTipOfTheDayInitialized && keepOpenWhenFinishedCheckBox.isSelected())
          {
            if(wasTipOfTheDayInitialized)
              {
                // Removing the separator and the progress panel leaves only the keep-open checkbox
                // and the tip panel on screen.
                separatorPanel.getParent().remove(separatorPanel);
                progressPanel.getParent().remove(progressPanel);
              }
            // The close operation is DO_NOTHING_ON_CLOSE, so without this listener the window's
            // close button could not dismiss the dialog in the keep-open case.
            dialog.addWindowListener(new WindowAdapter()
              {
                public void windowClosing(WindowEvent e)
                  {
                    close();
                  }
              });
            // The components just removed make the old layout stale, so the dialog is invalidated
            // and validated again to lay out what remains.
            dialog.invalidate();
            dialog.validate();
          }
        else
          close();
      }

    /**
     * Saves the show-tips-at-startup choice, only when tips were shown, and always saves the
     * keep-open checkbox, then disposes the dialog; disposing ends the modal block in show.
     */
    private void close()
      {
        if(wasTipOfTheDayInitialized)
          tipOfTheDay.getTipInfoInteraction().setEnabledAtStartup(htmlTipOfTheDayPanel.getShowTipsCheckBox().isSelected());
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        preferences.putBoolean(keepOpenPreferencesKey, keepOpenWhenFinishedCheckBox.isSelected());
        dialog.dispose();
      }
  }
