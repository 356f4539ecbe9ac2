/*
 * Swing property editor panel for an image control, with a mouseover image file field, width and
 * height fields, a button that hands the control to the custom control editor director, and an
 * overlay toggle button. initialize() builds the widgets once. load() then binds a control and
 * view and fills the fields. save() and valuesChanged() push edits back through the image and
 * resize actuators, using the control and view stored by load(). The overlay panel is visible only
 * when the color map features created for the loaded view support the Overlay feature. load()
 * writes into widgets that build() creates, so initialize() must run before load().
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.foundation.actuators.ResizeActuator;
import com.callazo.green.builder.foundation.actuators.control.ImageControlActuator;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.features.ColorMapFeaturesFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NonZeroValidator;
import com.callazo.green.builder.userinterface.graphical.editors.RestrictZeroDocumentValidator;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Sends every change to the control through ImageControlActuator or ResizeActuator; the editor
 * itself only reads and writes its widgets.
 */
public class ImageControlEditor extends BasicEditorAbstract
{
    private ImageControlActuator imageControlActuator;
    private ResizeActuator resizeActuator;
    /**
     * Control bound by the last successful load(); it stays null until then. Every button action
     * and actuator call uses it.
     */
    private ImageControl control;
    private FileChooserAssistant fileChooserAssistant;
    private ColorMapFeaturesFactory colorMapFeaturesFactory;
    /**
     * Mouseover image field. Its internal value is what goes to the actuator, while its display
     * field is the event source that valuesChanged() compares against.
     */
    private BuilderFileField mouseoverField;
    /**
     * Width and height fields. createDimensionPanel() builds them with
     * RestrictZeroDocumentValidator documents, and updateSize() reads them.
     */
    private JTextField widthField;
    private JTextField heightField;
    private CustomControlEditorDirector customControlEditorDirector;

    private JButton toggleOverlayButton;
    /**
     * Kept as a field so enableFieldsAppropriately() can show or hide it again for each loaded
     * view.
     */
    private JPanel showOverlayPanel;
    private JPanel associationButtonPanel;

    public ImageControlEditor(ImageControlActuator imageControlActuator, ResizeActuator resizeActuator,
                              LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant,
                              CustomControlEditorDirector customControlEditorDirector, ColorMapFeaturesFactory colorMapFeaturesFactory) {
        super(languageInfo);
        this.imageControlActuator = imageControlActuator;
        this.resizeActuator = resizeActuator;
        this.customControlEditorDirector = customControlEditorDirector;
        this.fileChooserAssistant = fileChooserAssistant;
        this.colorMapFeaturesFactory = colorMapFeaturesFactory;
    }

    public Class getEditClass() {
        return ImageControl.class;
    }

    public Object getEditedObject() {
        return control;
    }

