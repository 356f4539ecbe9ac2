/*
 * Shows and edits one static image decorator: the image it draws and its x and y origin. The image
 * combo is filled once from an ImageLord before any listeners are attached. populateFields fills
 * the controls under the internallyMakingChanges guard. Each image or location change calls
 * saveValues, which writes the image and both origin values together through
 * decoratorInformation.set. An image that is not among the listed ones is kept in customlbImage,
 * and the combo is disabled, so later saves write that image back unchanged.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.userinterface.microblockbuilder.LocationPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class StaticImageDecoratorInformationPane
{
    private JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Null until the first initialize; saveValues skips while it is null.
     */
    private MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation decoratorInformation;
    private LanguageInfo languageInfo;
    private boolean isReadOnly;

    private boolean internallyMakingChanges = false;  // this should be set to true if we are filling in the fields, this would otherwise trigger a change in the values

    private JComboBox imageComboBox;
    private JLabel customImageLabel;

    private LocationPanel locationPanel;

    private JButton removeButton;

    /**
     * Non-null only while the decorator's image is missing from the combo; saveValues then writes
     * it in place of the combo selection.
     */
    private LBImage customlbImage;

    /**
     * Listeners are attached only after the combo is filled, so adding the images fires no save;
     * enableAppropriately runs last, once every control exists.
     */
    public StaticImageDecoratorInformationPane(LanguageInfo languageInfo, ImageLord imageLord, boolean isReadOnly)
    {
        this.languageInfo = languageInfo;
        this.isReadOnly = isReadOnly;

        setupUI();
        populateImageComboBox(imageLord);
        setupListeners();

        enableAppropriately();
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    /**
     * Saves the edits pending for the previous decorator before switching to the new one and
     * filling the fields.
     */
    public void initialize(MicroblockShapeDefinitionEditor.StaticImageDecoratorInformation decoratorInformation)
    {
        saveValues();

        this.decoratorInformation = decoratorInformation;
        populateFields();
    }


    private void initializeControls()
    {
        imageComboBox = new JComboBox();
        customImageLabel = new JLabel();
        customImageLabel.setForeground(Color.red);
        customImageLabel.setFont(customImageLabel.getFont().deriveFont(Font.BOLD));
        // The location panel is built with -1000 and 1000 as its limits.
        locationPanel = new LocationPanel(languageInfo, -1000, 1000);
        removeButton = new JButton(new AbstractAction("Remove Decorator")
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });
    }

    public void setupUI()
    {
        initializeControls();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(imageComboBox, "Image:"));
        // The label stays empty unless the image is a custom one, and then it shows a red bold
        // notice.
        mainPanel.add(customImageLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(locationPanel.getMainPanel());

        mainPanel.add(Box.createVerticalStrut(40));

        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
        mainPanel.add(separator);

        if (!isReadOnly)
        {
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(LayoutInformationPane.getLeftAlignedPanel(removeButton));
        }

        mainPanel.add(Box.createVerticalGlue());

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private void setupListeners()
    {
        imageComboBox.getModel().addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalAdded(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                saveValues();
            }
        });

        locationPanel.addXChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });
        locationPanel.addYChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });
    }

    /**
     * The image and both origin values are always written together, so a change to x alone also
     * rewrites the image and y.
     */
    private void saveValues()
    {
        if (internallyMakingChanges || decoratorInformation == null)
        {
            return;
        }

        LBImage lbImage;

        if (customlbImage != null)
        {
            lbImage = customlbImage;
        }
        else
        {
            lbImage = (LBImage) imageComboBox.getModel().getSelectedItem();
        }

        int xOrigin = locationPanel.getXValue();
        int yOrigin = locationPanel.getYValue();

        decoratorInformation.set(lbImage, xOrigin, yOrigin);
    }

    /**
     * The guard stays raised while the combo selection and location are set, so the listeners they
     * fire do not save.
     */
    private void populateFields()
    {
        internallyMakingChanges = true;

        // getIndexOf compares by equals, and -1 means the decorator's image is not among the
        // listed images; the cast holds because the combo was created with its default model.
        if (((DefaultComboBoxModel) imageComboBox.getModel()).getIndexOf(decoratorInformation.getImage()) != -1)
        {
            imageComboBox.setSelectedItem(decoratorInformation.getImage());
            customImageLabel.setText(null);
            // This re-enables the combo box, unless the pane is read-only, whenever the image is
            // one of the listed ones.
            imageComboBox.setEnabled(!isReadOnly);
            customlbImage = null;
        }
        else
        {
            customImageLabel.setText("Custom Image. You must edit this via XML");
            imageComboBox.setEnabled(false);
            customlbImage = decoratorInformation.getImage();
        }

        // Runs in both branches, so the origin is shown whether the image is listed or custom.
        locationPanel.setValue(decoratorInformation.getXOrigin(), decoratorInformation.getYOrigin());

        internallyMakingChanges = false;
    }

    /**
     * Adds every image from imageLord in iteration order; the first image added to the empty model
     * becomes the selected item.
     */
    private void populateImageComboBox(ImageLord imageLord)
    {
        Iterator it = imageLord.iterator();

        while (it.hasNext())
        {
            LBImage lbImage = (LBImage) it.next();

            imageComboBox.addItem(lbImage);
        }
    }

    /**
     * Asks the decorator to remove itself; the reference to it is kept.
     */
    private void remove()
    {
        decoratorInformation.remove();
    }

    /**
     * Runs once, at construction; after that, populateFields sets the image combo's enabled state
     * itself for each decorator shown.
     */
    private void enableAppropriately()
    {
        boolean isEnabled = !isReadOnly;

        imageComboBox.setEnabled(isEnabled);
        locationPanel.setEnabled(isEnabled);
        removeButton.setEnabled(isEnabled);
    }

}
