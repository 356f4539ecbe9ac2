/*
 * Builds a Swing panel of compile-comparison settings and converts between its widgets and an
 * EquipmentComparisonOptions value. The constructor lays out the widgets with setupUI and then
 * pushes the given options into them with setOptions. getOptions later reads every widget back
 * into a fresh options object. The comparison-method list depends on the selected compile version:
 * a listener on the version box refills that list whenever the version box fires an action, and it
 * keeps the previous method when the new list still offers it.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonOptions;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandler;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandlerConstants;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CompareCompileOptionPanel {
    private JPanel mainPanel;
    private JCheckBox isMetricCheckBox;
    private JComboBox equipmentClassificationComboBox;
    /**
     * Must be assigned before setupUI runs, because EquipmentClassificationUI reads it to build
     * each label.
     */
    private LanguageInfo languageInfo;
    /**
     * Only decides whether the format box is added to the layout; the box itself is built either
     * way.
     */
    private boolean showFormatTypeOption;
    private JComboBox compileVersionComboBox;
    private JComboBox differencesHandlerComboBox;
    private JCheckBox compareExecutionOrderCheckBox;
    private JCheckBox compareMicroblockTextCheckBox;
    private JComboBox formatTypeComboBox;

    public CompareCompileOptionPanel(LanguageInfo languageInfo, EquipmentComparisonOptions options, boolean showFormatTypeOption) {

        this.languageInfo = languageInfo;
        this.showFormatTypeOption = showFormatTypeOption;

        // setupUI must run first, since setOptions writes into widgets that setupUI creates.
        setupUI();
        setOptions(options);
    }


    /**
     * Starts from defaults: normal classification, not metric, the current compile version, the
     * no-differences-allowed handler and the LogicBuilderEquipment format. The two compare check
     * boxes take whatever that options object reports.
     */
    public CompareCompileOptionPanel(LanguageInfo languageInfo, boolean showFormatTypeOption) {

        this(languageInfo, new EquipmentComparisonOptions(EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, false, LogicBuilderVersion.CURRENT_COMPILE_VERSION, ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED, EquipmentComparisonOptions.FormatType.LogicBuilderEquipment), showFormatTypeOption);
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    private void setupUI() {
        mainPanel = new JPanel();
        // Rows stack top to bottom. The 5-pixel struts space the groups, and the closing vertical
        // glue takes any extra height so the rows stay at the top.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        isMetricCheckBox = new JCheckBox("Metric");
        compareExecutionOrderCheckBox = new JCheckBox("Compare Execution Order");
        compareMicroblockTextCheckBox = new JCheckBox("Compare Microblock Text");

        mainPanel.add(getLeftJustifiedComponent(new JLabel("Compile Type:")));
        mainPanel.add(getLeftJustifiedComponent(getEquipmentClassificationComboBox()));
        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(getLeftJustifiedComponent(new JLabel("Compile Version:")));
        // The version box must be built before the comparison-method box, because filling that
        // list reads the selected compile version. The version box selects its first entry on
        // construction, before its listener is attached, so no refill fires here.
        mainPanel.add(getLeftJustifiedComponent(getCompileVersionComboBox()));
        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(getLeftJustifiedComponent(new JLabel("Comparison Method:")));
        mainPanel.add(getDifferencesHandlerComboBox());
        mainPanel.add(Box.createVerticalStrut(5));


        mainPanel.add(getLeftJustifiedComponent(isMetricCheckBox));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(getLeftJustifiedComponent(compareExecutionOrderCheckBox));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(getLeftJustifiedComponent(compareMicroblockTextCheckBox));


        // The format type box is created even when hidden, so getOptions still reports its
        // selection (the format type given to setOptions) and never dereferences null.
        JComponent comboBox = getFormatTypeComboBox();
        if (showFormatTypeOption) {
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(getLeftJustifiedComponent(new JLabel("Format Type:")));
            mainPanel.add(getLeftJustifiedComponent(comboBox));
        }
        mainPanel.add(Box.createVerticalGlue());
    }

    /**
     * Wraps a classification so the combo box shows localized text. The label is computed once
     * from languageInfo and returned by toString, while the wrapped value is what getOptions and
     * setSelectedEquipmentClassification use.
     */
    private class EquipmentClassificationUI {
        private EquipmentClassification equipmentClassification;
        private String text;

        public EquipmentClassificationUI(EquipmentClassification equipmentClassification) {
            this.equipmentClassification = equipmentClassification;
            text = equipmentClassification.toString(languageInfo);

        }

        public String toString() {
            return text;
        }
    }


    /**
     * Offers exactly three classifications. setOptions can't select any other classification and
     * leaves the current choice unchanged.
     */
    private JComponent getEquipmentClassificationComboBox() {

        Vector<EquipmentClassificationUI> items = new Vector<EquipmentClassificationUI>();
        items.add(new EquipmentClassificationUI(EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL));
        items.add(new EquipmentClassificationUI(EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI));
        items.add(new EquipmentClassificationUI(EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN));
        equipmentClassificationComboBox = new JComboBox(items);
        // A width of Integer.MAX_VALUE lets BoxLayout stretch the box across the panel while its
        // height stays at 25 pixels; the other combo boxes repeat this sizing.
        equipmentClassificationComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        equipmentClassificationComboBox.setPreferredSize(new Dimension(Integer.MAX_VALUE, 25));
        return equipmentClassificationComboBox;
    }

    /**
     * Lists every FormatType constant in declaration order.
     */
    private JComponent getFormatTypeComboBox() {

        Vector items = new Vector();

        EquipmentComparisonOptions.FormatType[] formatTypes = EquipmentComparisonOptions.FormatType.values();
        for (int i = 0; i < formatTypes.length; i++) {
            EquipmentComparisonOptions.FormatType formatType = formatTypes[i];
            items.add(formatType);
        }

        formatTypeComboBox = new JComboBox(items);
        formatTypeComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        formatTypeComboBox.setPreferredSize(new Dimension(Integer.MAX_VALUE, 25));
        return formatTypeComboBox;
    }


    private JComponent getCompileVersionComboBox() {

        // Entries keep the order that valuesMinusUnknownCompileVersionSorted returns.
        Vector items = new Vector(CompileVersion.valuesMinusUnknownCompileVersionSorted());
        compileVersionComboBox = new JComboBox(items);
        compileVersionComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        compileVersionComboBox.setPreferredSize(new Dimension(Integer.MAX_VALUE, 25));
        // Fires on user choices and also when setOptions selects a version, refilling the
        // comparison-method list for that version.
        compileVersionComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                populateDifferenceHandlers();
            }
        });
        return compileVersionComboBox;
    }

    private JComponent getDifferencesHandlerComboBox() {

        // Starts empty; populateDifferenceHandlers fills it for the version already selected in
        // the version box.
        differencesHandlerComboBox = new JComboBox();
        differencesHandlerComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        differencesHandlerComboBox.setPreferredSize(new Dimension(Integer.MAX_VALUE, 25));
        populateDifferenceHandlers();
        return differencesHandlerComboBox;
    }

    private void populateDifferenceHandlers() {

        // The old selection is read before clearing, because removeAllItems discards it. It is
        // reselected at the end when the refilled list contains it.
        ComparisonDifferenceHandler lastSelectedHandler = (ComparisonDifferenceHandler)differencesHandlerComboBox.getSelectedItem();
        differencesHandlerComboBox.removeAllItems();


        CompileVersion compileVersion = (CompileVersion)compileVersionComboBox.getSelectedItem();
        // The handlers offered, and their order, come from the constants class for this version.
        List<ComparisonDifferenceHandler> comparisonDifferenceHandlers = ComparisonDifferenceHandlerConstants.getAvailableComparisonDifferenceHandlers(compileVersion);
        for (ComparisonDifferenceHandler comparisonDifferenceHandler : comparisonDifferenceHandlers) {
            differencesHandlerComboBox.addItem(comparisonDifferenceHandler);
        }

        differencesHandlerComboBox.setSelectedItem(lastSelectedHandler);
    }

    private void setSelectedEquipmentClassification(EquipmentClassification equipmentClassification) {
        boolean foundIt = false;
        // Compares each wrapped classification by identity. foundIt stops the loop at the first
        // match, and with no match the selection is left as it was.
        for (int i = 0; !foundIt && i < equipmentClassificationComboBox.getItemCount(); i++) {
            EquipmentClassificationUI equipmentClassificationUI = (EquipmentClassificationUI) equipmentClassificationComboBox.getItemAt(i);
            if (equipmentClassificationUI.equipmentClassification == equipmentClassification) {
                foundIt = true;
                equipmentClassificationComboBox.setSelectedItem(equipmentClassificationUI);
            }
        }
    }

    /**
     * Creates a new options object on every call from the current widget states.
     */
    public EquipmentComparisonOptions getOptions() {
        EquipmentClassificationUI equipmentClassificationUI = (EquipmentClassificationUI) equipmentClassificationComboBox.getSelectedItem();
        CompileVersion compileVersion = (CompileVersion)compileVersionComboBox.getSelectedItem();
        ComparisonDifferenceHandler comparisonDifferenceHandler = (ComparisonDifferenceHandler)differencesHandlerComboBox.getSelectedItem();
        EquipmentComparisonOptions.FormatType formatType = (EquipmentComparisonOptions.FormatType) formatTypeComboBox.getSelectedItem();

        EquipmentComparisonOptions options = new EquipmentComparisonOptions(equipmentClassificationUI.equipmentClassification, isMetricCheckBox.isSelected(),  compileVersion, comparisonDifferenceHandler, formatType);
        // These two flags are not constructor arguments, so they are applied with setters.
        options.setCompareExecutionOrder(compareExecutionOrderCheckBox.isSelected());
        options.setCompareMicroblockText(compareMicroblockTextCheckBox.isSelected());
        return options;
    }

    /**
     * Order matters here. Selecting the compile version fires the version box listener, which
     * refills the comparison-method list. So the handler is selected only afterwards; selecting it
     * first would apply to the previous version's list.
     */
    public void setOptions(EquipmentComparisonOptions options) {
        setSelectedEquipmentClassification(options.getEquipmentClassification());
        isMetricCheckBox.setSelected(options.isMetric());
        compareExecutionOrderCheckBox.setSelected(options.compareExecutionOrder());
        compareMicroblockTextCheckBox.setSelected(options.compareMicroblockText());
        compileVersionComboBox.setSelectedItem(options.getCompileVersion());
        differencesHandlerComboBox.setSelectedItem(options.getComparisonDifferenceHandler());
        // The format type is kept even when its box is hidden, so getOptions returns the format
        // passed in.
        formatTypeComboBox.setSelectedItem(options.getFormatType());
    }
    /**
     * Puts the component in a horizontal box followed by glue, so it sits at the left edge and the
     * glue takes the remaining width.
     */
    private JPanel getLeftJustifiedComponent(JComponent component) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }
}
