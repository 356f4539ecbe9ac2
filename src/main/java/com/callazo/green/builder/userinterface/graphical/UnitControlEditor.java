package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.ChangeStyleActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.actuators.control.DroplistControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TextToggleControlActuator;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StylesDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.common.dluux.TitleValuePair;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * This is used to add a units control next to a number control.
 */
public class UnitControlEditor implements CustomControlEditor
{
    /**
     * Gray applied to the view's default style before it is given to the new units control.
     */
    private static final String DEFAULT_UNITS_COLOR = "#929292";
    /**
     * Picked in the combo after its model is filled; being editable, the combo shows this text
     * even if no choice matches it.
     */
    private static final String DEFAULT_PREVIEW_TEXT = "°F";

    private JFrame parent;
    private JDialog dialog;
    private LanguageInfo lookup;
    private NumberControl numberControl;
    private View view;
    private AddGraphicControlActuator addGraphicControlActuator;
    private ChangeStyleActuator changeStyleActuator;
    private DroplistControlActuator droplistControlActuator;
    private TextToggleControlActuator textToggleControlActuator;
    private SelectActuator selectActuator;
    private JTextField expressionField;
    private JComboBox previewTextField;
    private JButton okButton;

    /**
     * Built once on first fill and reused, so later dialogs from this editor skip reloading the
     * choices.
     */
    private Vector previewTextChoices = null;

    public String getDescriptorKey()
    {
        return null;
    }

