/*
 * Builds and runs a modal Swing dialog that edits the label color and font size of the association
 * focused in the overlord's selection. The constructor assembles the panels once. Each call to
 * show first runs refresh, which copies the focused association's label color and size into the
 * fields and controls, then displays the dialog. Swatch buttons, the custom color chooser and the
 * size combo box all go through changeFontColor and changeFontSize, which keep fontColor and
 * fontSize in step with what is displayed. OK goes through close with saving, which applies the
 * edits; Cancel and Escape close without saving; all three record the dialog's size and position
 * for the next showing.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.MetalButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/**
 * Edit Label style dialog box
 */

public class EditLabelStyleDialog {

    /**
     * Size used the first time the dialog is shown; later showings reuse the size recorded when it
     * was last closed.
     */
    private final static Dimension STYLE_DIALOG_SIZE = new Dimension (350, 215);
    private NodeImageAssociationUI ui;
    private ImageAssociationOverlord sourceOverlord = null;
    /**
     * Association being edited, re-read from the selection on every refresh; when it is null,
     * applyEdits changes nothing.
     */
    private ImageAssociationWithNode activeAssociation;

    /* Dialog setup variables */
    private JDialog showDialog = null;
    /**
     * Holds the whole dialog content; it is built once and added to a new JDialog on each show.
     */
    private JPanel mainPanel = new JPanel();
    /**
     * Swatch that shows the current font color as its background.
     */
    private JPanel colorChoicePanel = new JPanel();
    private LanguageInfo lookup;

    /* Command buttons and check box*/
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    /**
     * Ticked when the chosen color equals the overlord's default label color; if it is ticked when
     * OK is pressed, the chosen color also becomes the new default.
     */
    private JCheckBox defaulColorCheckBox = new JCheckBox();

    private JColorChooser foregroundColorChooser = new JColorChooser();
    /**
     * Row of preset color swatches filled by initEditColorPanel; as a plain JPanel it starts with
     * a FlowLayout, which that method casts to and adjusts.
     */
    private JPanel editColorPanel = new JPanel();
    /**
     * Size and location of the dialog, recorded on each close; both are null until the first
     * close.
     */
    private Dimension dialogDimensions = null;
    private Point dialogLocation = null;

    private AssociationInteraction interaction;

    /**
     * Fixed size of each preset swatch, also used to compute the width of the swatch panel.
     */
    private static java.awt.Dimension COLOR_CHOICE_BUTTON_DIMENSION = new java.awt.Dimension(12, 12);
    private JComboBox fontSizeList = new ViewBuilderComboBox<Integer>();

    /**
     * Current choices in the dialog, written by changeFontColor and changeFontSize and read by
     * applyEdits.
     */
    private Color fontColor = Color.BLACK;
    private int fontSize = 12;
    Color initialFontColor;
    int initialFontSize;

    /**
     * Common height in pixels given to labels and controls, so each label lines up with the
     * control beside it.
     */
    private int max_height = 25;
    public static final int BLACK = 0;
    public static final int WHITE = 1;
    public static final int CUSTOM = 2;
    private StyleDefaultsDirector styleDefaultsDirector;
    /**
     * Field initializers run before the constructor body, so this listener and the ones declared
     * further down already exist when init wires them up.
     */
    private ColorChoiceButtonListener colorChoiceButtonListener = new ColorChoiceButtonListener();


    /**
     * Stores the collaborators before calling init, because building the panels calls
     * changeFontColor, which reads sourceOverlord.
     */
    public EditLabelStyleDialog(final NodeImageAssociationUI ui, LanguageInfo inLookup, AssociationInteraction inInteraction,
                                ImageAssociationOverlord overlord, LanguageFontRelations languageFontRelations) {
        this.ui = ui;
        lookup = inLookup;
        interaction = inInteraction;
        sourceOverlord = overlord;
        init();
    }

    /**
     * Lays out the form above a centered row of OK, Cancel and Help buttons; initPanels must run
     * first because it creates those buttons.
     */
    private void init() {
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        foregroundColorChooser = new JColorChooser();
        // Used by applyEdits to create new styles; the swatch colors come instead from the view
        // director's style defaults.
        styleDefaultsDirector = new StyleDefaultsDirector();

        mainPanel.add(initPanels());
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        buttonPanel.add(helpButton);
        buttonPanel.add(Box.createHorizontalGlue());
        mainPanel.add(buttonPanel);

        initEditColorPanel();

    }

