/*
 * Builds and maintains the editor's non-floating Swing toolbar: file, undo/redo, clipboard,
 * delete, optional property-editing and simulate buttons, followed by a value-set combo box and a
 * panel for externally contributed components. initialize must run first, because it stores the
 * internationalization lord, creates every component and only then registers the instance as a
 * value-set and active-control-program observer. Those observer callbacks show the combo box only
 * while the relevant value-set lord holds more than one identifier. External components are kept
 * in a list, and the panel is rebuilt from that list after each add or remove.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.Feature;
import com.callazo.green.common.TestAutomationUtility;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditCommonMicroblockPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.NewControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.OpenControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SimulateAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class ToolBarLord implements ValueSetObserver, ActiveControlProgramObserver {

    private JToolBar toolbar;

    private InternationalizationLord internationalizationLord;

    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    private List<ExternalToolbarItemInfo> externalToolbarItems = new ArrayList<ExternalToolbarItemInfo>();
    private Component valueSetSparator;
    private JComboBox valueSetComboBox;
    private JPanel exteralItemsPanel;

    public JToolBar getToolbar() {
        return toolbar;
    }

    public void initialize(InternationalizationLord internationalizationLord,
                           ControlProgramViewInfoLord controlProgramViewInfoLord,
                           ActionLord actionLord,
                           UndoRedoButton.UndoButton undoButton,
                           UndoRedoButton.RedoButton redoButton,
                           ValueSetFacility valueSetMenuFacility,
                           ValueSetService valueSetService) {
        // Stored before setupUI, because setupUI reads the current language from it and
        // addToolBarButton registers each button with it.
        this.internationalizationLord = internationalizationLord;

        setupUI(actionLord, undoButton, redoButton, valueSetMenuFacility);
        // The combo box starts hidden and is only shown once an observer callback sees more than
        // one value set; this call needs the components that setupUI just created.
        setValueSetComboBoxVisible(false);

        valueSetService.addValueSetObserver(this, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
    }

    private void setupUI(ActionLord actionLord, UndoRedoButton.UndoButton undoButton, UndoRedoButton.RedoButton redoButton,
                         ValueSetFacility valueSetMenuFacility) {

        toolbar = new JToolBar();
        toolbar.setFloatable(false);

        exteralItemsPanel = new JPanel();
        exteralItemsPanel.setLayout(new BoxLayout(exteralItemsPanel, BoxLayout.X_AXIS));

        LanguageInfo applicationLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        addToolBarButton(actionLord.getAction(NewControlProgramAction.class), applicationLanguageInfo);
        addToolBarButton(actionLord.getAction(OpenControlProgramAction.class), applicationLanguageInfo);
        addToolBarButton(actionLord.getAction(SaveControlProgramAction.class), applicationLanguageInfo);
        addSeparator();
        toolbar.add(undoButton.getComponent());
        toolbar.add(redoButton.getComponent());
        addSeparator();
        addToolBarButton(actionLord.getAction(CutAction.class), applicationLanguageInfo);
        addToolBarButton(actionLord.getAction(CopyAction.class), applicationLanguageInfo);
        addToolBarButton(actionLord.getAction(PasteAction.class), applicationLanguageInfo);
        addSeparator();
        addToolBarButton(actionLord.getAction(DeleteAction.class), applicationLanguageInfo);

        addSeparator();
        // The property-editing button is added only when the feature is supported, so the
        // separator above it can stand with nothing after it.
        if (Feature.EditCommonProperties.isSupported())
            addToolBarButton(actionLord.getAction(EditCommonMicroblockPropertiesAction.class), applicationLanguageInfo);

        toolbar.add(createSpacer());
        addToolBarButton(actionLord.getAction(SimulateAction.SimulateOnToolbarAction.class), applicationLanguageInfo);

        // This spacer is shown and hidden together with the combo box by
        // setValueSetComboBoxVisible.
        valueSetSparator = createSpacer();
        valueSetComboBox = valueSetMenuFacility.getValueSetComboBox();
        toolbar.add(valueSetComboBox);
        toolbar.add(exteralItemsPanel);

        // The glue takes up the remaining width, which keeps all earlier items packed to the left.
        toolbar.add(Box.createHorizontalGlue());

    }

    private void addExternalItems() {
        // The panel is cleared and refilled from the list in insertion order, so it always matches
        // externalToolbarItems.
        exteralItemsPanel.removeAll();
        if (!externalToolbarItems.isEmpty()) {
            // The leading spacer is added only when there are items, so an empty list leaves the
            // panel with no children at all.
            exteralItemsPanel.add(createSpacer());
            Iterator<ToolBarLord.ExternalToolbarItemInfo> iterator = externalToolbarItems.iterator();
            while (iterator.hasNext()) {
                ExternalToolbarItemInfo externalToolbarItemInfo = iterator.next();
                exteralItemsPanel.add(externalToolbarItemInfo.component);
            }
        }
    }

    /**
     * Returns a spacer component to place in the toolbar.
     *
     * @return the new spacer
     */
    public Component createSpacer() {
        // Each call returns a new 20 by 2 rigid area, because one component can sit in only one
        // container.
        return Box.createRigidArea(new Dimension(20, 2));
    }

    /**
     * Adds a vertical separator to the toolbar.
     *
     * @return the separator that was inserted
     */
    private Separator addSeparator() {
        Separator separator = createSeparator();
        toolbar.add(separator);
        return separator;
    }

    /**
     * Creates a new instance of separator.
     *
     * @return the new separator
     */
    public Separator createSeparator() {
        return new Separator();
    }


    private final static Color SHADOW = new Color(0x999999);
    /**
     * A fixed-width divider that draws a grey line with a white line beside it and matches its
     * height to its parent.
     */
    private class Separator extends JComponent {

        private static final int VERTICAL_BUFFER = 2;
        private static final int HORIZONTAL_BUFFER = 4;

        /**
         * Every size getter returns this same mutable instance, so a caller that changes the
         * returned Dimension also changes this separator's size.
         */
        private Dimension size = new Dimension(10, 10);   // initial size

        public Separator() {
            setOpaque(false);
        }

        protected void paintComponent(Graphics g) {
            g.setColor(SHADOW);
            // The grey line is drawn at x = 4 and the white line at x = 5, each from y = 2 to
            // height - 2; with a height of 26, both run from 2 to 24.
            g.drawLine(HORIZONTAL_BUFFER, VERTICAL_BUFFER, HORIZONTAL_BUFFER, size.height - VERTICAL_BUFFER);
            g.setColor(Color.WHITE);
            g.drawLine(HORIZONTAL_BUFFER + 1, VERTICAL_BUFFER, HORIZONTAL_BUFFER + 1, size.height - VERTICAL_BUFFER);
        }

        public void doLayout() {
            super.doLayout();
            // The height is re-read after each layout pass, so the separator follows the height of
            // the toolbar.
            resetSize();
        }

        // Matches the separator height to the parent's height and relayouts the parent when it changes
        private void resetSize() {
            Component c = getParent();
            if (c == null) return;

            Dimension parentSize = c.getSize();
            // The width stays at 10 and the height becomes the parent's height less 2 pixels at
            // the top and bottom; for example, a parent 30 high gives 30 - 4 = 26.
            Dimension newSize = new Dimension(this.size.width, parentSize.height - VERTICAL_BUFFER * 2);
            // Returning when nothing has changed stops the cycle here, because the validate call
            // below would otherwise relayout and call this method again without end.
            if (newSize.equals(size)) return;

            size.setSize(newSize);
            c.invalidate();
            c.validate();
        }

        public Dimension getSize() {
            return size;
        }

        public Dimension getMaximumSize() {
            return size;
        }

        public Dimension getMinimumSize() {
            return size;
        }

        public Dimension getPreferredSize() {
            return size;
        }

        public Dimension getSize(Dimension rv) {
            rv.setSize(size);
            // The size is copied into rv, but the internal Dimension is returned rather than rv.
            return size;
        }
    }

    private JButton addToolBarButton(Action action, LanguageInfo defaultLanguageInfo) {
        // The action must be an InternationalizedAbstractAction; any other Action makes this cast
        // throw ClassCastException.
        InternationalizedButton button = new InternationalizedBuilderButton(((InternationalizedAbstractAction) action), defaultLanguageInfo, SwingConstants.LEFT);
        toolbar.add(button);
        // Zero insets remove the default button padding so the icon buttons stay compact.
        button.setMargin(EMPTY_INSETS);
        // As an internationalization observer, the button can update its text when the language
        // changes.
        internationalizationLord.addInternationalizationObserver(button, true);
        // The test label uses the action's text in the language that was current at creation, so
        // it does not change later.
        TestAutomationUtility.addLabelForAutomatedTesting(button, ((InternationalizedAbstractAction) action).getText(defaultLanguageInfo));
        return button;
    }

    /**
     * Wraps a component that another part of the program places on the toolbar.
     */
    public static class ExternalToolbarItemInfo {
        public Component component;

        public ExternalToolbarItemInfo(Component component) {
            this.component = component;
        }
    }

    public void addExternalMenuItemInfo(ExternalToolbarItemInfo externalToolbarItemInfo) {
        // Duplicates are allowed; adding the same info twice shows its component twice in the
        // list.
        externalToolbarItems.add(externalToolbarItemInfo);
        addExternalItems();
    }

    public void removeExternalMenuItemInfo(ExternalToolbarItemInfo externalToolbarItemInfo) {
        // List.remove compares by equals, and this class does not override it, so the caller must
        // pass the same instance that was added. Only the first match is removed.
        externalToolbarItems.remove(externalToolbarItemInfo);
        addExternalItems();
    }


    /**
     * Nothing here depends on which value set is selected; visibility depends only on how many
     * value sets exist.
     */
    public void currentValueSetChanged(ValueSetIdentifierLord valueSetIdentifierLord, ValueSetIdentifier valueSetIdentifier, Object changedBy) {
    }

    public void availableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord) {
        // A null lord hides the combo box. Otherwise one identifier hides it and two or more show
        // it, since there is nothing to choose with a single set.
        if (valueSetIdentifierLord == null)
            setValueSetComboBoxVisible(false);
        else
            setValueSetComboBoxVisible(valueSetIdentifierLord.getValueSetIdentifiers().size() > 1);
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // A null view info hides the combo box; otherwise the same rule of more than one
        // identifier is applied to the active control program's value-set lord.
        if (controlProgramViewInfo == null)
            setValueSetComboBoxVisible(false);
        else
            setValueSetComboBoxVisible(controlProgramViewInfo.getControlProgram().getValueSetLord().getValueSetIdentifiers().size() > 1);
    }

    public void availableControlProgramsChanged() {
    }

    private void setValueSetComboBoxVisible(boolean isVisible) {
        // The spacer and the combo box are always toggled together so the spacing only appears
        // when the combo box does.
        valueSetSparator.setVisible(isVisible);
        valueSetComboBox.setVisible(isVisible);
    }

}