    public UnitControlEditor()
    {
        // Blocks no-argument construction, since every actuator comes from the ActuatorsDirector
        // passed to the other constructor.
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public UnitControlEditor(JFrame parent, LanguageInfo lookup, ActuatorsDirector actuatorsDirector)
    {
        this.parent = parent;
        this.lookup = lookup;
        addGraphicControlActuator = (AddGraphicControlActuator) actuatorsDirector.getActuator(AddGraphicControlActuator.class);
        changeStyleActuator = (ChangeStyleActuator) actuatorsDirector.getActuator(ChangeStyleActuator.class);
        // The droplist and toggle actuators are looked up by control class, not actuator class;
        // any actuator not found stays null.
        droplistControlActuator = (DroplistControlActuator) actuatorsDirector.getActuator(DroplistControl.class);
        textToggleControlActuator = (TextToggleControlActuator) actuatorsDirector.getActuator(TextToggleControl.class);
        selectActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
    }

    /**
     * Shows the editor dialog for the given control.
     *
     * @param control targeted control
     * @param view    targeted view
     * @return always true
     */
    public boolean edit(Control control, View view)
    {
        // Throws ClassCastException unless the control is a NumberControl.
        numberControl = (NumberControl) control;
        this.view = view;

        // The units control starts with the number control's microblock path as its expression.
        String expressionPrefill = numberControl.getMicroblockPath();

        setupUI(expressionPrefill);
        // The dialog is modal, so this blocks until close() disposes it; the result is true
        // whether the user saved or cancelled.
        dialog.setVisible(true);

        return true;
    }

    /**
     * Just ignore the point for this
     */
    public boolean edit(Control control, View view, Point point)
    {
        return this.edit(control, view);
    }

    private void setupUI(String expressionPrefill)
    {
        // A new dialog is built on every edit, so field and button references always belong to the
        // dialog now showing.
        dialog = new JDialog(parent, true);
        dialog.setSize(350, 150);
        dialog.setLocationRelativeTo(parent);
        dialog.setTitle(lookup.getText("component.unit-editor.title"));

        // add the content pane and a panel in to hold the parts
        JPanel panel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        // add the fields and the buttons
        panel.add(getMainPanel(expressionPrefill), BorderLayout.CENTER);
        panel.add(getOkCancelPanel(), BorderLayout.SOUTH);

        // Enter in a field triggers OK; okButton exists by now because getOkCancelPanel ran on the
        // line above.
        dialog.getRootPane().setDefaultButton(okButton);

        // closing the window cancels without saving
        dialog.addWindowListener
                (
                        new WindowAdapter()
                        {
                            public void windowClosing(WindowEvent e)
                            {
                                // The close box cancels through close(false), so the dialog is
                                // disposed and nothing is added.
                                close(false);
                            }
                        }
                );

        // don't let the default mechanism close the window
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    private JPanel getMainPanel(String expressionPrefill)
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        // left border
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        JPanel generalLabelPanel = new JPanel();
        generalLabelPanel.setLayout(new BoxLayout(generalLabelPanel, BoxLayout.Y_AXIS));

        // top border
        generalLabelPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel expressionLabel = new JLabel(lookup.getText("component.unit-editor.expression"));
        setLabelDimensions(expressionLabel);
        generalLabelPanel.add(expressionLabel);

        generalLabelPanel.add(Box.createRigidArea(new Dimension(0, 3)));

        JLabel previewTextLabel = new JLabel(lookup.getText("component.unit-editor.preview-text"));
        setLabelDimensions(previewTextLabel);
        generalLabelPanel.add(previewTextLabel);

        // provide any stretch space in the column if there is more vertical space than components
        generalLabelPanel.add(Box.createVerticalGlue());
        // end of general label panel

        JPanel generalFieldPanel = new JPanel();
        generalFieldPanel.setLayout(new BoxLayout(generalFieldPanel, BoxLayout.Y_AXIS));

        // top border
        generalFieldPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        expressionField = new ViewBuilderTextField(expressionPrefill);
        expressionField.setEditable(true);
        expressionField.setPreferredSize(new Dimension(240, 22));
        // Fixed 22-pixel height with unlimited width, so BoxLayout stretches the field across but
        // never down.
        expressionField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        expressionField.setMinimumSize(new Dimension(1, 22));
        generalFieldPanel.add(expressionField);

        generalFieldPanel.add(Box.createRigidArea(new Dimension(0, 3)));

        previewTextField = new ViewBuilderComboBox();
        previewTextField.setEditable(true);
        previewTextField.setPreferredSize(new Dimension(240, 22));
        previewTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        previewTextField.setMinimumSize(new Dimension(1, 22));
        // Replaces the combo's model, so the default preview text must be selected after this call
        // or it would be lost.
        fillPreviewTextComboBox();
        previewTextField.setSelectedItem(DEFAULT_PREVIEW_TEXT);
        generalFieldPanel.add(previewTextField);

        generalFieldPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        // provide any stretch space in the column if there is more vertical space than components
        generalFieldPanel.add(Box.createVerticalGlue());
        // end of general field panel

        // add left column
        mainPanel.add(generalLabelPanel);
        // space
        mainPanel.add(Box.createRigidArea(new Dimension(3, 0)));
        // add right column
        mainPanel.add(generalFieldPanel);
        // right border
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        return mainPanel;
    }

    private void setLabelDimensions(JLabel label)
    {
        // Labels are fixed to their text width so the label column is as wide as its longest
        // label.
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        int width = metrics.stringWidth(label.getText());
        label.setPreferredSize(new Dimension(width, 22));
        label.setMaximumSize(new Dimension(width, 22));
        label.setMinimumSize(new Dimension(width, 22));
    }

    /**
     * Fills the combo box with the pre-defined preview text choices.
     */
    public void fillPreviewTextComboBox()
    {
        // if previewTextChoices hasn't been initialized, then do so
        if (previewTextChoices == null)
        {
            previewTextChoices = new Vector();

            // get the preview text choices
            Iterator iterator = BuilderUtilities.loadPreviewTextChoices(lookup).iterator();

            while (iterator.hasNext())
            {
                // get the next reference name
                BuilderUtilities.ReferenceNameChoice rnc = (BuilderUtilities.ReferenceNameChoice) iterator.next();

                // create a TitleValuePair for the droplist
                TitleValuePair pair = new TitleValuePair(rnc.toString(),
                        rnc.getStoredValue());
                previewTextChoices.add(pair);
            }
        }
        // Gives each dialog a fresh model over the same shared Vector of choices.
        previewTextField.setModel(new DefaultComboBoxModel(previewTextChoices));
    }

    private JPanel getOkCancelPanel()
    {
        // prepare the button panel
        JPanel panel = new JPanel();

        // construct the ok button
        okButton = new JButton
                (
                        new AbstractAction(lookup.getText("general.ok"))
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                close(true);
                            }
                        }
                );