    /**
     * Builds two side-by-side columns, right-aligned labels and their controls, each made of rows
     * max_height tall separated by 5-pixel gaps, so every label sits beside its control. It also
     * creates the command buttons and attaches their listeners.
     */
    private JPanel initPanels() {
        JPanel organizingPanel = new JPanel();
        organizingPanel.setLayout(new BoxLayout(organizingPanel, BoxLayout.LINE_AXIS));

        okButton = new JButton(lookup.getText("general.ok"));
        cancelButton = new JButton (lookup.getText("general.cancel"));
        helpButton = new JButton(lookup.getText("general.help"));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));

        JLabel colorSettingLabel = new JLabel(lookup.getText("actions.edit.style.font-color"));
        // Each label is pinned to its measured text width and max_height so BoxLayout neither
        // stretches nor shrinks it; the glue before it pushes it to the right edge of the column.
        FontMetrics fontMetrics = colorSettingLabel.getFontMetrics(colorSettingLabel.getFont());
        int textWidth = fontMetrics.stringWidth(colorSettingLabel.getText());
        java.awt.Dimension colorSettingLabelSize = new java.awt.Dimension(textWidth, max_height);
        colorSettingLabel.setPreferredSize(colorSettingLabelSize);
        colorSettingLabel.setMaximumSize(colorSettingLabelSize);
        colorSettingLabel.setMinimumSize(colorSettingLabelSize);
        JPanel fontColorPanel = new JPanel();
        fontColorPanel.setLayout(new BoxLayout(fontColorPanel, BoxLayout.LINE_AXIS));
        fontColorPanel.add(Box.createHorizontalGlue());
        fontColorPanel.add(colorSettingLabel);

        JPanel defaultColorLabelPanel = new JPanel();
        defaultColorLabelPanel.setLayout(new BoxLayout(defaultColorLabelPanel, BoxLayout.LINE_AXIS));
        // A 1-pixel-wide empty label keeps a row of max_height in the label column opposite the
        // default-color check box.
        java.awt.Dimension defaultColorLabelSize = new java.awt.Dimension (1, max_height);
        JLabel defaultColorBogusLabel = new JLabel();
        defaultColorBogusLabel.setPreferredSize(defaultColorLabelSize);
        defaultColorBogusLabel.setMaximumSize(defaultColorLabelSize);
        defaultColorBogusLabel.setMinimumSize(defaultColorLabelSize);
        defaultColorLabelPanel.add(defaultColorBogusLabel);
        defaultColorLabelPanel.add(Box.createHorizontalGlue());

        JLabel fontSizeLabel = new JLabel(lookup.getText("actions.edit.style.font-size"));
        fontMetrics = fontSizeLabel.getFontMetrics(fontSizeLabel.getFont());
        textWidth = fontMetrics.stringWidth(fontSizeLabel.getText());
        java.awt.Dimension fontSizeLabelSize = new Dimension(textWidth, max_height);
        fontSizeLabel.setPreferredSize(fontSizeLabelSize);
        fontSizeLabel.setMaximumSize(fontSizeLabelSize);
        fontSizeLabel.setMinimumSize(fontSizeLabelSize);
        JPanel fontSizePanel = new JPanel();
        fontSizePanel.setLayout(new BoxLayout(fontSizePanel, BoxLayout.LINE_AXIS));
        fontSizePanel.add(Box.createHorizontalGlue());
        fontSizePanel.add(fontSizeLabel);

        labelPanel.add(fontColorPanel);
        labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        labelPanel.add(defaultColorLabelPanel);
        labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        labelPanel.add(fontSizePanel);
        labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.PAGE_AXIS));

        JPanel colorChoiceEnclosingPanel = new JPanel();
        colorChoiceEnclosingPanel.setLayout(new BoxLayout(colorChoiceEnclosingPanel, BoxLayout.LINE_AXIS));
        java.awt.Dimension colorChoicePanelSize = new java.awt.Dimension(40, max_height);

        colorChoicePanel.setPreferredSize(colorChoicePanelSize);
        colorChoicePanel.setMaximumSize(colorChoicePanelSize);
        colorChoicePanel.setMinimumSize(colorChoicePanelSize);

        colorChoicePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Paints the swatch with the starting color and sets the check box to match;
        // sourceOverlord must already be set at this point.
        changeFontColor(fontColor);
        JButton customColorButon = new JButton(lookup.getText("actions.edit.style.font-color.custom-button"));
        customColorButon.addActionListener(customColorButtonListener);
        fontMetrics = customColorButon.getFontMetrics(customColorButon.getFont());
        textWidth = fontMetrics.stringWidth(customColorButon.getText());
        // Adds 40 pixels to the measured text to leave room for the button's margins and border;
        // text 60 pixels wide gives a button 100 wide.
        textWidth += 40;
        java.awt.Dimension editColorSize = new java.awt.Dimension(textWidth, max_height);
        customColorButon.setPreferredSize(editColorSize);
        customColorButon.setMaximumSize(editColorSize);
        customColorButon.setMinimumSize(editColorSize);

        colorChoiceEnclosingPanel.add(colorChoicePanel);
        colorChoiceEnclosingPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        colorChoiceEnclosingPanel.add(editColorPanel);
        colorChoiceEnclosingPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        colorChoiceEnclosingPanel.add(customColorButon);
        colorChoiceEnclosingPanel.add(Box.createHorizontalGlue());

        defaulColorCheckBox.setText(lookup.getText("actions.edit.style.default-label-color"));
        JPanel defaultColorPanel = new JPanel();
        defaultColorPanel.setLayout(new BoxLayout(defaultColorPanel, BoxLayout.LINE_AXIS));
        defaultColorPanel.add(defaulColorCheckBox);
        defaultColorPanel.add(Box.createHorizontalGlue());

        JPanel fontSizeListPanel = new JPanel();
        fontSizeListPanel.setLayout(new BoxLayout(fontSizeListPanel, BoxLayout.LINE_AXIS));
        java.awt.Dimension spinnerSize = new java.awt.Dimension(60, max_height);
        fontSizeList.setEditable(true);
        fontSizeList.setPreferredSize(spinnerSize);
        fontSizeList.setMaximumSize(spinnerSize);
        fontSizeList.setMinimumSize(spinnerSize);
        fontSizeList.addActionListener(fontSizeActionListener);

        // Fills the size list from the static choices; FontSizeActionListener later casts each
        // selected item to Integer.
        List fontSizeChoices = StyleDefaultsDirector.getColorMapFontSizeChoices();
        for (Object fontSizeChoice : fontSizeChoices) {
            fontSizeList.addItem(fontSizeChoice);
        }

        fontSizeListPanel.add(fontSizeList);
        fontSizeListPanel.add(Box.createHorizontalGlue());

        controlPanel.add(colorChoiceEnclosingPanel);
        controlPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        controlPanel.add(defaultColorPanel);
        controlPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        controlPanel.add(fontSizeListPanel);
        controlPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        organizingPanel.add(labelPanel);
        organizingPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        organizingPanel.add(controlPanel);

        // OK applies the edits, while Cancel only closes; both record the dialog's size and place.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                close(true);
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                close(false);
            }
        });

        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                getHelp();
            }
        });

        return organizingPanel;
    }

    /**
     * Every color change passes through here, updating the field, the swatch and the check box.
     * The box is ticked exactly when the color equals the overlord's default label color, so
     * picking a swatch equal to the default ticks it and any other color clears it.
     */
    private void changeFontColor(Color color) {
        fontColor = color;
        colorChoicePanel.setBackground(fontColor);
        defaulColorCheckBox.setSelected(sourceOverlord.getDefaultLabelColor().equals(fontColor));
        // Invalidating and repainting makes the new background show at once.
        colorChoicePanel.invalidate();
        colorChoicePanel.repaint();
    }

    private class CustomColorButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // The chooser is seeded with the color chooser field's current color;
            // JColorChooser.showDialog returns null when the user cancels, in which case the
            // current color is kept.
            Color color = JColorChooser.showDialog(mainPanel, "Custom Color", foregroundColorChooser.getColor());
            if (color != null) {
                changeFontColor(color);
            }

        }
    }

    private CustomColorButtonListener customColorButtonListener = new CustomColorButtonListener();

    private class FontSizeActionListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // The source is the size combo box, the only component this listener is added to.
            Object value = ((JComboBox)event.getSource()).getSelectedItem();
            changeFontSize((Integer)value);
        }
    }

    private FontSizeActionListener fontSizeActionListener = new FontSizeActionListener();

    /**
     * Records the size and mirrors it into the combo box, so refresh can show the association's
     * current size.
     */
    private void changeFontSize(Integer size) {
        fontSize = size;
        fontSizeList.setSelectedItem(size);
    }

    /**
     * Adds one swatch button per color from the view director's style defaults, then sizes the
     * panel so each row holds colorBreakCount swatches and the rest wrap onto further rows.
     */
    private void initEditColorPanel() {
        StyleDefaultsDirector styleDefaultsDirector = ui.getViewDirector().getStyleDefaultsDirector();
        List colorChoices = styleDefaultsDirector.getColorChoices();
        for (Object colorChoice : colorChoices) {
            ColorChoiceButton colorChoiceButton = new ColorChoiceButton((Color) colorChoice);
            editColorPanel.add(colorChoiceButton);
            colorChoiceButton.addActionListener(colorChoiceButtonListener);
        }

        FlowLayout flowLayout = (FlowLayout)editColorPanel.getLayout();
        int hgap = flowLayout.getHgap();
        // A 2-pixel vertical gap keeps the rows of 12-pixel swatches within the panel height of
        // max_height + 4.
        flowLayout.setVgap(2);
        flowLayout.setAlignment(FlowLayout.LEFT);

        // Half the choices per row, at least 6, and one more when the count is odd: 10 colors give
        // 6, 13 give 7 and 16 give 8.
        int colorBreakCount = colorChoices.size()/2;
        if (colorBreakCount < 6) {
            colorBreakCount =6;
        } else if (colorChoices.size()%2 > 0) {
            colorBreakCount++;
        }
        // One gap before each swatch plus a trailing gap; with the FlowLayout default gap of 5 and
        // 8 swatches per row this is 8*5 + 8*12 + 5 = 141 pixels.
        int panelWidth = colorBreakCount*hgap + colorBreakCount* COLOR_CHOICE_BUTTON_DIMENSION.width + hgap;
        java.awt.Dimension editColorSize = new java.awt.Dimension(panelWidth, max_height+4);
        editColorPanel.setPreferredSize(editColorSize);
        editColorPanel.setMaximumSize(editColorSize);
        editColorPanel.setMinimumSize(editColorSize);
    }

    private class ColorChoiceButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // The source is a ColorChoiceButton, since only those buttons register this listener.
            Color choice = ((ColorChoiceButton)event.getSource()).getColor();
            changeFontColor(choice);
        }
    }

    /**
     * The swatch color is kept only as the button background, which getColor reads back.
     */
    private class ColorChoiceButton extends MetalButton {

        public ColorChoiceButton(Color color) {
            init();
            setBackground(color);
        }

        private void init() {
            setBorder(BorderFactory.createLineBorder(Color.GRAY));
            setPreferredSize(COLOR_CHOICE_BUTTON_DIMENSION);
            setMaximumSize(COLOR_CHOICE_BUTTON_DIMENSION);
            setMinimumSize(COLOR_CHOICE_BUTTON_DIMENSION);
        }

        public Color getColor() {
            return getBackground();
        }
    }


    /**
     * The owner must be a JDialog or the cast throws. The dialog is modal, so setVisible does not
     * return until close disposes it.
     */
    public void show(Component owner) {
        refresh();
        showDialog = new JDialog((JDialog)owner, lookup.getText("actions.edit.style.title"), true);
        showDialog.getContentPane().add(mainPanel);
        showDialog.getRootPane().setDefaultButton(okButton);

        // Must come after showDialog is created; equateEscapeWithClose does nothing while it is
        // null.
        equateEscapeWithClose();

        // Restores the size and place from the last close, or falls back to the default size
        // centered on the parent.
        if (dialogDimensions == null ) {
            showDialog.setSize(STYLE_DIALOG_SIZE);
        } else {
            showDialog.setSize(dialogDimensions);
        }
        if (dialogLocation == null) {
            showDialog.setLocationRelativeTo(showDialog.getParent());
        } else {
            showDialog.setLocation(dialogLocation);
        }
        showDialog.setVisible(true);
    }

    /**
     * Initializes the active association from selection. This method must run before the dialog is shown.
     */
    public void refresh() {
        // When nothing is focused, the fields and controls keep the values from the previous
        // showing.
        activeAssociation = (ImageAssociationWithNode) sourceOverlord.getSelectionOverlord().getFocusedAssociation();
        if (activeAssociation != null) {
            fontColor = activeAssociation.getLabelColor();
            changeFontColor(fontColor);
            fontSize = activeAssociation.getLabelFontSize();
            changeFontSize(fontSize);
            defaulColorCheckBox.setSelected(sourceOverlord.getDefaultLabelColor().equals(fontColor));
        }
    }

    /**
     * Applies edits only when saving, but records the size and location in both cases, so the next
     * show reopens the dialog where the user left it.
     */
    private void close(boolean save) {
        if (save) {
            applyEdits();
        }
        gatherDialogProperites();
        showDialog.dispose();
    }

    public void applyEdits() {
        // Nothing is written unless the color or size is judged changed against the initial
        // values.
        if (initialFontColor != fontColor || initialFontSize != fontSize) {
            if (activeAssociation != null) {
                String colorChosen = Style.convertColorToString(fontColor);
                if (defaulColorCheckBox.isSelected()) {
                    // The default is persisted as a packed RGB int in the user preferences node of
                    // ImageAssociationOverlord's package and also set on the overlord for this
                    // session.
                    Preferences prefs = Preferences.userNodeForPackage(ImageAssociationOverlord.class);
                    prefs.putInt("default-label-color", fontColor.getRGB());
                    sourceOverlord.setDefaultLabelColor(fontColor);
                }

                // Starts from a fresh default style, so any other property is reset to its
                // default; only color, size, bold and the association's existing underline are
                // set. A size of 14 is stored as the string "14".
                Style newStyle = styleDefaultsDirector.createDefaultStyle();
                newStyle.setPropertyValue("color", colorChosen);
                newStyle.setPropertyValue("font-size", Integer.toString(fontSize));
                newStyle.setPropertyValue("bold", Boolean.toString(false));

                newStyle.setUnderline(activeAssociation.hasUnderline());
                activeAssociation.setStyle(newStyle);

                // The label's rectangle is recomputed with the locale, the active view's theme and
                // the image map, because a new font size changes the text's extent; then
                // everything is repainted.
                activeAssociation.updateLabelRectangleSize(interaction.getLocale(), ((GraphicView)(ui.getViewDirector().getActiveView())).getTheme(), sourceOverlord.getImageMap());
                ui.repaintAllComponents();
            }
        }
    }

    /**
     * Binds Escape to cancel anywhere in the focused window; it is only bound once showDialog
     * exists.
     */
    private void equateEscapeWithClose(){
        if(showDialog==null) return;
        JRootPane rootPane = showDialog.getRootPane();

        rootPane.registerKeyboardAction(new ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent actionEvent){
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),  JComponent.WHEN_IN_FOCUSED_WINDOW);
    }


    /**
     * Copies the current size and location so show can restore them.
     */
    private void gatherDialogProperites() {
        dialogDimensions = showDialog.getSize();
        dialogLocation = showDialog.getLocation();
    }

    /**
     * Opens the help page in a viewer owned by the dialog.
     */
    public void getHelp() {
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_10.toString(), showDialog);
    }
    /**
     * Renders each entry by its font name, using the list's selection colors for the selected
     * entry.
     */
    class MyComboBoxCellRenderer extends JLabel implements ListCellRenderer
    {
      public MyComboBoxCellRenderer() {
        setOpaque(true);
      }

      public Component getListCellRendererComponent(
         JList list,
         Object value,
         int index,
         boolean isSelected,
         boolean cellHasFocus)
      {
        // Combo box display area with nothing selected
        if (index == -1) {
          // For the closed combo box's display area (index -1) with nothing selected, the label is
          // returned as it was last set.
          int selected = list.getSelectedIndex();
          if (selected == -1)
            return this;

      }

        // The value must be a Font, or the cast throws.
        setText(((Font)value).getFontName());

        if (isSelected) {
          setBackground(list.getSelectionBackground());
          setForeground(list.getSelectionForeground());
        }
        else {
          setBackground(list.getBackground());
          setForeground(list.getForeground());
        }

        return this;
      }

    }

}  /*EditLabelStyleDialog*/