    /**
     * Does any one-time initializations.
     */
    public void initialize() {
        // The base class flag guards this block, so repeated calls do not add the panels a second
        // time.
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // Passes this editor as the ViewProvider that the mouseover file field receives.
            build(this, getLanguageInfo(), fileChooserAssistant);
            setInitialized();
        }
    }

    private void build(ViewProvider viewProvider, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant) {
        List fileFilters = new ArrayList();
        fileFilters.add(new ImagesFileFilter());
        // Both button panels are created before anything is added, then the sections are added top
        // to bottom with rigid spacers between some of them.
        associationButtonPanel = createAssociationButtonPanel(languageInfo);
        showOverlayPanel = createShowOverlayPanel();

        add(createMouseoverImagePanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        add(Box.createRigidArea(new Dimension(0,10)));
        add(createDimensionPanel(languageInfo));
        add(associationButtonPanel);
        add(showOverlayPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));
 
        // The base class valueChangeListener is attached to the mouseover field here, so the
        // field's focus and key events reach that listener.
        mouseoverField.addFocusListener(valueChangeListener);
        mouseoverField.addKeyListener(valueChangeListener);
    }

    private JPanel createMouseoverImagePanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
 
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        JLabel mouseoverImageLabel = new JLabel(languageInfo.getText("editor.mouseover"));
        mouseoverField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider, languageInfo);
        sizeLabel(mouseoverImageLabel);
        sizeField(mouseoverField);

        innerPanel.add(mouseoverImageLabel);
        innerPanel.add(mouseoverField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    private JPanel createDimensionPanel(LanguageInfo languageInfo) {
        JPanel dimensionPanel = new JPanel();
        dimensionPanel.setLayout(new BoxLayout(dimensionPanel, BoxLayout.X_AXIS));
        dimensionPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("editor.image-dimension")));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        JLabel widthLabel = new JLabel(languageInfo.getText("editor.image-width"));
        JLabel heightLabel = new JLabel(languageInfo.getText("editor.image-height"));
        sizeLabel(widthLabel);
        sizeLabel(heightLabel);
        labelPanel.add(widthLabel);
        labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        labelPanel.add(heightLabel);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        widthField  = new ViewBuilderTextField();
        heightField = new ViewBuilderTextField();
        sizeField(widthField);
        sizeField(heightField);
        fieldPanel.add(widthField);
        fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        fieldPanel.add(heightField);

        dimensionPanel.add(Box.createRigidArea(new Dimension(5,0)));
        dimensionPanel.add(labelPanel);
        dimensionPanel.add(Box.createRigidArea(new Dimension(5,0)));
        dimensionPanel.add(fieldPanel);
        dimensionPanel.add(Box.createRigidArea(new Dimension(5,0)));

        // Each dimension field gets its own NonZeroValidator wrapping that field, installed
        // through a new document.
        NonZeroValidator nonZeroValidator = new NonZeroValidator(widthField);
        widthField.setDocument(new RestrictZeroDocumentValidator(nonZeroValidator));
        nonZeroValidator = new NonZeroValidator(heightField);
        heightField.setDocument(new RestrictZeroDocumentValidator(nonZeroValidator));

        // Focus and key events from both dimension fields go to the same valueChangeListener, and
        // valuesChanged() later tells them apart by source.
        widthField.addFocusListener(valueChangeListener);
        widthField.addKeyListener(valueChangeListener);
        heightField.addFocusListener(valueChangeListener);
        heightField.addKeyListener(valueChangeListener);

        return dimensionPanel;
    }

    private JPanel createAssociationButtonPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(Box.createHorizontalGlue());
        JButton associationButton = new JButton(languageInfo.getText("image-association.push-to-edit"));
        add(Box.createRigidArea(new Dimension(0,30)));
        panel.add(associationButton);
        associationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reads control and view at click time, so the button acts on whatever load()
                // bound most recently.
                customControlEditorDirector.edit(control, view);
            }
        });
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private JPanel createShowOverlayPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(Box.createHorizontalGlue());
        //Toggle Overlay Button
        toggleOverlayButton = new JButton(languageInfo.getText("actions.image-association.toggle-overlay"));
        toggleOverlayButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs the actuator's overlay toggle on the currently loaded control and view.
                imageControlActuator.toggleOverlay(control, this, view);
            }
        });
        panel.add(Box.createRigidArea(new Dimension(0,30)));
        panel.add(toggleOverlayButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Returns false and leaves all state untouched for any object that is not an ImageControl.
     */
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof ImageControl) {
            this.view = view;
            control = (ImageControl)editedClass;
            // Fills the fields from the control's bounds; for example, bounds of 120x40 show "120"
            // and "40".
            widthField.setText(String.valueOf(control.getBounds().width));
            heightField.setText(String.valueOf(control.getBounds().height));
            mouseoverField.setInternalValue(control.getMouseoverImageName());
            control.getImageMap();
            // Must run after the view is stored, because the color map features are created from
            // that view.
            enableFieldsAppropriately();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the mouseover image first, then the size. Both go through the actuators even if no
     * change event fired for these fields.
     */
    public void save() {
        imageControlActuator.setMouseoverImage(mouseoverField.getInternalValue(), control, this, view);
        updateSize();
    }
 
    /**
     * Dispatches by event source: the mouseover display field sets the image, and either dimension
     * field triggers a resize; any other source is ignored.
     */
    public void valuesChanged(Object source) {
        if (source == mouseoverField.getDisplayField()) {
            imageControlActuator.setMouseoverImage(mouseoverField.getInternalValue(), control, this, view);
        } else if (source == widthField || source == heightField) {
            updateSize();
        }
    }

    private void updateSize() {
        // Skips resizing while either field is empty. For example, width "120" with height ""
        // leaves the control unchanged, while "120" and "40" resize it to 120x40 in one
        // resizeAtomically call.
        if(!(widthField.getText().isEmpty() || heightField.getText().isEmpty())){
            int width = Integer.parseInt(widthField.getText());
            int height = Integer.parseInt(heightField.getText());
            resizeActuator.resizeAtomically(new Dimension(width, height), control, this, view);
        }
    }

    private void enableFieldsAppropriately(){
        // A new ColorMapFeatures is created from the view on each load, so the overlay panel's
        // visibility follows the view that was just loaded.
        ColorMapFeatures colorMapFeatures = colorMapFeaturesFactory.create(view);
        showOverlayPanel.setVisible(colorMapFeatures.supports(ColorMapFeatures.Feature.Overlay));
    }
}
