/*
 * Shows an EquipmentColorControl in a Swing panel and edits it through a path text field, a
 * large/small radio pair and a show-prime-variable check box. initialize builds the widgets once.
 * load then copies the control's values into them; it must run after initialize, because it uses
 * the fields that build creates. Each widget event is sent at once to
 * EquipmentColorControlActuator through valuesChanged, and save sends all three values together.
 * Both paths pass the edited control, this editor and the view that load stored.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.foundation.actuators.control.EquipmentColorControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * This is the editor panel for the EquipmentColorControl.
 * </p>
 */
public class EquipmentColorControlEditor
   extends BasicEditorAbstract
{
    /**
     * Holds the equipment path expression; its valid flag is recomputed from the inherited path
     * validator on every load and every path edit.
     */
    private ValidateableTextField equipmentPathField;

    /**
     * The group lets at most one of the two size buttons be selected at a time.
     */
    private ButtonGroup sizeButtonGroup;
    private JRadioButton sizeLargeRadioButton;
    private JRadioButton sizeSmallRadioButton;

    private JCheckBox showPrimeVariableCheckBox;

    /**
     * Set only by a successful load and null before that, so save and valuesChanged depend on load
     * having accepted an object first.
     */
    private EquipmentColorControl control;

    private EquipmentColorControlActuator controlActuatorEquipment;

    /**
     * The popup menu goes to the superclass, and createEquipmentPathPanel later attaches it to the
     * path field through ExpressionPopupMouseListener.
     */
    public EquipmentColorControlEditor(EquipmentColorControlActuator controlActuatorEquipment
                                      ,LanguageInfo languageInfo
                                      ,JPopupMenu setExpressionPopupMenu)
    {
        super(setExpressionPopupMenu, languageInfo);

        this.controlActuatorEquipment = controlActuatorEquipment;
    }

    public void initialize()
    {
        // The guard makes repeated calls harmless, because the widgets are created only on the
        // first call.
        if (!isInitialized())
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            build(getLanguageInfo());

            setInitialized();
        }
    }

    public Object getEditedObject()
    {
        return control;
    }

    /**
     * The path field must exist before createEquipmentPathPanel runs, since that method adds
     * listeners to it; the rigid areas put 10 pixel gaps above and below each of the three rows.
     */
    private void build(LanguageInfo languageInfo)
    {
        equipmentPathField = new ValidateableTextField();

        add(Box.createRigidArea(new Dimension(0,10)));
        add(createEquipmentPathPanel(languageInfo));
        add(Box.createRigidArea(new Dimension(0,10)));

        add(createSizePanel(languageInfo));
        add(Box.createRigidArea(new Dimension(0,10)));

        add(createShowPrimePanel(languageInfo));
        add(Box.createRigidArea(new Dimension(0,10)));
    }

    private JComponent createEquipmentPathPanel(LanguageInfo languageInfo)
    {
        JLabel equipmentPathLabel = new JLabel(languageInfo.getText("equipment-path"));

        sizeLabel(equipmentPathLabel);

        // Right-clicks open the expression popup on this field, and focus and key events go to the
        // inherited valueChangeListener.
        equipmentPathField.addMouseListener(new ExpressionPopupMouseListener(equipmentPathField, popupMenu));
        equipmentPathField.addFocusListener(valueChangeListener);
        equipmentPathField.addKeyListener(valueChangeListener);

        sizeField(equipmentPathField);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(Box.createRigidArea(new Dimension(10,0)));
        panel.add(equipmentPathLabel);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(equipmentPathField);
        panel.add(Box.createRigidArea(new Dimension(10,0)));

        return panel;
    }

    private JComponent createSizePanel(LanguageInfo languageInfo)
    {
        // Both buttons send their clicks to valueChangeListener, and the ButtonGroup created below
        // makes them exclusive.
        sizeLargeRadioButton = new JRadioButton(languageInfo.getText("size.large"));
        sizeSmallRadioButton = new JRadioButton(languageInfo.getText("size.small"));

        sizeLargeRadioButton.addActionListener(valueChangeListener);
        sizeSmallRadioButton.addActionListener(valueChangeListener);

        sizeButtonGroup = new ButtonGroup();
        sizeButtonGroup.add(sizeLargeRadioButton);
        sizeButtonGroup.add(sizeSmallRadioButton);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("size")));

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(Box.createHorizontalGlue());
        panel.add(sizeLargeRadioButton);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(sizeSmallRadioButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    private JComponent createShowPrimePanel(LanguageInfo languageInfo)
    {
        showPrimeVariableCheckBox = new JCheckBox(languageInfo.getText("show-prime-variable"));
        showPrimeVariableCheckBox.addActionListener(valueChangeListener);
        // Places the label text to the left of the box.
        showPrimeVariableCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
        sizeField(showPrimeVariableCheckBox);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(showPrimeVariableCheckBox);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    public Class getEditClass()
    {
       return EquipmentColorControl.class;
    }

    /**
     * Returns false for any object that is not an EquipmentColorControl and leaves the editor's
     * view, control and widgets unchanged.
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
       if(editedClass instanceof EquipmentColorControl)
       {
          this.view = view;
          
          control = (EquipmentColorControl)editedClass;

          equipmentPathField.setText(control.getMicroblockPath());
          validateEquipmentPathField();

          // Both buttons mirror the control's own flags; because they share a ButtonGroup,
          // selecting one clears the other.
          sizeLargeRadioButton.setSelected(control.isLarge());
          sizeSmallRadioButton.setSelected(control.isSmall());

          // Whether the check box can be used comes from the control, so the box may be shown
          // greyed out but still checked.
          showPrimeVariableCheckBox.setEnabled(control.isPrimeVariableEnabled());
          showPrimeVariableCheckBox.setSelected(control.isShowPrimeVariable());

          return true;
       }

       return false;
    }

    /**
     * Writes the path, the size and the prime flag in that order; the size is Large only when the
     * large button is selected and Small otherwise, including when neither button is selected.
     */
    public void save()
    {
        controlActuatorEquipment.setExpression(equipmentPathField.getText(), control, this, view);
        controlActuatorEquipment.setSize(sizeLargeRadioButton.isSelected() ? EquipmentColorControl.Size.Large : EquipmentColorControl.Size.Small, control, this, view);
        controlActuatorEquipment.setShowPrimeVariable(showPrimeVariableCheckBox.isSelected(), control, this, view);
    }


    /**
     * Finds the widget that changed by comparing identity with each field and pushes only that
     * value; a source that matches no widget is ignored.
     */
    public void valuesChanged(Object source)
    {
        if (source == equipmentPathField)
        {
            controlActuatorEquipment.setExpression(equipmentPathField.getText(), control, this, view);

            validateEquipmentPathField();
        }
        else if (source == sizeLargeRadioButton || source == sizeSmallRadioButton)
        {
            // For example, clicking Small sends Size.Small to the actuator, and the check box is
            // then re-read from the control.
            controlActuatorEquipment.setSize(sizeLargeRadioButton.isSelected() ? EquipmentColorControl.Size.Large : EquipmentColorControl.Size.Small, control, this, view);

          // update the prime variable AFTER telling the actuator what the new size is
            showPrimeVariableCheckBox.setEnabled(control.isPrimeVariableEnabled());
            // When isPrimeVariableEnabled now returns false, the box is disabled and also
            // unchecked, whatever isShowPrimeVariable returns.
            showPrimeVariableCheckBox.setSelected(control.isPrimeVariableEnabled() && control.isShowPrimeVariable());
        }
        else if (source == showPrimeVariableCheckBox)
        {
            // Sends the check box's current state as the new show-prime-variable value.
            controlActuatorEquipment.setShowPrimeVariable(showPrimeVariableCheckBox.isSelected(), control, this, view);
        }
    }

    /**
     * Changes only the field's valid flag from the validator's verdict on the current text; the
     * text itself stays as it is.
     */
    private void validateEquipmentPathField()
    {
        equipmentPathField.setIsValid(cjvPathValidator.validate(equipmentPathField.getText()).isValid());
    }
}
