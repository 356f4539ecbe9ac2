/*
 * Swing property editor for an image list control. It shows a default image file field, a file
 * list of images, and an expression field that edits the expression of the selected list entry.
 * initialize() builds the widgets once. load() binds a control and view, refills the widgets and
 * restores the previous list index when it still fits. save() and valuesChanged() send default
 * image, list content and expression changes through ImageListControlActuator. As the list's
 * content object creator, it turns each chosen file into an ImageListImage by registering the file
 * as a view resource. Inner listeners keep the expression field in step with the selection and
 * push list edits back to the control.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.common.BuilderFileList;
import com.callazo.green.builder.foundation.actuators.control.ImageListControlActuator;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageListControl;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Passed to BuilderFileList as its content object creator, so the list calls
 * createListContentObject() and copyPropertiesForReplace() for its entries.
 */
public class ImageListControlEditor extends BasicEditorAbstract implements BuilderFileList.ListContentObjectCreator<ImageListControl.ImageListImage> {
    private BuilderFileField defaultImageField;
    private BuilderFileList imageListField;
    /**
     * Entry whose expression the expression field shows. Each load resets it to null, and
     * updateSelectionChanged() sets it.
     */
    private ImageListControl.ImageListImage selectedListItem;
    private JTextField expressionField;
    private FileChooserAssistant fileChooserAssistant;
    private ImageListControl control;

    private ImageListControlActuator imageListControlActuator;

    public ImageListControlEditor(ImageListControlActuator sliderControlActuator,
                                  LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant) {
        super(languageInfo);
        imageListControlActuator = sliderControlActuator;
        this.fileChooserAssistant = fileChooserAssistant;
    }

    /**
     * Does any one-time initializations.
     */
    public void initialize(){
        if(!isInitialized()){
            // Build editors
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // Passes this editor as the ViewProvider that the file field and file list receive.
            build(this, getLanguageInfo(), fileChooserAssistant);
            setInitialized();
        }
    }

    public Object getEditedObject() {
        return control;
    }

    private void build(ViewProvider viewProvider, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant) {
        // Created before the panels because createExpressionPanel() sizes and adds this existing
        // field instead of making one.
        expressionField = new ViewBuilderTextField();
        List fileFilters = new ArrayList();
        fileFilters.add(new ImagesFileFilter());
        add(Box.createRigidArea(new Dimension(0, 5)));
        add(createDefaultImagePanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        add(Box.createRigidArea(new Dimension(0, 5)));
        add(createImageListPanel(viewProvider, fileChooserAssistant, fileFilters, languageInfo));
        add(createExpressionPanel(languageInfo));
        add(Box.createRigidArea(new Dimension(0, 10)));

        // Listeners are attached only after all panels exist. The list gets selection and data
        // listeners rather than the focus and key value change listener.
        defaultImageField.addFocusListener(valueChangeListener);
        defaultImageField.addKeyListener(valueChangeListener);
        imageListField.addListSelectionListener(imageListSelectionListener);
        imageListField.addListDataListener(imageListDataListener);
        expressionField.addFocusListener(valueChangeListener);
        expressionField.addKeyListener(valueChangeListener);
    }

    private JPanel createDefaultImagePanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        JLabel defaultImageLabel = new JLabel(languageInfo.getText("editor.default-image"));
        defaultImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider, languageInfo);
        sizeLabel(defaultImageLabel);
        sizeField(defaultImageField);

        innerPanel.add(defaultImageLabel);
        innerPanel.add(defaultImageField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    private JPanel createImageListPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo) {
        // Passing this as the creator means files added to the list become ImageListImage entries
        // through createListContentObject().
        imageListField = new BuilderFileList(this, fileChooserAssistant, fileFilters, true, true, viewProvider, languageInfo);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(imageListField);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        return panel;
    }

    private JPanel createExpressionPanel(LanguageInfo languageInfo) {
        // Attaches the base class popupMenu to the expression field through a mouse listener.
        expressionField.addMouseListener(new ExpressionPopupMouseListener(expressionField, popupMenu));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        JLabel expressionLabel = new JLabel(languageInfo.getText("editor.custom-expression"));
        sizeLabel(expressionLabel);
        sizeField(expressionField);

        innerPanel.add(expressionLabel);
        innerPanel.add(expressionField);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        return panel;
    }


