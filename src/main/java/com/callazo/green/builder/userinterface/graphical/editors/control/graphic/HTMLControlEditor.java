/*
 * Edits an HTMLControl in two tabs: General holds a preview image file field and a raw markup text
 * area, and Resources holds a file list. The editor is also the list's ListContentObjectCreator.
 * It turns each chosen file into an HTMLControl.Resource registered with the view's
 * ResourceDirector. Changes go to HTMLControlActuator field by field through valuesChanged, or all
 * three at once in save. load detaches the list listener while it refills the list and re-attaches
 * it at the end, so list events raised by the reload do not reach valuesChanged.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.BuilderFileField;
import com.callazo.green.builder.common.BuilderFileList;
import com.callazo.green.builder.foundation.actuators.control.HTMLControlActuator;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.HTMLControl;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ListDataEvent;

/**
 * This is the editor panel for the HTMLControl.
 * </p>
 */
public class HTMLControlEditor
   extends BasicEditorAbstract
   implements BuilderFileList.ListContentObjectCreator<HTMLControl.Resource>
{
    private BuilderFileField previewImageField;
    private BuilderFileList resourcesListField;
    private JTextArea markupTextField;

    private HTMLControl control;

    private HTMLControlActuator htmlControlActuator;

    private FileChooserAssistant fileChooserAssistant;

    /**
     * No popup menu is passed to the superclass here; the actuator argument is stored as the
     * editor's HTMLControlActuator.
     */
    public HTMLControlEditor(HTMLControlActuator sliderControlActuator
                            ,LanguageInfo languageInfo
                            ,FileChooserAssistant fileChooserAssistant)
    {
        super(languageInfo);

        this.htmlControlActuator = sliderControlActuator;

        this.fileChooserAssistant = fileChooserAssistant;
    }

    @Override
    public void initialize()
    {
        if (!isInitialized())
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            build(this, getLanguageInfo(), fileChooserAssistant);

            setInitialized();
        }
    }

    @Override
    public Object getEditedObject()
    {
        return control;
    }

    private void build(ViewProvider viewProvider, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant)
    {
        // The preview field gets only the images filter, and the resource list gets the all-files
        // filter.
        List imagesFileFilters = new ArrayList();
        imagesFileFilters.add(new ImagesFileFilter());

        List allFileFilters = new ArrayList();
        allFileFilters.add(new AllFileFilter());

        JTabbedPane tabPane = new JTabbedPane();
        add(tabPane);

        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.Y_AXIS));

        tab1.add(Box.createRigidArea(new Dimension(0,5)));
        tab1.add(createPreviewImagePanel(viewProvider, fileChooserAssistant, imagesFileFilters, languageInfo));
        tab1.add(createHTMLMarkupPanel(languageInfo));
        tab1.add(Box.createRigidArea(new Dimension(0,10)));
        
        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.Y_AXIS));

        tab2.add(Box.createRigidArea(new Dimension(0,10)));
        tab2.add(createResourcesListPanel(viewProvider, fileChooserAssistant, allFileFilters, languageInfo));
        tab2.add(Box.createRigidArea(new Dimension(0,10)));

        tabPane.addTab(languageInfo.getText("general.general-tab"), tab1);
        tabPane.addTab(languageInfo.getText("general.resources-tab"), tab2);

        // Listeners are added only after both tabs are built, because the fields do not exist
        // before that. The markup area listens only for focus, so typed markup is sent when it
        // loses focus or on save.
        previewImageField.addFocusListener(valueChangeListener);
        previewImageField.addKeyListener(valueChangeListener);
        
        markupTextField.addFocusListener(valueChangeListener);
        
        // resourceListDataListener is already non-null here, because instance field initializers
        // run before the constructor body calls initialize.
        resourcesListField.addListDataListener(resourceListDataListener);
     }

     private JPanel createPreviewImagePanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo)
     {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        
        JLabel previewImageLabel = new JLabel(languageInfo.getText("editor.preview-image"));
        previewImageField = new BuilderFileField(fileChooserAssistant, fileFilters, true, viewProvider, languageInfo);

        sizeLabel(previewImageLabel);
        sizeField(previewImageField);
        
        innerPanel.add(previewImageLabel);
        innerPanel.add(previewImageField);
        
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    private JPanel createHTMLMarkupPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        
        JLabel markupTextLabel = new JLabel(languageInfo.getText("editor.raw-markup"));
        sizeLabel(markupTextLabel);
        // Aligning both the label and the scroll pane to the left makes the vertical BoxLayout
        // line them up instead of centring one against the other.
        markupTextLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        markupTextField = new JTextArea();
        // Wraps long lines at word boundaries, so the area scrolls only vertically for ordinary
        // text.
        markupTextField.setLineWrap(true);
        markupTextField.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(markupTextField);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        innerPanel.add(markupTextLabel);
        innerPanel.add(scrollPane);
        
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(innerPanel);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    private JPanel createResourcesListPanel(ViewProvider viewProvider, FileChooserAssistant fileChooserAssistant, List fileFilters, LanguageInfo languageInfo)
    {
        // Passing this editor makes createListContentObject the list's way of turning a chosen
        // file into a resource entry.
        resourcesListField = new BuilderFileList(this, fileChooserAssistant, fileFilters, true, false, viewProvider, languageInfo);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        panel.add(resourcesListField);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        return panel;
    }

    @Override
    public Class getEditClass()
    {
       return HTMLControl.class;
    }

    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor)
    {
       if(editedClass instanceof HTMLControl)
       {
         // Detached first, so any list events fired while the items are replaced do not reach
         // valuesChanged and send the half-loaded list back to the control.
         resourcesListField.removeListDataListener(resourceListDataListener);

          this.view = view;
          control = (HTMLControl)editedClass;

          previewImageField.setInternalValue(control.getPreviewImageName());
          
          // The selected row is read before the list is replaced and restored afterwards; for
          // example, row 2 stays selected when the new list has three items. Nothing is restored
          // when the new list is empty or nothing was selected (-1).
          int selectedIndex = resourcesListField.getSelectedIndex();

          resourcesListField.setListItems(control.getListResources());

          markupTextField.setText(control.getMarkupText());
          
          if (!resourcesListField.getListItems().isEmpty() && selectedIndex > -1)
          {
             resourcesListField.setSelectedIndex(selectedIndex);
          }

          // Re-attached only on this path; when load returns false the listener simply stays as it
          // was.
          resourcesListField.addListDataListener(resourceListDataListener);

          return true;
       }
       else
        {
           return false;
        }
    }

    @Override
    public void save()
    {
        // Sends the preview image, the markup and the resource list in that order, each from the
        // widget's current state.
        htmlControlActuator.setPreviewImage(previewImageField.getInternalValue(), control, this, view);
        
        htmlControlActuator.setMarkupText(markupTextField.getText(), control, this, view);
        
        htmlControlActuator.setHTMLResources(resourcesListField.getListItems(), control, this, view);
    }

    @Override
    public void valuesChanged(Object source)
    {
        // Preview edits arrive from the field's inner display field and list edits from the inner
        // file list, so the source is compared with those components and not with the wrappers.
        if (source == previewImageField.getDisplayField())
        {
            htmlControlActuator.setPreviewImage(previewImageField.getInternalValue(), control, this, view);
        }
        else if(source == markupTextField)
        {
            htmlControlActuator.setMarkupText(markupTextField.getText(), control, this, view);
        }
        else if (source == resourcesListField.getFileList())
        {
            htmlControlActuator.setHTMLResources(resourcesListField.getListItems(), control, this, view);
        }
    }

    /**
     * Returns null for a null file. Otherwise it adds the file's path to the ResourceDirector
     * under the file's base name, for example "logo.png" for a path ending in that name. It then
     * builds the Resource from the name returned by addResource, whether that name is currently
     * embedded, the type "file" and the view. The cast requires the view to be a
     * ResourceDependentView.
     */
    public HTMLControl.Resource createListContentObject(File listFile, View view)
    {
        HTMLControl.Resource resource = null;

        if (listFile != null)
        {
            String listFilePath = listFile.getPath();

            ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
            String resourceName = resourceDirector.addResource(listFilePath, new File(listFilePath).getName(), false);

            resource = new HTMLControl.Resource(resourceName,
                                                resourceDirector.isResourceCurrentlyEmbedded(resourceName),
                                                "file", view);
        }

        return resource;
    }

    /**
     * Left empty, so no properties are copied from a replaced resource to its replacement.
     */
    public void copyPropertiesForReplace(HTMLControl.Resource source, HTMLControl.Resource destination)
    {
    }

    /**
     * Reports every list change as if it came from the inner file list, so valuesChanged sends the
     * full resource list.
     */
    private class MyListDataListener
       implements BuilderFileList.BuilderFileListDataListener
    {
        public void listChanged(ListDataEvent e)
        {
            valuesChanged(resourcesListField.getFileList());
        }
    }
    /**
     * Created when the editor instance is built, before the constructor body, so build and load
     * can attach and detach this single instance.
     */
    private MyListDataListener resourceListDataListener = new MyListDataListener();

}
