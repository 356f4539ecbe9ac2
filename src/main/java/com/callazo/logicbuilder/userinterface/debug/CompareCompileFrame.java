/*
 * Shows the result of an equipment comparison in a window. A DOMComparatorPane fills the centre, a
 * toolbar sits above it and a status bar below it. The pane is created in the constructor, but the
 * frame is built only on the first show call and is then reused, and closing merely hides it. The
 * frame implements BlockingParent so that its glass pane and progress dialogs can block it while
 * hidden differences are rebuilt. The Compare Again button hands the files remembered from the
 * last show back to the caller-supplied CompareAgain callback.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonOptions;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonResults;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.DifferenceLevel;
import com.callazo.logicbuilder.userinterface.common.swing.ColorBlockComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

public class CompareCompileFrame implements BlockingParent
{
    /**
     * Owns the tree comparison view; it also holds the initial hide settings that seed the toolbar
     * check boxes.
     */
    private DOMComparatorPane domComparatorPane;
    private JFrame frame;
    /**
     * Installed as the frame's glass pane, so block(true) covers the whole window while long work
     * runs.
     */
    private BlockingGlassPane blockingGlassPane = new BlockingGlassPane(true);
    private LanguageInfo languageInfo;
    /**
     * Combined with PREF_ID to form the settings key, so for an id of "x" the window settings are
     * stored under "x_comparison-dialog".
     */
    private String preferencesID;
    private JLabel differenceCountLabel;
    private static final String PREF_ID = "_comparison-dialog";
    private JLabel isMetricLabel;
    private JLabel differencesHandlerLabel;
    private JLabel equipmentClassificationLabel;
    private JLabel compileVersionLabel;
    private JLabel ignoredValuesLabel;
    private JLabel formatType;
    private CompareAgain compareAgain;
    /**
     * This field and the control file, the options and the labels below are set by show and read
     * later by compareAgain and setStatusBarText.
     */
    private File originalExperimentalEquipment;
    private File originalControlEquipment;
    private EquipmentComparisonOptions options;
    private JCheckBox hideKnownDifferencesCheckBox;
    private JCheckBox hideKnownCaseDifferencesDifferencesCheckBox;
    private ColorBlockComponent hideKnownDifferencesColorBlock;
    private ColorBlockComponent hideKnownCaseDifferencesColorBlock;

    public CompareCompileFrame(LanguageInfo languageInfo, CompareAgain compareAgain, String preferencesID, DOMComparatorPane.DomComparatorPaneInteraction domInteraction)
    {
        this.compareAgain = compareAgain;
        this.languageInfo = languageInfo;
        this.preferencesID = preferencesID;

        domComparatorPane = new DOMComparatorPane(languageInfo, preferencesID, domInteraction);

    }

    /**
     * Returns at once once the frame exists, so the title, icon and position come only from the
     * first show call; later titles and parents are ignored.
     */
    private void setupUI(BlockingParent blockingParent, String title)
    {
        if (frame != null)
            return;

        frame = new JFrame(title);
        frame.setGlassPane(blockingGlassPane);

        // The icon is copied only when the parent has a window to take it from.
        if (blockingParent.getWindow() != null)
            frame.setIconImage(blockingParent.getIconImage());
        frame.setSize(1000, 800);
        frame.setLocationRelativeTo(blockingParent.getWindow());
        // Closing is routed through close() by the listener below, so settings are saved and the
        // frame is hidden rather than disposed.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(domComparatorPane.getMainPanel(), BorderLayout.CENTER);
        mainPanel.add(getStatusBar(), BorderLayout.SOUTH);
        mainPanel.add(getToolbar(), BorderLayout.NORTH);
        frame.getContentPane().add(mainPanel);

        // Restores saved window settings after the content is in place, overriding the default
        // 1000x800 size set above.
        PreferencesAssistant.restoreSettings(frame, preferencesID + PREF_ID, this.getClass());

    }

    private Component getToolbar()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JButton compareAgainButton = new JButton(new AbstractAction("Compare Again...")
        {
            public void actionPerformed(ActionEvent e)
            {
                compareAgain();
            }
        });
        panel.add(compareAgainButton);

        hideKnownDifferencesCheckBox = new JCheckBox("Hide Known Differences", domComparatorPane.hideIgnoredDifferences());
        hideKnownCaseDifferencesDifferencesCheckBox = new JCheckBox("Hide Known Case Differences", domComparatorPane.hideIgnoredCaseDifferences());
        // A single action serves both check boxes and always passes the current state of both, so
        // toggling either one re-applies the full hide setting.
        AbstractAction settingChangeAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                toggleHidingKnownDifferences();
            }
        };
        hideKnownDifferencesCheckBox.addActionListener(settingChangeAction);
        hideKnownCaseDifferencesDifferencesCheckBox.addActionListener(settingChangeAction);

        hideKnownDifferencesColorBlock = new ColorBlockComponent(DOMComparatorPane.KNOWN_DIFFERENCE);
        hideKnownCaseDifferencesColorBlock = new ColorBlockComponent(DOMComparatorPane.KNOWN_CASE_DIFFERENCE);

        // Setting both the preferred and the maximum size keeps the colour swatches at 20x20;
        // otherwise the horizontal BoxLayout could stretch them.
        Dimension size = new Dimension(20, 20);

        hideKnownCaseDifferencesColorBlock.setPreferredSize(size);
        hideKnownCaseDifferencesColorBlock.setMaximumSize(size);
        hideKnownDifferencesColorBlock.setPreferredSize(size);
        hideKnownDifferencesColorBlock.setMaximumSize(size);

        panel.add(Box.createHorizontalStrut(20));
        panel.add(hideKnownDifferencesColorBlock);
        panel.add(hideKnownDifferencesCheckBox);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(hideKnownCaseDifferencesColorBlock);
        panel.add(hideKnownCaseDifferencesDifferencesCheckBox);
        // Trailing glue keeps the toolbar items packed to the left.
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 5, 2));
        return panel;
    }

    private Component getStatusBar()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        differenceCountLabel = new JLabel();
        isMetricLabel = new JLabel();
        equipmentClassificationLabel = new JLabel();
        compileVersionLabel = new JLabel();
        ignoredValuesLabel = new JLabel();
        differencesHandlerLabel = new JLabel();
        formatType = new JLabel();

        // Leading glue pushes all status labels to the right edge, with differenceCountLabel last.
        panel.add(Box.createHorizontalGlue());
        panel.add(formatType);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(ignoredValuesLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(isMetricLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(equipmentClassificationLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(compileVersionLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(differencesHandlerLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(differenceCountLabel);
        panel.add(Box.createHorizontalStrut(20));

        // A single compound border, a lowered bevel plus 5 pixels of side padding, is shared by
        // every status label.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 5));
        differenceCountLabel.setBorder(border);
        ignoredValuesLabel.setBorder(border);
        formatType.setBorder(border);
        isMetricLabel.setBorder(border);
        equipmentClassificationLabel.setBorder(border);

        compileVersionLabel.setBorder(border);
        differencesHandlerLabel.setBorder(border);
        return panel;
    }

    /**
     *
     * @param blockingParent
     * @param title title for the frame
     * @param originalControlEquipment
     * @param originalExperimentalEquipment
     * @param leftText text to use for the left label
     * @param rightText text to use for the right label
     * @param options the options used to create the results passed in
     * @param results
     */
    public void show(BlockingParent blockingParent, String title, File originalControlEquipment, File originalExperimentalEquipment, String leftText, String rightText, EquipmentComparisonOptions options, EquipmentComparisonResults results)
    {
        // The files and options must be stored before setupUI and setStatusBarText run: the status
        // bar reads options, and a later Compare Again reuses the files.
        this.originalControlEquipment = originalControlEquipment;
        this.originalExperimentalEquipment = originalExperimentalEquipment;
        this.options = options;
        setupUI(blockingParent, title);
        // Comes after setupUI because the status labels are created inside getStatusBar on first
        // use.
        setStatusBarText(results);
        domComparatorPane.populate(leftText, results.getControlRoot(), rightText, results.getExperimentalRoot(), results.getElementAssociations());
        frame.setVisible(true);
    }

    private void setStatusBarText(EquipmentComparisonResults results) {
        // For example, 12 differences whose most severe level is unacceptable display as "12
        // Differences (Some Fatal)".
        String differencesText = (results.getDifferenceCount() + " Differences ");
        DifferenceLevel mostSevereDifferenceLevel = results.getMostSevereDifferenceLevel();
        if (mostSevereDifferenceLevel.isUnacceptable()) {
            differencesText += "(Some Fatal)";
        } else {
            differencesText += "(None Fatal)";
        }
        differenceCountLabel.setText(differencesText);
        ignoredValuesLabel.setText(options.getIgnoredString());
        formatType.setText(options.getFormatType().toString());
        if (options.isMetric()) {
            isMetricLabel.setText("Metric");
        } else {
            isMetricLabel.setText("Non-Metric");
        }
        equipmentClassificationLabel.setText("Equipment Classification: " + options.getEquipmentClassification().toString(languageInfo));
        compileVersionLabel.setText("Compile Version: " + options.getCompileVersion().toString());
        differencesHandlerLabel.setText("Comparison Method: " + options.getComparisonDifferenceHandler().toString());
    }


    public JFrame getFrame()
    {
        return frame;
    }

    /**
     * The window is a frame, never a dialog, so this BlockingParent method returns null.
     */
    public JDialog getDialog()
    {
        return null;
    }

    public Window getWindow()
    {
        return frame;
    }

    public Image getIconImage()
    {
        // Reads from the frame, so calling it before the first show would find no frame.
        return frame.getIconImage();
    }

    public void block(boolean block)
    {
        blockingGlassPane.block(block);
    }

    /**
     * Saves the window settings under the same key that setupUI restores from, and lets the pane
     * release its own state before the frame is hidden.
     */
    private void close() {
        PreferencesAssistant.saveSettings(frame, preferencesID + PREF_ID, this.getClass());
        domComparatorPane.closing();
        frame.setVisible(false);
    }

    /**
     * The progress dialog is shown first and the rebuild is queued on the event thread to run
     * after the current event, so the dialog appears before the work starts and is closed once it
     * ends.
     */
    private void toggleHidingKnownDifferences()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this, languageInfo);
        progressDialog.setTitle("Equipment Comparison");
        progressDialog.setDescription("Rebuilding results...");
        progressDialog.show();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                domComparatorPane.hideDifferences(hideKnownDifferencesCheckBox.isSelected(), hideKnownCaseDifferencesDifferencesCheckBox.isSelected());
                progressDialog.close();
            }
        });
    }

    private void compareAgain() {
        // Passes the experimental file first and the control file second, in the order the
        // CompareAgain parameters declare.
        compareAgain.performComparison(originalExperimentalEquipment, originalControlEquipment);
    }

    /**
     * Callback for a new comparison; it receives the files last given to show, not any newly
     * chosen ones.
     */
    public interface CompareAgain
    {
         public void performComparison(File originalExperimentalEquipment, File originalControlEquipment);
    }
}
