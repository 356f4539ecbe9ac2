package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.EditLinkActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.link.LinksDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Dialog for editing the add on link of the selected elements.
 */
public class AddOnLinkWindow implements EditLinkActuator.AssignLinkInteraction,
        EditLinkActuator.AddLinkInteraction {
    private static final Dimension DIALOG_SIZE = new Dimension(300, 250);

    private ViewDirector viewDirector = null;
    private LanguageInfo lookup;
    private EditLinkActuator actuator = null;
    private JPanel mainPanel = new JPanel();
    private JLabel linkLabel;
    private DefaultComboBoxModel model = new DefaultComboBoxModel();
    private JComboBox expressionBox = new ViewBuilderComboBox<Object>(model);
    private JRadioButton openCurrentWindowRadioButton;
    private JRadioButton openNewWindowRadioButton;
    private JLabel underlineLabel;
    private JCheckBox underlineBox = new JCheckBox();
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JDialog showDialog = null;
    /**
     * Defaults to true to match the underline box, which starts selected.
     */
    private boolean linkIsUnderlined = true;
    private Dimension dialogDimensions = null;
    private Point dialogLocation = null;

    /**
     * Stores the Size and Location of the link dialog.
     */
    private void gatherDialogProperites() {
        dialogDimensions = showDialog.getSize();
        dialogLocation = showDialog.getLocation();
    }

    /**
     * Constructs a new AddOnLinkWindow.
     *
     * @param viewDirector - Provides access to the active view.
     * @param actuators    - Provides access to actuator instances.
     * @param lookup       - Provides access to the language info.
     */
    public AddOnLinkWindow(ViewDirector viewDirector, ActuatorsDirector actuators,
                           LanguageInfo lookup) {
        this.viewDirector = viewDirector;
        this.lookup = lookup;
        // The actuator is looked up once here; applyEdits relies on it not being null.
        actuator = (EditLinkActuator) actuators.getActuator(EditLinkActuator.class);
        init();
    }

    /**
     * Initializes the panel and its contents.
     */
    private void init() {
        linkLabel = new JLabel(lookup.getText("link.link"));
        underlineLabel = new JLabel(lookup.getText("link.underline-link"));
        openCurrentWindowRadioButton =
                new JRadioButton(lookup.getText("add-on-link.open-in.current-window.title"));
        openNewWindowRadioButton =
                new JRadioButton(lookup.getText("add-on-link.open-in.new-window.title"));
        ButtonGroup openInButtonGroup = new ButtonGroup();
        openInButtonGroup.add(openCurrentWindowRadioButton);
        openInButtonGroup.add(openNewWindowRadioButton);
        openCurrentWindowRadioButton.setSelected(true);
        okButton = new JButton(lookup.getText("general.ok"));
        cancelButton = new JButton(lookup.getText("general.cancel"));
        helpButton = new JButton(lookup.getText("general.help"));

        // add components to main panel
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // add link label and field
        refresh();
        JPanel expressionPane = new JPanel();
        expressionPane.setLayout(new BoxLayout(expressionPane, BoxLayout.X_AXIS));
        expressionPane.add(Box.createRigidArea(new Dimension(10, 0)));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        // Each label is fixed to the width of its text so BoxLayout gives all spare width to the
        // field beside it.
        setLabelDimensions(linkLabel);
        labelPanel.add(linkLabel);
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        fieldPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        expressionBox.setEditable(true);
        expressionBox.setPreferredSize(new Dimension(240, 22));
        // Unlimited width with a fixed height lets the field stretch sideways in BoxLayout without
        // growing taller.
        expressionBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        expressionBox.setMinimumSize(new Dimension(1, 22));
        fieldPanel.add(expressionBox);
        expressionPane.add(labelPanel);
        expressionPane.add(Box.createRigidArea(new Dimension(3, 0)));
        expressionPane.add(fieldPanel);
        expressionPane.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(expressionPane);

        // add open in field
        JPanel openInPane = new JPanel();
        openInPane.setLayout(new BoxLayout(openInPane, BoxLayout.X_AXIS));
        openInPane.setBorder(BorderFactory.createTitledBorder(lookup.getText("add-on-link.open-in.title")));
        openInPane.add(Box.createRigidArea(new Dimension(10, 0)));
        openInPane.add(Box.createHorizontalGlue());
        openInPane.add(openCurrentWindowRadioButton);
        openInPane.add(Box.createRigidArea(new Dimension(5, 0)));
        openInPane.add(openNewWindowRadioButton);
        openInPane.add(Box.createHorizontalGlue());
        openInPane.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(openInPane);

        // add underline link field
        JPanel underlinePane = new JPanel();
        underlinePane.setLayout(new BoxLayout(underlinePane, BoxLayout.X_AXIS));
        underlinePane.add(Box.createRigidArea(new Dimension(10, 0)));
        JPanel underlineLabelPanel = new JPanel();
        underlineLabelPanel.setLayout(new BoxLayout(underlineLabelPanel, BoxLayout.Y_AXIS));
        underlineLabelPanel.add(Box.createRigidArea(new Dimension(0, 3)));
        setLabelDimensions(underlineLabel);
        underlineLabelPanel.add(underlineLabel);
        underlineLabelPanel.add(Box.createVerticalGlue());
        JPanel underlineFieldPanel = new JPanel();
        underlineFieldPanel.setLayout(new BoxLayout(underlineFieldPanel, BoxLayout.Y_AXIS));
        underlineFieldPanel.add(Box.createRigidArea(new Dimension(0, 3)));
        underlineBox.setSelected(true);
        underlineFieldPanel.add(underlineBox);
        underlineFieldPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        underlineFieldPanel.add(Box.createVerticalGlue());
        underlinePane.add(underlineLabelPanel);
        underlinePane.add(Box.createRigidArea(new Dimension(3, 0)));
        underlinePane.add(underlineFieldPanel);
        underlinePane.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(underlinePane);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        // add buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(helpButton);
        buttonPanel.add(Box.createHorizontalGlue());
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        // add button listeners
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
    }

    /**
     * Sets the specified label's dimensions according to the length of
     * its string.
     *
     * @param label - The label to set.
     */
    private void setLabelDimensions(JLabel label) {
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        // Width is measured in the label's current font, so a translated string gets a matching
        // width. For example a text 40 pixels wide gives a 40 by 22 label.
        int width = metrics.stringWidth(label.getText());
        label.setPreferredSize(new Dimension(width, 22));
        label.setMaximumSize(new Dimension(width, 22));
        label.setMinimumSize(new Dimension(width, 22));
    }

    /**
     * Shows this link dialog.
     *
     * @param owner - The owner of this dialog context.
     */
    public void show(Component owner) {
        // A new dialog is built on every show, but the same mainPanel is reused, so field values
        // from the last use stay unless refresh() resets them. The owner must be a Frame or the
        // cast fails.
        showDialog = new JDialog((Frame) owner,
                lookup.getText("actions.edit.link.title"), true);
        showDialog.getContentPane().add(mainPanel);
        // Enter in the dialog presses OK and applies the edits.
        showDialog.getRootPane().setDefaultButton(okButton);
        equateEscapeWithClose();
        if (dialogDimensions == null)
            showDialog.setSize(DIALOG_SIZE);
        else
            showDialog.setSize(dialogDimensions);
        if (dialogLocation == null)
            showDialog.setLocationRelativeTo(showDialog.getParent());
        else
            showDialog.setLocation(dialogLocation);
        // Focus is requested after the current event finishes, because setVisible on a modal
        // dialog blocks until it closes; a direct requestFocus here would run before the editor is
        // displayed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                expressionBox.getEditor().getEditorComponent().requestFocus();
            }
        });
        // The dialog is modal, so this call returns only after close() has disposed it, either
        // from OK, Cancel or Escape.
        showDialog.setVisible(true);
    }

    /**
     * Refreshes the fields for the link dialog from the active view.
     */
    public void refresh() {
        // if no active view is present, then exit now
        if (viewDirector.getActiveView() == null)
            return;

        // fill the combo box with unique add on links
        LinksDirector linksDirector = (LinksDirector)
                ((TraitableView) viewDirector.getActiveView()).
                        getTraitDirector(Link.class);
        if (linksDirector != null) {
            // fill the combo box with the add on links
            Iterator iterator = linksDirector.getUniqueAddOnLinks().iterator();
            // The old entries are cleared only when a links director exists; without one the
            // previous list stays.
            model.removeAllElements();
            while (iterator.hasNext()) {
                Link link = (Link) iterator.next();
                model.addElement(link);
            }
        }

        // set the selected item to the link for the current focused element
        // if focused on an element
        Control focusedControl = viewDirector.getActiveView().getFocusedControl();
        // With no focused control, or one that is not Traitable, the selection and check boxes
        // keep their current values.
        if (focusedControl instanceof Traitable) {
            Link link = (Link) ((Traitable) focusedControl).getTrait(Link.class);
            if (link != null) {
                // The Link object is selected directly, so it matches a model entry only if Link
                // equality treats it as the same link.
                expressionBox.setSelectedItem(link);

                // set open in value
                setOpenInRadioButton(link.getTypeValue());

                // set link underlined value
                underlineBox.setSelected(Style.shouldBeUnderlined(focusedControl));
            }
            else {
                // clear the selected item
                expressionBox.setSelectedItem("");
                openCurrentWindowRadioButton.setSelected(true);
                underlineBox.setSelected(true);
            }
        }
    }

    /**
     * Sets the radio button for the specified open in value.
     *
     * @param linkTypeValue - The specified open in link type.
     */
    private void setOpenInRadioButton(String linkTypeValue) {
        Link.AddOnLinkType addonLinkType =
                Link.AddOnLinkType.getAddOnLinkType(linkTypeValue);
        // Any type that is not AddOnPopup, including one the lookup does not recognise, selects
        // the current window button.
        if (addonLinkType == Link.AddOnLinkType.AddOnPopup)
            openNewWindowRadioButton.setSelected(true);
        else
            openCurrentWindowRadioButton.setSelected(true);
    }

    /**
     * Gets the open in radio button value.
     *
     * @return Returns the open in radio button value.
     */
    private String getOpenInRadioButton() {
        if (openNewWindowRadioButton.isSelected())
            return Link.AddOnLinkType.AddOnPopup.toString();
        else
            return Link.AddOnLinkType.AddOn.toString();
    }

    /**
     * Called when the user selects ok or cancel. Applies the edits
     * if the user selects ok.
     *
     * @param applyIt - Should be true if the user selected ok or false
     *                if the user selected cancel.
     */
    private void close(boolean applyIt) {
        // Edits are applied before dispose so applyEdits can still read the fields and the active
        // view while the dialog exists.
        if (applyIt)
            applyEdits();
        // Size and location are saved whether or not the edits are applied, so the next show()
        // restores them instead of using DIALOG_SIZE and centering.
        gatherDialogProperites();
        showDialog.dispose();
    }

    /**
     * Makes the escape key close the dialog without applying the edits.
     */
    private void equateEscapeWithClose() {
        // Only reached after show() has created the dialog; without a dialog there is no root pane
        // to bind Escape to.
        if (showDialog == null)
            return;
        JRootPane rootPane = showDialog.getRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private Link trait = null;

    /**
     * Sets the link to apply.
     *
     * @param trait - The link to apply.
     */
    public void setLink(Link trait) {
        this.trait = trait;
    }

    /**
     * Gets the link to apply.
     *
     * @return Returns the link to apply.
     */
    public Link getLink() {
        return trait;
    }

    /**
     * @return Returns true if the link is underlined.
     */
    public boolean linkIsUnderlined() {
        return linkIsUnderlined;
    }

    private List entities = null;

    /**
     * Sets the entities to apply the link to.
     *
     * @param entities - The entities to apply the link to.
     */
    public void setEntities(List entities) {
        this.entities = entities;
    }

    /**
     * Gets the entities to apply the link to.
     *
     * @return Returns the entities to apply the link to.
     */
    public List getEntities() {
        return entities;
    }

    private View view = null;

    /**
     * Sets the view to apply the link to.
     *
     * @param view - The view to apply the link to.
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * Gets the view to apply the link to.
     *
     * @return Returns the view to apply the link to.
     */
    public View getView() {
        return view;
    }

    /**
     * Applies this link to all selected elements.
     */
    public void applyEdits() {
        // set the internal link to apply values
        Link link = new Link();

        // set link values
        if (expressionBox.getSelectedItem() != null)
            link.setLinkValue(expressionBox.getSelectedItem().toString());
        else
            link.setLinkValue(null);
        // Add on links always use system scope and clear the action, category, facet and instance
        // values, so only the link value and the open in type vary.
        link.setScopeValue("system");
        link.setActionValue(null);
        link.setActionCategoryValue(null);
        link.setFacetValue(null);
        link.setInstanceValue(null);
        // Only two types are produced here, AddOnPopup for a new window and AddOn for everything
        // else.
        link.setTypeValue(getOpenInRadioButton());

        // set the underlined status for the link
        linkIsUnderlined = underlineBox.isSelected();

        // set to apply values
        setLink(link);
        // The entities are taken from the active view at the time OK is pressed, not at the time
        // the dialog opened.
        setEntities(viewDirector.getActiveView().getSelectedEntities());
        setView(viewDirector.getActiveView());

        // apply to the link values. the assign link callbacks will be used
        // by the actuator
        actuator.assignLink(this, this);

        // refresh the fields for the new link value
        refresh();
    }

    /**
     * Shows the help page for the add on link dialog.
     */
    public void getHelp() {
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_7.toString(), showDialog);
    }
}