    public Class getEditClass() {
        return ImageListControl.class;
    }

    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof ImageListControl) {
            // List listeners are removed while the list is reloaded and re-added below.
            imageListField.removeListDataListener(imageListDataListener);
            // While detached, any events fired as the list is refilled and reselected reach
            // neither valuesChanged() nor updateSelectionChanged().
            imageListField.removeListSelectionListener(imageListSelectionListener);
            this.view = view;
            control = (ImageListControl)editedClass;
            defaultImageField.setInternalValue(control.getDefaultImageName());
            selectedListItem = null;
            // Remembers the previous selection index before the items are replaced, or uses 0 when
            // nothing is selected.
            int selectedIndex = imageListField.getSelectedIndex()>-1 ? imageListField.getSelectedIndex() : 0;
            imageListField.setListItems(control.getListImages());
            // Cleared so that, when no index is restored, no expression from the previously loaded
            // control remains.
            expressionField.setText("");
            // Only restore the selection if the index still exists in the reloaded list.
            if (selectedIndex<imageListField.getListItems().size()) {
                imageListField.setSelectedIndex(selectedIndex);
                // Called directly because the selection listener is detached at this point.
                updateSelectionChanged();
            }
            imageListField.addListDataListener(imageListDataListener);
            imageListField.addListSelectionListener(imageListSelectionListener);
            return true;
        } else {
            return false;
        }
    }

    public void save() {
        // Reads the selection from the list rather than from selectedListItem. No expression is
        // written when nothing is selected.
        ImageListControl.ImageListImage selectedImage = (ImageListControl.ImageListImage) imageListField.getSelectedItem();
        if(selectedImage != null){
            imageListControlActuator.setExpression(selectedImage, expressionField.getText(), control, this, view);
        }
        // The last argument is true here, while valuesChanged() passes false for the same call.
        imageListControlActuator.setDefaultImage(defaultImageField.getInternalValue(), control, this, view, true);
        imageListControlActuator.setImageListImages(imageListField.getListItems(), control, this, view);
    }

    /**
     * Dispatches by source: the default image display field, the file list, or the expression
     * field; any other source is ignored.
     */
    public void valuesChanged(Object source) {
        if (source == defaultImageField.getDisplayField()) {
            imageListControlActuator.setDefaultImage(defaultImageField.getInternalValue(), control, this, view, false);
        } else if(source == imageListField.getFileList()) {
            imageListControlActuator.setImageListImages(imageListField.getListItems(), control, this, view);
        } else if(source == expressionField) {
            // Writes to the entry remembered by the last selection update, not to a fresh read of
            // the list's selection.
            imageListControlActuator.setExpression(selectedListItem, expressionField.getText(), control, this, view);
        }
    }

    /**
     * Returns null for a null file. Otherwise it adds the file path to the view's ResourceDirector
     * under the file's base name and builds an entry with an empty expression, storing the name
     * returned by addResource(). For example, /img/a.png is added with the name a.png. The view
     * must be a ResourceDependentView, or the cast throws ClassCastException.
     */
    public ImageListControl.ImageListImage createListContentObject(File listFile, View view) {
        ImageListControl.ImageListImage imageListImage = null;
        if (listFile != null) {
            // Add the file to the view's resources
            String listFilePath = listFile.getPath();
            ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
            String resourceName = resourceDirector.addResource(listFilePath, new File(listFilePath).getName(), false);
            imageListImage = new ImageListControl.ImageListImage(resourceName, "", resourceDirector.isResourceCurrentlyEmbedded(resourceName), view);
        }
        return imageListImage;
    }

    /**
     * Carries only the expression over to the replacing entry; the entry's other properties come
     * from the new file.
     */
    public void copyPropertiesForReplace(ImageListControl.ImageListImage source, ImageListControl.ImageListImage destination) {
        destination.setExpression(source.getExpression());
    }


    // If the list selection or list contents change, make the expression editor reflect the current selection
    private class MyListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            // Skips events fired while the selection is still adjusting and handles only the final
            // one.
            if(!event.getValueIsAdjusting()){
                updateSelectionChanged();
            }
        }
    }

    /**
     * When nothing is selected, selectedListItem becomes null but the expression field keeps its
     * previous text.
     */
    private void updateSelectionChanged(){
        selectedListItem = (ImageListControl.ImageListImage) imageListField.getSelectedItem();
        if(selectedListItem != null){
            expressionField.setText(control.getExpression(selectedListItem));
        }
    }

    /**
     * Field initializers run during construction, so both listeners exist before initialize()
     * attaches them and before load() removes and re-adds them.
     */
    private MyListSelectionListener imageListSelectionListener = new MyListSelectionListener();
    private class MyListDataListener implements BuilderFileList.BuilderFileListDataListener {
        public void listChanged(ListDataEvent event) {
            // Pass the file list as source so valuesChanged() stores the current list contents
            valuesChanged(imageListField.getFileList());
        }
    }
    private MyListDataListener imageListDataListener = new MyListDataListener();
}