        // construct the cancel button
        JButton cancelButton = new JButton
                (
                        new AbstractAction(lookup.getText("general.cancel"))
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                close(false);
                            }
                        }
                );

        // construct the help button
        JButton helpButton = new JButton
                (
                        new AbstractAction(lookup.getText("general.help"))
                        {
                            public void actionPerformed(ActionEvent event)
                            {
                                getHelp();
                            }
                        }
                );

        // add components to the panel
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        okButton.setDefaultCapable(true);
        panel.add(okButton);
        panel.add(cancelButton);
        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Closes the dialog box, saving changes if necessary.
     *
     * @param save boolean to tell us if we should bother going through the rigmarole of saving
     */
    private void close(boolean save)
    {
        // Saving runs before dispose, while the field values can still be read.
        save(save);
        dialog.dispose();
    }

    /**
     * Saves changes.
     *
     * @param save boolean to tell us if we should save
     */
    private void save(boolean save)
    {
        // only save if told to do so
        if (save)
        {
            // add the control next to the number control
            Control newControl = addGraphicControlActuator.addControlNextToControl(view.getUnitControlForThisViewType(),
                    numberControl, view, this);

            if (newControl != null)
            {
                // set up the visual representation of the units button
                setUnitsControlStyleAppropriately(newControl);

                // set properties of the units control
                setUnitsControlProperties(newControl);

                // select the newly added control
                List<Control> controls = new ArrayList<Control>();
                controls.add(newControl);
                // The new units control becomes the only selected control.
                selectActuator.actuate(controls, view, false, false);
            }
        }
    }

    /**
     * Set the internals for our units control.
     *
     * @param newControl the units control to configure
     */
    private void setUnitsControlProperties(Control newControl)
    {
        // handle the droplist units control
        if (newControl instanceof DroplistControl)
        {
            // expression
            droplistControlActuator.setExpression(expressionField.getText(), newControl, this, view);

            // un-blankified units
            droplistControlActuator.setProperty("units", (DroplistControl) newControl, this, view);

            // preview text
            droplistControlActuator.setPreviewText(previewTextField.getSelectedItem().toString(), (DroplistControl) newControl, this, view);
        }
        // handle the toggle units control
        else if (newControl instanceof TextToggleControl)
        {
            // expression
            textToggleControlActuator.setExpression(expressionField.getText(), newControl, this, view);

            // un-blankified units
            textToggleControlActuator.setProperty("units", (TextToggleControl) newControl, this, view);

            // preview text
            textToggleControlActuator.setPreviewText(previewTextField.getSelectedItem().toString(), (TextToggleControl) newControl, this, view);
        }
    }

    /**
     * Set up the formatting for the units droplist control.
     *
     * @param newControl the control which needs to be formatted appropriately
     */
    private void setUnitsControlStyleAppropriately(Control newControl)
    {
        // if the actuator wasn't found, then phooey
        if (changeStyleActuator == null)
        {
            // Without the style actuator the new control keeps whatever style it was created with.
            return;
        }

        // get the style director
        StylesDirector stylesDirector = (StylesDirector) ((TraitableView) view).getTraitDirector(Style.class);

        if (stylesDirector != null)
        {
            // get the default style and make sure we have one before we go changing it around
            Style defaultStyle = view.getViewsDefaultStyle();
            if (defaultStyle != null)
            {
                // Changes the view's default style object in place, and then that same object is
                // given to the new control.
                defaultStyle.setPropertyValue("color", DEFAULT_UNITS_COLOR);

                // use the change style actuator to set the default style of the thing
                List temp = new LinkedList();
                temp.add(newControl);
                changeStyleActuator.actuate(view, temp, defaultStyle, this);
            }
        }
    }

    /**
     * Shows the help page for this editor.
     */
    public void getHelp()
    {
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_2.toString(), dialog);
    }
}
