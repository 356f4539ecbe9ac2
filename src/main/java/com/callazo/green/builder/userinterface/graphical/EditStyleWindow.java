/*
 * Keeps one set of style widgets, which refresh fills from a style and which show places in a new
 * modal dialog on each call. refresh takes the focused control's Style trait, or else the active
 * view's default style, and keeps it as currentStyle. applyEdits runs on OK: it copies that style,
 * sets size, weight, underline, font and colour from the widgets, and passes the copy and the
 * selected controls to the ChangeStyleActuator. Calling refresh before show makes the dialog open
 * on the current style. Without it the widgets keep their last values, and OK does nothing while
 * currentStyle is still null.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ChangeStyleActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The window that edits the text style (font, size, bold, italic, underline, colour) of the
 * selected controls; it starts from the style of the focused control, or the view's default style.
 * OK applies the style to every selected control as one undoable step.
 */
public class EditStyleWindow
{
    /**
     * refresh and applyEdits each ask it for the active view separately.
     */
    private final ViewDirector viewDirector;
    /**
     * Looked up by class from the ActuatorsDirector once and cast; every OK goes through it.
     */
    private final ChangeStyleActuator changeStyleActuator;
    private final LanguageInfo languageInfo;
    private final LanguageFontRelations languageFontRelations;

    /**
     * Lists the font families installed on this machine, read once when the window is made;
     * selecting a family that is not in the list leaves the box on its previous choice, and OK
     * would then apply that choice.
     */
    private final JComboBox<String> fontBox;
    /**
     * Starts at 12; the user can pick from 1 to 400 in steps of 1.
     */
    private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 1, 400, 1));
    private final JCheckBox boldCheckBox;
    private final JCheckBox italicCheckBox;
    private final JCheckBox underlineCheckBox;
    private final ColorPickerPanel colorPickerPanel;
    /**
     * The style last loaded by refresh, or null; applyEdits edits a copy of it, never this object.
     */
    private Style currentStyle;

    public EditStyleWindow(ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
                           LanguageFontRelations languageFontRelations)
    {
        this.viewDirector = viewDirector;
        this.changeStyleActuator = (ChangeStyleActuator) actuatorsDirector.getActuator(ChangeStyleActuator.class);
        this.languageInfo = languageInfo;
        this.languageFontRelations = languageFontRelations;
        fontBox = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        boldCheckBox = new JCheckBox(languageInfo.getText("editor.style.bold"));
        italicCheckBox = new JCheckBox(languageInfo.getText("editor.style.italic"));
        underlineCheckBox = new JCheckBox(languageInfo.getText("editor.style.underline"));
        colorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.SuggestColors, StyleDefaultsDirector.getColorChoices(), languageInfo);
    }

    /**
     * Loads the style of the focused control of the active view, or the view's default style.
     */
    public void refresh()
    {
        // Without an active view nothing is loaded and currentStyle keeps its earlier value.
        View view = viewDirector.getActiveView();
        if (view == null)
            return;
        Control focused = view.getFocusedControl();
        Style style = null;
        // The instanceof test is also false when the control has no Style trait, so such a control
        // falls back to the view's default style.
        if (focused != null && focused.getTrait(Style.class) instanceof Style)
            style = (Style) focused.getTrait(Style.class);
        if (style == null)
            style = view.getViewsDefaultStyle();
        // Assigned even when null, so with no style at all the next OK does nothing.
        currentStyle = style;
        if (style == null)
            return;
        fontBox.setSelectedItem(style.getFont().getFamily());
        sizeSpinner.setValue(style.getFontSize());
        boldCheckBox.setSelected(style.isBold());
        italicCheckBox.setSelected(style.isItalic());
        underlineCheckBox.setSelected(style.isUnderlined());
        colorPickerPanel.setCurrentColor(style.getForegroundColor());
    }

    public void show(Component owner)
    {
        // The owner may be a window or any component inside one; the dialog is parented to that
        // window.
        Window window = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        String title = languageInfo.getText("edit-style");
        // JDialog takes a Dialog or a Frame as owner: a Dialog uses the first branch, any other
        // window is cast to Frame. Modal, so setVisible below blocks until the dialog closes.
        final JDialog dialog = window instanceof Dialog ? new JDialog((Dialog) window, title, true)
                                                        : new JDialog((Frame) window, title, true);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The same widget instances go into every new dialog, so values carry over from one
        // showing to the next.
        mainPanel.add(row(new JLabel(languageInfo.getText("editor.style.font")), fontBox));
        mainPanel.add(row(new JLabel(languageInfo.getText("editor.style.size")), sizeSpinner));
        mainPanel.add(row(boldCheckBox, italicCheckBox, underlineCheckBox));
        mainPanel.add(row(new JLabel(languageInfo.getText("editor.style.color")), colorPickerPanel));

        JButton okButton = new JButton(languageInfo.getText("general.ok"));
        JButton cancelButton = new JButton(languageInfo.getText("general.cancel"));
        JButton helpButton = new JButton(languageInfo.getText("general.help"));
        okButton.addActionListener(e -> {
            // Edits are applied before the dialog closes; Cancel only closes it, and the widgets
            // keep the user's changes until the next refresh.
            applyEdits();
            dialog.dispose();
        });
        cancelButton.addActionListener(e -> dialog.dispose());
        // Opens the style help page with the dialog as its parent.
        helpButton.addActionListener(e -> HTMLViewer.runViewer(HelpLinks.HELP_LINK_3.toString(), dialog));
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.add(Box.createHorizontalGlue());
        buttons.add(okButton);
        buttons.add(Box.createRigidArea(new Dimension(5, 0)));
        buttons.add(cancelButton);
        buttons.add(Box.createRigidArea(new Dimension(5, 0)));
        buttons.add(helpButton);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));
        mainPanel.add(buttons);

        dialog.getContentPane().add(mainPanel);
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        // Centred on the owner component that was passed, not on the window found from it.
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Lays the components out left to right, each followed by a 5-pixel gap, then glue that keeps
     * them at the left; three check boxes give box, gap, box, gap, box, gap, glue.
     */
    private static JPanel row(Component... components)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        for (Component component : components)
        {
            panel.add(component);
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Applies the edited style to the selected controls; nothing happens without a view, a style
     * to start from or a selected control.
     */
    private void applyEdits()
    {
        View view = viewDirector.getActiveView();
        if (view == null || currentStyle == null)
            return;
        List<Control> controls = new ArrayList<Control>();
        // Only Control entities in the selection are styled; other selected entities are skipped.
        for (Object entity : view.getSelectedEntities())
        {
            if (entity instanceof Control)
                controls.add((Control) entity);
        }
        if (controls.isEmpty())
            return;
        // A fresh copy on every OK, so currentStyle keeps the values refresh loaded.
        Style style = (Style) currentStyle.copy();
        // size and weight first, so setFont measures the font as it will be drawn
        style.setFontSize((Integer) sizeSpinner.getValue());
        style.setBold(boldCheckBox.isSelected());
        style.setItalic(italicCheckBox.isSelected());
        style.setUnderline(underlineCheckBox.isSelected());
        // The font's style bits come from Style.getStyle with the bold and italic boxes, and its
        // size from the spinner, so the font matches the separate size and weight settings above.
        style.setFont(new Font((String) fontBox.getSelectedItem(), Style.getStyle(boldCheckBox.isSelected(), italicCheckBox.isSelected()),
                               (Integer) sizeSpinner.getValue()));
        style.setForegroundColor(colorPickerPanel.getCurrentColor());
        changeStyleActuator.actuate(view, controls, style, this);
    }
}
